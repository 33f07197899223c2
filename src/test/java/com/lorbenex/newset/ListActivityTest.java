/*
 * Drives ListActivity against the news server that Host starts. It opens category 1 and waits with
 * Host.settle for the background load and the UI work it posts. It then checks the header title,
 * the rows, the intent an article tap builds, and a refresh from the update menu item. The single
 * test runs these steps in order because each one uses the screen state the previous step left.
 */
package com.lorbenex.newset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    @Test
    public void showsTheCategoryNewestFirstAndOpensAnArticle() throws Exception {
        Host.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putExtra(MainActivity.CAT_ID, 1);
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        Host.settle();

        TextView title = activity.findViewById(R.id.searchlist_title2);
        assertEquals("Politics", title.getText().toString());
        ListView list = activity.findViewById(R.id.list_ListView);
        // The adapter count includes footer views, so those are subtracted to count only news
        // rows.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(0);
        // The server escapes quotes and angle brackets, so this title also checks that entities
        // are decoded back.
        assertEquals("Budget \"cut\" <debated>", row.get("name"));
        assertEquals("2016-01-22 11:05", row.get("date"));
        assertEquals("Kommersant", row.get("source"));
        assertEquals("The ministry proposes changes.", row.get("content_prev"));

        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://news.example/1", next.getStringExtra(ListActivity.SEARCH_URL));
        assertEquals("http://news.example/1/related", next.getStringExtra(ListActivity.SEARCH_URL_RELATED));
        assertEquals("1", next.getStringExtra(ListActivity.SEARCH_ID));
        // Position 2 lies past both news rows, so tapping it must start nothing.
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing the title and XmlFileTitle first lets the next assertions prove the update
        // reloaded them. A second load must still leave exactly one footer.
        title.setText("");
        activity.XmlFileTitle = "";
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Host.settle();
        assertEquals("Politics", title.getText().toString());
        assertEquals(1, list.getFooterViewsCount());
    }
}

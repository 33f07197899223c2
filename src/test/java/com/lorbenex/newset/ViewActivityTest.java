/*
 * Tests ViewActivity opened with an article URL, a related URL and a document id. It covers what
 * the WebView loads, the browse intent, and how the favourite menu item writes the favorites
 * table. The favorites helper reads that table directly through the activity's dbHelper.
 */
package com.lorbenex.newset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

    static final String URL = "http://news.example/5";
    static final String RELATED = "http://news.example/5/related";

    ViewActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
                .putExtra(ListActivity.SEARCH_URL, URL)
                .putExtra(ListActivity.SEARCH_URL_RELATED, RELATED)
                .putExtra(ListActivity.SEARCH_ID, id);
        return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheArticleThenRelatedAndBrowsesElsewhere() {
        ViewActivity activity = open("5");
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // The related item switches the WebView to the related URL, yet browse still hands the
        // article URL to an ACTION_VIEW intent.
        shadowOf(activity).clickMenuItem(R.id.action_related);
        assertEquals(RELATED, shadowOf(webView).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.action_browse);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(URL, browse.getDataString());
    }

    @Test
    public void firstSaveInsertsBothDatesAndLaterSavesOnlyTouchDateEdit() {
        ViewActivity activity = open("5");
        RoboMenuItem star = new RoboMenuItem(R.id.action_fav);
        activity.onOptionsItemSelected(star);

        // The first save shows the filled rating star as the icon. It inserts one row whose
        // date_add and date_edit are equal.
        assertEquals(R.drawable.abc_btn_rating_star_on_mtrl_alpha, shadowOf(star.getIcon()).getCreatedFromResId());
        String[] first = favorites(activity);
        assertEquals("1", first[0]);
        assertEquals(first[2], first[3]);

        // Backdating date_edit on every row lets the second save be told apart. The row count
        // stays 1, date_add keeps its first value and date_edit is rewritten.
        ContentValues old = new ContentValues();
        old.put("date_edit", "2000-01-01 00:00:00");
        activity.dbHelper.getWritableDatabase().update("favorites", old, null, null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_fav));

        String[] later = favorites(activity);
        assertEquals("1", later[0]);
        assertEquals(first[2], later[2]);
        assertNotEquals("2000-01-01 00:00:00", later[3]);
    }

    @Test
    public void idMinusOneSavesNothing() {
        // Id -1 makes the save show No favorite and leaves the table empty.
        ViewActivity activity = open("-1");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_fav));

        assertEquals("No favorite", ShadowToast.getTextOfLatestToast());
        assertEquals("0", favorites(activity)[0]);
    }

    /** The row count, then doc_id, date_add and date_edit of the first row. */
    static String[] favorites(ViewActivity activity) {
        // An aggregate without GROUP BY always yields one row, so moveToFirst succeeds even on an
        // empty table. In that case the count is 0 and the other three cells are null.
        Cursor c = activity.dbHelper.getWritableDatabase().rawQuery("select count(*), doc_id, date_add, date_edit from favorites", null);
        c.moveToFirst();
        String[] row = {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        c.close();
        return row;
    }
}

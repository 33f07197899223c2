/*
 * Tests MainActivity, with Host's news server started before each test. The tests cover the
 * category list and its taps, favourites saved from ViewActivity and reopened through the
 * favourites menu, the no-network path on both list screens, and the banner and analytics setup.
 * Host.settle follows each screen start whose result depends on a background load.
 */
package com.lorbenex.newset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void host() throws Exception {
        Host.start();
    }

    @Test
    public void listsTheCountrysCategoriesAndOpensOne() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.settle();

        ListView list = activity.findViewById(R.id.main_listView);
        // The server orders categories by id, so row 1 holds the second id. Tapping it must pass
        // CAT_ID 2 to ListActivity.
        assertEquals(3, list.getCount());
        assertEquals("Sport", ((Map<?, ?>) list.getItemAtPosition(1)).get("name"));

        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra(MainActivity.CAT_ID, 0));
    }

    @Test
    public void favouritesComeBackNewestFirst() throws Exception {
        // Id 4 is saved first and id 1 second, so by date_edit id 1 is the newer favourite.
        for (String id : new String[] {"4", "1"}) {
            Intent article = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
                    .putExtra(ListActivity.SEARCH_ID, id);
            Robolectric.buildActivity(ViewActivity.class, article).setup().get()
                    .onOptionsItemSelected(new RoboMenuItem(R.id.action_fav));
            Thread.sleep(1100); // date_edit counts whole seconds
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The shadow only records the started intent, so the test builds the ListActivity from it
        // by hand.
        shadowOf(main).clickMenuItem(R.id.action_fav);
        Intent favourites = shadowOf(main).getNextStartedActivity();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, favourites).setup().get();
        Host.settle();

        // Newest first gives ,1,4. The server splits this into an empty id, which matches no item,
        // then 1 and 4, and returns those two in that order under the Favorites title.
        assertEquals(",1,4", list.favorites_ids);
        assertEquals("Favorites", list.XmlFileTitle);
        ListView rows = list.findViewById(R.id.list_ListView);
        assertEquals("Duma opens its spring session", ((Map<?, ?>) rows.getItemAtPosition(0)).get("name"));
        assertEquals("Ruble gains against the dollar", ((Map<?, ?>) rows.getItemAtPosition(1)).get("name"));
    }

    @Test
    public void withoutNetworkEachScreenToastsAndLoadsNothing() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes each screen treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Host.settle();
        assertEquals("no internet", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) main.findViewById(R.id.main_listView)).getAdapter());

        ListActivity list = Robolectric.setupActivity(ListActivity.class);
        Host.settle();
        // The list screen toasts a text of its own, not the main screen's. In both cases no
        // adapter is set, so nothing was loaded.
        assertEquals("Нет интернета", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) list.findViewById(R.id.list_ListView)).getAdapter());
    }

    @Test
    public void bannerLoadsAndScreenIsTracked() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListActivity list = Robolectric.setupActivity(ListActivity.class);
        // Both screens start their banner loading. After both screens start, the default tracker's
        // &cd field, the Analytics screen name, must read Searchlist.
        assertTrue(((AdView) main.findViewById(R.id.adView)).isLoading());
        assertTrue(((AdView) list.findViewById(R.id.adView)).isLoading());
        assertEquals("Searchlist", ((AnalyticsApplication) main.getApplication()).getDefaultTracker().get("&cd"));
    }
}

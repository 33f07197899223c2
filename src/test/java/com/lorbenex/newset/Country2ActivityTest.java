/*
 * Checks the country picker. Robolectric builds Country2Activity, and the test confirms the list
 * has one row for each entry of the country_list array. It then taps a row and expects that
 * country's name to be saved and MainActivity to be started next.
 */
package com.lorbenex.newset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Country2ActivityTest {

    @Test
    public void tapStoresTheCountryAndOpensCategories() {
        Country2Activity activity = Robolectric.setupActivity(Country2Activity.class);
        String[] names = activity.getResources().getStringArray(R.array.country_list);
        ListView list = activity.findViewById(R.id.listView_country);
        assertEquals(names.length, list.getCount());

        list.performItemClick(null, 1, 1);

        // Mode 0 is MODE_PRIVATE. The tapped name must be stored under the key country in the
        // APP_PREFERENCES file.
        assertEquals(names[1], activity.getSharedPreferences("APP_PREFERENCES", 0).getString("country", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}

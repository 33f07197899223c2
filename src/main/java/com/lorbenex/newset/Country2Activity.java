/*
 * Shows the names from the country_list string array as a one-column list. Tapping a row stores
 * that name under the "country" key of the private APP_PREFERENCES file, which is the same file
 * and key that MainActivity and ListActivity read, and then opens MainActivity.
 */
package com.lorbenex.newset;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Country2Activity extends AppCompatActivity {

    /**
     * Kept as a field so the click handler can map a row position back to its name.
     */
    String [] names;
    SimpleAdapter sAdapter;
    Intent intent_site;
    SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country2);

        names = getResources().getStringArray(R.array.country_list);

        // 100 is only the initial capacity, so a longer country array still fits.
        ArrayList<Map<String, Object>> data = new ArrayList<>(100);
        Map<String, Object> m;
        // Rows are added in array order, so row position pos always shows names[pos].
        for (String name : names) {
            m = new HashMap<>();
            m.put("ATTR_NAME", name);
            data.add(m);
        }

        String[] from = { "ATTR_NAME" };
        int[] to = { R.id.mainrow_name};

        sAdapter = new SimpleAdapter(this, data, R.layout.main_row, from, to);
        ListView listView = (ListView) findViewById(R.id.listView_country);
        listView.setAdapter(sAdapter);

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                Log.d("Log", "pos"+pos+", names: "+names[pos]);
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("country", names[pos]);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so MainActivity can read the new value right away.
                editor.apply();
                intent_site = new Intent(Country2Activity.this, MainActivity.class);
                startActivity(intent_site);
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_country2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Loads the category list for the configured country and shows it as a list whose rows open
 * ListActivity for that category. onCreate starts DownloadPageTask when a network is connected.
 * The task posts a form off the main thread and stores each item's name and id in parallel slot
 * arrays flagged in num. onPostExecute then calls view_cats to build the adapter on the main
 * thread, and the favorites menu item opens ListActivity in favorites mode instead.
 */
package com.lorbenex.newset;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainActivity extends AppCompatActivity {

    final String ATTR_NAME = "name";
    final String ATTR_KEY = "key";
    /**
     * Extra keys read by ListActivity: cat_id picks the category, and fav=1 switches it to the
     * favorites list.
     */
    public final static String CAT_ID = "cat_id";
    public final static String CAT_KEY = "cat_key";
    public final static String SEARCH_FAV = "fav";
    /**
     * Parallel slot arrays: slot i holds reply item i and num[i] is 1 once it has been filled, and
     * the 100 slots cap the list at 100 categories.
     */
    String[] names = new String[100];
    Intent intent_site;
    SimpleAdapter sAdapter;
    private SharedPreferences mSettings;
    String country = "";

    int num[] = new int[100];
    String ids[] = new String[100];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        country = mSettings.getString("country", "");

        Resources res = getResources();
        // The country_key resource replaces the stored preference value; it sets the title and is
        // posted as the country field.
        country = res.getString(R.string.country_key);
        setTitle(country);

        if(res.getInteger(R.integer.google_analytics_flag)==1){
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker t = application.getDefaultTracker();
            t.setScreenName("Searchlist");
        }

        Ads.showBanner(this);
        ConnectivityManager myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkinfo = myConnMgr.getActiveNetworkInfo();

        // Without an active connection only a toast is shown, and the list is never built.
        if (networkinfo != null && networkinfo.isConnected()) {
            new DownloadPageTask().execute("http://newsmap.example/api/news/cats");
        } else {
            Toast.makeText(this, "no internet", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the favorites list by sending ListActivity fav=1 and no cat_id, so its cat_id is
        // 0.
        if (id == R.id.action_fav) {
            Intent intent = new Intent(this, ListActivity.class);
            intent.putExtra(SEARCH_FAV, 1);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs on the main thread after the download. Filled slots are contiguous from 0, so row p is
     * slot p; for example, a reply of 4 items gives rows 0 to 3 backed by ids[0] to ids[3]. A
     * failed download leaves num all zeros and the list empty.
     */
    private void view_cats() {

        ArrayList<Map<String, Object>> data = new ArrayList<>(names.length);
        Map<String, Object> m;
        for (int i = 0; i < names.length; i++) {
            if (num[i] == 1) {
                m = new HashMap<>();
                m.put(ATTR_NAME, names[i]);
                data.add(m);
            }
        }

        String[] from = {ATTR_NAME};
        int[] to = {R.id.mainrow_name};

        sAdapter = new SimpleAdapter(this, data, R.layout.main_row, from, to);
        ListView main_listView = (ListView) findViewById(R.id.main_listView);
        main_listView.setAdapter(sAdapter);
        main_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                Log.d("Log", "pos" + pos + "=" + ids[pos]);
                intent_site = new Intent(MainActivity.this, ListActivity.class);
                // ids[pos] must be a decimal integer string, because parseInt throws on anything
                // else.
                intent_site.putExtra(CAT_ID, Integer.parseInt(ids[pos]));
                startActivity(intent_site);
            }
        });
    }

    /**
     * Downloads off the main thread and then builds the list; errors are only printed, and the
     * result is always null.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            Log.d("XmlGeoName", "");
            view_cats();
        }
    }


    /**
     * Posts a form to myurl and fills names, ids and num from the XML reply; it runs on the worker
     * thread, and view_cats reads its writes afterwards.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100000 ms, which is 100 seconds.
            connection.setReadTimeout(100000);
            connection.setConnectTimeout(100000);

            connection.setRequestMethod("POST");

            int i;
            String dataurl = "";
            // The body is "&xml=1&country=<country>", with the country value appended as it is.
            dataurl += "&xml=1";
            dataurl += "&country=" + country;

            //посылаем данные

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            OutputStreamWriter wr = new OutputStreamWriter(
                    connection.getOutputStream());
            // The body must be written before getResponseCode, because that call sends the
            // request.
            wr.write(dataurl);
            wr.flush();
            wr.close();


            int responseCode = connection.getResponseCode();

            // Any status other than 200 skips parsing, so every slot stays unflagged.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();

                InputSource inputSrc = new InputSource(inputstream);
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();

                String expression = "//item";
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "обработка");

                    // Unlike the news reply there is no header item: every item is a category, and
                    // replies longer than 100 items are cut to 100.
                    int itemCount = Math.min(nodes.getLength(), names.length);

                    for (i = 0; i < itemCount; i++) {
                        Node node = nodes.item(i);

                        num[i] = 1;

                        // Only direct children named name and id are read; a missing one leaves
                        // that slot's value null.
                        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {

                            if ("name".equals(child.getNodeName()))
                                names[i] = child.getTextContent();
                            if ("id".equals(child.getNodeName()))
                                ids[i] = child.getTextContent();
                        }
                    }
                }
            } else {
                String ststus = "";
                ststus = connection.getResponseMessage() + " . " +
                        "Error Code : " + responseCode;
            }
            connection.disconnect();


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when parsing threw, and a failure while closing reaches
            // the catch in doInBackground.
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

}

/*
 * Downloads a news list for one category, or for the saved favorites, and shows it as rows that
 * open ViewActivity. onCreate collects the request context: the category id and favorites flag
 * from the launching intent, and the favorite doc ids from the local favorites table. It then
 * starts DownloadPageTask, but only when a network is connected. The task posts a form to the news
 * endpoint off the main thread and parses the XML reply into the parallel slot arrays and header
 * fields. search_list then rebuilds the adapter on the main thread from the slots flagged in num,
 * and the update menu item repeats the whole download and rebuild.
 */
package com.lorbenex.newset;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

public class ListActivity extends AppCompatActivity {

    /**
     * Extra keys under which a tapped row's url, related url and id are passed to ViewActivity.
     */
    public final static String SEARCH_URL = "search_url";
    public final static String SEARCH_URL_RELATED = "search_url_related";
    public final static String SEARCH_ID = "search_id";

    /**
     * Map keys that bind each row's values to the list_row views in search_list.
     */
    final String ATTR_NAME = "name";
    final String ATTR_CONTENT_PREV = "content_prev";
    final String ATTR_DATE = "date";
    final String ATTR_SOURCE = "source";
    /**
     * Parallel arrays indexed by news slot: slot k holds reply node k+1, because node 0 is the
     * header, and num[k] is 1 only when the latest parse filled that slot.
     */
    int num[] = new int[101];
    String ids[] = new String[101];
    String names[] = new String[101];
    String content_prev[] = new String[101];
    String contents[] = new String[101];
    String dates[] = new String[101];
    String urls[] = new String[101];
    String urls_related[] = new String[101];
    String news[] = new String[101];
    String views[] = new String[101];
    String sources[] = new String[101];
    /**
     * Comma-led list of favorite doc ids, sent with the request when fav is 1; for doc ids 7 and
     * 12 it reads ",7,12".
     */
    String favorites_ids = "";
    SimpleAdapter sAdapter;
    /**
     * Item count taken from the reply header; search_list builds rows only when it is non-zero.
     */
    int XmlSum;
    String XmlFileTitle = "";
    TextView textView;
    View footer;
    ListView listView;
    Intent intent_site;
    String country = "";
    int cat_id;
    String cat_key;
    int fav;
    DBHelper dbHelper;
    private SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        country = mSettings.getString("country", "");

        Resources res = getResources();
        // The country_key resource replaces the stored preference value. That resource sets the
        // title and is what downloadOneUrl sends.
        country = res.getString(R.string.country_key);
        setTitle(country);

        // Analytics is touched only when the google_analytics_flag integer resource is 1.
        if(res.getInteger(R.integer.google_analytics_flag)==1){
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker t = application.getDefaultTracker();
            t.setScreenName("Searchlist");
        }

        Ads.showBanner(this);

        dbHelper = new DBHelper(this);

        Intent intent = getIntent();
        // Both extras default to 0 when missing; MainActivity's favorites item sends fav=1 without
        // a cat_id, so cat_id is 0 there.
        cat_id = intent.getIntExtra("cat_id", 0);
        fav = intent.getIntExtra("fav", 0);

        textView = (TextView) findViewById(R.id.searchlist_title2);
        textView.setText("");

        ConnectivityManager myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = myConnMgr.getActiveNetworkInfo();
        // Without an active connection, both the favorites read and the download are skipped and
        // only a toast appears.
        if (networkinfo != null && networkinfo.isConnected()) {

            if(fav==1) {

                dbHelper = new DBHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                Log.d("db", "List Rows in favorites");
                // Reads at most 100 rows, most recently edited first, so favorites_ids lists up to
                // 100 doc ids in that order.
                Cursor c = db.query("favorites", null, null, null, null, null, "date_edit DESC", "100");

                int count = c.getCount();
                Log.d("db-count", count + "");

                // moveToFirst is false on an empty table, which leaves favorites_ids empty; the
                // request then still carries an empty favorites_ids field.
                if (c.moveToFirst()) {

                    int doc_idColIndex = c.getColumnIndex("doc_id");

                    do {
                        Log.d("db", "doc_id = " + c.getString(doc_idColIndex));
                        favorites_ids += "," + c.getString(doc_idColIndex);
                    } while (c.moveToNext());

                } else Log.d("db", "empty rows");
                // The cursor and helper are closed before the download starts, since favorites_ids
                // is all the task needs.
                c.close();
                dbHelper.close();

                Log.d("fav",""+favorites_ids);
            }

            // The download runs on a worker thread, and search_list runs afterwards whether or not
            // the parse succeeded.
            new DownloadPageTask().execute("http://newsmap.example/api/news");
        } else {
            Toast.makeText(this, "Нет интернета", Toast.LENGTH_SHORT).show();
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update) {
            // Repeats the download, so the new parse overwrites the slots and search_list redraws
            // the list.
            new DownloadPageTask().execute("http://newsmap.example/api/news");
            Toast.makeText(this, "Update", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs on the main thread after each download; the View parameter is never read and is null
     * when called from onPostExecute.
     */
    public void search_list(View view) {

        textView = (TextView) findViewById(R.id.searchlist_title2);
        textView.setText("" + XmlFileTitle);

        // XmlSum stays 0 until a reply header with a non-zero sum has been parsed, so until then
        // only the title is set.
        if(XmlSum!=0) {

            ArrayList<Map<String, Object>> data = new ArrayList<>(names.length);
            Map<String, Object> m;
            // Filled slots are contiguous from 0, so adapter row p is slot p; for example, a
            // header plus 3 items fills slots 0 to 2 and gives rows 0 to 2.
            for (int i = 0; i < names.length; i++) {
                if (num[i] == 1) {
                    m = new HashMap<>();
                    m.put(ATTR_NAME, names[i]);
                    m.put(ATTR_CONTENT_PREV, content_prev[i]);
                    m.put(ATTR_DATE, dates[i]);
                    m.put(ATTR_SOURCE, sources[i]);
                    if(TextUtils.isEmpty(news[i])) {
                    }
                    data.add(m);
                }
            }

            String[] from = {ATTR_NAME, ATTR_DATE, ATTR_SOURCE, ATTR_CONTENT_PREV};
            int[] to = {R.id.row_name, R.id.row_date, R.id.row_source, R.id.row_content_prev};
            sAdapter = new SimpleAdapter(this, data, R.layout.list_row, from, to);

            listView = (ListView) findViewById(R.id.list_ListView);

            // The footer is inflated once and reused, and removing it before adding keeps repeated
            // rebuilds from stacking footers.
            if (footer == null) footer = getLayoutInflater().inflate(R.layout.list_footer, null);
            listView.removeFooterView(footer);
            listView.addFooterView(footer);

            Ads.showBanner(this);


            listView.setAdapter(sAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                    Log.d("Log", "pos" + pos);
                    // The footer row below the news has no slot of its own.
                    if (pos >= sAdapter.getCount()) return;
                    // Because row position equals slot index, the extras come from the same slot
                    // the row was built from.
                    intent_site = new Intent(ListActivity.this, ViewActivity.class);
                    intent_site.putExtra(SEARCH_URL, urls[pos]);
                    intent_site.putExtra(SEARCH_URL_RELATED, urls_related[pos]);
                    intent_site.putExtra(SEARCH_ID, ids[pos]);
                    startActivity(intent_site);
                }
            });
        }
    }

    /**
     * Only logs the tag of the view it receives.
     */
    public void related(View view) {
        Log.d("111111", "" + view.getTag());
    }


    /**
     * Runs downloadOneUrl off the main thread and then hands control to search_list; its result is
     * always null and is not used.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                // Any exception, including a non-numeric sum or an XPath failure, is only printed,
                // and onPostExecute still runs.
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            search_list(null);
            Log.d("Search list", "ok");

        }

    }

    /**
     * Posts the request form to myurl and fills the slot arrays, XmlSum and XmlFileTitle from the
     * XML reply. It runs on the worker thread, and search_list reads those fields afterwards on
     * the main thread.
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
            // num is cleared before the request, so a download that fails after this point leaves
            // no slots flagged.
            num = new int[101];

            Resources res = getResources();
            String dataurl = "";
            // The body begins with '&', for example
            // "&xml=1&gzip=1&country=<country>&city_id=<city>&cat_id=3", with favorites_ids
            // appended only in favorites mode.
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            // An empty country sends the numeric country_id resource instead of a country name.
            if (country.equals("")) {
                dataurl += "&country_id=" + URLEncoder.encode(""+res.getInteger(R.integer.country_id), "UTF-8");
            } else {
                dataurl += "&country=" + country;
            }
            dataurl += "&city_id=" + URLEncoder.encode(""+res.getInteger(R.integer.city_id), "UTF-8");
            dataurl += "&cat_id=" + URLEncoder.encode(""+cat_id, "UTF-8");
            if(fav==1) {
                Log.d("fav add",""+favorites_ids);
                dataurl += "&favorites_ids=" + URLEncoder.encode(""+favorites_ids, "UTF-8");
            }

            //посылаем данные

            Log.d("dataurl", "" + dataurl);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            OutputStreamWriter wr = new OutputStreamWriter(
                    connection.getOutputStream());
            // The body must be written before getResponseCode, because that call sends the request
            // and ends use of the output stream.
            wr.write(dataurl);
            wr.flush();
            wr.close();


            int responseCode = connection.getResponseCode();

            // Any status other than 200 skips parsing, so num stays cleared and the header fields
            // keep their earlier values.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();
                InputSource inputSrc = new InputSource(inputstream);
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();

                String expression = "//item";
                // XPath reads the whole stream and returns every item element at any depth, in
                // document order.
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                num = new int[101];
                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "обработка");

                    // Node 0 is the header, so at most 102 nodes are read and at most 101 news
                    // slots (0 to 100) are filled; any further items are dropped.
                    int itemCount = Math.min(nodes.getLength(), names.length + 1);

                    for (i = 0; i < itemCount; i++) {
                        Node node = nodes.item(i);

                        // the first item holds the list header, the rest are news entries
                        if (i == 0) {
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                String s = child.getTextContent();

                                // "&amp;" is replaced first, so "&amp;quot;" ends up as '"'.
                                s = s.replaceAll("&amp;", "&");
                                s = s.replaceAll("&apos;", "'");
                                s = s.replaceAll("&quot;", "\"");
                                s = s.replaceAll("&nbsp;", " ");

                                if ("title".equals(child.getNodeName()))
                                    XmlFileTitle = s;
                                if ("next".equals(child.getNodeName())) {
                                }
                                if ("sum".equals(child.getNodeName()))
                                    XmlSum = Integer.parseInt(s);
                            }
                        } else {
                            // Flags slot i-1 as filled, so node 1 goes to slot 0.
                            num[i - 1] = 1;
                            Log.d("Log", "i=" + i);

                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                String s = child.getTextContent();

                                s = s.replaceAll("&amp;", "&");
                                s = s.replaceAll("&apos;", "'");
                                s = s.replaceAll("&quot;", "\"");
                                s = s.replaceAll("&nbsp;", " ");

                                // Only direct children with these names are stored; any other
                                // child is ignored.
                                if ("id".equals(child.getNodeName()))
                                    ids[i - 1] = s;

                                if ("name".equals(child.getNodeName()))
                                    names[i - 1] = s;

                                if ("content_prev".equals(child.getNodeName()))
                                    content_prev[i - 1] = s;

                                if ("date".equals(child.getNodeName()))
                                    dates[i - 1] = s;

                                if ("source".equals(child.getNodeName()))
                                    sources[i - 1] = s;

                                if ("url".equals(child.getNodeName()))
                                    urls[i - 1] = s;

                                    if ("url_related".equals(child.getNodeName()))
                                    urls_related[i - 1] = s;

                            }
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
            // The stream is closed even when parsing threw, and a failure while closing propagates
            // to the catch in doInBackground.
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }


}

/*
 * Shows a web page whose address arrives in the launching intent, with a menu to save the page's
 * document id as a favorite, open the same address in another app, or load a related address in
 * place. onCreate reads the intent extras "search_url", "search_url_related" and "search_id" into
 * fields, and onOptionsItemSelected later uses those fields, so it relies on onCreate having run
 * first. Favorites go through DBHelper into a "favorites" table keyed by doc_id.
 */
package com.lorbenex.newset;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewActivity extends AppCompatActivity {

    private WebView mWebView;

    private SharedPreferences mSettings;
    private ShareActionProvider mShareActionProvider;
    String name;
    String content;

    String view;
    String country = "";

    String url;
    String url_related;

    DBHelper dbHelper;

    /**
     * Holds the intent's "search_id"; the value "-1" means the page has no document that can be
     * favorited.
     */
    String id_intent;
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);

        // Настройки shared prefereces
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        country = mSettings.getString("country", "");

        // Вынесение параметров в ресурсы
        Resources res = getResources();

        // название страны
        country = res.getString(R.string.country_key);
        // The title comes from the country_key string resource, not from the stored preference
        // read just above.
        setTitle(country);

        // Google Analytics
        int google_analytics_flag = res.getInteger(R.integer.google_analytics_flag);
        // Analytics tracking is set up only when the google_analytics_flag resource equals 1; any
        // other value skips it.
        if (google_analytics_flag == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            //Tracker
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("View");

        }

        //OPEN DB
        dbHelper = new DBHelper(this);

        Intent intent = getIntent();
        url = intent.getStringExtra("search_url");
        url_related = intent.getStringExtra("search_url_related");
        id_intent = id = intent.getStringExtra("search_id");

        mWebView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient makes link clicks load inside this WebView instead of being handed
        // to a browser app.
        mWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(url);

    }

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Link app is xml");
        return shareIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This local id is the menu item's id and hides the id field for the rest of the method.
        int id = item.getItemId();

        // Action fav
        if (id == R.id.action_fav) {


            // For "-1" a short toast is shown and true is returned, so the event is marked handled
            // and super is not called.
            if (id_intent.equals("-1")) {
                CharSequence text = "No favorite";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(this, text, duration);
                toast.show();



                return true;
            } else {
                item.setIcon(R.drawable.abc_btn_rating_star_on_mtrl_alpha);

                ContentValues cv = new ContentValues();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Looks up an existing favorite for this document; the result decides between
                // inserting a new row and only refreshing its edit time.
                Cursor c = db.query("favorites", null, "doc_id=?", new String[] { id_intent }, null, null, null);


                // Locale.US keeps the stored timestamps in a fixed format regardless of the device
                // locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date date = new Date();

                // On first save date_add and date_edit get the same time; on later saves only
                // date_edit changes, so date_add keeps the first save time.
                if (!c.moveToFirst()) {
                    cv.put("doc_id", id_intent);
                    cv.put("date_add", dateFormat.format(date));
                    cv.put("date_edit", dateFormat.format(date));
                    long rowID = db.insert("favorites", null, cv);
                    Log.d("db", "row insert, ID = " + rowID);
                } else {
                    //update fav date_edit
                    cv.put("date_edit", dateFormat.format(date));
                    int updCount = db.update("favorites", cv, "doc_id=?", new String[] { String.valueOf(id_intent) });
                    Log.d("db", "row fav update, count =" + updCount);
                }

                c.close();

            }


        }

        // Action browse
        if (id == R.id.action_browse) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with the page's address lets the system choose an external app to open
            // it.
            Uri u = Uri.parse(url);
            i.setData(u);
            startActivity(i);
        }

        // Action Related
        if (id == R.id.action_related) {
            mWebView.loadUrl(url_related);
        }

        // Favorite (other than "-1"), browse and related all fall through to here after doing
        // their work.
        return super.onOptionsItemSelected(item);
    }
}

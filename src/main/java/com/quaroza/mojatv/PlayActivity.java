/*
 * Shows one level of the video-on-demand category tree in a grid and lets the user walk down it.
 * onCreate builds the feed URL from the stored cdntag preference and the launch extras. It then
 * fills the shared items list from Volley's cached response or from a fresh request, and both
 * paths end in parseFeed. Tapping an entry with cat_hassub 0 opens PlayDetailActivity, and any
 * other value starts another PlayActivity for that sub-category, so deeper levels stack as new
 * activities. Pull-to-refresh goes through loadFeed, which drops the cached response and fetches
 * again.
 */
package com.quaroza.mojatv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.cast.framework.CastContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import app.resources.AnalyticsTracker;
import app.resources.ChannelEntry;
import app.resources.RadioAdapter;

public class PlayActivity extends AppCompatActivity {

    // Log tag
    private static final String tag = PlayActivity.class.getSimpleName();

    // VOD feed urls
    private String baseUrl = "https://mob.webtvstream.tvprovider.example/client/svod/vod_cat_";
    /**
     * Appended to baseUrl to form both the request URL and the Volley cache key; it holds the
     * suffix extra, or stays empty on the root screen.
     */
    private String suffix = "";
    /**
     * Prefix for the cat_lpict and cat_pict file names; onCreate rebuilds it from the cdntag
     * preference.
     */
    private String pictureBaseUrl = "https://mob.webtvstream.tvprovider.example/client/svod/uploads/tx_ssextepg/";

    /**
     * Read from the launch extras in onCreate; searchFlag switches baseUrl to the search endpoint
     * before any request is made.
     */
    private boolean fullFlag = false;
    private boolean searchFlag = false;
    private boolean seriesFlag = false;
    // category list
    private GridView gridView;
    /**
     * Both adapters read this one list. parseFeed replaces its entries.
     */
    private List<ChannelEntry> items;
    private NewsTitleAdapter adapter;
    /**
     * Built over the same items list as adapter and notified together with it, although onCreate
     * attaches only adapter to the grid.
     */
    private RadioAdapter radioAdapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Stays null when the shared cast context cannot be obtained in onCreate.
     */
    private CastContext castContext = null;

    /**
     * Written in onConfigurationChanged and onPause from the grid's first visible cell.
     */
    private int firstVisiblePosition;
    Parcelable gridState;
    Bundle savedState;

    /**
     * Forces a network reload. The grid is emptied first, and the cached response for the same URL
     * is removed so Volley cannot answer from cache. When offline, only a toast is shown and the
     * current list stays.
     */
    private void loadFeed() {
        if (isNetworkAvailable(this)) {
            // clear the list first
            items.clear();
            // refresh the adapter
            adapter.notifyDataSetChanged();
            // Both adapters read items, so each is told the list is now empty.
            radioAdapter.notifyDataSetChanged();
            // initiate cache handler
            Cache cache = AppController.getInstance().getRequestQueue().getCache();
            // invalidate cache for given url
            cache.remove(baseUrl + suffix);
            // On success parseFeed refills items; an error runs an empty listener, so after the
            // clear above the grid stays empty.
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, baseUrl + suffix, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                parseFeed(response);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        } else {
            Toast.makeText(this, this.getString(R.string.no_net), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Whole minutes from start to end, truncated toward zero. Example: start 0 and end
     * 179999 give 2, and end 180000 gives 3. A start later than end gives zero or a negative
     * number.
     */
    public static long getMinutesDifference(long start, long end) {
        long diff = end - start;
        long millisecondsInAMinute = 60L * 1000L;
        return diff / millisecondsInAMinute;
    }

    /**
     * Returns true whenever the system reports an active default network, whether or not it is
     * connected yet; a null NetworkInfo means there is none.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Parsing json reponse and passing the data to VOD list view.
     */
    private void parseFeed(JSONObject response) {
        // Replaces items with one ChannelEntry per element of "feed", so overlapping requests do
        // not show a category twice. A missing "feed", a non-object element, or a missing id,
        // cat_name, cat_uid, cat_pict or cat_hassub throws and ends the loop. Entries added before
        // that stay in items, but the adapters are notified only after a complete pass.
        try {
            // When feed is missing, the throw comes before the clear, so the previous entries stay
            // in the list.
            JSONArray keys = response.getJSONArray("feed");
            items.clear();

            for (int i = 0; i < keys.length(); i++) {
                JSONObject jo = (JSONObject) keys.get(i);
                ChannelEntry item = new ChannelEntry();
                item.setId(jo.getInt("id"));
                item.setName(jo.getString("cat_name"));
                item.setLabel(jo.getString("cat_uid"));
                // A null cat_lpict leaves the entry without a list picture.
                String cat_lpict = jo.isNull("cat_lpict") ? null : jo.getString("cat_lpict");
                item.setIconUrl(cat_lpict == null ? null : pictureBaseUrl + cat_lpict);
                item.setProfileUrl(pictureBaseUrl + jo.getString("cat_pict"));
                // cat_hassub becomes the type that onItemClick reads: 0 marks a leaf that opens
                // the detail screen.
                item.setType(jo.getInt("cat_hassub"));
                item.setDescription(jo.isNull("cat_desc") ? null : jo.getString("cat_desc"));
                item.setCategory(jo.isNull("cat_uid") ? null : jo.getString("cat_uid"));

                // adding the category to the list
                items.add(item);
            }
            // refreshing the list
            adapter.notifyDataSetChanged();
            radioAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the activity handles the configuration change itself instead of being
        // recreated. The first visible cell is read before the column count changes and selected
        // again afterwards, so the user stays on the same entry. Landscape gets two columns, and
        // any other orientation gets one.
        firstVisiblePosition = gridView.getFirstVisiblePosition();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(1);
        }
        gridView.setSelection(firstVisiblePosition);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Chromecast
        try {
            // getSharedInstance throws when the cast framework cannot start; the failure is
            // ignored and castContext stays null.
            castContext = CastContext.getSharedInstance(this);
        } catch (Exception e) {

        }

        setContentView(R.layout.loading);
        setContentView(R.layout.fragment_epg);

        gridView = (GridView) findViewById(R.id.list);

        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        items = new ArrayList<ChannelEntry>();
        adapter = new NewsTitleAdapter(this, items);
        radioAdapter = new RadioAdapter(this, items);

        // Here the grid always shows NewsTitleAdapter.
        gridView.setAdapter(adapter);
        Bundle bundle = getIntent().getExtras();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String cdnTag = sharedPref.getString("cdntag", "mob.webtvstream");

        baseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/vod_cat_";
        pictureBaseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/uploads/tx_ssextepg/";

        // Without extras this is the root screen: baseUrl ends in vod_cat_0 and suffix stays
        // empty, so the top category list is loaded.
        if (bundle != null) {

            // With extras present, suffix comes only from the suffix extra. A missing extra makes
            // it null, and baseUrl + suffix then ends in the text null.
            suffix = bundle.getString("suffix");
            fullFlag = bundle.getBoolean("full", false);
            searchFlag = bundle.getBoolean("search", false);
            seriesFlag = bundle.getBoolean("series", false);

            if (searchFlag) {
                // Search mode: suffix follows search/ directly in both the request URL and the
                // cache key, and the search text is sent to analytics.
                baseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/search/";

                AnalyticsTracker.logSelectItem("search", "Pretraga za:", suffix);
            }
            if (seriesFlag) {
                pictureBaseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/uploads/tx_ssextepg/";
            }
        } else
            baseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/vod_cat_0";

        if (bundle != null) {
            // acttitle is set by the parent screen when a sub-category is tapped.
            getSupportActionBar().setTitle(bundle.getString("acttitle"));
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // position indexes items directly, since the grid's adapter is built over that
                // list.
                int hassub = items.get(position).getType();
                Log.d("hassub", String.valueOf(hassub));

                Intent intent;
                // leaf category opens the detail screen, otherwise the sub-categories
                if (hassub == 0) {
                    intent = new Intent(getApplicationContext(), PlayDetailActivity.class);
                    intent.putExtra("title", items.get(position).getName());
                    // ch and cat both carry cat_uid, and profilepic and biglogo both carry the
                    // cat_pict URL; picture is null when cat_lpict was null.
                    intent.putExtra("ch", items.get(position).getCategory());
                    intent.putExtra("picture", items.get(position).getIconUrl());
                    intent.putExtra("epgtitle", items.get(position).getName());
                    intent.putExtra("epgstart", "");
                    intent.putExtra("epgduration", "");
                    intent.putExtra("epgremain", "");
                    intent.putExtra("profilepic", items.get(position).getProfileUrl());
                    intent.putExtra("desc", items.get(position).getDescription());
                    intent.putExtra("cluster", "");
                    intent.putExtra("timeshift", "0"); // timeshift
                    intent.putExtra("169", "1");
                    intent.putExtra("pub_date", "");
                    intent.putExtra("biglogo", items.get(position).getProfileUrl());
                    intent.putExtra("b_active", "");
                    intent.putExtra("uid", items.get(position).getLabel());
                    intent.putExtra("promo", "");
                    intent.putExtra("cat", items.get(position).getCategory());

                } else {
                    intent = new Intent(getApplicationContext(), PlayActivity.class);
                    // The child's suffix is this entry's cat_uid, so it loads vod_cat_ followed by
                    // that uid. No search flag is passed, so a child opened from a search result
                    // loads from the category endpoint.
                    intent.putExtra("suffix", items.get(position).getCategory());
                    intent.putExtra("acttitle", items.get(position).getName());
                }

                startActivity(intent);
            }
        });

        Log.d(tag, baseUrl + suffix);
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        if (isNetworkAvailable(this)) {
            Calendar c = Calendar.getInstance();
            long lastUpdate = 0;
            try {
                // Volley's cache returns null when nothing is stored under the key. Reading
                // serverDate then throws, the catch keeps lastUpdate at 0, and the age test below
                // always removes the entry.
                lastUpdate = AppController.getInstance().getRequestQueue().getCache().get(baseUrl + suffix).serverDate;
            } catch (Exception e) {
            }
            // Entries three minutes or more past their server date are dropped, so the lookup
            // below misses and a network request follows. Example: lastUpdate 1000000 and now
            // 1179999 give 2, which keeps the entry; now 1180000 gives 3, which removes it.
            long nowtime = c.getTimeInMillis();
            // invalidate cache for given url
            if (getMinutesDifference(lastUpdate, nowtime) >= 3)
                cache.remove(baseUrl + suffix);
        } else {
            // When offline nothing is removed, so a cached response of any age is still shown
            // below.
            Toast.makeText(this, this.getString(R.string.no_net), Toast.LENGTH_LONG).show();
        }
        // if there is a hit, get from cache instead of downloading from server
        Cache.Entry entry = cache.get(baseUrl + suffix);
        // A hit is parsed at once on the main thread. A miss queues a request even when offline,
        // and a failed request leaves the grid empty.
        if (entry != null) {
            try {
                // The cached bytes are the raw response body, so they are decoded as UTF-8 and
                // parsed like a fresh answer.
                String data = new String(entry.data, "UTF-8");
                try {
                    parseFeed(new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        } else {
            // making fresh volley request and getting json
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, baseUrl + suffix, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        parseFeed(response);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload runs 100 ms later on a Handler bound to the main thread. loadFeed
                // only queues the request, so the spinner is hidden before the new answer arrives.
                swipeRefresh.setRefreshing(true);

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFeed();
                        swipeRefresh.setRefreshing(false);
                    }
                }, 100);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the up button finishes the activity
        if (item.getItemId() == android.R.id.home) {
            // The up button closes only this level and returns to the screen below it in the
            // stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // The scroll position and full grid state are captured each time the screen leaves the
        // foreground.
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        gridState = gridView.onSaveInstanceState();
        super.onPause();
    }
}

/*
 * Shows the video-on-demand category grid inside the Start activity, loading one feed level and
 * reloading it on pull. onCreateView builds the feed URL from the cdntag preference and the
 * fragment arguments, and picks one of two adapters over the shared items list. It then fills that
 * list from Volley's cached response or from a fresh request, both through parseFeed. Tapping an
 * entry with cat_hassub 0 opens PlayDetailActivity, and any other value starts a PlayActivity for
 * that sub-category. The instance is retained across activity re-creation, and the grid state
 * saved in onPause is restored in onViewCreated.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import app.resources.ChannelEntry;
import app.resources.RadioAdapter;

public class PlayFragment extends Fragment {

    // Log tag
    private static final String tag = PlayFragment.class.getSimpleName();

    // VOD feed urls
    private String baseUrl = "https://mob.webtvstream.tvprovider.example/client/svod/vod_cat_";
    private String suffix = "";
    private String pictureBaseUrl = "https://mob.webtvstream.tvprovider.example/client/svod/uploads/tx_ssextepg/";
    private String logoBaseUrl = "https://mob.webtstream.tvprovider.example/client/hq_logo/";
    private String thumbBaseUrl = "https://mob.webtstream.tvprovider.example/client/svod/thumbs/";

    /**
     * Read from the arguments in onCreateView. When fullFlag is false the grid uses radioAdapter,
     * and searchFlag switches baseUrl to search/?q=.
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
    /**
     * Only one of these two adapters is on the grid at a time, but both are notified on every
     * change so the attached one redraws.
     */
    private NewsTitleAdapter adapter;
    private RadioAdapter radioAdapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * These survive activity re-creation because of setRetainInstance; onPause writes gridState
     * and onViewCreated applies it to the new grid.
     */
    private int firstVisiblePosition;
    Parcelable gridState;

    /**
     * Forces a network reload: the list is emptied and redrawn, and the cached response for this
     * URL is removed so Volley has to fetch it. When offline, only a toast appears and the list
     * stays.
     */
    private void loadFeed() {
        if (isNetworkAvailable(getActivity())) {
            // clear the list first
            items.clear();
            // refresh the adapter
            adapter.notifyDataSetChanged();
            radioAdapter.notifyDataSetChanged();
            // initiate cache handler
            Cache cache = AppController.getInstance().getRequestQueue().getCache();
            // invalidate cache for given url
            cache.remove(baseUrl + suffix);
            // A failed request runs an empty listener, so after the clear above the grid stays
            // empty.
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
            Toast.makeText(getActivity(), this.getString(R.string.no_net), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parsing json reponse and passing the data to VOD list view.
     */
    private void parseFeed(JSONObject response) {
        try {
            // When feed is missing, the throw comes before the clear and the previous entries stay
            // visible.
            JSONArray keys = response.getJSONArray("feed");
            // a later answer replaces the list, so overlapping requests do not show it twice
            items.clear();

            for (int i = 0; i < keys.length(); i++) {
                // A non-object element raises ClassCastException, which the JSONException catch
                // below does not take, so it leaves parseFeed.
                JSONObject jo = (JSONObject) keys.get(i);
                ChannelEntry item = new ChannelEntry();
                item.setId(jo.getInt("id"));
                item.setName(jo.getString("cat_name"));
                item.setLabel(jo.getString("cat_uid"));
                // A null cat_lpict leaves the entry without a list picture.
                String cat_lpict = jo.isNull("cat_lpict") ? null : jo.getString("cat_lpict");
                // Example: cat_lpict a.jpg gives pictureBaseUrl followed by a.jpg.
                item.setIconUrl(cat_lpict == null ? null : pictureBaseUrl + cat_lpict);
                item.setProfileUrl(pictureBaseUrl + jo.getString("cat_pict"));
                // cat_hassub becomes the type that onItemClick reads: 0 marks a leaf that opens
                // the detail screen.
                item.setType(jo.getInt("cat_hassub"));
                item.setDescription(jo.isNull("cat_desc") ? null : jo.getString("cat_desc"));
                item.setCategory(jo.isNull("cat_uid") ? null : jo.getString("cat_uid"));

                // adding the category to the list
                items.add(item);

                // refreshing the list
                adapter.notifyDataSetChanged();
                radioAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whole minutes from start to end, truncated toward zero. Example: 0 to 179999 ms gives 2,
     * and 0 to 180000 gives 3. A negative span gives zero or less.
     */
    public static long getMinutesDifference(long start, long end) {
        long diff = end - start;
        long millisecondsInAMinute = 60L * 1000L;
        return diff / millisecondsInAMinute;
    }

    /**
     * Returns true whenever the system reports an active default network, even one still
     * connecting; a null NetworkInfo means there is none.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The first visible cell is read before the column count changes, so the selection below
        // can bring the same entry back into view. Landscape gets two columns, and any other
        // orientation gets one.
        firstVisiblePosition = gridView.getFirstVisiblePosition();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(1);
        }


        // Scroll to correct row after rotation
        gridView.setSelection(firstVisiblePosition);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This cast means Start is the only host this fragment accepts; any other activity throws
        // ClassCastException here.
        Start start = (Start) super.getActivity();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String cdnTag = sharedPref.getString("cdntag", "mob.webtvstream");
        baseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/vod_cat_";
        pictureBaseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/uploads/tx_ssextepg/";

        View v = inflater.inflate(R.layout.fragment_epg, container, false);
        gridView = (GridView) v.findViewById(R.id.list);

        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Each new view gets a fresh list and fresh adapters, even on a retained instance, so the
        // feed is loaded again below.
        items = new ArrayList<>();
        adapter = new NewsTitleAdapter(super.getActivity(), items);
        radioAdapter = new RadioAdapter(super.getActivity(), items);

        gridView.setAdapter(adapter);
        final Bundle bundle = getArguments();

        // Without arguments this shows the root level: baseUrl ends in vod_cat_0 and suffix stays
        // empty.
        if (bundle != null) {
            suffix = bundle.getString("suffix");
            Log.d(tag, "SUFFIX: " + suffix);
            fullFlag = bundle.getBoolean("full", false);
            searchFlag = bundle.getBoolean("search", false);
            seriesFlag = bundle.getBoolean("series", false);
            // With full set, NewsTitleAdapter set above stays on the grid; otherwise radioAdapter
            // replaces it.
            if (!fullFlag) {
                gridView.setAdapter(radioAdapter);
            }
            if (searchFlag) {
                // The suffix is appended unencoded after q=. Example: suffix abc requests
                // search/?q=abc.
                baseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/search/?q=";
                Log.d(tag, "SEARCH SUFFIX: " + suffix);
            }
            if (seriesFlag) {
                pictureBaseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/uploads/tx_ssextepg/";
            }
        } else
            baseUrl = "https://" + cdnTag + ".tvprovider.example/client/svod/vod_cat_0";

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // position indexes items directly, since whichever adapter is attached is built
                // over that list.
                int hassub = items.get(position).getType();
                Log.d("hassub", String.valueOf(hassub));

                Intent intent;
                // leaf category opens the detail screen, otherwise the sub-categories
                if (hassub == 0) {
                    intent = new Intent(getActivity(), PlayDetailActivity.class);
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
                    // A sub-category opens as a separate PlayActivity whose suffix is this entry's
                    // cat_uid, so it loads vod_cat_ followed by that uid.
                    intent = new Intent(getActivity(), PlayActivity.class);
                    intent.putExtra("suffix", items.get(position).getCategory());
                    intent.putExtra("acttitle", items.get(position).getName());
                }

                startActivity(intent);
            }
        });

        Log.d(tag, baseUrl + suffix);
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        if (isNetworkAvailable(getActivity())) {
            Calendar c = Calendar.getInstance();
            long lastUpdate = 0;
            try {
                // Volley's cache returns null on a miss. Reading serverDate then throws, the catch
                // keeps lastUpdate at 0, and the age test always removes the key.
                lastUpdate = AppController.getInstance().getRequestQueue().getCache().get(baseUrl + suffix).serverDate;
            } catch (Exception e) {
            }
            // Entries three minutes or more past their server date are dropped so that a request
            // follows. Example: lastUpdate 1000000 and now 1179999 give 2, which keeps the entry;
            // now 1180000 gives 3, which drops it.
            long nowtime = c.getTimeInMillis();
            // invalidate cache for given url
            if (getMinutesDifference(lastUpdate, nowtime) >= 3)
                cache.remove(baseUrl + suffix);
        } else {
            // When offline nothing is removed, so a cached answer of any age is used below.
            Toast.makeText(getActivity(), this.getString(R.string.no_net), Toast.LENGTH_LONG).show();
        }
        // if there is a hit, get from cache instead of downloading from server
        Cache.Entry entry = cache.get(baseUrl + suffix);
        // A hit is parsed at once on the main thread. A miss queues a request even when offline,
        // and a failure leaves the grid empty.
        if (entry != null) {
            try {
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

        // Keeps this fragment instance when Start is recreated, so fields such as gridState
        // survive while onCreateView runs again for the new view.
        setRetainInstance(true);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload runs 100 ms later on the main thread. loadFeed only queues the
                // request, so the spinner stops before the answer arrives.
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
        return v;
    }

    @Override
    public void onPause() {
        // Captured on every pause; after re-creation onViewCreated reads gridState back.
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        gridState = gridView.onSaveInstanceState();
        super.onPause();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // gridState is null on a first show. On a retained instance it restores scroll and
        // selection onto the newly built grid right after onCreateView.
        if (gridState != null) {
            gridView.onRestoreInstanceState(gridState);
        }
    }
}

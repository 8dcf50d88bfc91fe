/*
 * Shows the channel list in a grid, loaded as a JSON feed from the CDN host named by the stored
 * "cdntag". The stored "is_auth" status and the fragment arguments choose the feed variant or a
 * search query. onCreateView builds the URLs and both adapters and queues the first request.
 * Volley's answer goes to parseChannels, which fills the one list both adapters wrap, and
 * swipe-to-refresh calls loadChannels to repeat it. Tapping a channel casts its stream when a cast
 * session is active, and otherwise opens ChannelDetailActivity with the entry's fields as extras.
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
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.AnalyticsTracker;
import app.resources.ChannelEntry;
import app.resources.RadioAdapter;

public class ChannelListFragment extends Fragment {

    private GridView gridView;
    /**
     * Placeholder value, always rebuilt from the stored tag in onCreateView before any request is
     * made.
     */
    private String feedUrl = "https://mob.webtvstream.tvcdn.example/client/channels";
    /**
     * Produces a 14-digit timestamp that changes every second. It is appended to thumbnail URLs,
     * so each parse yields new image URLs. It is used only from parseChannels on the main thread.
     */
    private final SimpleDateFormat dateformat = new SimpleDateFormat(
            "yyyyMMddHHmmss");
    /**
     * Appended directly to feedUrl in buildChannelsRequest. In search mode it is the search text.
     */
    private String suffix = "";
    /**
     * One list shared by both adapters. It is changed only in loadChannels and parseChannels,
     * followed by notifyDataSetChanged.
     */
    private List<ChannelEntry> channels;
    private ChannelListAdapter adapter;
    private int firstVisiblePosition;
    /**
     * When the arguments set this false, the grid shows radioAdapter instead of the channel
     * adapter.
     */
    private boolean full_mode;
    private RadioAdapter radioAdapter;
    private String hq_logo = "https://mob.webtvstream.tvcdn.example/client/hq_logo/";
    private String feed_logo = "https://mob.webtvstream.tvcdn.example/client/logos_white/";
    private String thumb_logo = "https://mob.webtvstream.tvcdn.example/client/thumbs/";
    private boolean search_mode = false;
    /**
     * Saved in onPause and kept across activity recreation because the fragment instance is
     * retained.
     */
    Parcelable gridState;
    private SwipeRefreshLayout main_swipe;



    @Override
    public void onPause() {
        // Saved along with the grid state, so onConfigurationChanged can restore the scroll
        // position.
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        gridState = gridView.onSaveInstanceState();
        super.onPause();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // gridView was already assigned in onCreateView. Scroll state is restored only if the
        // fragment was paused earlier.
        if (gridState != null) {
            gridView.onRestoreInstanceState(gridState);
        }
    }

    /**
     * Called only for configuration changes the activity handles itself. Landscape uses two
     * columns and every other orientation one, and the previous first visible row is reselected.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Save listview state
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        switch (newConfig.orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                gridView.setNumColumns(2);
                break;
            default:
                gridView.setNumColumns(1);  //restore
                break;
        }
        gridView.setSelection(firstVisiblePosition);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The host activity must be Start, or this cast fails. The listener below uses it for
        // casting.
        Start start = (Start) super.getActivity();



        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());

        // Defaults to -1 when AuthService has not stored a result yet.
        int auth_status = prefs.getInt("is_auth", -1);
        String cdn_tag = prefs.getString("cdntag", "mob.webtvstream");

        // All four URLs are rebuilt from the tag that AuthService last stored.
        feedUrl = "https://" + cdn_tag + ".tvcdn.example/client/channels";
        hq_logo = "https://" + cdn_tag +".tvcdn.example/client/hq_logo/";
        feed_logo = "https://" + cdn_tag +".tvcdn.example/client/logos_white/";
        thumb_logo = "https://" + cdn_tag +".tvcdn.example/client/thumbs/";

        View rootView = inflater.inflate(R.layout.fragment_epg, container,
                false);

        gridView = rootView.findViewById(R.id.list);
        gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        channels = new ArrayList<>();
        // Both adapters wrap the same list. The grid starts with the channel adapter, and the
        // arguments may switch it.
        adapter = new ChannelListAdapter(super.getActivity(), channels);
        radioAdapter = new RadioAdapter(super.getActivity(), channels);

        gridView.setAdapter(adapter);


        Bundle bundle = this.getArguments();
        String analyticsAction = "PRIJAVA USPJESNA";


        // Logged every time the view is created.
        AnalyticsTracker.logSelectItem( "PRIJAVA/LOGIN", analyticsAction  ,"PRIJAVA/LOGIN");


        // With arguments, the suffix is the bundle value plus a tier marker: "_300" for status
        // 300/301, "_400" for 400/401. For example, suffix "X" at status 401 requests feedUrl +
        // "X_400".
        if (bundle != null) {
            Log.d("ChannelListFragment", "FULL: " + this.full_mode + " SUFFIX: " + this.suffix);
            suffix = bundle.getString("suffix");
            full_mode = bundle.getBoolean("full", false);
            search_mode = bundle.getBoolean("search", false);

            if ((auth_status == 300) || (auth_status == 301)) {
                suffix = suffix + "_300";
            }

            if ((auth_status == 400) || (auth_status == 401)) {
                suffix = suffix + "_400";
            }


            if (full_mode == false) {
                gridView.setAdapter(radioAdapter);
            }

            // Search mode resets the suffix to the raw bundle value, which becomes the q
            // parameter. The tier goes in the a parameter instead, so status 300 with "abc"
            // requests search.php?a=300&q=abc.
            if (search_mode == true) {
                suffix = bundle.getString("suffix");
                feedUrl = "https://" + cdn_tag + ".tvcdn.example/client/search.php?q=";

                if ((auth_status == 300) || (auth_status == 301)) {
                    feedUrl = "https://" + cdn_tag + ".tvcdn.example/client/search.php?a=300&q=";

                }

                if ((auth_status == 400) || (auth_status == 401)) {
                    feedUrl = "https://" + cdn_tag + ".tvcdn.example/client/search.php?a=400&q=";
                    Log.d("ChannelListFragment", "URL_FEED" + feedUrl);
                }
            }
        } else {
            // Without arguments, the tier selects the channels, channels_300 or channels_400 path,
            // and the suffix is empty.
            feedUrl = "https://" + cdn_tag + ".tvcdn.example/client/channels";

            if ((auth_status == 300) || (auth_status == 301)) {
                feedUrl = "https://" + cdn_tag + ".tvcdn.example/client/channels_300";
            }

            if ((auth_status == 400) || (auth_status == 401)) {
                feedUrl = "https://" + cdn_tag + ".tvcdn.example/client/channels_400";
            }

            suffix = "";
            Log.d("ChannelListFragment", "URL_FEED" + feedUrl);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int index,
                                    long id) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        getActivity());

                // Defaults to 0 here. Casting needs a stored status above 99, so 100 and higher.
                int auth_status = prefs.getInt("is_auth", 0);

                String cdn_tag = prefs.getString("cdntag", "mob.webtvstream");
                String n = prefs.getString("ntf_id", "");



                // The stream URL is the stored host, the entry's group (the feed's "ch" value),
                // ".m3u8", and the notification id as n.
                String url = "https://" + cdn_tag +".tvcdn.example/" + channels.get(index).getGroup() + ".m3u8?n="+ n;
                // With a cast session active, the stream plays on the cast device. A status of 99
                // or below then does nothing.
                if (start.isCastConnected()) {
                    if (auth_status > 99) {
                        start.castStream(channels.get(index).getTitle(), url);
                        Log.d("CAST", url);}
                } else {

                    Intent i = new Intent(getActivity(),
                            ChannelDetailActivity.class);
                    // Extra keys do not always match getter names. For example, "169" carries
                    // getChannelTitle, "biglogo" carries the hq_logo URL from getPlayUrl, and
                    // "cid" carries the category.
                    i.putExtra("title", channels.get(index).getName());
                    i.putExtra("ch", channels.get(index).getGroup());
                    i.putExtra("picture", channels.get(index).getIconUrl());
                    i.putExtra("epgtitle", channels.get(index).getEpgTitle());
                    i.putExtra("epgstart", channels.get(index).getEpgStart());
                    i.putExtra("epgduration", channels.get(index).getEpgDuration());
                    i.putExtra("epgremain", channels.get(index).getEpgRemain());
                    i.putExtra("profilepic", channels.get(index).getProfileUrl());
                    i.putExtra("desc", channels.get(index).getDescription());
                    i.putExtra("cluster", channels.get(index).getSubtitle());
                    i.putExtra("timeshift", channels.get(index).getTimeshift());
                    i.putExtra("169", channels.get(index).getChannelTitle());
                    i.putExtra("pub_date", channels.get(index).getDateString());
                    i.putExtra("biglogo", channels.get(index).getPlayUrl());
                    i.putExtra("b_active", channels.get(index).getIndex());
                    i.putExtra("uid", channels.get(index).getLabel());
                    i.putExtra("promo", channels.get(index).getRank());
                    i.putExtra("cat", channels.get(index).getSummary());
                    i.putExtra("server", channels.get(index).getComment());
                    i.putExtra("cid", channels.get(index).getCategory());
                    startActivity(i);


                }

            }

        });



        // Queues the first load. The response reaches parseChannels asynchronously on the main
        // thread.
        AppController.getInstance().addToRequestQueue(buildChannelsRequest());



        // Keeps this fragment instance, with its list and saved grid state, across activity
        // recreation.
        setRetainInstance(true);



        // SwipeRefreshLayout
        main_swipe = rootView.findViewById(R.id.swipe_container);
        // implement setOnRefreshListener event on SwipeRefreshLayout
        main_swipe.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // show the swipe progress
                        main_swipe.setRefreshing(true);

                        // The handler posts to the main thread after 1 ms. loadChannels only
                        // queues the request, so the spinner is hidden before the response
                        // arrives.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                loadChannels();
                                // hide the swipe progress
                                main_swipe.setRefreshing(false);
                            }
                        }, 1);
                    }
                }
        );

        return rootView;
    }

    /**
     * Online, it empties the list and refreshes both adapters before requesting again, so the grid
     * is blank until the answer comes. Offline, it keeps the list and shows a toast.
     */
    public void loadChannels() {
        if (isNetworkAvailable(getActivity())) {
            this.channels.clear();
            adapter.notifyDataSetChanged();
            radioAdapter.notifyDataSetChanged();
            AppController.getInstance().addToRequestQueue(buildChannelsRequest());
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_net),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Missing "feed" or any required key throws JSONException, which stops the loop. Entries added
     * before it stay in the list, and the adapters are not notified.
     */
    private void parseChannels(JSONObject jsonobject) {
        try {

            JSONArray jsonArray = jsonobject.getJSONArray("feed");
            // a later answer replaces the list, so overlapping requests do not show it twice
            channels.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                ChannelEntry channelEntry = new ChannelEntry();

                channelEntry.setId(jsonObject.getInt("id"));
                String start_epg_time = jsonObject.getString("epgstart");
                String epg_title = jsonObject.getString("epgtitle");

                channelEntry.setTitle(start_epg_time + " " + epg_title);
                channelEntry.setGroup(jsonObject.getString("ch"));

                String picon;
                // If "ch" is JSON null, picon is null, and string concatenation puts the text
                // "null" into the thumbnail URL.
                if (!jsonObject.isNull("ch"))
                {
                    picon = jsonObject.getString("ch");
                }
                else
                {
                    picon = null;
                }



                Date now_time = new Date();

                String formattedDate = dateformat.format(now_time);
                channelEntry.setCategory(jsonObject.getString("cid"));
                // Builds the thumbnail URL as thumb_logo + ch + ".jpg?id=" + the timestamp, so the
                // URL changes each second.
                channelEntry.setIconUrl(thumb_logo  + picon + ".jpg" + "?" + "id=" + formattedDate);
                channelEntry.setEpgTitle(jsonObject.getString("epgstart") + " " + jsonObject.getString("epgtitle"));
                channelEntry.setProfileUrl(feed_logo + jsonObject.getString("ch") + ".png");
                channelEntry.setName(jsonObject.getString("title"));
                String epg_duration = jsonObject.getString("epgduration");

                // A duration of "0" gives the no-programme text. Otherwise, for example, durations
                // 45 and 20 give "traje 45 min, preostalo 20 min".
                if(epg_duration.equals("0")){
                    channelEntry.setEpgStart("nema podataka o emisiji");
                } else {
                    channelEntry.setEpgStart("traje "+ jsonObject.getString("epgduration") + " min, preostalo " + jsonObject.getString("epgremain") + " min");
                }
                channelEntry.setSummary(jsonObject.getString("cat"));
                channelEntry.setPlayUrl(hq_logo + jsonObject.getString("ch") + ".png");
                channelEntry.setEpgDuration(jsonObject.getString("epgduration"));
                channelEntry.setEpgRemain(jsonObject.getString("epgremain"));
                channelEntry.setTimeshift(jsonObject.getString("timeshift"));
                channelEntry.setChannelName(jsonObject.getString("hd"));
                channelEntry.setChannelTitle(jsonObject.getString("169"));
                channelEntry.setSubtitle(jsonObject.getString("cluster"));
                channelEntry.setComment(jsonObject.getString("server"));
                channels.add(channelEntry);
            }
            adapter.notifyDataSetChanged();
            radioAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built on each call, so it uses the current feedUrl and suffix. Failed requests are ignored,
     * and the list stays as it was.
     */
    private JsonObjectRequest buildChannelsRequest() {

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                feedUrl + suffix, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    parseChannels(response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        return req;

    }

    /**
     * Whole minutes between two millisecond times, truncated toward zero. For example, start 0 and
     * now 150000 give 2, and now -150000 gives -2.
     */
    public static long getMinutesDifference(long start, long now) {

        long duration = now - start;
        return duration / (60 * 1000);

    }

    /**
     * Treats any active network as available, even one that is not yet connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

}

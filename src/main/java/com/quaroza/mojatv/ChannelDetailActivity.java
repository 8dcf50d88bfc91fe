/*
 * Plays one TV channel with its programme list underneath, using the channel, cluster, category
 * and aspect flag passed in the launching intent. onCreate rebuilds every server URL from the
 * stored cdn tag. It then queues one request that fills channelItems and another that fills
 * epgItems, and starts the live stream through playStream. playStream attaches a DRM license
 * callback and then, from the stored auth code, the Wi-Fi state and the cluster, either sets the
 * video URI or shows a dialog. List taps switch between live and timeshift playback, and D-pad
 * keys walk channelItems through playChannel. AuthTask re-authorizes and stores the auth code and
 * cdn tag in shared preferences, which playStream reads on its next call.
 */
package com.quaroza.mojatv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastContext;
import com.quaroza.mojatv.settings.login.MainLoginActivity;
import com.quaroza.mojatv.settings.login.WebViewFragment;

import app.resources.AnalyticsTracker;
import app.resources.ChannelEntry;
import app.resources.FeedAdapter;
import app.resources.HttpLicenseCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Acts as the video view's prepared and error listener, so both callbacks arrive here. The static
 * instance field lets other code reach the running activity through getInstance until onDestroy
 * clears it.
 */
public class ChannelDetailActivity extends AppCompatActivity implements OnPreparedListener, OnErrorListener {
    private VideoView videoView;
    private WebView webView;
    /**
     * Shared image loader from AppController; every NetworkImageView logo in this screen is loaded
     * through it.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Position in channelItems that onKeyUp moves before calling playChannel. It starts at 0
     * whatever channel the intent opened, so the first DPAD_UP plays entry 1 and the first
     * DPAD_DOWN asks for entry -1.
     */
    private int selectedIndex = 0;
    private BroadcastReceiver playPauseReceiver;
    /**
     * is169 holds the "169" value; the text "0" selects a 4:3 video height and any other value
     * keeps 16:9.
     */
    private String channelTitle, epgTitle, channelCode, is169;
    /**
     * These base URLs are only starting values; onCreate rebuilds each of them from the stored cdn
     * tag before any request or logo uses them.
     */
    private String channelLogoUrl = "https://mob.webtvstream.operator.example/client/logos_white/";
    private String epgApiUrl = "https://mob.webtvstream.operator.example/client/epg/";
    private String thumbsUrl = "https://mob.webtvstream.operator.example/client/thumbs/";
    private String epgLogoUrl = "https://mob.webtvstream.operator.example/client/logos_white/";
    private String epgThumbUrl = "https://mob.webtvstream.operator.example/client/thumbs/";
    private String hqLogoUrl = "https://mob.webtvstream.operator.example/client/hq_logo/";
    private String svodThumbsUrl = "https://mob.webtvstream.operator.example/client/svod/thumbs/";
    /**
     * Live stream URL built in onCreate and replaced by playChannel; ExtPlayer hands it out, and a
     * tap on the current show returns to it from timeshift.
     */
    private String streamUrl = "";
    /**
     * A value of "1" makes EPG rows playable as recordings and makes parseEpgFeed scroll to the
     * current show.
     */
    private String timeshiftFlag = "0";
    /**
     * Content id sent to the license server; every path sets it before calling playStream, because
     * playStream reads it when building the license URL.
     */
    private String contentId = "1";
    private String channelCid = "1";
    /**
     * Path segment inserted into the DASH manifest URL that onCreate builds.
     */
    private String serverName = "hls8";
    /**
     * Saved and restored under the "videoControls" key so a recreated activity knows whether a
     * recording was playing.
     */
    private boolean timeshiftPlaying = false;
    private boolean topBarVisible = false;
    private boolean bottomBarVisible = false;
    /**
     * Created during field initialization on the thread that constructs the activity, so posted
     * runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * cluster and category come from the intent extras. A cluster of "2" or "3" and a category of
     * "11" choose separate branches in playStream, onCreate and onResume.
     */
    String cluster = "1";
    String category = "0";
    private String channelsApiUrl = "https://mob.webtvstream.operator.example/client/channels";

    /**
     * Static channel code set in onCreate and appended to the EPG API URL for the programme
     * request.
     */
    private static String currentChannelId = "";

    private CastContext castContext = null;

    /**
     * Reapplies the immersive fullscreen flags. Callers post it through the handler instead of
     * running it directly, so the flags are set after the current key, touch or focus event has
     * been handled.
     */
    private Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    };
    /**
     * Derived from screenWidth in integer arithmetic, so Math.round has nothing left to round. For
     * a width of 1080, 1080*9/16 gives 607 and the 4:3 case 1080*3/4 gives 810.
     */
    private int videoHeight;
    private int screenWidth;
    /**
     * epgItems is the list behind listAdapter, and parseEpgFeed appends to it; channelItems is
     * filled by parseChannelFeed and read by playChannel.
     */
    private List<ChannelEntry> epgItems, channelItems;
    private ListView channelList;
    private FeedAdapter listAdapter;
    private FragmentManager fragmentManager;
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this object.
     */
    static ChannelDetailActivity instance;

    /**
     * Runs one authorization request on a background thread and returns the cdn tag from the
     * server on success or null on any failure. onPostExecute, on the UI thread, stores the
     * outcome in preferences and plays the live stream when the new code allows it.
     */
    public class AuthTask extends AsyncTask<String, Integer, String> {
        private final ProgressDialog progressDialog = new ProgressDialog(ChannelDetailActivity.this);
        /**
         * Stays 0 until the request answers; it becomes -1 on any exception, otherwise it takes
         * the server's "auth" value.
         */
        private int authResult = 0;
        private String cdnTag = "mob.webtvstream";
        /**
         * Resolved when the task object is constructed, on the thread that creates it, and used by
         * both doInBackground and onPostExecute.
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection urlConnection = null;

            // UrlEncode username and password
            String username = null, password = null, notificationId = null, cdnSubtag = null;
            try {
                // The username and password are URL-encoded because they go into the query string;
                // the notification id and cdn subtag are inserted as stored.
                username = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
                Log.d("ChannelDetail", "CHANNEL AUTH USERNAME" + username);
                password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                notificationId = prefs.getString("ntf_id", "");
                Log.d("ChannelDetail", "CHANNEL AUTH NTF" + notificationId);
                cdnSubtag = prefs.getString("cdntag", "mob.webtvstream");
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this branch is not expected to
                // run; if it did, the null result would leave the stored state unchanged.
                authResult = -1;
                return null;
            }

            try {
                // The stored cdn subtag becomes the first label of the host name, so whatever cdn
                // tag an earlier answer stored decides which server is asked.
                URL url = new URL("https://" + cdnSubtag + ".operator.example/uadcm/?u=" + username + "&p=" + password + "&n=" + notificationId + "&f=1");
                urlConnection = (HttpURLConnection) url.openConnection();
                // The worst case is a 15 second connect plus a 10 second read before the catch
                // block sets -1.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.addRequestProperty("Referer", "https://www.app-vendor.example");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
                // Only the first line of the body is read, so the whole JSON answer has to arrive
                // on one line; anything else fails in the JSONObject constructor and ends in the
                // catch block.
                String json = in.readLine();
                in.close();
                JSONObject jObj = new JSONObject(json);

                // The casts require "auth" to be a JSON integer and "cdn" to be a string; any
                // other type throws ClassCastException, which the catch turns into -1 and a null
                // result.
                authResult = (Integer) jObj.get("auth");
                cdnTag = (String) jObj.get("cdn");
                Log.d("ChannelDetail", "AUTH RESULT:  " + authResult);
                // A non-null return is the success signal onPostExecute checks; the finally block
                // still disconnects before the value is delivered.
                return cdnTag;

            } catch (Exception e) {
                authResult=-1;
            } finally {
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    authResult=-1;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // The dialog is shown only when onPreExecute found the activity alive, so it is
            // dismissed only if it is actually showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Releases any orientation lock set by FullScreen or CollapseScreen, whatever the
            // outcome.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // without an answer the stored state stays
            if (result == null) return;

            // Both values are written with apply, which updates the in-memory preferences at once.
            // A playStream call right after this therefore already sees the new auth code and cdn
            // tag.
            prefs.edit().putInt("is_auth", authResult).apply();
            prefs.edit().putString("cdntag", cdnTag).apply();

            // Uses the same "above 99 may play" threshold as playStream. For example, a stored 101
            // shows the confirmation and OK plays the live streamUrl. Codes of 99 or less are only
            // stored and take effect at the next playStream call.
            if (authResult > 99) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChannelDetailActivity.this);
                builder.setMessage("Uspješno ste prebacili uslugu - sada možete koristi servis!")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                videoView.setVideoURI(Uri.parse(streamUrl));

                            }
                        });
                AlertDialog alert = builder.create();
                if(!isFinishing())    alert.show();
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the progress dialog is
            // up while the request runs.
            if (!isFinishing()) {
                progressDialog.setMessage("Autorizacija u toku...");
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * Switches playback to the channelItems entry at index, refreshing titles, logos, layout and
     * stream. Any out-of-range index, including every index while the channel feed has not arrived
     * and the list is empty, opens the Start activity instead.
     */
    private void playChannel(int index) throws UnsupportedEncodingException {
        if(index >= 0 && index < channelItems.size()) {
            epgTitle = channelItems.get(index).getEpgTitle();
            channelTitle = channelItems.get(index).getTitle();
            channelCode = channelItems.get(index).getGroup();
            timeshiftFlag = channelItems.get(index).getTimeshift();
            // parseChannelFeed stores the feed's "169" value through setChannelTitle and "cid"
            // through setCategory, which is why these getters fill is169 and channelCid.
            is169 = channelItems.get(index).getChannelTitle();
            channelCid = channelItems.get(index).getCategory();

            // The notification id and cdn tag are read again for each switch, so a cdn tag changed
            // by AuthTask is picked up here.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String notificationId = prefs.getString("ntf_id", "");
            String cdnSubtag = prefs.getString("cdntag", "mob.webtvstream");

            FrameLayout videoFrame = (FrameLayout) findViewById(R.id.video_frame);
            LinearLayout linearVideo = (LinearLayout) findViewById(R.id.linear_video);
            FrameLayout bottomBarHolder = (FrameLayout) findViewById(R.id.bottombar_holder);

            videoView = (VideoView) findViewById(R.id.video_play_activity_video_view);
            videoView.setOnPreparedListener(this);

            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            screenWidth = displaymetrics.widthPixels;
            // The height is recomputed but only MATCH_PARENT layout params are applied below, so
            // after a channel switch the video fills the screen.
            videoHeight = Math.round(screenWidth * 9 / 16);

            if(is169.equals("0")){
                videoHeight = Math.round(screenWidth * 3 / 4);
            }

            // The channel-switch URL points to an HLS playlist named after the group code, without
            // the server segment that the DASH URL in onCreate uses.
            streamUrl = "https://" + cdnSubtag + ".operator.example/" + channelCode +".m3u8?n=" + notificationId;

            // Immersive fullscreen flags set directly, the same set hideUiRunnable applies.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );

            linearVideo.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            videoView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            // The bottom bar is shown for 3.5 seconds and then hidden by the posted runnable,
            // which also clears bottomBarVisible.
            bottomBarHolder.setVisibility(View.INVISIBLE);
            final FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottombar);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBarVisible = true;
            bottomBar.postDelayed(new Runnable(){
                public void run() {
                    bottomBar.setVisibility(View.INVISIBLE);
                    bottomBarVisible = false;
                }
            }, 3500);


            // The content id for the license must match the new channel before playStream builds
            // the license URL.
            contentId = channelCid;
            playStream(streamUrl);

            Log.d("ChannelDetail", "TEST play url: " + streamUrl);
            // Live playback hides the seek controls; only timeshift playback shows them.
            videoView.getVideoControls().setVisibility(View.GONE);

            TextView mainTitle = (TextView) findViewById(R.id.name);
            TextView epgTitleTxt = (TextView) findViewById(R.id.epgname);

            mainTitle.setText(channelTitle);
            epgTitleTxt.setText(epgTitle);

            final ImageView fs_button = (ImageView) findViewById(R.id.fullscreen_btn);
            fs_button.setImageResource(R.drawable.fullscreen);

            final ImageView ext_player_btn = (ImageView) findViewById(R.id.extplayer_btn);
            ext_player_btn.setImageResource(R.drawable.ext_player);

            final ImageView collapse_btn_land = (ImageView) findViewById(R.id.collapsescreen_btn);
            collapse_btn_land.setImageResource(R.drawable.colapsescreen);

            NetworkImageView chlogo = (NetworkImageView) findViewById(R.id.chboxlogo);

            // A logo is replaced only when the entry has a URL, otherwise the previous channel's
            // logo stays on screen.
            if (channelItems.get(index).getProfileUrl()!=null)
                chlogo.setImageUrl(channelItems.get(index).getProfileUrl(), this.imageLoader);

            NetworkImageView chlogoLand = (NetworkImageView) findViewById(R.id.chboxlogo_land);

            if (channelItems.get(index).getIconUrl()!=null)
                chlogoLand.setImageUrl(channelItems.get(index).getIconUrl(), this.imageLoader);

            // A new stream starts playing, so both the portrait and landscape buttons show the
            // pause icon.
            ImageView playpause = (ImageView) findViewById(R.id.playpause_btn);
            playpause.setImageResource(R.drawable.pause);

            final ImageView playpauseLand = (ImageView) findViewById(R.id.playpause_btn_land);
            playpauseLand.setImageResource(R.drawable.pause_land);

        }
        else   {
            Intent intent = new Intent(this, Start.class);
            startActivity(intent);
        }
    }
    /**
     * Returns null before the first onCreate and after the registered activity is destroyed.
     */
    public static ChannelDetailActivity getInstance(){
        return   instance;
    }

    /**
     * Adds a WebViewFragment showing url on top of frameChannelContainer. No back stack entry is
     * added, and each call adds another fragment.
     */
    private void openWebPage(String url) {
        Fragment webViewFragment = new WebViewFragment();
        Bundle webViewBundle = new Bundle();
        webViewBundle.putString("url", url);
        webViewFragment.setArguments(webViewBundle);

        fragmentManager.beginTransaction().add(R.id.frameChannelContainer, webViewFragment).commit();

    }

    /**
     * Replaces channelItems with the entries of the "feed" array. A JSONException part way through
     * keeps the entries already added and only prints the trace. Feed keys are stored under
     * differently named setters: "ch" goes to group, "cid" to category, "169" to channelTitle,
     * "hd" to channelName and "cluster" to subtitle.
     */
    private void parseChannelFeed(JSONObject response) {
        try {
            channelItems.clear();
            JSONArray feedArray = response.getJSONArray("feed");

            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);

                ChannelEntry item = new ChannelEntry();
                item.setId(feedObj.getInt("id"));
                // The title and the EPG title both join the start time and the show title with a
                // space, for example "20:00 News".
                item.setTitle(feedObj.getString("epgstart") + " " + feedObj.getString("epgtitle"));
                item.setGroup(feedObj.getString("ch"));
                item.setCategory(feedObj.getString("cid"));

                String chImage = feedObj.isNull("ch") ? null : feedObj.getString("ch");

                // Each logo and thumbnail URL is base URL plus channel code plus extension, so
                // these depend on onCreate having rebuilt the base URLs from the cdn tag.
                item.setIconUrl(epgThumbUrl + chImage + ".jpg");
                item.setEpgTitle(feedObj.getString("epgstart") + " " + feedObj.getString("epgtitle"));
                item.setProfileUrl(epgLogoUrl + feedObj.getString("ch") + ".png");
                item.setName(feedObj.getString("title"));

                // An "epgduration" of "0" gives the no-data text. Otherwise, with epgduration 45
                // and epgremain 12, the text becomes "traje 45 min, preostalo 12 min".
                item.setEpgStart(feedObj.getString("epgduration").equals("0") ? "nema podataka o emisiji" : "traje " + feedObj.getString("epgduration") +" min" + ", preostalo " +feedObj.getString("epgremain") + " min");

                item.setSummary(feedObj.getString("cat"));
                item.setPlayUrl( channelLogoUrl + feedObj.getString("ch") + ".png");
                item.setEpgDuration(feedObj.getString("epgduration"));
                item.setEpgRemain(feedObj.getString("epgremain"));
                item.setTimeshift(feedObj.getString("timeshift"));
                item.setChannelName(feedObj.getString("hd"));
                item.setChannelTitle(feedObj.getString("169"));
                item.setSubtitle(feedObj.getString("cluster"));
                // add the entry to the feed
                channelItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends rows from the "feed" array to epgItems without clearing it, then refreshes the
     * adapter. The music_channel argument is stored as each row's type. Rows are kept when
     * timeshift is on. Otherwise they are kept from the first row marked current or starting later
     * today, because epg_flag never turns back to false.
     */
    private void parseEpgFeed(JSONObject response,int music_channel) {
        try {
            JSONArray feedArray = response.getJSONArray("feed");

            // epg_flag lives across loop iterations. For example, with timeshift "0" and rows
            // past, current, future, the past row is skipped and the current and future rows are
            // kept.
            boolean epg_flag = false;
            int now_position = 0;

            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);
                ChannelEntry item = new ChannelEntry();
                // A timestamp taken per row is appended to the current show's thumbnail URL, so
                // each load asks for a fresh image.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateEntry = fmt.format(new Date());
                item.setThumbUrl(svodThumbsUrl + feedObj.getString("ts") + ".jpg");
                item.setLogoUrl(hqLogoUrl + channelCode + ".png");
                item.setId(feedObj.getInt("id"));
                item.setType(music_channel);
                item.setNow(feedObj.getInt("now"));
                item.setDate(feedObj.getString("date"));
                item.setStart(feedObj.getString("start"));

                // The row's date is compared with today's date formatted as ddMM, so only rows
                // dated today in that exact form can be marked upcoming.
                SimpleDateFormat date = new SimpleDateFormat("ddMM");
                SimpleDateFormat time = new SimpleDateFormat("HHmm");
                String datePart = date.format(new Date());
                String timePart = time.format(new Date());

                String ch_date = item.getDate();
                String ch_time = item.getStart();
                // A start such as "21:30" becomes 2130. With the clock at 21:05 (2105), 2130 is at
                // least 2105, so the row gets now value 2. A start that is not digits after
                // removing colons throws NumberFormatException, which the JSONException catch does
                // not handle.
                ch_time = ch_time.replace(":","");


                if (datePart.equals(ch_date)
                        && (Integer.parseInt(ch_time) >= Integer.parseInt(timePart))) {
                    item.setNow(2);
                    epg_flag = true;

                }

                // The server's current-show marker overrides the upcoming mark, switches the
                // thumbnail to the live channel image and records the show's server id as the
                // scroll target.
                if(feedObj.getInt("now") == 1)
                {
                    epg_flag = true;
                    item.setThumbUrl(epgThumbUrl + channelCode + ".jpg?id=" + dateEntry);
                    now_position = feedObj.getInt("id");
                }


                // The id is replaced by the loop index only after now_position has taken the
                // server id.
                item.setId(i);
                item.setName(feedObj.getString("start") + " "+ feedObj.getString("title"));
                item.setEpgDuration(feedObj.getString("epgduration"));
                item.setEpgRemain(feedObj.getString("epgremain"));
                String desc = feedObj.isNull("desc") ? null : feedObj.getString("desc");

                item.setStatus(desc);

                // The same duration text as the channel feed, except that remaining minutes are
                // added only for the current show.
                if(feedObj.getString("epgduration").equals("0"))  item.setEpgStart("nema podataka o emisiji");
                else {
                    if(feedObj.getInt("now") == 1) item.setEpgStart("traje " + feedObj.getString("epgduration") +" min" + ", preostalo " +feedObj.getString("epgremain") + " min");
                    else item.setEpgStart("traje " + feedObj.getString("epgduration") +" min");
                }
                // Each row inherits the channel's timeshift flag; the click handler uses it to
                // decide whether a past row can be played.
                item.setTimeshift(timeshiftFlag);
                // The "ts" value is later placed into the timeshift manifest URL when the row is
                // tapped.
                item.setUrl(feedObj.getString("ts"));
                item.setCategory(feedObj.getString("cid"));

                if(!timeshiftFlag.equals("0") || epg_flag == true) {
                    epgItems.add(item);
                }

            }
            // Volley delivers responses on the main thread, so the adapter can be notified
            // directly.
            listAdapter.notifyDataSetChanged();
            // Scrolls the list so that the position equal to the current show's server id is
            // shown.
            if (timeshiftFlag.equals("1")) channelList.setSelection(now_position);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches a DRM license callback for contentId and then decides whether to play playUrl. Off
     * Wi-Fi with mobile data not allowed, a dialog offers to allow it. Otherwise a stored code
     * above 99 plays, with cluster "2" also requiring one of four listed codes. Cluster "3" plays
     * without a code check. The remaining codes each prepare a dialog explaining why nothing
     * plays.
     */
    private void playStream(String playUrl) throws UnsupportedEncodingException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(getApplicationContext(), "Moja webTV Android"));
        String encodedUsername = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
        String notificationId = prefs.getString("ntf_id", "");
        // The license URL carries the content id, the encoded username and the notification id, so
        // contentId must be set by the caller first.
        String licenseUrl = "https://prod.drm.webtvstream.operator.example/license.php?system=wv&content_id=" + contentId
                + "&u=" + encodedUsername + "&d=" + notificationId;

        HttpLicenseCallback licenseCallback = new HttpLicenseCallback(
                licenseUrl,
                dataSourceFactory
        );

        // The callback is installed before any setVideoURI below, so protected streams can fetch
        // their license when playback starts.
        videoView.setDrmCallback(licenseCallback);

        // A never-stored auth code reads as 0, which falls into the wrong-credentials dialog
        // below.
        Boolean isAllowed3g = prefs.getBoolean("allow3g", false);
        int is_auth = prefs.getInt("is_auth", 0);
        String username = prefs.getString("username", "");
        String userid = prefs.getString("userid", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getResources().getString(R.string.welcome);
        String message = "";

        Log.d("ChannelDetail", "CATEGORY" + category);

        // Only a connected network of the Wi-Fi type counts as Wi-Fi here; every other connection
        // needs the allow3g preference.
        if (!isWifiConnected(getApplicationContext()) && !isAllowed3g) {
            title = getResources().getString(R.string.welcome);
            message = getResources().getString(R.string.on_3g_enable);
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.enable3g, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChannelDetailActivity.this);
                            // is_auth was read before the dialog opened, so the button plays only
                            // if that earlier value was above 99; commit writes the flag
                            // synchronously.
                            prefs.edit().putBoolean("allow3g", true).commit();
                            if (is_auth > 99)
                                videoView.setVideoURI(Uri.parse(playUrl));
                        }
                    })
                    .setNegativeButton(R.string.backoff, null)
                    .show();
            // Shows a still image in the player while nothing is playing.
            videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));

        } else {
            if (is_auth > 99) {
                if (cluster.equals("2")) {
                    // Inside cluster "2" only these four codes play; every other code above 99
                    // gets the not-active dialog with a button that opens the activation web page.
                    if (is_auth == 101 || is_auth == 201 || is_auth==300 || is_auth==401) {
                        videoView.setVideoURI(Uri.parse(playUrl));
                        AnalyticsTracker.logSelectItem("live/pink", "PINK USPJESNO POKRENUT - WiFi", this.channelTitle );
                        AnalyticsTracker.logScreenView(this.channelTitle, "Live");
                    } else {
                        message = getResources().getString(R.string.pink_not_active);
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(title)
                                .setCancelable(true)
                                .setMessage(message)
                                .setPositiveButton(R.string.service_activation_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String url = "https://prijava.operator.example/";
                                        openWebPage(url);
                                    }
                                });
                        videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                        AnalyticsTracker.logSelectItem("live/pink", "PINK PAKET NIJE AKTIVAN - WiFi", this.channelTitle );
                        if(!isFinishing()) builder.show();
                    }
                } else {
                    videoView.setVideoURI(Uri.parse(playUrl));
                }
            } else if (cluster.equals("3")) {
                if (category.equals("11")) {
                    AnalyticsTracker.logSelectItem("Radio", "Radio kanali", this.channelTitle);
                    AnalyticsTracker.logScreenView(this.channelTitle, "Radio");

                } else {
                    AnalyticsTracker.logSelectItem("kamere", "GLEDANJE KAMERA - WiFi", this.channelTitle);
                    AnalyticsTracker.logScreenView(this.channelTitle, "Live kamere");
                }
                videoView.setVideoURI(Uri.parse(playUrl));
            } else {
                // These checks test distinct values, so at most one sets the message and buttons
                // for the single builder.show at the end.
                if (is_auth==-4) {
                    message = getResources().getString(R.string.prepaid_user_not_active);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = "https://moj.operator.example/web/guest/kupovina-moja-web-tv";
                                    openWebPage(url);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }
                // Same layout as the previous case with a different message; its button also opens
                // the purchase web page.
                if (is_auth==-3) {
                    message = getResources().getString(R.string.prepaid_user_no_service);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = "https://moj.operator.example/web/guest/kupovina-moja-web-tv";
                                    openWebPage(url);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }
                // Its button opens the registration page instead of the purchase page.
                if (is_auth==-2) {
                    message = getResources().getString(R.string.prepaid_user_out_of_bihnet);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("REGISTRACIJA", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = "https://moj.operator.example/registracija";
                                    openWebPage(url);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }
                // Codes -1 and 0 send the user to MainLoginActivity instead of a web page.
                // AuthTask stores -1 when its request fails, so a failed request that still
                // returned a cdn tag lands here.
                if (is_auth==-1) {
                    message = getResources().getString(R.string.logged_out);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(ChannelDetailActivity.this, MainLoginActivity.class);
                                    startActivity(intent);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }
                if (is_auth==0) {
                    message = getResources().getString(R.string.username_pass_not_correct);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.login_to_service, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(ChannelDetailActivity.this, MainLoginActivity.class);
                                    startActivity(intent);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }
                if (is_auth==1) {
                    message = getResources().getString(R.string.service_not_active);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = "https://prijava.operator.example";
                                    openWebPage(url);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }
                // Code 2 offers two ways out. OK runs AuthTask again, which plays the live stream
                // if the new code is above 99. The negative button opens device management with
                // the stored user id and username.
                if (is_auth == 2) {
                    Log.d("ChannelDetail", "SUBSCRIBER: " + userid);
                    Log.d("ChannelDetail", "HASH: " + username);

                    message = getResources().getString(R.string.dcm_one_device);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Izvrši autorizaciju (async task)
                                    new AuthTask().execute();
                                }
                            })
                            .setNegativeButton("PROMIJENI POSTAVKE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = "https://mojawebtv.operator.example/webtv_device_management.html?s=" + userid + "&h=" + username;
                                    Log.d("ChannelDetail", "DCM URL: " + url);
                                    openWebPage(url);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }

                // Code 3 offers only the device-management page.
                if (is_auth== 3) {
                    message = getResources().getString(R.string.dcm_more_devices);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("PROMIJENI POSTAVKE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = "https://mojawebtv.operator.example/webtv_device_management.html?s=" + userid + "&h=" + username;
                                    openWebPage(url);
                                }
                            });
                    videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
                }

                // One show call serves every branch above, skipped while the activity is
                // finishing.
                if(!isFinishing()) builder.show();
            }
        }
    }

    /**
     * Toggles the landscape control bar. Showing it schedules a hide 3.5 seconds later, and in the
     * landscape layout the immersive flags are reapplied at once and again through the handler.
     */
    public void BottomBarTouch(View v) {
        final FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottombar);
        if (bottomBarVisible) {
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBarVisible = false;
        }
        else {
            bottomBarVisible = true;
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.postDelayed(new Runnable(){
                public void run() {
                    bottomBar.setVisibility(View.INVISIBLE);
                    bottomBarVisible = false;
                }
            }, 3500);

            if(!getResources().getBoolean(R.bool.isPortLayout)) {
                handler.post(hideUiRunnable);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            }

        }
    }

    /**
     * Locks portrait; onConfigurationChanged rebuilds the layout. The lock stays until AuthTask's
     * onPostExecute sets the orientation back to unspecified.
     */
    public void CollapseScreen(View v) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void ExtPlayer(View v) {
        Intent intent=new Intent();
        intent.setDataAndType(Uri.parse(streamUrl),"video/*");
        intent.setAction(Intent.ACTION_VIEW);
        videoView.pause();
        startActivity(intent);
    }

    /**
     * Locks landscape; the resulting configuration change triggers the fullscreen layout in
     * onConfigurationChanged.
     */
    public void FullScreen(View v) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void GoBack(View v) {
        this.finish();
    }

    /**
     * Toggles playback and keeps the portrait and landscape buttons in step: play icons while
     * paused, pause icons while playing.
     */
    public void PausePlay(View v) {
        final ImageView playpause = (ImageView) findViewById(R.id.playpause_btn);
        final ImageView playpauseLand = (ImageView) findViewById(R.id.playpause_btn_land);

        if((videoView.isPlaying()))
        {
            videoView.pause();
            playpause.setImageResource(R.drawable.play);
            playpauseLand.setImageResource(R.drawable.play_land);
        }else{
            videoView.start();
            playpause.setImageResource(R.drawable.pause);
            playpauseLand.setImageResource(R.drawable.pause_land);
        }
    }

    /**
     * Same toggle and 3.5 second auto-hide as BottomBarTouch, for the portrait top bar, without
     * touching the system UI flags.
     */
    public void TopBarTouch(View v) {
        final FrameLayout topBar = (FrameLayout) findViewById(R.id.topbar);
        if (topBarVisible) {
            topBar.setVisibility(View.INVISIBLE);
            topBarVisible = false;
        }
        else {
            topBarVisible = true;
            topBar.setVisibility(View.VISIBLE);
            topBar.postDelayed(new Runnable(){
                public void run() {
                    topBar.setVisibility(View.INVISIBLE);
                    topBarVisible = false;
                }
            }, 3500);

        }
    }

    /**
     * Starts playback as soon as the stream is prepared, with ScaleType.NONE.
     */
    @Override
    public void onPrepared() {
        this.videoView.setScaleType(ScaleType.NONE);
        this.videoView.start();
    }

    /**
     * Responds to any playback error by starting the video again; returning true reports the error
     * as handled.
     */
    @Override
    public boolean onError(Exception e) {
        videoView.setScaleType(ScaleType.NONE);
        videoView.start();
        return true;
    }

    /**
     * Rebuilds the player layout for the new orientation. It returns early while webView is set.
     * Portrait gets a fixed-height video frame with system bars and the top bar. Landscape gets
     * fullscreen video with immersive flags and the bottom bar. Each bar hides itself after 3
     * seconds here, not the 3.5 used elsewhere.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) return;

        FrameLayout videoFrame = (FrameLayout) findViewById(R.id.video_frame);

        FrameLayout topBarHolder = (FrameLayout) findViewById(R.id.topbar_holder);
        FrameLayout bottomBarHolder = (FrameLayout) findViewById(R.id.bottombar_holder);
        LinearLayout linearVideo = (LinearLayout) findViewById(R.id.linear_video);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 1. Visible side bars
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // 2. Rebuild video screen
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            screenWidth = displaymetrics.widthPixels;
            videoHeight = Math.round(screenWidth * 9 / 16);

            if (is169.equals("0")) {
                videoHeight = Math.round(screenWidth * 3 / 4);
            }

            // The frame takes the exact screen width and the aspect-based height, for example 1080
            // by 607 for 16:9.
            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, videoHeight));
            videoView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            //  channel top bar
            bottomBarHolder.setVisibility(View.INVISIBLE);

            topBarHolder.setVisibility(View.VISIBLE);
            final FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottombar);
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBarVisible = false;
            final FrameLayout topBar = (FrameLayout) findViewById(R.id.topbar);
            topBar.setVisibility(View.VISIBLE);
            topBar.postDelayed(new Runnable() {
                public void run() {
                    topBar.setVisibility(View.INVISIBLE);
                    topBarVisible = false;
                }
            }, 3000);

        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );

            // Every container is set to MATCH_PARENT so the video fills the landscape screen.
            linearVideo.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));


            videoView.setLayoutParams(params);

            // The runnable reapplies the flags set just above after this configuration change has
            // been handled.
            handler.post(hideUiRunnable);

            topBarHolder.setVisibility(View.INVISIBLE);

            bottomBarHolder.setVisibility(View.VISIBLE);
            final FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottombar);
            bottomBar.setVisibility(View.VISIBLE);

            bottomBarVisible = true;
            bottomBar.postDelayed(new Runnable(){
                public void run() {
                    bottomBar.setVisibility(View.INVISIBLE);
                    bottomBarVisible = false;
                }
            }, 3000);
        }

    }

    /**
     * Builds the screen from the intent extras and the stored preferences. It picks the layout by
     * category, rebuilds the server URLs, queues the channel request, sizes the video for the
     * current layout and starts playback. Playback resumes from saved state when there is some,
     * otherwise the live stream starts. It ends by wiring the programme list and queuing the EPG
     * request. getExtras must return a bundle, because several values are read from it without a
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // CastContext.getSharedInstance can throw when casting is unavailable; the exception is
        // ignored and castContext stays null.
        try {
            this.castContext = CastContext.getSharedInstance(this);
        } catch (Exception e) {
        }

        // The boolean resource chooses between the portrait layout with the list under the video
        // and the fullscreen landscape layout.
        boolean isPortLayout = getResources().getBoolean(R.bool.isPortLayout);

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        fragmentManager = getSupportFragmentManager();
        category = extras.getString("cat");
        instance=this;

        // Category "11" selects the radio layout. A missing "cat" extra makes equals throw, and
        // the catch falls back to the channel layout.
        try {
            if (category.equals("11")) {
                setContentView(R.layout.activity_radio_detail);
            } else {
                setContentView(R.layout.activity_channel_detail);
            }
        }
        catch(Exception e) {
            setContentView(R.layout.activity_channel_detail);
        }

        this.getSupportActionBar().hide();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.title_darker));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String cdnSubtag = prefs.getString("cdntag", "mob.webtvstream");
        // Every base URL is rebuilt from the stored cdn tag, falling back to the default tag when
        // none is stored.
        channelLogoUrl ="https://" + cdnSubtag + ".operator.example/client/logos_white/";
        epgApiUrl ="https://" + cdnSubtag + ".operator.example/client/epg/";
        thumbsUrl = "https://" + cdnSubtag + ".operator.example/client/thumbs/";
        epgLogoUrl = "https://" + cdnSubtag + ".operator.example/client/logos_white/";
        epgThumbUrl ="https://" + cdnSubtag + ".operator.example/client/thumbs/";
        hqLogoUrl ="https://" + cdnSubtag + ".operator.example/client/hq_logo/";
        svodThumbsUrl = "https://" + cdnSubtag + ".operator.example/client/svod/thumbs/";
        channelsApiUrl = "https://" + cdnSubtag + ".operator.example/client/channels";
        String notificationId = prefs.getString("ntf_id", "");

        FrameLayout videoFrame = (FrameLayout) findViewById(R.id.video_frame);
        LinearLayout linearVideo = (LinearLayout) findViewById(R.id.linear_video);
        FrameLayout topBarHolder = (FrameLayout) findViewById(R.id.topbar_holder);
        FrameLayout bottomBarHolder = (FrameLayout) findViewById(R.id.bottombar_holder);

        videoView = (VideoView) findViewById(R.id.video_play_activity_video_view);
        videoView.setOnPreparedListener(this);
        // Error callbacks come back to onError, which restarts playback.
        videoView.setOnErrorListener(this);

        channelItems = new ArrayList<ChannelEntry>();
        // The channel list arrives asynchronously, so channelItems stays empty, and playChannel
        // falls through to the Start activity, until this response is parsed.
        JsonObjectRequest channelRequest = new JsonObjectRequest(Request.Method.GET,
                channelsApiUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                  if (response != null) {
                    parseChannelFeed(response);
                }
            }
        },  new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("ChannelDetail", "Error: " + error.getMessage());
            }
        } ) ;

        AppController.getInstance().addToRequestQueue(channelRequest);


        // Extras are copied into fields; is169, cluster and category are used with equals later,
        // so they need to be present.
        cluster = extras.getString("cluster");
        epgTitle = extras.getString("epgtitle");
        channelTitle = extras.getString("title");
        channelCode = extras.getString("ch");
        timeshiftFlag = extras.getString("timeshift");
        is169 = extras.getString("169");
        channelCid = extras.getString("cid");
        serverName = extras.getString("server");

        Log.d("ChannelDetail", "cluster : " + cluster );

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        videoHeight = Math.round(screenWidth * 9 / 16);

        // For example, with a width of 1440 the 16:9 height is 810 and the 4:3 height is 1080.
        if (is169.equals("0")) {
            videoHeight = Math.round(screenWidth * 3 / 4);
        }



        videoView.setKeepScreenOn(true);


        contentId = channelCid;
        // The first stream is a DASH manifest under the server segment, unlike the HLS URL
        // playChannel builds.
        streamUrl = "https://" + cdnSubtag + ".operator.example/" + serverName + "/" + channelCode +".mpd?n=" + notificationId;

        Log.d("ChannelDetail", "CHANNEL PLAY URL " + streamUrl);

        // Portrait: the video frame and player take videoHeight and the top bar shows for 3.5
        // seconds.
        if (isPortLayout) {
            Log.d("ChAct", "Portrait Layout");
            // Portrait layout, video scaled above the programme list
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,videoHeight));
            videoView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, videoHeight));
            topBarHolder.setVisibility(View.VISIBLE);
            final FrameLayout topBar = (FrameLayout) findViewById(R.id.topbar);
            topBar.setVisibility(View.VISIBLE);

            topBar.postDelayed(new Runnable(){
                public void run() {
                    topBar.setVisibility(View.INVISIBLE);
                    topBarVisible = false;
                }
            }, 3500);

        } else {
            Log.d("ChAct", "Landscape Layout");
            // Landscape layout, video in fullscreen mode
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    );

            linearVideo.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            videoView.setLayoutParams(params);

            bottomBarHolder.setVisibility(View.VISIBLE);

            final FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottombar);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBarVisible = true;

            bottomBar.postDelayed(new Runnable(){
                public void run() {
                    bottomBar.setVisibility(View.INVISIBLE);
                    bottomBarVisible = false;
                }
            }, 3500);
        }

        // After recreation the saved URI, position and content id are restored, so a timeshift
        // recording resumes where it was and not at the live stream.
        if(savedInstanceState != null) {
            String videoUrl = savedInstanceState.getString("videoUrl");
            // The saved position is in milliseconds; the int cast holds positions up to about 24
            // days.
            int videoPos = (int) savedInstanceState.getLong("videoPos");
            timeshiftPlaying = savedInstanceState.getBoolean("videoControls");

            try {
                contentId = savedInstanceState.getString("contentId", channelCid);
                playStream(videoUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            videoView.getVideoControls().setVisibility(View.VISIBLE);
            // The offset is set as well as seeking, so the player's reported position starts at
            // the restored value.
            videoView.setPositionOffset(videoPos);
            videoView.seekTo(videoPos);

        } else {
            try {
                contentId = channelCid;
                playStream(streamUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A fresh start plays live with the seek controls hidden.
            videoView.getVideoControls().setVisibility(View.GONE);
        }

        TextView mainTitle = (TextView) findViewById(R.id.name);
        TextView epgTitleTxt = (TextView) findViewById(R.id.epgname);

        mainTitle.setText(channelTitle);
        epgTitleTxt.setText(epgTitle);

        final ImageView fs_button = (ImageView) findViewById(R.id.fullscreen_btn);
        fs_button.setImageResource(R.drawable.fullscreen);

        final ImageView ext_player_btn = (ImageView) findViewById(R.id.extplayer_btn);
        ext_player_btn.setImageResource(R.drawable.ext_player);

        final ImageView collapse_btn_land = (ImageView) findViewById(R.id.collapsescreen_btn);
        collapse_btn_land.setImageResource(R.drawable.colapsescreen);

        NetworkImageView chlogo = (NetworkImageView) findViewById(R.id.chboxlogo);

        // Logos come from the "profilepic" and "biglogo" extras; for radio the big logo also
        // replaces the small one.
        if (extras.getString("profilepic")!=null)
            chlogo.setImageUrl(extras.getString("profilepic"), this.imageLoader);

        NetworkImageView chlogoLand = (NetworkImageView) findViewById(R.id.chboxlogo_land);
        if (extras.getString("biglogo")!=null) {
            chlogoLand.setImageUrl(extras.getString("biglogo"), this.imageLoader);
            if (category.equals("11"))
                chlogo.setImageUrl(extras.getString("biglogo"), this.imageLoader);
        }

        ImageView playpause = (ImageView) findViewById(R.id.playpause_btn);
        playpause.setImageResource(R.drawable.pause);

        final ImageView playpauseLand = (ImageView) findViewById(R.id.playpause_btn_land);
        playpauseLand.setImageResource(R.drawable.pause_land);

        // Set before the EPG request below, which appends it to the EPG URL.
        currentChannelId = channelCode;
        channelList = (ListView) findViewById(R.id.list);

        epgItems = new ArrayList<ChannelEntry>();
        // The adapter keeps this list, and parseEpgFeed appends into the same object, so it must
        // not be replaced.
        listAdapter = new FeedAdapter(this, epgItems);
        channelList.setAdapter(listAdapter);

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // A past row of a timeshift channel (flag "1", now 0) plays its recording. A
                // current row (now 1) returns to live. A row marked now 2 (upcoming today) matches
                // neither check, so tapping it does nothing.
                if (  epgItems.get(position).getTimeshift().equals("1")
                        && epgItems.get(position).getNow() == 0) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String notificationId = prefs.getString("ntf_id", "");
                    String url    = epgItems.get(position).getUrl();
                    // TimeShift PlayURL
                    String playUrl = "https://" + cdnSubtag + ".operator.example/vod_wv_dash/" + url + ".mp4/manifest.mpd?n=" + notificationId;
                    // Recordings use the row's own "cid" as license content id, while live
                    // playback uses channelCid.
                    contentId = epgItems.get(position).getCategory();
                    TextView epgTitleTxt = (TextView) findViewById(R.id.epgname);
                    epgTitleTxt.setText(epgItems.get(position).getName());
                    try {
                        playStream(playUrl);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("ChannelDetail", "TEST play ts url" + playUrl);
                    videoView.getVideoControls().setVisibility(View.VISIBLE);
                    // Marks recorded playback so onSaveInstanceState stores it.
                    timeshiftPlaying = true;

                    AnalyticsTracker.logSelectItem("TIMESHIFT", "GLEDANJE TIMESHIFT SNIMAKA", url);
                    AnalyticsTracker.logScreenView(url, "Timeshift");

                }
                if (  epgItems.get(position).getNow() == 1) {
                    try {
                        // The license content id is reset to the channel's before the live URL is
                        // played again.
                        contentId = channelCid;
                        playStream(streamUrl);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    videoView.getVideoControls().setVisibility(View.GONE);

                    TextView epgTitleTxt = (TextView) findViewById(R.id.epgname);
                    epgTitleTxt.setText(epgItems.get(position).getName());

                    timeshiftPlaying = false;
                    AnalyticsTracker.logSelectItem("TIMESHIFT", "TRENUTNA EMISIJA", channelTitle);
                    AnalyticsTracker.logScreenView(channelTitle, "Timeshift");
                }
            }
        });

        // The whole Volley cache is cleared, not just the EPG entry, so the EPG and any other
        // cached responses are fetched again.
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        cache.clear();
        JsonObjectRequest epgRequest = new JsonObjectRequest(Request.Method.GET,
                epgApiUrl + currentChannelId, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    // The argument 1 is stored as the type of every EPG row.
                    parseEpgFeed(response, 1);
                }

            }
        },  new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        } ) ;

        AppController.getInstance().addToRequestQueue(epgRequest);
    }

    /**
     * The static reference is cleared only if it still points here, so a newer activity that
     * already registered itself keeps its entry.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
        // Releases a WebView held in webView, if any.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Consumes D-pad up and down so the default handling does not act on them. In landscape it
     * reapplies immersive mode; the channel change itself happens on key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isPortLayout = getResources().getBoolean(R.bool.isPortLayout);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!isPortLayout)  handler.post(hideUiRunnable);
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (!isPortLayout)  handler.post(hideUiRunnable);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    /**
     * Up and down change selectedIndex before playChannel reads it. From 0, DOWN gives -1, which
     * opens the Start activity, and the index stays at -1.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_DOWN:
                try {
                    playChannel(--selectedIndex);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                try {
                    playChannel(++selectedIndex);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Pairs with the registration in onResume, so each pause unregisters the receiver created by
     * the matching resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(playPauseReceiver);
    }

    /**
     * Logs the screen view by cluster and category, then registers a new receiver for play and
     * pause broadcasts, which onPause unregisters.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (cluster.equals("3")) {
            if (category.equals("11")) {
                AnalyticsTracker.logScreenView(this.channelTitle, "Radio");
            }
            if (category.equals("4")) {
                AnalyticsTracker.logScreenView(this.channelTitle, "Live kamere");
            }
        }
        else {
            AnalyticsTracker.logScreenView(this.channelTitle, "Live");
        }

        IntentFilter filter = new IntentFilter(
                "com.example.mojatv.ACTION_PLAY");
        playPauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ImageView playpause = (ImageView) findViewById(R.id.playpause_btn);
                final ImageView playpauseLand = (ImageView) findViewById(R.id.playpause_btn_land);

                String action = intent.getStringExtra("action");
                // An action of "play" pauses playback and shows the play icons; "pause" resumes
                // playback and shows the pause icons.
                if (action .equals("play")) {
                    videoView.pause();
                    playpause.setImageResource(R.drawable.play);
                    playpauseLand.setImageResource(R.drawable.play_land);
                }
                if (action .equals("pause")) {
                    videoView.start();
                    playpause.setImageResource(R.drawable.pause);
                    playpauseLand.setImageResource(R.drawable.pause_land);
                }
            }
        };
        registerReceiver(playPauseReceiver, filter);
    }

    /**
     * The keys written here are the ones onCreate reads back after recreation, so the two must
     * stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // String.valueOf turns the current URI into text for onCreate to pass back to playStream.
        String videoUrl = String.valueOf(videoView.getVideoUri());
        long videoPos = videoView.getCurrentPosition();

        state.putString("videoUrl", videoUrl);
        state.putLong("videoPos", videoPos);
        state.putBoolean("videoControls", timeshiftPlaying);
        state.putString("contentId", contentId);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reapplies immersive mode whenever the window regains focus in landscape, because the system
     * bars can return after a dialog or app switch.
     */
    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);

        boolean isPortLayout = getResources().getBoolean(R.bool.isPortLayout);

        // Go fullscreen in the landscape layout
        if(focus && !isPortLayout) {
            handler.post(hideUiRunnable);
        }
    }

    /**
     * May be called from outside the UI thread, so everything runs through runOnUiThread. It stops
     * playback, shows the still image and offers either a new AuthTask or the device-management
     * page.
     */
    public void showDeviceLimitDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView.stopPlayback();
                videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ChannelDetailActivity.this);
                String username = pref.getString("username", "");
                String userid = pref.getString("userid", "");

                String title = getResources().getString(R.string.welcome);
                String message = getResources().getString(R.string.dcm_one_device);

                new AlertDialog.Builder(ChannelDetailActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, id) -> {new AuthTask().execute(); })
                        .setNegativeButton(R.string.auth_change_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String url = "https://mojawebtv.operator.example/webtv_device_management.html?s=" + userid + "&h=" + username;
                                try {
                                    openWebPage(url);
                                } catch (Exception e) {
                                    Log.d("ChannelDetail", "Exception" + e);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Returns true only when a Wi-Fi network exists and reports itself connected; playStream uses
     * it to decide whether the allow3g preference is needed.
     */
    public boolean isWifiConnected(Context context){
        ConnectivityManager ctm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ctm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifi != null && wifi.isConnected()){
            return true;
        }
        return false;
    }
}

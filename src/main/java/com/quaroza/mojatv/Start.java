/*
 * Main screen of the app: a navigation drawer swaps channel lists, a player or settings into one
 * container, and Google Cast sends live HLS streams to a receiver. onCreate sets up the cast
 * context and FCM token, starts a CDN lookup and the auth service, shows a one-time welcome dialog
 * and wires the drawer. onResume repeats the auth request and registers the cast session listener,
 * which onPause removes once the activity is finishing. The two background tasks share default
 * shared preferences: the CDN lookup writes "cdntag", and the auth request reads it to build its
 * host and writes it back along with "is_auth". connectionMode is kept in step by the session
 * listener, isCastConnected, onCreate and onResume.
 */
package com.quaroza.mojatv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quaroza.mojatv.settings.MojaTVSettingsFragment;
import com.quaroza.mojatv.settings.login.MainLoginActivity;

import app.resources.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The drawer fragment reports each chosen row to onNavigationDrawerItemSelected through the
 * implemented callbacks interface.
 */
public class Start extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Cached for the process lifetime after the first getDeviceId call, so every instance of the
     * activity shares one value.
     */
    static String deviceId;

    /**
     * Returns the 36-character string form of a random UUID.
     */
    static public String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Looks in three places in turn: the static cache, the "device_id" key in the prefsName file,
     * and finally a fresh UUID that is written back with apply. The value is in memory at once, so
     * later calls and later launches get the same id for as long as the preference file persists.
     */
    static public String getDeviceId(Context cxt) {
        if (deviceId == null) {
            SharedPreferences pref = cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            deviceId = pref.getString("device_id", null);
            if (deviceId == null) {
                deviceId = Start.randomUuid();

                SharedPreferences.Editor edit = pref.edit();
                edit.putString("device_id", deviceId);
                edit.apply();
            }
        }
        return deviceId;
    }

    /**
     * Records whether media is played on this device or sent to a Cast receiver.
     */
    public enum ConnectionMode {
        /**
         * Device is not connected to any cast device.
         */
        LOCAL,

        /**
         * Device is connected to a cast device.
         */
        REMOTE
    }

    /**
     * Set to true only by the status callback in castStream, and it stays true for this activity
     * instance; stopCastPlayback also requires it.
     */
    public boolean castPlaybackStarted;
    private boolean castReady;

    /**
     * Fetched again from the current session on every castStream call, and null when there is no
     * session or client.
     */
    private RemoteMediaClient remoteMediaClient = null;

    /**
     * True after drawer position 1 opens the player and false after list screens; while it is
     * true, onCreateOptionsMenu shows no action items.
     */
    private boolean playing = false;
    /**
     * Names the private preference file that holds only the device id, kept apart from the default
     * shared preferences used for auth and CDN data.
     */
    static String prefsName = "MyAPPDB";
    private ConnectionMode connectionMode;

    /**
     * Stays null if CastContext.getSharedInstance threw in onCreate; later calls on it in onResume
     * and onPause then end in their catch blocks and are logged.
     */
    private CastContext castContext = null;
    private MenuItem castMenuItem;
    /**
     * Taken from the session manager in onCreate and replaced whenever the listener sees a session
     * start or resume.
     */
    private CastSession castSession;
    private SessionManagerListener<CastSession> sessionListener;


    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * These lists are copied from the drawer fragment on each selection and written out in
     * onSaveInstanceState; only the category ids are restored in onCreate.
     */
    private List<String> seriesIds = new ArrayList<String>();
    private List<String> emissionIds = new ArrayList<String>();
    private List<String> categoryIds = new ArrayList<String>();

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment drawerFragment;

    /**
     * Only builds the listener. onCreate calls this before onResume registers it, and onPause
     * removes it when the activity is finishing.
     */
    private void createSessionListener() {
        sessionListener = new SessionManagerListener<CastSession>() {

            // Stores the session for castStream to use; invalidateOptionsMenu makes the system
            // call onCreateOptionsMenu again.
            private void setRemoteSession(CastSession session) {
                castSession = session;
                connectionMode = ConnectionMode.REMOTE;
                invalidateOptionsMenu();
            }

            // Leaves castSession unchanged, so isCastConnected still checks whether the stored
            // session is connected.
            private void setLocalSession() {
                connectionMode = ConnectionMode.LOCAL;
                invalidateOptionsMenu();
            }

            // Ending, failing to start and failing to resume all switch to local; starting and
            // resuming switch to remote; the in-between callbacks leave the state alone.
            @Override
            public void onSessionEnded(CastSession session, int error) {
                setLocalSession();
            }

            @Override
            public void onSessionEnding(CastSession session) {

            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                setLocalSession();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                setRemoteSession(session);
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {

            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                setLocalSession();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                setRemoteSession(session);
            }

            @Override
            public void onSessionStarting(CastSession session) {

            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {

            }
        };
    }

    /**
     * Sends a stop only when a client exists, playback was confirmed and castReady is set, then
     * pauses the calling thread for 2500 ms; an interrupt during that pause is re-flagged on the
     * thread.
     */
    private void stopCastPlayback() {
        if (remoteMediaClient != null && castPlaybackStarted && castReady) {
            remoteMediaClient.stop();
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Picks the screen from the position: 1 opens PlayFragment, 2 and 3 open fixed category lists,
     * 4 opens settings, and 100 to 129 open the category at index position − 100. Any other
     * position opens a full ChannelListFragment with an empty suffix.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        String suffix="";
        Bundle args = new Bundle();
        Fragment newFragment = null;
        ActionBar actionBar = getSupportActionBar();
        // Any exception here, such as a missing action bar or drawer fragment, is ignored and the
        // previous id lists are kept.
        try {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

            this.seriesIds = drawerFragment.serijeid;
            this.emissionIds = drawerFragment.emisijeid;
            this.categoryIds = drawerFragment.kategorijeid;
        } catch(Exception e) {
        }

        // Position 1 falls through to the shared tail below, so the player gets suffix "0" and
        // full set to true.
        if (position==1) {
            suffix = "0";
            playing = true;
            newFragment = new PlayFragment();
        } else if (position==2) {
            // Branches 2 and 3 commit their own transaction and return early so that the shared
            // tail cannot overwrite their arguments; they differ only in the category suffix and
            // the full flag.
            newFragment = new ChannelListFragment();
            args.putString("suffix", "_cat_4");
            args.putBoolean("full", true);
            newFragment.setArguments(args);
            newFragment.setRetainInstance(true);

            FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction()
                    .replace(R.id.container, newFragment);
            fragmentTransaction.commit();
            playing = false;
            return;
        } else if (position==3) {
            newFragment = new ChannelListFragment();
            args.putString("suffix", "_cat_11");
            args.putBoolean("full", false);
            newFragment.setArguments(args);
            newFragment.setRetainInstance(true);

            FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction()
                    .replace(R.id.container, newFragment);
            fragmentTransaction.commit();
            playing = false;
            return;
        } else if (position==4) {
            // Settings leaves playing unchanged, so the action bar keeps whatever the previous
            // screen set.
            FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MojaTVSettingsFragment());
            fragmentTransaction.commit();
            return;
        } else {
            // Positions outside 1–4 and 100–129 skip the switch and keep the empty suffix.
            newFragment = new ChannelListFragment();
            playing = false;
            switch(position) {
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 112:
                case 113:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                    // For example, position 103 gives index 3; if categoryIds.get(3) is "7", the
                    // suffix becomes "_cat_7".
                    int index_bias = position - 100;
                    suffix = "_cat_"+categoryIds.get(index_bias);
            }
        }
        // This shared tail serves position 1 and the category positions, with full always true.
        args.putString("suffix", suffix);
        args.putBoolean("full", true);
        newFragment.setArguments(args);
        newFragment.setRetainInstance(true);

        FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction()
                .replace(R.id.container, newFragment);
        fragmentTransaction.commit();
    }


    /**
     * Besides answering, it overwrites connectionMode to match the session it finds.
     */
    public boolean isCastConnected() {
        // Returns true if there is a Cast device connected, otherwise false

        if (castSession != null && castSession.isConnected()) {
            connectionMode = ConnectionMode.REMOTE;
            return true;
        } else {
            connectionMode=ConnectionMode.LOCAL;
            return false;
        }
    }

    /**
     * Counts a network that is still connecting as available, so a request may still fail soon
     * after this returns true.
     */
    public boolean isNetworkAvailable(Context cxt) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Loads a live stream on the current Cast session's media client when both exist, logging the
     * URL and an analytics event; otherwise it calls stopCastPlayback.
     */
    public void castStream(String channelTitle, String castURL) {
        remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        if ((castSession != null) && (remoteMediaClient != null)) {
            {
                Log.d("CAST", "CAST URL " + castURL);
                AnalyticsTracker.logSelectItem("CAST", "CASTING", channelTitle);
                MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
                movieMetadata.putString(MediaMetadata.KEY_TITLE, channelTitle);

                // "application/x-mpegURL" is the HLS playlist MIME type, and STREAM_TYPE_LIVE
                // tells the receiver the stream has no fixed duration.
                MediaInfo mediaInfo = new MediaInfo.Builder(
                        castURL)
                        .setContentType("application/x-mpegURL")
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setMetadata(movieMetadata)
                        .build();

                // Any exception from load or the status request is discarded, leaving
                // castPlaybackStarted unchanged.
                try {
                    remoteMediaClient.load(new MediaLoadRequestData.Builder()
                            .setMediaInfo(mediaInfo)
                            .build());

                    // mark playback as started once the status request succeeds
                    PendingResult<RemoteMediaClient.MediaChannelResult> result = remoteMediaClient.requestStatus();
                    result.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                        @Override
                        public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                            // Playback counts as started only when the status request succeeds; a
                            // failed status leaves the flag as it was.
                            if (mediaChannelResult.getStatus().isSuccess()) {
                                castPlaybackStarted = true;
                            }
                        }
                    });
                } catch (Exception e) {}

            }
        } else {
            stopCastPlayback();
        }
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
        } else
            super.onBackPressed();
    }

    /**
     * setContentView must run before the drawer lookup at the end, because findFragmentById needs
     * the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);



        // The application context is used so that starting the service does not depend on this
        // activity instance.
        final Context appContext = getApplicationContext();

        final Intent authIntent = new Intent(appContext, AuthService.class);


        // Keeps the screen on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only category ids come back here; the series and emission lists are refilled from the
        // drawer on the next selection.
        if (savedInstanceState != null) {
            // Restore the category ids
            this.categoryIds = Arrays.asList(savedInstanceState.getStringArray("kategorijeid"));
        }

        //Chromecast
        try {
            createSessionListener();
            castContext = CastContext.getSharedInstance(this);
            castSession = castContext.getSessionManager().getCurrentCastSession();
            // Starts remote only when the session manager already holds a connected session, for
            // example one left running from an earlier launch.
            connectionMode = castSession != null && castSession.isConnected() ? ConnectionMode.REMOTE : ConnectionMode.LOCAL;
        } catch (Exception exception) {
            Log.d("Start", "Chromecast exception: " + exception);
        }
        // End Chromecast

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // An "is_auth" value of 0 or −1, including no stored value, clears the analytics user; any
        // other value tags analytics with the stored username, or an empty string if none.
        if (prefs.getInt("is_auth", 0)==0 || prefs.getInt("is_auth", 0)==-1) {
            // Unset the stored  user
            AnalyticsTracker.setUserName(null);
        } else {
            AnalyticsTracker.setUserName(prefs.getString("username", ""));
        }


        // The token arrives asynchronously; on success it is saved as "ntf_id", which AuthTask
        // sends as its n parameter, and on failure the previously stored value stays.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Start", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("ntf_id", token);
                        edit.apply();

                        Log.d("FCM_TOKEN", token);
                    }
                });

        // execute queues the task on AsyncTask's default serial executor, so its background
        // request runs before the one AuthTask queues from onResume.
        new CdnFetchTask().execute();
        Log.d("Start","creating - starting auth service");
        try {
            // From Android O a background-started service must use startForegroundService and
            // promote itself to foreground; older versions use plain startService. A failure to
            // start is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(authIntent);
            }
            else {
                appContext.startService(authIntent);
            }
        }  catch (Exception e) {
            Log.d("Start","AuthService Exception: " + e.getMessage());
        }



        setContentView(R.layout.activity_start);

        // setStatusBarColor takes effect only when the window draws the system bar backgrounds, so
        // this flag is set first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.title_darker));


        // Setup notifs and breaking news
        FirebaseMessaging.getInstance().subscribeToTopic("breaking");

        // A "chid" extra in the launch intent, for example from a notification, opens that
        // channel's detail screen on top, passed as "ch".
        String chid = getIntent().getStringExtra("chid");
        if (chid!=null) {
            Intent descIntent = new Intent(this, ChannelDetailActivity.class);
            descIntent.putExtra("ch", chid);
            startActivity(descIntent);
        }

        // The flag is saved right after the dialog is shown, so it appears on the first create
        // only, whether or not the user taps the login button.
        boolean welcomeScreenShown = prefs.getBoolean("welcomeScreenShownPref", false);
        Log.d("Start", "Wellcome screen: "+welcomeScreenShown);
        if (!welcomeScreenShown)
        {
            String whatsNewTitle = getResources().getString(R.string.welcome);    // retrieve the title
            String whatsNewMessage = getResources().getString(R.string.welcome_text);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(whatsNewTitle)
                    .setMessage(whatsNewMessage)
                    .setPositiveButton(R.string.login_to_service, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Start.this, MainLoginActivity.class));
                            AnalyticsTracker.logSelectItem("START", "Klik na Prijava", "Start");

                        }
                    })
                    .show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("welcomeScreenShownPref", true);
            editor.apply();
        }
        // End Wellcome screen

        drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        drawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }


    /**
     * Returns false, which shows no menu, while the drawer is open, while the player is active, or
     * when the cast button setup throws. Otherwise it adds a search item ahead of the inflated
     * menu and the Cast route button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!drawerFragment.isDrawerOpen()) {
            if (!playing) {
                // Only show items in the action bar relevant to this screen
                // if the drawer is not showing. Otherwise, let the drawer
                // decide what to show in the action bar.

                final MenuItem searchMenuItem = menu.add("Pretraga");

                SearchView searchView = new SearchView(this);
                searchView.setBackgroundColor(Color.WHITE);

                searchMenuItem.setActionView(searchView);
                searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
                searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Each text change replaces the container with a search list whose suffix is the
                // current query; typing "ab" commits two replacements, first for "a" and then for
                // "ab", and logs each one.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning false lets the SearchView handle a submit in its default way;
                        // results are already shown as the user types.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        FragmentManager fragmentManager = getSupportFragmentManager();

                        Fragment srchFrag = new ChannelListFragment();

                        Bundle args = new Bundle();

                        args.putString("suffix", s);
                        args.putBoolean("full", true);
                        args.putBoolean("search", true);

                        srchFrag.setArguments(args);
                        srchFrag.setRetainInstance(true);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                                .replace(R.id.container, srchFrag);
                        fragmentTransaction.commit();

                        AnalyticsTracker.logSelectItem("PRETRAGA", "PRETRAGA", s);
                        return false;
                    }
                });

                // When the search view leaves the window, for example when the item collapses, the
                // container gets a ChannelListFragment with no arguments; any exception from the
                // commit is ignored.
                searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        try {
                            Fragment srchFrag = new ChannelListFragment();
                            srchFrag.setRetainInstance(true);

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                                    .replace(R.id.container, srchFrag);
                            fragmentTransaction.commit();
                        } catch (Exception e) {
                            return;
                        }
                    }
                });

                // The inflated menu must contain media_route_menu_item for CastButtonFactory to
                // attach the route button.
                getMenuInflater().inflate(R.menu.main_menu, menu);
                try {
                    castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
                } catch (Exception exception) {
                    Log.d("Start", "Chromecast exception: " + exception);
                    return false;
                }
            } else {
                // Plaing - dont display anything
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the CDN endpoint for the current host tag and returns it, or returns null when offline
     * or on any error; only a non-null result is stored as "cdntag".
     */
    private class CdnFetchTask extends AsyncTask<String, Integer, String> {
        private String cdnTag = "mob.webtvstream";
        /**
         * Initialised on the thread that constructs the task, using the outer activity's
         * application context.
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        @Override
        protected String doInBackground(String... params) {
            if (!isNetworkAvailable(Start.this)) {
                return null;
            }

            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL("https://webtvstream.tvprovider.example/cdn/").openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.addRequestProperty("Referer", "http://www.tvapp.example");
                connection.setDoInput(true);
                connection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Only the first line is read, so the endpoint's JSON must fit on one line.
                String response = reader.readLine();
                reader.close();

                // Now extract the cdn tag
                JSONObject jsonRoot = new JSONObject(response);

                // A missing or non-string "cdn" value throws, which leads to the catch below and a
                // null result.
                cdnTag = (String)jsonRoot.get("cdn");


                Log.d("Start", "auth cdn response: "+cdnTag);
            } catch (Exception e) {
                // The tag is reset to the default, but returning null means onPostExecute stores
                // nothing.
                cdnTag = "mob.webtvstream";
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return cdnTag;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String response) {
            // without an answer the stored tag stays
            if (response == null) return;
            prefs.edit().putString("cdntag", cdnTag).commit();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Sends the stored username, password and FCM token to the host named by "cdntag", then reads
     * an integer "auth" and a string "cdn" from the single-line JSON reply. On success both values
     * are saved to preferences, where onCreate reads "is_auth" on a later launch.
     */
    private class AuthTask extends AsyncTask<String, Integer, String> {
        private int authStatus = 0;
        private String cdnTag = "mob.webtvstream";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        @Override
        protected String doInBackground(String... params) {
            if (!isNetworkAvailable(Start.this)) {
                return null;
            }

            Log.d("Start", "doing auth in start class");

            HttpURLConnection connection = null;

            try {
                // Encoding stops reserved characters from breaking the query string; for example
                // "a b&c" becomes "a+b%26c".
                String username = URLEncoder.encode(prefs.getString("username",""), "UTF-8");
                Log.d("Start", "AUTH START USERNAME "+username);
                String password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                String ntf_id = prefs.getString("ntf_id", "");
                Log.d("Start", "AUTH START NTF "+ntf_id);
                // The host prefix comes from the stored tag, with "mob.webtvstream" used until a
                // tag has been saved.
                String cdnHost = prefs.getString("cdntag", "mob.webtvstream");
                String device_id = URLEncoder.encode(Start.getDeviceId(getApplicationContext()), "UTF-8");
                URL aURL = new URL("https://"+cdnHost+".tvprovider.example/uadcm/?u="+username+"&p="+password+"&n="+ntf_id);
                connection = (HttpURLConnection) aURL.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.addRequestProperty("Referer", "http://www.tvapp.example");
                connection.setDoInput(true);
                connection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String response = reader.readLine();
                reader.close();

                // Now extract the auth status message
                JSONObject jsonRoot = new JSONObject(response);

                // org.json parses a small whole number as an Integer; a string, fractional or
                // missing value throws and is handled as a failure.
                authStatus = (Integer) jsonRoot.get("auth");
                cdnTag = (String)jsonRoot.get("cdn");

            } catch (Exception e) {
                // Failure resets the status and returns null, so neither "is_auth" nor "cdntag" is
                // overwritten.
                authStatus = 0;
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return cdnTag;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String response) {
            // without an answer (offline, or a failed request) the stored state stays
            if (response == null) return;
            // The two values are written through separate editors, each applied asynchronously.
            prefs.edit().putInt("is_auth", authStatus).apply();
            prefs.edit().putString("cdntag",cdnTag).apply();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * The settings item is consumed without any action; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops AuthService every time this activity is destroyed; a recreated activity starts it
     * again in onCreate.
     */
    @Override
    public void onDestroy(){
        final Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, AuthService.class);
        stopService(intent);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("Start", "onPause() was called");
        super.onPause();
        // The session listener is removed only when the activity is finishing, so an ordinary
        // pause keeps receiving session changes.
        if (this.isFinishing()) {
            try {
                castContext.getSessionManager().removeSessionManagerListener(
                        sessionListener, CastSession.class);
            } catch (Exception exception) {
                Log.d("Start", "Chromecast exception: " + exception);
            }
        }
    }

    /**
     * Repeats the auth request on every resume, registers the session listener and recomputes
     * connectionMode from the stored session.
     */
    @Override
    protected void onResume() {
        Log.d("Start", "onResume() was called");
        super.onResume();
        new AuthTask().execute();


        //Chromecast
        try {
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            if (castSession == null || !castSession.isConnected()) {
                connectionMode = ConnectionMode.LOCAL;
            } else {
                connectionMode = ConnectionMode.REMOTE;
            }
        } catch (Exception exception) {
            Log.d("Start", "Chromecast exception: " + exception);
        }
        // End Chromecast
    }

    /**
     * Saves all three id lists under the drawer's key names; onCreate reads back only
     * "kategorijeid".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        String[] categories = categoryIds.toArray(new String[categoryIds.size()]);
        String[] series = seriesIds.toArray(new String[seriesIds.size()]);
        String[] emissions = emissionIds.toArray(new String[emissionIds.size()]);
        outState.putStringArray("kategorijeid", categories);
        outState.putStringArray("serijeid", series);
        outState.putStringArray("emisijeid", emissions);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only logs the call and defers to the base class.
     */
    @Override
    protected void onStop() {
        Log.d("Start", "onStop() was called");
        super.onStop();
    }

}

/*
 * Keeps a foreground service alive that re-authenticates the stored account every ten minutes.
 * onCreate starts a Timer whose AuthRefreshTask launches a new AuthLoginTask on each tick. That
 * task reads credentials, the notification id and the CDN tag from default preferences, and sends
 * one GET to the auth endpoint. It parses the single-line JSON answer, and onPostExecute writes
 * "is_auth" and "cdntag" back, where ChannelListFragment reads them. A per-install device id is
 * kept in a separate private preferences file, and AuthStatus maps numeric auth codes to names.
 */
package com.quaroza.mojatv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class AuthService extends Service {
    /**
     * Created in onCreate and cancelled in onDestroy. Because it is static, a second onCreate
     * would replace the reference.
     */
    private static Timer refreshTimer;
    private int sdkVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * Last auth code applied by onPostExecute. It stays 0 until a request succeeds.
     */
    private int authStatusCode = 0;

    static String prefsName = "MyAPPDB";
    static String deviceId;




    private int updateAuthStatus(int status) {
        authStatusCode = status;
        Log.d("AuthService", "AUTH STATUS CODE " + authStatusCode );
        return authStatusCode;
    }

    /**
     * Accepts a tag only if appending the fixed domain and parsing the result as an https URL
     * gives back exactly the same host. For example, "a/b" parses to host "a" and is rejected.
     * Null, empty or unparsable tags return false.
     */
    private static boolean isCdnTag(String tag) {
        if (tag == null || tag.isEmpty()) {
            return false;
        }
        try {
            String host = tag + ".tvcdn.example";
            return host.equals(new URL("https://" + host + "/").getHost());
        } catch (Exception e) {
            return false;
        }
    }

    public static String createDeviceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Checks three places in order: the static cache, then the "device_id" key in the private
     * "MyAPPDB" file, then a newly generated UUID. A new UUID is saved asynchronously with
     * apply().
     */
    public static String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = createDeviceId();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            editor.apply();
        }

        return deviceId;
    }

    /**
     * Counts a network that is still connecting as available, unlike
     * ChannelListFragment.isNetworkAvailable, which only checks that an active network exists.
     */
    public boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only in started mode.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refreshTimer = new Timer();
        // The first run has no delay, then it repeats every 600000 ms = 10 minutes.
        refreshTimer.scheduleAtFixedRate(new AuthRefreshTask(), 0, 600000);
        String CHANNEL_ID = "mw_channel_id";

        // On API 26 and above, the notification channel must exist before the notification below
        // can be shown on it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            String CHANNEL_NAME = "MW Channel";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("moja webtv")
                .setContentText("Aplikacija pokrenuta")
                .setSmallIcon(R.drawable.ic_notification)
                .build();

        // Promotes the service to the foreground with notification id 1.
        startForeground(1, notification);


    }

    public void onDestroy() {
        super.onDestroy();
        // Stops future ticks only; a login task that is already running still finishes and writes
        // its result.
        refreshTimer.cancel();

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service, it recreates it and may pass a null intent. That is
        // harmless because the intent is ignored here.
        return Service.START_STICKY;
    }


    public class AuthLoginTask extends AsyncTask<String, Integer, String> {
        /**
         * authCode and cdnTag are written in doInBackground and read in onPostExecute. AsyncTask
         * makes those writes visible across the two threads.
         */
        private int authCode = 0;
        private String cdnTag = "mob.webtvstream";

        /**
         * Read when the task is constructed, so every timer tick gets a fresh handle on the
         * default preferences.
         */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Returning null while offline makes onPostExecute keep the stored auth state.
            if (!hasNetworkConnection(AuthService.this)) {
                return null;
            } else {
                Log.d("AuthService", "doing auth in service");
            }

            try {
                HttpURLConnection urlConnection = null;
                try {
                    String username = preferences.getString("username", "");
                    username = URLEncoder.encode(username, "UTF-8");
                    Log.d("AuthService", "AUTH  USERNAME " + username);
                    String password = preferences.getString("password", "");
                    password = URLEncoder.encode(password, "UTF-8");
                    String n = preferences.getString("ntf_id", "");
                    Log.d("AuthService", "AUTH NTF " + n);
                    // A stored tag that fails isCdnTag is replaced by the default tag before it is
                    // used as a host.
                    String cdn = preferences.getString("cdntag", "mob.webtvstream");
                    if (!isCdnTag(cdn)) {
                        cdn = "mob.webtvstream";
                    }
                    String d = URLEncoder.encode(AuthService.getDeviceId(getApplicationContext()), "UTF-8");

                    // The query carries the URL-encoded username and password and the notification
                    // id.
                    URL url = new URL("https://" + cdn + ".tvcdn.example/uadcm/?u=" + username + "&p=" + password + "&n=" + n);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // The read timeout is 10 seconds and the connect timeout is 15 seconds. A
                    // timeout throws and ends in the catch below.
                    urlConnection.setReadTimeout(10000 /* milliseconds */);
                    urlConnection.setConnectTimeout(15000 /* milliseconds */);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.addRequestProperty("Referer", "http://www.referrer.example");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();




                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
                    // Only the first line of the body is parsed. For example,
                    // {"auth":100,"cdn":"x"} gives authCode 100. A non-integer "auth" value makes
                    // the cast throw.
                    String s = reader.readLine();
                    reader.close();
                    JSONObject json = new JSONObject(s);
                    authCode = (int) json.get("auth");
                    String receivedCdn = (String) json.get("cdn");
                    // A "cdn" value from the server that fails the check falls back to the tag
                    // used for this request.
                    cdnTag  = isCdnTag(receivedCdn) ? receivedCdn : cdn;
                    return cdnTag;

                } catch (Exception e) {
                    // Any I/O, JSON or cast failure resets the code to 0 and falls through to
                    // return null, so nothing is stored. The finally block still disconnects.
                    authCode = 0;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } catch (Exception e) {
                // Reached only by exceptions that escape the inner catch or the finally block.
                authCode = 0;
                Log.d("AuthService", "Exception:" + e.getMessage());
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(String result) {
            // without an answer (offline, or a failed request) the stored state stays
            if (result == null) return;
            // Written as two separate edits. ChannelListFragment uses "is_auth" to choose its feed
            // and "cdntag" to build its hosts.
            preferences.edit().putInt("is_auth", authCode).apply();
            preferences.edit().putString("cdntag", cdnTag).apply();
            updateAuthStatus(authCode);
        }
    }

    /**
     * Runs on the Timer's background thread. It creates a new AsyncTask on every tick because an
     * AsyncTask can be executed only once.
     */
    private class AuthRefreshTask extends TimerTask
    {
        public void run()
        {
            new AuthLoginTask().execute();
        }
    }

    /**
     * The numeric codes are the values stored under "is_auth". ChannelListFragment compares those
     * stored ints directly (300/301, 400/401, >99) rather than using this enum.
     */
    public enum AuthStatus
    {
        AuthenticatedPrepaidUserNoService(-4),
        AuthenticatedPrepaidUserNotAuthorized(-3),
        AuthenticatedPostpaidUserOutOfBiH(-2),
        NotAuthenticated(-1),
        BadPasswordOrUsernameDoesNotExist(0),
        AuthenticatedPostpaidButNotAuthorized(1),
        AuthorizedOnOtherDevice(2),
        NoFreeSlots(3),
        AuthenticatedPostpaidUserAuthorizedBasicService(100),
        AuthenticatedPostpaidUserAuthorizedExtendedService(101),
        AuthenticatedPrepaidUserAuthorizedBasicService(200),
        AuthenticatedPrepaidUserAuthorizedExtendedService(201),
        AuthenticatedAbroadUserAuthorizedBasicService(300),
        AuthenticatedAbroadUserAuthorizedExtendedService(301),
        AuthenticatedFullUserAuthorizedFullService(400),
        AuthenticatedFullUserAuthorizedExtendedService(401),
        AuthenticatedButAuthorizedForUnknownService(-9999),
        ;

        /**
         * Every code is distinct, so each code maps to exactly one constant. The map is filled in
         * the static block after all constants exist.
         */
        private static final Map<Integer, AuthStatus> codesByValue = new HashMap<>();

        static {
            for (AuthStatus authStatus : EnumSet.allOf(AuthStatus.class)) {
                codesByValue.put(authStatus.getCode(), authStatus);
            }
        }

        /**
         * An unknown code is logged and mapped to BadPasswordOrUsernameDoesNotExist. For example,
         * fromCode(5) returns that constant, while fromCode(-9999) returns
         * AuthenticatedButAuthorizedForUnknownService.
         */
        public static AuthStatus fromCode(int code) {
            AuthStatus authStatus = codesByValue.get(code);
            if (authStatus == null) {
                Log.d("AuthService", String.format("Detected unknown auth status code: '%d'; Returning status BadPasswordOrUsernameDoesNotExist", code));
                return AuthStatus.BadPasswordOrUsernameDoesNotExist;
            }
            Log.d("AuthService", "AUTH STATUS TEST " + authStatus );
            return authStatus;
        }

        private int code;

        AuthStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}

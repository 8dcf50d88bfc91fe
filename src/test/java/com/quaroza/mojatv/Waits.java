package com.quaroza.mojatv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.time.LocalTime;

import util.AccountUtils;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Runs the main looper while requests to the stand-in backend and AsyncTasks finish. */
final class Waits {
    private Waits() {
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits out the minute in which a programme of bht1 starts (its 30, 60 and 90 minute
     * programmes repeat every 180 minutes from midnight): the app counts that programme as not yet
     * on air until the next minute.
     */
    static void pastProgrammeStart() throws InterruptedException {
        LocalTime now = LocalTime.now();
        int minute = (now.getHour() * 60 + now.getMinute()) % 180;
        while (minute == 0 || minute == 30 || minute == 90 || now.getSecond() > 55) {
            Thread.sleep(1000);
            now = LocalTime.now();
            minute = (now.getHour() * 60 + now.getMinute()) % 180;
        }
    }

    /**
     * Turns the device as the system does after a screen asks for an orientation, then lets the
     * window lay itself out.
     */
    static void turn(ActivityController<?> controller, String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the middle of a view through its window, as a finger would. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the AsyncTasks that execute() has queued so far have run: it runs them in turn. */
    static void afterQueuedTasks() {
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        };
        last.execute();
        until("the queued tasks", () -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A returning user: welcome dialog and drawer introduction seen, on this test device. */
    static SharedPreferences returningUser(int isAuth) {
        SharedPreferences prefs = prefs();
        prefs.edit().putBoolean("welcomeScreenShownPref", true).putBoolean("navigation_drawer_learned", true)
                .putInt("is_auth", isAuth).putString("ntf_id", "robolectric-device").commit();
        return prefs;
    }

    /**
     * A returning user signed in with a user of the stand-in backend's data file. The user whose
     * session another device holds signs in from a new device each time.
     */
    static SharedPreferences signedIn(String username, int isAuth) {
        SharedPreferences prefs = returningUser(isAuth);
        prefs.edit().putString("username", AccountUtils.encode(username))
                .putString("password", AccountUtils.encode("lozinka1")).commit();
        if (username.startsWith("zauzet")) {
            prefs.edit().putString("ntf_id", UUID.randomUUID().toString()).commit();
        }
        return prefs;
    }

    /** Wi-Fi, mobile data only, ethernet on a device without Wi-Fi, or no network at all (type -1). */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = type == ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_ETHERNET ? null
                : ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}

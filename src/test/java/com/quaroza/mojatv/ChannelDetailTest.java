/*
 * Drives ChannelDetailActivity on Robolectric, with preferences, network type and clock arranged
 * through the Waits helpers. The tests cover which is_auth and cluster values play or raise which
 * dialog, what the dialog buttons open, taking over another device's session, and the mobile-data
 * prompt. They also cover player controls across rotation, D-pad channel switching and timeshift
 * recordings. The static helpers are shared: video finds the player, licenceUrl reads the DRM
 * licence address out of it, and dialog and press run the main looper so that queued dialogs and
 * clicks take effect.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.quaroza.mojatv.settings.login.MainLoginActivity;
import com.quaroza.mojatv.settings.login.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.UUID;

import app.resources.ChannelEntry;

@RunWith(RobolectricTestRunner.class)
public class ChannelDetailTest {
    /**
     * Stream addresses are checked as this prefix plus a server path and file, for example
     * "hls8/bht1.mpd?n=" followed by the stored ntf_id.
     */
    private static final String HOST = "https://mob.webtvstream.operator.example/";

    static VideoView video(android.app.Activity activity) {
        return activity.findViewById(R.id.video_play_activity_video_view);
    }

    /** The licence URL that the video view's DRM callback sends a key request to. */
    static String licenceUrl(VideoView video) throws Exception {
        // drmCallback is a private field of the library's VideoView, so it is read by reflection;
        // this helper depends on that field name.
        Field field = VideoView.class.getDeclaredField("drmCallback");
        field.setAccessible(true);
        MediaDrmCallback callback = (MediaDrmCallback) field.get(video);
        // assertThrows fails the helper unless the key request throws; the exception's DataSpec
        // carries the URI that was tried, which is the licence address returned.
        MediaDrmCallbackException refused = assertThrows(MediaDrmCallbackException.class,
                () -> callback.executeKeyRequest(UUID.randomUUID(), new ExoMediaDrm.KeyRequest(new byte[] {1}, "")));
        return refused.dataSpec.uri.toString();
    }

    static AlertDialog dialog() {
        // Draining the main looper first lets any dialog shown by queued work appear before the
        // latest alert is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int which) {
        // The looper is idled after the click so that what the button's handler queues, such as a
        // started activity or the next dialog, runs before the assertions.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent channel(String ch, String cluster, String cat) {
        // Uses ch as the title too. The fixed extras (timeshift "0", 169 "1", cid "7", server
        // "hls8") make the addresses predictable; cid 7 shows up later as content_id=7 in the live
        // licence URL.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChannelDetailActivity.class).putExtra("ch", ch)
                .putExtra("title", ch).putExtra("cluster", cluster).putExtra("cat", cat).putExtra("timeshift", "0")
                .putExtra("169", "1").putExtra("cid", "7").putExtra("server", "hls8");
    }

    private static ActivityController<ChannelDetailActivity> open(Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible in one
        // call.
        return Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup();
    }

    @Test
    public void tappingAChannelPlaysItsStreamWithItsLicenceAndShowsTheProgrammeOnAir() throws Exception {
        Waits.pastProgrammeStart();
        SharedPreferences prefs = Waits.signedIn("prosireni@mail.ba", 101);
        Waits.network(ConnectivityManager.TYPE_WIFI);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        GridView list = ChannelListTest.loadedList(start);
        // Polls until the sign-in done on resume has stored is_auth 101, so the tap comes only
        // after it.
        Waits.until("the sign-in on resume", () -> prefs.getInt("is_auth", 0) == 101);
        // Tapping the first grid item must start ChannelDetailActivity; the captured Intent is
        // then opened as a real activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent tapped = shadowOf(start).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), tapped.getComponent().getClassName());

        ChannelDetailActivity detail = open(tapped).get();
        VideoView video = video(detail);
        String n = prefs.getString("ntf_id", "");
        // The n parameter of the stream URL is the ntf_id kept in preferences.
        assertEquals(HOST + "hls8/bht1.mpd?n=" + n, String.valueOf(video.getVideoUri()));
        assertTrue(video.isPlaying());
        assertTrue(licenceUrl(video).startsWith("https://prod.drm.webtvstream.operator.example/license.php?system=wv&content_id=101&u="));

        ListView epg = detail.findViewById(R.id.list);
        Waits.until("the programme guide", () -> epg.getCount() > 0);
        // Keeps the last row flagged getNow() == 1, the programme on air; if none is flagged, -1
        // stays and the next assert fails.
        int onAir = -1;
        for (int i = 0; i < epg.getCount(); i++) {
            if (((ChannelEntry) epg.getItemAtPosition(i)).getNow() == 1) onAir = i;
        }
        assertTrue(onAir >= 0);
        ProgressBar progress = epg.getAdapter().getView(onAir, null, epg).findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ChannelEntry entry = (ChannelEntry) epg.getItemAtPosition(onAir);
        // The bar shows elapsed minutes, duration minus remaining: a 60-minute programme with 20
        // left shows 40.
        assertEquals(Integer.parseInt(entry.getEpgDuration()) - Integer.parseInt(entry.getEpgRemain()), progress.getProgress());
    }

    @Test
    public void isAuthAndClusterDecideBetweenPlayingAndTheDialogOfTheCode() {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        // Each row holds cluster, is_auth, whether a video URI gets set, and the expected dialog
        // message resource, or null for no dialog. For example, cluster "2" with 100 shows
        // pink_not_active, while cluster "1" with 100 plays.
        Object[][] cases = {
                // cluster, is_auth, plays, message of the dialog
                {"2", 101, true, null}, {"2", 401, true, null}, {"2", 100, false, R.string.pink_not_active},
                {"1", 100, true, null}, {"3", 0, true, null}, {"1", 0, false, R.string.username_pass_not_correct},
                {"1", -4, false, R.string.prepaid_user_not_active}, {"1", 1, false, R.string.service_not_active},
                {"1", 3, false, R.string.dcm_more_devices}, {"1", -1, false, R.string.logged_out},
        };
        for (Object[] c : cases) {
            // Resetting the shadow dialogs keeps an earlier case's dialog from being read as this
            // case's.
            ShadowAlertDialog.reset();
            Waits.returningUser((Integer) c[1]);
            ChannelDetailActivity detail = open(channel("bht1", (String) c[0], "1")).get();
            String what = "cluster " + c[0] + " is_auth " + c[1];
            // A non-null video URI is the sign that playback was started.
            assertEquals(what, c[2], video(detail).getVideoUri() != null);
            if (c[3] == null) {
                assertNull(what, ShadowAlertDialog.getLatestAlertDialog());
            } else {
                assertEquals(what, detail.getString((Integer) c[3]), shadowOf(dialog()).getMessage().toString());
            }
        }
    }

    @Test
    public void dialogButtonsOpenTheLoginScreenOrTheWebPage() {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        // On cluster "1", is_auth 0 raises the wrong-credentials dialog, whose positive button
        // must start MainLoginActivity.
        Waits.returningUser(0);
        ChannelDetailActivity detail = open(channel("bht1", "1", "1")).get();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainLoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // On cluster "2", is_auth 100 raises pink_not_active; its positive button puts a
        // WebViewFragment into the channel container instead.
        Waits.returningUser(100);
        ChannelDetailActivity pink = open(channel("sport1", "2", "2")).get();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pink.getSupportFragmentManager().findFragmentById(R.id.frameChannelContainer) instanceof WebViewFragment);
    }

    @Test
    public void anotherDevicesSessionIsTakenOverAndThenPlays() {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        // With is_auth 2 nothing plays at first. The first positive press leads to the take-over,
        // the wait polls until is_auth becomes 101, and a positive press on the following dialog
        // starts the stream.
        Waits.signedIn("zauzet@mail.ba", 2);
        ChannelDetailActivity detail = open(channel("bht1", "1", "1")).get();
        assertNull(video(detail).getVideoUri());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Waits.until("the take-over", () -> Waits.prefs().getInt("is_auth", 0) == 101);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(video(detail).getVideoUri()).startsWith(HOST + "hls8/bht1.mpd?n="));
    }

    @Test
    public void onMobileDataTheThreeGDialogAllowsItAndPlays() {
        // On mobile data, playback waits for the on_3g_enable dialog; accepting it stores allow3g
        // true and starts the stream.
        Waits.network(ConnectivityManager.TYPE_MOBILE);
        Waits.returningUser(101);
        ChannelDetailActivity detail = open(channel("bht1", "1", "1")).get();
        assertNull(video(detail).getVideoUri());
        AlertDialog threeG = dialog();
        assertEquals(detail.getString(R.string.on_3g_enable), shadowOf(threeG).getMessage().toString());
        press(threeG, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Waits.prefs().getBoolean("allow3g", false));
        assertTrue(String.valueOf(video(detail).getVideoUri()).startsWith(HOST + "hls8/bht1.mpd"));

        // An Ethernet connection then plays at once, since the URI is read without pressing any
        // dialog.
        Waits.network(ConnectivityManager.TYPE_ETHERNET);
        assertTrue(String.valueOf(video(open(channel("bht1", "1", "1")).get()).getVideoUri()).startsWith(HOST + "hls8/bht1.mpd"));
    }

    private static void key(ChannelDetailActivity detail, int code) {
        // Feeds the key straight to onKeyUp, then runs 100 ms of posted work so that a channel
        // switch or a started activity takes effect.
        detail.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void playerControlsToggleAndSwitchAndKeepThePositionAcrossRotation() throws Exception {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        Waits.returningUser(101);
        ActivityController<ChannelDetailActivity> controller = open(channel("bht1", "1", "1"));
        ChannelDetailActivity detail = controller.get();
        VideoView video = video(detail);

        // PausePlay toggles: pause, then play again. The ACTION_PLAY broadcast with action "play"
        // then leaves the video paused, so it also acts as a toggle.
        detail.PausePlay(null);
        assertFalse(video.isPlaying());
        detail.PausePlay(null);
        assertTrue(video.isPlaying());
        detail.sendBroadcast(new Intent("com.example.mojatv.ACTION_PLAY").putExtra("action", "play"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isPlaying());

        // Two taps on the top bar leave it INVISIBLE, and one tap on the bottom bar leaves that
        // bar VISIBLE.
        detail.TopBarTouch(null);
        detail.TopBarTouch(null);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.topbar).getVisibility());
        detail.BottomBarTouch(null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottombar).getVisibility());

        // Waits.turn changes the configuration without recreating the activity, as assertSame
        // checks, so the 42000 ms position must carry over.
        video.seekTo(42000);
        detail.FullScreen(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.getRequestedOrientation());
        Waits.turn(controller, "land");
        assertSame(detail, controller.get());
        assertEquals(42000, video.getCurrentPosition());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottombar_holder).getVisibility());
        // In landscape the landscape bar's buttons are used; collapse asks for portrait again
        // while playback continues.
        Waits.tap(detail.findViewById(R.id.playpause_btn_land));
        assertTrue(video.isPlaying());
        Waits.tap(detail.findViewById(R.id.collapsescreen_btn));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.getRequestedOrientation());
        Waits.turn(controller, "port");
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.topbar_holder).getVisibility());
        // ExtPlayer hands the current video URI to another app through an ACTION_VIEW Intent.
        detail.ExtPlayer(null);
        Intent external = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(video.getVideoUri(), external.getData());

        // Polls the private channelItems list by reflection until all four channels needed for
        // D-pad switching are loaded.
        Waits.until("the channels", () -> {
            try {
                Field items = ChannelDetailActivity.class.getDeclaredField("channelItems");
                items.setAccessible(true);
                return ((java.util.List<?>) items.get(detail)).size() == 4;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // DPAD_UP from bht1 switches to sport1, which has a plain m3u8 address and licence
        // content_id 102; DPAD_DOWN returns to bht1, and switching starts no activity.
        key(detail, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(String.valueOf(video.getVideoUri()).startsWith(HOST + "sport1.m3u8?n="));
        assertTrue(video.isPlaying());
        assertTrue(licenceUrl(video).contains("content_id=102&"));
        key(detail, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(String.valueOf(video.getVideoUri()).startsWith(HOST + "bht1.m3u8?n="));
        assertNull(shadowOf(detail).getNextStartedActivity());
        // DPAD_DOWN on bht1, the first of the four channels, leaves the list and starts Start. So
        // do the five DPAD_UP presses that run past the fourth channel.
        key(detail, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Start.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 5; i++) key(detail, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(Start.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        detail.GoBack(null);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aPastProgrammeOfATimeshiftChannelPlaysItsRecordingAndTheOneOnAirReturnsToLive() throws Exception {
        Waits.pastProgrammeStart();
        Waits.network(ConnectivityManager.TYPE_WIFI);
        Waits.returningUser(101);
        // timeshift "1" makes guide rows before the one on air playable as recordings.
        Intent intent = channel("bht1", "1", "1").putExtra("timeshift", "1");
        ActivityController<ChannelDetailActivity> controller = open(intent);
        ChannelDetailActivity detail = controller.get();
        ListView epg = detail.findViewById(R.id.list);
        Waits.until("the programme guide", () -> epg.getCount() > 0);
        ChannelEntry past = (ChannelEntry) epg.getItemAtPosition(0);
        assertEquals(0, past.getNow());

        // Clicking row 0, a past programme, switches to its recording. The recording is a
        // vod_wv_dash manifest named by the entry's url, licensed under the entry's category as
        // content_id, with the controls visible.
        epg.performItemClick(null, 0, 0);
        VideoView video = video(detail);
        assertTrue(String.valueOf(video.getVideoUri()).startsWith(HOST + "vod_wv_dash/" + past.getUrl() + ".mp4/manifest.mpd?n="));
        assertTrue(licenceUrl(video).contains("content_id=" + past.getCategory() + "&"));
        assertEquals(View.VISIBLE, video.getVideoControls().getVisibility());
        // The recording's licence must survive a configuration change, and its controls a full
        // recreate, after which the new instance is read.
        Waits.turn(controller, "land");
        assertTrue(licenceUrl(video).contains("content_id=" + past.getCategory() + "&"));
        assertEquals(View.VISIBLE, video(controller.recreate().get()).getVideoControls().getVisibility());

        ChannelDetailActivity again = controller.get();
        ListView guide = again.findViewById(R.id.list);
        Waits.until("the programme guide", () -> guide.getCount() > 0);
        // Clicking the on-air row returns to live: the hls8 stream, content_id 7 from the cid
        // extra, and the controls GONE.
        for (int i = 0; i < guide.getCount(); i++) {
            if (((ChannelEntry) guide.getItemAtPosition(i)).getNow() == 1) guide.performItemClick(null, i, i);
        }
        assertTrue(String.valueOf(video(again).getVideoUri()).startsWith(HOST + "hls8/bht1.mpd?n="));
        assertTrue(licenceUrl(video(again)).contains("content_id=7&"));
        assertEquals(View.GONE, video(again).getVideoControls().getVisibility());
    }
}

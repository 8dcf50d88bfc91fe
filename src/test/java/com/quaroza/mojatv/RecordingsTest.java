/*
 * Robolectric tests of the recordings section. They browse from Start's drawer through
 * PlayActivity category grids to PlayDetailActivity's list, and check when a chosen recording
 * plays. Whether it plays depends on the stored is_auth code, the recording's access type and the
 * network type; a refusal shows a dialog whose message is compared with a string resource. Helpers
 * wrap the repeated steps: recordings opens the drawer entry and waits for the grid, detail builds
 * the intent PlayDetailActivity reads, and loaded waits for the list to fill. A last test checks
 * how long Volley's cached root categories are reused.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.view.View;

import com.android.volley.Cache;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import app.resources.ChannelEntry;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private static final String VOD = "https://mob.webtvstream.tvprovider.example/client/svod/vod_cat_";
    private static final String PLAY = "https://mob.webtvstream.tvoperator.example/vod_wv_dash/";

    private static GridView recordings(Start start) {
        ExpandableListView drawer = start.findViewById(R.id.navigation_drawer);
        // Flat position 1 of the drawer is the entry that fills R.id.list with the root recording
        // categories; the looper is idled so the click's posted work runs before waiting for the
        // grid.
        drawer.performItemClick(new View(start), 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Waits.until("the categories", () -> ((GridView) start.findViewById(R.id.list)).getCount() > 0);
        return start.findViewById(R.id.list);
    }

    private static String name(GridView grid, int position) {
        return ((ChannelEntry) grid.getItemAtPosition(position)).getName();
    }

    private static Intent detail(String category) {
        // The same category id goes into both "ch" and "cat", with fixed "169", "timeshift" and
        // empty "desc" extras, matching what PlayDetailActivity is given when opened from a grid.
        return new Intent(RuntimeEnvironment.getApplication(), PlayDetailActivity.class).putExtra("ch", category)
                .putExtra("cat", category).putExtra("169", "1").putExtra("timeshift", "0").putExtra("desc", "");
    }

    private static ListView loaded(PlayDetailActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        Waits.until("the recordings", () -> list.getCount() > 0);
        return list;
    }

    @Test
    public void aRecordingDeepInTheCategoryTreeIsReachedFromTheDrawerAndPlayed() throws Exception {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        // The ntf_id stored by signedIn is kept because it becomes the n query parameter of the
        // playback URI checked at the end.
        String n = Waits.signedIn("prosireni@mail.ba", 101).getString("ntf_id", "");
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        GridView roots = recordings(start);
        assertEquals("Serije", name(roots, 0));

        roots.performItemClick(null, 0, 0);
        // Robolectric records started activities without launching them, so each recorded intent
        // is used to build the next activity by hand; here suffix 10 selects the sub-categories of
        // "Serije".
        Intent level = shadowOf(start).getNextStartedActivity();
        assertEquals("10", level.getStringExtra("suffix"));
        PlayActivity series = Robolectric.buildActivity(PlayActivity.class, level).setup().get();
        assertEquals("Serije", series.getSupportActionBar().getTitle());
        GridView leaves = series.findViewById(R.id.list);
        Waits.until("the sub-categories", () -> leaves.getCount() > 0);
        assertEquals("Lud, zbunjen, normalan", name(leaves, 0));

        leaves.performItemClick(null, 0, 0);
        // A leaf category opens PlayDetailActivity directly, with its id 11 in "ch".
        Intent leaf = shadowOf(series).getNextStartedActivity();
        assertEquals(PlayDetailActivity.class.getName(), leaf.getComponent().getClassName());
        assertEquals("11", leaf.getStringExtra("ch"));
        PlayDetailActivity detail = Robolectric.buildActivity(PlayDetailActivity.class, leaf).setup().get();
        ListView list = loaded(detail);
        assertEquals(2, list.getCount());

        list.performItemClick(null, 0, 0);
        // The playback URI is PLAY + file name + "/manifest.mpd?n=" + ntf_id. For the licence URL
        // only the prefix up to content_id=501 is fixed.
        assertEquals(PLAY + "lzn_e01.mp4/manifest.mpd?n=" + n, String.valueOf(ChannelDetailTest.video(detail).getVideoUri()));
        assertTrue(ChannelDetailTest.licenceUrl(ChannelDetailTest.video(detail))
                .startsWith("https://prod.drm.webtvstream.tvoperator.example/license.php?system=wv&content_id=501&"));
    }

    @Test
    public void accessTypeAndIsAuthDecideBetweenPlayingAndTheDialogOfTheCode() {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        // Reading the rows: access type 1 refuses only is_auth 300 and 301, both with
        // not_available_outside_ba, while 101 plays both types. Codes 0, 1, -2 and 3 refuse even
        // access type 0, each with its own message; for example, 3 gives dcm_more_devices.
        Object[][] cases = {
                // is_auth, recording (0: for all, 1: not for 300/301), plays, message of the dialog
                {101, 0, true, null}, {300, 0, true, null}, {101, 1, true, null}, {300, 1, false, R.string.not_available_outside_ba},
                {301, 1, false, R.string.not_available_outside_ba}, {0, 0, false, R.string.username_pass_not_correct},
                {1, 0, false, R.string.service_not_active}, {-2, 0, false, R.string.prepaid_user_out_of_bihnet},
                {3, 0, false, R.string.dcm_more_devices},
        };
        for (Object[] c : cases) {
            // The record is reset per row so that assertNull checks only this row's dialog.
            ShadowAlertDialog.reset();
            Waits.returningUser((Integer) c[0]);
            PlayDetailActivity detail = Robolectric.buildActivity(PlayDetailActivity.class, detail("11")).setup().get();
            ListView list = loaded(detail);
            // The row's access type is used as the list position, so position 0 holds the type-0
            // recording and position 1 the type-1 recording.
            list.performItemClick(null, (Integer) c[1], 0);
            String what = "is_auth " + c[0] + " recording " + c[1];
            // A recording counts as playing exactly when a video URI has been set on the player.
            assertEquals(what, c[2], ChannelDetailTest.video(detail).getVideoUri() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (c[3] == null) {
                assertNull(what, dialog);
            } else {
                assertEquals(what, detail.getString((Integer) c[3]), shadowOf(dialog).getMessage().toString());
            }
        }
    }

    @Test
    public void theRecordingKeepsPlayingInFullScreenAndAfterCollapsing() {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        Waits.returningUser(101);
        ActivityController<PlayDetailActivity> controller = Robolectric.buildActivity(PlayDetailActivity.class, detail("12")).setup();
        PlayDetailActivity detail = controller.get();
        loaded(detail).performItemClick(null, 0, 0);
        VideoView video = ChannelDetailTest.video(detail);
        String uri = String.valueOf(video.getVideoUri());

        // The fullscreen button must request landscape. After the configuration change, assertSame
        // shows the activity was not recreated, so the same VideoView keeps its URI and keeps
        // playing.
        Waits.tap(detail.findViewById(R.id.fullscreen_btn));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.getRequestedOrientation());
        Waits.turn(controller, "land");
        assertSame(detail, controller.get());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottombar_holder).getVisibility());
        assertEquals(uri, String.valueOf(video.getVideoUri()));
        assertTrue(video.isPlaying());

        Waits.tap(detail.findViewById(R.id.collapsescreen_btn));
        // Collapsing requests portrait and brings back the top bar, and playback still continues.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.getRequestedOrientation());
        Waits.turn(controller, "port");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.topbar_holder).getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test
    public void onMobileDataTheThreeGDialogAllowsItAndPlays() {
        // On mobile data the on_3g_enable dialog comes first, and playback starts only after its
        // positive button.
        Waits.network(ConnectivityManager.TYPE_MOBILE);
        Waits.returningUser(101);
        PlayDetailActivity detail = Robolectric.buildActivity(PlayDetailActivity.class, detail("12")).setup().get();
        loaded(detail).performItemClick(null, 0, 0);
        AlertDialog threeG = ChannelDetailTest.dialog();
        assertEquals(detail.getString(R.string.on_3g_enable), shadowOf(threeG).getMessage().toString());
        ChannelDetailTest.press(threeG, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PLAY + "una.mp4/manifest.mpd?n=" + Waits.prefs().getString("ntf_id", ""),
                String.valueOf(ChannelDetailTest.video(detail).getVideoUri()));

        // Ethernet is treated like Wi-Fi: the second activity plays at once, without the dialog.
        Waits.network(ConnectivityManager.TYPE_ETHERNET);
        PlayDetailActivity wired = Robolectric.buildActivity(PlayDetailActivity.class, detail("12")).setup().get();
        loaded(wired).performItemClick(null, 0, 0);
        assertTrue(String.valueOf(ChannelDetailTest.video(wired).getVideoUri()).startsWith(PLAY + "una.mp4"));
    }

    @Test
    public void aRecycledCategoryRowShowsNoLabelOfTheEntryBefore() {
        // An entry with a play URL gets a visible catlabel. Binding an entry without one into that
        // same row, passed as convertView, must set the label back to GONE, so the adapter sets
        // the visibility on every bind.
        ChannelEntry labelled = new ChannelEntry();
        labelled.setPlayUrl("https://mob.webtvstream.tvprovider.example/client/hq_logo/bht1.png");
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        NewsTitleAdapter adapter = new NewsTitleAdapter(activity, java.util.Arrays.asList(labelled, new ChannelEntry()));
        View row = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.catlabel).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.catlabel).getVisibility());
    }

    @Test
    public void anotherDevicesSessionIsTakenOverAndThenPlays() {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        // Stored is_auth 2 gives the dcm_one_device dialog. Its positive button takes the session
        // over, the wait confirms is_auth 101, and confirming the next dialog lets the recording
        // play.
        Waits.signedIn("zauzet@mail.ba", 2);
        PlayDetailActivity detail = Robolectric.buildActivity(PlayDetailActivity.class, detail("12")).setup().get();
        loaded(detail).performItemClick(null, 0, 0);
        AlertDialog otherDevice = ChannelDetailTest.dialog();
        assertEquals(detail.getString(R.string.dcm_one_device), shadowOf(otherDevice).getMessage().toString());
        ChannelDetailTest.press(otherDevice, DialogInterface.BUTTON_POSITIVE);
        Waits.until("the take-over", () -> Waits.prefs().getInt("is_auth", 0) == 101);
        ChannelDetailTest.press(ChannelDetailTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(ChannelDetailTest.video(detail).getVideoUri()).startsWith(PLAY + "una.mp4"));
    }

    @Test
    public void categoriesAreTakenFromTheCacheForThreeMinutesAndPullToRefreshReloads() throws Exception {
        Waits.returningUser(101);
        // Entries are put straight into the Volley request queue's cache under the root-category
        // URL, VOD + "0". ttl and softTtl are Long.MAX_VALUE, so any refetch seen comes from the
        // age of serverDate.
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        // the queue's cache thread may not have made the cache folder yet
        cache.initialize();
        // An entry two minutes old is still used, so the grid shows its single "Iz keša" category.
        cache.put(VOD + "0", entry(System.currentTimeMillis() - 2 * 60 * 1000));
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        assertEquals("Iz keša", name(recordings(start), 0));

        // An entry three minutes old is no longer used, so the grid must fill with the two
        // categories from the server.
        cache.put(VOD + "0", entry(System.currentTimeMillis() - 3 * 60 * 1000));
        Start later = Robolectric.buildActivity(Start.class).setup().get();
        GridView fresh = recordings(later);
        Waits.until("the categories from the server", () -> fresh.getCount() == 2);
        assertEquals("Serije", name(fresh, 0));

        // Even with a fresh cached entry, pull-to-refresh must fetch from the server, so the grid
        // keeps "Serije" rather than the cached name.
        cache.put(VOD + "0", entry(System.currentTimeMillis()));
        ChannelListTest.refresh(later);
        Waits.until("the reloaded categories", () -> fresh.getCount() == 2 && "Serije".equals(name(fresh, 0)));
    }

    private static Cache.Entry entry(long serverDate) {
        Cache.Entry entry = new Cache.Entry();
        // The body follows the server's feed format with one category that has no sub-categories
        // (cat_hassub 0), so its name shows whether the cache was used.
        entry.data = ("{\"feed\":[{\"id\":9,\"cat_name\":\"Iz keša\",\"cat_uid\":\"9\",\"cat_lpict\":null,"
                + "\"cat_pict\":\"9.jpg\",\"cat_hassub\":0,\"cat_desc\":null}]}").getBytes(StandardCharsets.UTF_8);
        entry.serverDate = serverDate;
        entry.ttl = entry.softTtl = Long.MAX_VALUE;
        return entry;
    }
}

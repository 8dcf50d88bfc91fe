/*
 * Tests Start's channel screen on Robolectric. It checks the channel grid with programme text and
 * progress, pull-to-refresh and its no-network toast, and two columns in landscape. It also checks
 * channels and drawer menu chosen by is_auth, drawer navigation, the age limit on the cached menu,
 * and server search. loadedList, also used by ChannelDetailTest, polls until the grid has entries;
 * shown idles the looper and returns the fragment in the container.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.quaroza.mojatv.settings.MojaTVSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.resources.ChannelEntry;
import app.resources.RadioAdapter;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    /**
     * The menu response is cached under this URL, which the cache test writes its entries for.
     */
    private static final String MENU_URL = "https://mob.webtvstream.tvprovider.example/client/menu_ch";

    static GridView loadedList(Start start) {
        Waits.until("the channel list", () -> {
            // Null counts as not loaded, since the grid may not exist yet while its fragment is
            // being added.
            GridView list = start.findViewById(R.id.list);
            return list != null && list.getCount() > 0;
        });
        return start.findViewById(R.id.list);
    }

    private static List<String> names(GridView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((ChannelEntry) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static Fragment shown(Start start) {
        // Fragment transactions commit asynchronously, so the looper is drained before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return start.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsTheChannelsWithTheirProgrammeAndProgressAndPullToRefreshReloads() throws Exception {
        Waits.returningUser(0);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        GridView list = loadedList(start);
        assertEquals(List.of("BHT 1", "Sport 1", "Kamera Stari most", "Radio BH 1"), names(list));

        ChannelEntry bht = (ChannelEntry) list.getItemAtPosition(0);
        View row = list.getAdapter().getView(0, null, list);
        // The name row starts with a start time such as "20:00 " before the title; the date row
        // gives the duration and the remaining minutes.
        assertTrue(((TextView) row.findViewById(R.id.name)).getText().toString().matches("\\d\\d:\\d\\d .+"));
        assertTrue(((TextView) row.findViewById(R.id.date)).getText().toString().matches("traje \\d+ min, preostalo \\d+ min"));
        ProgressBar progress = row.findViewById(R.id.progressBar);
        // Max is the programme length and progress the elapsed part: 60 minutes with 15 left gives
        // max 60 and progress 45.
        assertEquals(Integer.parseInt(bht.getEpgDuration()), progress.getMax());
        assertEquals(progress.getMax() - Integer.parseInt(bht.getEpgRemain()), progress.getProgress());

        refresh(start);
        // The reload shows as a new first entry object while the count stays at 4.
        Waits.until("the reloaded list", () -> list.getCount() == 4 && list.getItemAtPosition(0) != bht);

        // With network set to -1, a refresh only shows the no_net toast.
        Waits.network(-1);
        refresh(start);
        assertEquals(start.getString(R.string.no_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnedToLandscapeTheSameScreenShowsTheChannelsInTwoColumns() {
        Waits.returningUser(0);
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        GridView list = loadedList(start);
        Waits.turn(controller, "land");
        // The activity handles the rotation itself: the same instance remains, and the grid
        // switches to two columns with all four channels, then back to one in portrait.
        assertSame(start, controller.get());
        assertEquals(2, list.getNumColumns());
        assertEquals(4, list.getCount());
        Waits.turn(controller, "port");
        assertEquals(1, list.getNumColumns());
    }

    static void refresh(Start start) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private mListener field, so the listener is
        // called directly instead of simulating a swipe; 10 ms of looper time lets the posted work
        // start.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(start.findViewById(R.id.swipe_container))).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    }

    @Test
    public void thePackageOfIsAuthPicksTheChannelsAndTheMenu() {
        // With is_auth 300 the grid holds three channels, without Sport 1, and the first drawer
        // group holds only Informativni.
        Waits.signedIn("inostranstvo@mail.ba", 300);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        assertEquals(List.of("BHT 1", "Kamera Stari most", "Radio BH 1"), names(loadedList(start)));
        ExpandableListView drawer = start.findViewById(R.id.navigation_drawer);
        Waits.until("the menu", () -> drawer.getExpandableListAdapter().getChildrenCount(0) > 0);
        assertEquals(1, drawer.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Informativni", drawer.getExpandableListAdapter().getChild(0, 0));
    }

    @Test
    public void drawerChildrenComeFromTheMenuFeedAndOpenTheirCategory() {
        Waits.returningUser(0);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        ExpandableListView drawer = start.findViewById(R.id.navigation_drawer);
        // The first drawer group is filled from the menu feed: two children, the second of which
        // is Sport.
        Waits.until("the menu", () -> drawer.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals("Sport", drawer.getExpandableListAdapter().getChild(0, 1));

        drawer.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header and 2 its second child, Sport,
        // which opens a category with suffix _cat_2 listing Sport 1 only.
        drawer.performItemClick(new View(start), 2, 0);
        assertEquals("_cat_2", shown(start).getArguments().getString("suffix"));
        Waits.until("the category", () -> ((GridView) start.findViewById(R.id.list)).getCount() == 1);
        assertEquals(List.of("Sport 1"), names(start.findViewById(R.id.list)));
    }

    @Test
    public void theMenuIsTakenFromTheCacheUntilItIsTwentyMinutesOld() {
        Waits.returningUser(0);
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        // the queue's cache thread may not have made the cache folder yet
        cache.initialize();
        // An entry 19 minutes old is used, so "Iz keša" is there at once. At 20 minutes it is
        // passed over, and the server's two-child menu replaces it.
        cache.put(MENU_URL, entry(System.currentTimeMillis() - 19 * 60 * 1000));
        ExpandableListView drawer = Robolectric.buildActivity(Start.class).setup().get().findViewById(R.id.navigation_drawer);
        assertEquals("Iz keša", drawer.getExpandableListAdapter().getChild(0, 0));

        cache.put(MENU_URL, entry(System.currentTimeMillis() - 20 * 60 * 1000));
        ExpandableListView fresh = Robolectric.buildActivity(Start.class).setup().get().findViewById(R.id.navigation_drawer);
        Waits.until("the menu from the server", () -> fresh.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals("Informativni", fresh.getExpandableListAdapter().getChild(0, 0));
    }

    private static Cache.Entry entry(long serverDate) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = "{\"feed\":[{\"name\":\"Iz keša\",\"uid\":\"9\"}]}".getBytes(StandardCharsets.UTF_8);
        entry.serverDate = serverDate;
        // Setting ttl and softTtl to Long.MAX_VALUE keeps Volley's own expiry out of the way, so
        // only the age measured from serverDate decides.
        entry.ttl = entry.softTtl = Long.MAX_VALUE;
        return entry;
    }

    @Test
    public void drawerGroupsOpenRecordingsCamerasRadioAndSettings() {
        Waits.returningUser(0);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        ExpandableListView drawer = start.findViewById(R.id.navigation_drawer);

        // With no group expanded, flat positions 1 to 4 are the group headers after the first:
        // recordings, cameras (_cat_4), radio and settings.
        drawer.performItemClick(new View(start), 1, 1);
        assertTrue(shown(start) instanceof PlayFragment);

        drawer.performItemClick(new View(start), 2, 2);
        assertEquals("_cat_4", shown(start).getArguments().getString("suffix"));
        Waits.until("the cameras", () -> ((GridView) start.findViewById(R.id.list)).getCount() > 0);
        assertEquals(List.of("Kamera Stari most"), names(start.findViewById(R.id.list)));

        drawer.performItemClick(new View(start), 3, 3);
        // The adapter type is checked too, so that the camera grid still on screen is not taken
        // for the radio list.
        Waits.until("the radio list", () -> ((GridView) start.findViewById(R.id.list)).getCount() > 0
                && ((GridView) start.findViewById(R.id.list)).getAdapter() instanceof RadioAdapter);
        assertEquals(List.of("Radio BH 1"), names(start.findViewById(R.id.list)));

        drawer.performItemClick(new View(start), 4, 4);
        assertTrue(shown(start) instanceof MojaTVSettingsFragment);
    }

    @Test
    public void searchListsWhatTheServerFindsAndClosingItRestoresTheFullList() {
        Waits.returningUser(0);
        Waits.network(ConnectivityManager.TYPE_WIFI);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        loadedList(start);
        Toolbar toolbar = start.findViewById(androidx.appcompat.R.id.action_bar);
        // The search action is the toolbar's first menu item.
        MenuItem search = toolbar.getMenu().getItem(0);
        assertEquals("Pretraga", search.getTitle());

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("sport", false);
        assertTrue(shown(start).getArguments().getBoolean("search"));
        Waits.until("the search result", () -> ((GridView) start.findViewById(R.id.list)).getCount() == 1);
        assertEquals(List.of("Sport 1"), names(start.findViewById(R.id.list)));

        // Collapsing the search view brings back a fragment with no arguments that lists all four
        // channels.
        search.collapseActionView();
        assertNull(shown(start).getArguments());
        assertEquals(4, loadedList(start).getCount());
    }
}

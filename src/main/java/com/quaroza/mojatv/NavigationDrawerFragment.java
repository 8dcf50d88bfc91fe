/*
 * Builds the app's side menu as an expandable list of five fixed groups and reports each selection
 * to the host activity as an integer code. onCreate fills the first group's children from a JSON
 * feed whose URL depends on the stored CDN tag and auth level. It reads the feed from Volley's
 * cache when present, and while online it discards cached copies older than 20 minutes.
 * onCreateView wires clicks to selectItem, which records the code, closes the drawer for nonzero
 * codes and calls the activity back. The host must implement NavigationDrawerCallbacks and call
 * setUp after creation, which links the DrawerLayout to the action bar toggle.
 */
package com.quaroza.mojatv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.resources.MenuExpandableAdapter;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Set in onAttach and cleared in onDetach, so selections made while detached are not reported.
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    private ExpandableListView drawerListView;
    private View fragmentContainerView;

    /**
     * Holds a group position 0-4 or a child code from the child click listener; restored from
     * saved state in onCreate and written back in onSaveInstanceState.
     */
    private int currentSelectedPosition = 0;
    /**
     * userLearnedDrawer mirrors the stored preference; fromSavedInstanceState is true after a
     * restore, so setUp does not auto-open the drawer again.
     */
    private boolean userLearnedDrawer, fromSavedInstanceState;
    private DrawerLayout drawerLayout;
    List<String> groupHeaders;
    HashMap<String, List<String>> childItems;
    /**
     * Only kategorijeid is filled here: it holds the uid of each first-group child in the same
     * order as the child names, so a child index finds its uid.
     */
    public List<String> emisijeid, serijeid, kategorijeid;


    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Only ng == 1 is handled: each "feed" entry's name becomes a child of the first group and its
     * uid is appended to kategorijeid. A JSON error ends the loop before the put, so the names
     * gathered so far are not stored, while uids already appended stay in kategorijeid.
     */
    private void parseMenuItems(JSONObject response, int ng) {

        List<String> emisijedata = new ArrayList<>();

        String name;
        String uid;

        try {
            JSONArray array = response.getJSONArray("feed");

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = (JSONObject) array.get(i);

                if(ng == 1) {
                    name = object.getString("name");
                    uid = object.getString("uid");
                    emisijedata.add(name);
                    kategorijeid.add(uid);
                }

            }

            if(ng == 1) {
                // Replaces the shared empty list for the first group only; the other groups keep
                // pointing at it.
                childItems.put(groupHeaders.get(0), emisijedata);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer division truncates: 1,199,999 ms gives 19 minutes, so the cache below is dropped
     * only from a full 1,200,000 ms.
     */
    public static long getMinutesDifference(long start, long end){

        final long MILLIS_PER_MINUTE = 1000 * 60, diff = end - start;

        return diff / MILLIS_PER_MINUTE;
    }

    private void populateGroups() {

        groupHeaders.add("TV kanali");
        groupHeaders.add("Snimci");
        groupHeaders.add("Live Kamere");
        groupHeaders.add("Radio");
        groupHeaders.add("Postavke");

        // all groups start out sharing one empty child list
        List<String> emisije = new ArrayList<>();
        // All five keys map to one list instance, so anything added to it would appear under every
        // group.
        childItems.put(groupHeaders.get(0), emisije);
        childItems.put(groupHeaders.get(1), emisije);
        childItems.put(groupHeaders.get(2), emisije);
        childItems.put(groupHeaders.get(3), emisije);
        childItems.put(groupHeaders.get(4), emisije);
    }

    /**
     * Position 0 leaves the drawer open and any other code closes it. When called from onCreate,
     * the list and layout are still null, so only the callback fires.
     */
    private void selectItem(int position) {
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null && position != 0) {
            drawerLayout.closeDrawer(fragmentContainerView);

        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Counts any non-null active network as available, without checking whether it is connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

        return (activeNetworkInfo != null);
    }

    private void setStandardNavigationMode(){
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupHeaders = new ArrayList<>();
        childItems = new HashMap<>();
        emisijeid = new ArrayList<>();
        serijeid = new ArrayList<>();
        kategorijeid = new ArrayList<>();

        populateGroups();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String cdntag = sp.getString("cdntag", "mob.webtvstream");
        int authentication = sp.getInt("is_auth", 0);
        String menuUrl = "https://" + cdntag + ".tvprovider.example/client/menu_ch";
        // is_auth 300 or 301 selects the menu_ch_300 path, 400 or 401 selects the menu_ch_400
        // path, and any other value, including the default 0, keeps the plain menu_ch path.
        if((authentication == 300) || (authentication == 301)) menuUrl = "https://" + cdntag + ".tvprovider.example/client/menu_ch_300";
        if((authentication == 400) || (authentication == 401)) menuUrl = "https://" + cdntag + ".tvprovider.example/client/menu_ch_400";
        Cache cache = AppController.getInstance().getRequestQueue().getCache();

        // Without a network any cached menu is used regardless of age, since the expiry check runs
        // only when online.
        if(isNetworkAvailable(getActivity())) {

            Calendar calendar = Calendar.getInstance();
            long menuLoad, now;
            now = calendar.getTimeInMillis();
            try {
                // serverDate is the response date reported by the server, in milliseconds. A
                // missing entry throws here and leaves menuLoad at 0, which makes the age huge and
                // triggers the remove below.
                menuLoad = AppController.getInstance().getRequestQueue().getCache().get(menuUrl).serverDate;
            } catch (Exception e1) {
                menuLoad = 0;
            }

            // drop the cached menu once it is 20 minutes old
            if (getMinutesDifference(menuLoad, now) >= 20)cache.remove(menuUrl);

        }
        else Toast.makeText(getActivity(), getString(R.string.no_net),
                Toast.LENGTH_LONG).show();


        // A cached entry is parsed synchronously, so the first group is filled before onCreateView
        // builds the adapter; otherwise the request's listener fills it once the response arrives.
        Cache.Entry entry = cache.get(menuUrl);

        if (entry != null) {
            try {
                String data = new String(entry.data, "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        parseMenuItems(jsonObject, 1);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    menuUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                parseMenuItems(response, 1);
                            }
                        }
                    }, new Response.ErrorListener() {
                // On failure the first group keeps its empty child list.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            AppController.getInstance().addToRequestQueue(jsonReq);
        }

        // Read here because setUp relies on it to decide whether to open the drawer.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // The right edge is 200 raw pixels: at density 2, 35 and 5 dips become 70 and 10 px,
        // giving bounds 130 to 190.
        drawerListView.setIndicatorBounds(200 - getPixelsFromDips(35), 200 - getPixelsFromDips(5));

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Returning false lets the list expand or collapse the group, which also fires the
        // listeners below, so the callback receives the group position a second time.
        drawerListView.setOnGroupClickListener((expandableListView, view, groupPosition, l) -> {

            selectItem(groupPosition);
            return false;
        });

        drawerListView.setOnGroupExpandListener(groupPosition -> {
            selectItem(groupPosition);
        });

        drawerListView.setOnGroupCollapseListener(groupPosition -> {
            selectItem(groupPosition);
        });

        drawerListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, l) -> {
            int group = groupPosition;
            // Example: group 0 child 3 gives 10*10+3 = 103; group 2 child 1 gives 2*10+1 = 21.
            if(group == 0) group = 10; // children of the TV channel group are coded from 100
            selectItem(group * 10 + childPosition);
            return false;
        });

        // Set up the drawer's list view with items and click listener
        drawerListView.setAdapter(new MenuExpandableAdapter(getActivity().getApplicationContext(), groupHeaders, childItems));
        // Done after setAdapter so the list has rows to check.
        drawerListView.setItemChecked(currentSelectedPosition, true);
        return drawerListView;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param containerId The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int containerId, DrawerLayout drawerLayout) {
        // Must run after onCreate, which loaded userLearnedDrawer, and once the activity's layout
        // contains containerId.
        fragmentContainerView = getActivity().findViewById(containerId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        actionBar.setDisplayShowHomeEnabled(false);


        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,    /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close    /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Invalidating makes onCreateOptionsMenu run again, and it inflates the start menu
                // only while the drawer is open.
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Only the first manual open writes the preference.
                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            // Opens the drawer on first use unless the fragment was restored from saved state.
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting lets syncState run after the drawer's state is restored, so the
                // indicator matches whether the drawer is open.
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks that the host implements NavigationDrawerCallbacks; a failure is
            // rethrown with a clearer message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // drawerToggle is created in setUp, so setUp must have run before a configuration change
        // reaches here.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.start, menu);
            setStandardNavigationMode();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up tap and opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where it also sets fromSavedInstanceState.
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Adding 0.5 before the cast rounds to nearest: 35 dips at density 1.5 is 52.5 + 0.5 = 53 px.
     */
    public int getPixelsFromDips(float dips)
    {

        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    public void closeDrawer() {
        // Requires setUp to have set drawerLayout.
        drawerLayout.closeDrawers();
    }
}

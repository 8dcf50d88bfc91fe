/*
 * Robolectric tests that open the settings screen of the Start activity through its navigation
 * drawer and check what its entries do. Each test first writes shared preferences through Waits,
 * then builds the activity. settings clicks the drawer item and returns the fragment that shown
 * reads from the container. The tests cover the login entry following the stored auth state, the
 * contact page's dial, web and e-mail intents, and the device management page logging a backend
 * answer.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.quaroza.mojatv.settings.ContactUsFragment;
import com.quaroza.mojatv.settings.MojaTVSettingsFragment;
import com.quaroza.mojatv.settings.login.DcmFragment;
import com.quaroza.mojatv.settings.login.MainLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import util.AccountUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The main looper is idled first so that a fragment transaction queued by a click has
     * committed; otherwise the container still holds the previous fragment.
     */
    private static Fragment shown(Start start) {
        shadowOf(Looper.getMainLooper()).idle();
        return start.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static MojaTVSettingsFragment settings(Start start) {
        ExpandableListView drawer = start.findViewById(R.id.navigation_drawer);
        // Position and id 4 are taken as the drawer item that opens settings; the cast on the next
        // line fails if the layout puts another item there.
        drawer.performItemClick(new View(start), 4, 4);
        return (MojaTVSettingsFragment) shown(start);
    }

    @Test
    public void theLoginEntryFollowsIsAuthAndOpensTheLoginScreenAndAllow3gCanBeSet() {
        Waits.returningUser(0);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        MojaTVSettingsFragment settings = settings(start);
        Preference login = settings.findPreference("login_new");
        assertEquals("Prijava", login.getTitle());

        // The title and summary are read from the same preference object right after the commit,
        // so the assertions expect the fragment to react to preference changes; the username is
        // stored encoded and expected decoded in the summary.
        Waits.prefs().edit().putString("username", AccountUtils.encode("puni@mail.ba")).putInt("is_auth", 400).commit();
        assertEquals("Prijavljeni se kao:", login.getTitle());
        assertEquals("puni@mail.ba", login.getSummary());
        Waits.prefs().edit().putInt("is_auth", 0).commit();
        assertEquals("Prijava", login.getTitle());

        login.performClick();
        // getNextStartedActivity consumes the oldest started intent, so each later click in these
        // tests is checked against its own intent in order.
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(MainLoginActivity.class.getName(), opened.getComponent().getClassName());

        CheckBoxPreference allow3g = settings.findPreference("allow3g");
        allow3g.performClick();
        assertTrue(Waits.prefs().getBoolean("allow3g", false));
    }

    @Test
    public void contactUsCallsOpensTheAboutPageAndWritesToTheShownAddress() {
        Waits.returningUser(0);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        settings(start).findPreference("contact_us").performClick();
        Fragment contact = shown(start);
        assertTrue(contact instanceof ContactUsFragment);

        contact.getView().findViewById(R.id.call_us_img).performClick();
        Intent call = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());

        contact.getView().findViewById(R.id.about_us_web).performClick();
        assertEquals(start.getString(R.string.about_us_web_text), shadowOf(start).getNextStartedActivity().getDataString());

        contact.getView().findViewById(R.id.email_us_img).performClick();
        // The e-mail opens through a chooser, so the SENDTO intent sits in its EXTRA_INTENT; for a
        // mailto URI the scheme-specific part is the address.
        Intent chooser = shadowOf(start).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("podrska@tvprovider.example", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void deviceManagementAsksForTheUsersLastAllowance() {
        Waits.signedIn("prosireni@mail.ba", 101);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        settings(start).findPreference("dcm").performClick();
        assertTrue(shown(start) instanceof DcmFragment);
        // Waits.until polls every 50 ms and fails after 15 seconds; the answer arrives
        // asynchronously, so only the fragment's log line shows it has been received.
        Waits.until("the allowance", () -> ShadowLog.getLogsForTag("DCMFragment").stream()
                .anyMatch(log -> log.msg.equals("RESPONSE:2")));
    }
}

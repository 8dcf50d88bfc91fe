/*
 * Robolectric tests of app launch: the splash screen's timed hand-off to Start, and Start's
 * first-run welcome dialog and navigation drawer. SplashActivity keeps a static launched flag that
 * outlives single activity instances and decides whether a launch waits or forwards at once. The
 * first test therefore resets that flag by reflection before each scenario. Delays are measured in
 * simulated time by idling the main looper for set durations.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.quaroza.mojatv.settings.login.MainLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensStartAfterTwoSecondsAndLaterLaunchesBringItToTheFront() throws Exception {
        // setBoolean with a null target works only because launched is static; resetting it means
        // the result does not depend on what an earlier launch left in the process.
        Field launched = SplashActivity.class.getDeclaredField("launched");
        launched.setAccessible(true);
        launched.setBoolean(null, false);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1900 ms is just short of the two-second delay, so nothing may have started yet; the
        // further 100 ms reaches 2000 ms and must start Start and finish the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent first = shadowOf(splash).getNextStartedActivity();
        assertEquals(Start.class.getName(), first.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With launched now true, a second splash forwards to Start at once, without any idling,
        // and asks for the existing Start to be reordered to the front.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent second = shadowOf(again).getNextStartedActivity();
        assertEquals(Start.class.getName(), second.getComponent().getClassName());
        // Masking isolates the reorder bit, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, second.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // With the flag reset, the splash is finished and destroyed before its delay runs out;
        // idling the full 2000 ms afterwards must start nothing, so the pending start must not
        // outlive the activity.
        launched.setBoolean(null, false);
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().finish();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void firstStartShowsTheWelcomeDialogWhoseButtonOpensLoginAndTheDrawerWithFiveGroups() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();

        ExpandableListView drawer = start.findViewById(R.id.navigation_drawer);
        // The drawer adapter must expose five groups, with "TV kanali" first and "Postavke" last.
        assertEquals(5, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals("TV kanali", drawer.getExpandableListAdapter().getGroup(0));
        assertEquals("Postavke", drawer.getExpandableListAdapter().getGroup(4));

        AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(start.getString(R.string.welcome_text), shadowOf(welcome).getMessage().toString());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that the work posted by the button click runs before the started
        // activity and the preference are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainLoginActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Waits.prefs().getBoolean("welcomeScreenShownPref", false));

        // Clearing the shadow's dialog record makes the next check refer only to the second Start,
        // which must show no welcome dialog now that welcomeScreenShownPref is true.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Start.class).setup();
        assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
    }
}

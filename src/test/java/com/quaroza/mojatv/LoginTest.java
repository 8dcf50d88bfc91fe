/*
 * Robolectric tests of MainLoginActivity's sign-in flow against a test back end. They check which
 * fragment fills frameContainer, which dialog each server answer brings up, what is written to the
 * shared preferences, and the password-visibility toggle. Each test seeds the preferences through
 * Waits before building the activity, because the activity reads that state when it starts. The
 * helper shown idles the main looper before looking up the fragment, since fragment transactions
 * are committed asynchronously. logIn fills the form, clicks the button and waits for the first
 * real answer dialog.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.quaroza.mojatv.settings.login.LoginFragment;
import com.quaroza.mojatv.settings.login.MainLoginActivity;
import com.quaroza.mojatv.settings.login.SignedInFragment;
import com.quaroza.mojatv.settings.login.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import util.AccountUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static Fragment shown(MainLoginActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    private static AlertDialog logIn(MainLoginActivity login, String username, String password) {
        // The shadow's record is cleared first so the wait below cannot be satisfied by a dialog
        // left from an earlier attempt.
        ShadowAlertDialog.reset();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; otherwise the
        // loading dialog shown while the request runs would end the wait.
        Waits.until("the answer of uadcm", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loginStoresTheCleanedEncodedCredentialsAndGreetsTheMaskedUserThenShowsWhoIsSignedIn() {
        Waits.returningUser(0);
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        assertTrue(shown(login) instanceof LoginFragment);

        // The username is passed with surrounding spaces and capitals. The stored values show it
        // is trimmed and lower-cased before encoding, and that userid holds the URL-encoded form,
        // with @ written as %40.
        AlertDialog welcome = logIn(login, " Prosireni@Mail.ba ", "lozinka1");
        assertEquals(AccountUtils.encode("prosireni@mail.ba"), Waits.prefs().getString("username", ""));
        assertEquals("prosireni%40mail.ba", Waits.prefs().getString("userid", ""));
        assertEquals(AccountUtils.encode("lozinka1"), Waits.prefs().getString("password", ""));
        // 101 is the is_auth value stored after this successful sign-in. The greeting masks the
        // address: the local part "prosireni" is cut to its first two letters followed by three
        // asterisks, giving "pr***@mail.ba".
        assertEquals(101, Waits.prefs().getInt("is_auth", 0));
        assertEquals("Uspješno ste se prijavili kao: pr***@mail.ba\n Sada možete koristi servis!",
                shadowOf(welcome).getMessage().toString());
        assertTrue(shown(login) instanceof SignedInFragment);
        // Confirming the greeting must close the login activity.
        ChannelDetailTest.press(welcome, DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void eachAnswerOfUadcmShowsItsDialog() {
        // Each row holds a username, a password and the string resource expected as the dialog
        // message; empty credentials get the same message as a wrong password.
        Object[][] cases = {
                {"prosireni@mail.ba", "kriva", R.string.username_pass_not_correct}, {"", "", R.string.username_pass_not_correct},
                {"neaktivan@mail.ba", "lozinka1", R.string.service_not_active}, {"bezmjesta@mail.ba", "lozinka1", R.string.dcm_more_devices},
                {"vanmreze@mail.ba", "lozinka1", R.string.prepaid_user_out_of_bihnet},
                {"bezusluge@mail.ba", "lozinka1", R.string.prepaid_user_no_service},
                {"prepaidneaktivan@mail.ba", "lozinka1", R.string.prepaid_user_not_active},
                {"odjavljen@mail.ba", "lozinka1", R.string.user_logged_out},
        };
        for (Object[] c : cases) {
            Waits.returningUser(0);
            MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
            AlertDialog dialog = logIn(login, (String) c[0], (String) c[1]);
            // The row's username and password form the assertion message, so a failure names the
            // case that broke.
            assertEquals(c[0] + "/" + c[1], login.getString((Integer) c[2]), shadowOf(dialog).getMessage().toString());
            int code = (Integer) c[2];
            // Only the logged-out and wrong-credentials answers keep LoginFragment on screen, and
            // every other answer replaces it. The expectation is therefore derived from the row's
            // code rather than listed per row.
            assertEquals(c[0] + "/" + c[1], code == R.string.user_logged_out || code == R.string.username_pass_not_correct,
                    shown(login) instanceof LoginFragment);
        }
    }

    @Test
    public void aSessionHeldByAnotherDeviceIsTakenOverAndOpensStart() {
        // The account is stored as signed in with is_auth 0. Signing in as it gets the
        // dcm_one_device answer, whose positive button takes the session over and leads to a
        // result dialog that opens Start.
        Waits.signedIn("zauzet@mail.ba", 0);
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        AlertDialog otherDevice = logIn(login, "zauzet@mail.ba", "lozinka1");
        assertEquals(login.getString(R.string.dcm_one_device), shadowOf(otherDevice).getMessage().toString());
        // The record is cleared before the press so the wait below sees only the dialog of the
        // take-over result.
        ShadowAlertDialog.reset();
        ChannelDetailTest.press(otherDevice, DialogInterface.BUTTON_POSITIVE);
        Waits.until("the take-over", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ChannelDetailTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Start.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountLinksOpenTheWebPageAndTheEyeShowsAndHidesThePassword() {
        Waits.returningUser(-1);
        // A fresh activity is built for each check so every click starts from the login form,
        // because a link click replaces it with WebViewFragment.
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.createAccount).performClick();
        assertTrue(shown(login) instanceof WebViewFragment);

        login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.bhtActivateAccount).performClick();
        assertTrue(shown(login) instanceof WebViewFragment);

        login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.login_password);
        // The first click on the eye shows the password as plain text, and the second masks it
        // again. Both transformation methods are singletons from getInstance, so the comparison is
        // by identity.
        login.findViewById(R.id.show_hide_password).performClick();
        assertEquals(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
        login.findViewById(R.id.show_hide_password).performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
    }

    @Test
    public void signedInUsersSeeWhoTheyAreAndCanAuthorizeThisDeviceAgain() {
        Waits.signedIn("prosireni@mail.ba", 101);
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        Fragment signedIn = shown(login);
        assertTrue(signedIn instanceof SignedInFragment);
        // The test relies on the child order of SignedInFragment's LinearLayout: child 0 is the
        // status text and child 1 the button that authorizes the device again.
        LinearLayout layout = (LinearLayout) signedIn.getView();
        assertEquals("Prijavljeni ste kao: pr***@mail.ba", ((android.widget.TextView) layout.getChildAt(0)).getText().toString());

        // is_auth is cleared to 0 before the click, so that reaching 101 can only come from the
        // new authorization.
        Waits.prefs().edit().putInt("is_auth", 0).commit();
        ShadowAlertDialog.reset();
        ((Button) layout.getChildAt(1)).performClick();
        Waits.until("the authorization", () -> Waits.prefs().getInt("is_auth", 0) == 101);
        assertEquals("Uspješno ste se prijavili kao: pr***@mail.ba\n Sada možete koristi servis!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

/*
 * Robolectric tests of the app's background parts. They cover AuthService, which Start starts and
 * stops and which refreshes is_auth and the cdntag preference, and the Firebase messaging service.
 * They also cover AnalyticsTracker, the cast options named in the manifest, and how
 * HttpLicenseCallback chooses a licence URL. Services are built through Robolectric's
 * ServiceController, and AuthLoginTask, an inner AsyncTask, is created on a service instance and
 * executed directly. Results are read back from the shared preferences, from notification and
 * dialog shadows, and from the exceptions a refused licence request throws.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.UUID;

import app.resources.AnalyticsTracker;
import app.resources.HttpLicenseCallback;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String LICENCE = "https://prod.drm.webtvstream.operator.example/license.php?system=wv&content_id=5";

    @Test
    public void startRunsTheAuthServiceInTheForegroundWhichRefreshesIsAuthAndTheCdnTag() {
        Waits.signedIn("puni@mail.ba", 0);
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ActivityController<Start> start = Robolectric.buildActivity(Start.class).setup();
        // Setting up Start must start AuthService. The wait then shows that the stored sign-in is
        // refreshed to is_auth 400, with cdntag set to "mob.webtvstream".
        assertEquals(AuthService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Waits.until("the CDN tag and the sign-in on resume", () -> "mob.webtvstream".equals(Waits.prefs().getString("cdntag", ""))
                && Waits.prefs().getInt("is_auth", 0) == 400);

        // is_auth is cleared so that the 400 reached after create can only come from the service's
        // own refresh. Creating the service must also put it in the foreground with a notification
        // titled "moja webtv".
        Waits.prefs().edit().putInt("is_auth", 0).commit();
        ServiceController<AuthService> service = Robolectric.buildService(AuthService.class).create();
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("moja webtv", shadowOf(running).getContentTitle());
        Waits.until("the refresh", () -> Waits.prefs().getInt("is_auth", 0) == 400);

        // Destroying Start must stop AuthService. The service built here is destroyed separately
        // because it is a separate instance.
        start.destroy();
        assertEquals(AuthService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void aRefreshOrAStartWithoutAnAnswerKeepsTheStoredSignInAndCdnTag() {
        // "nepoznat" marks the stored cdntag. Neither a refresh that gets no answer nor a Start
        // built with no network (type -1) may overwrite it or the stored is_auth 400.
        Waits.signedIn("puni@mail.ba", 400).edit().putString("cdntag", "nepoznat").commit();
        ServiceController<AuthService> service = Robolectric.buildService(AuthService.class).create();
        AuthService.AuthLoginTask unanswered = service.get().new AuthLoginTask();
        unanswered.execute();
        Waits.until("the refresh", () -> unanswered.getStatus() == AsyncTask.Status.FINISHED);
        Waits.network(-1);
        Robolectric.buildActivity(Start.class).setup();
        // Queued background tasks are allowed to finish before asserting, so a late write would
        // still be caught.
        Waits.afterQueuedTasks();
        assertEquals(400, Waits.prefs().getInt("is_auth", 0));
        assertEquals("nepoznat", Waits.prefs().getString("cdntag", ""));

        Waits.network(ConnectivityManager.TYPE_WIFI);
        // A cdntag containing "/" is not a valid host name; the refresh must still reach is_auth
        // 400 through the default host.
        Waits.prefs().edit().putString("cdntag", "nije/ime").putInt("is_auth", 0).commit();
        service.get().new AuthLoginTask().execute();
        Waits.until("the refresh on the default host", () -> Waits.prefs().getInt("is_auth", 0) == 400);
        service.destroy();
    }

    @Test
    public void authStatusNamesEveryCodeAndTakesUnknownOnesForABadPassword() {
        // fromCode maps both positive and negative codes to named statuses. An unlisted code such
        // as 102 falls back to BadPasswordOrUsernameDoesNotExist.
        assertEquals(AuthService.AuthStatus.AuthorizedOnOtherDevice, AuthService.AuthStatus.fromCode(2));
        assertEquals(AuthService.AuthStatus.AuthenticatedFullUserAuthorizedExtendedService, AuthService.AuthStatus.fromCode(401));
        assertEquals(AuthService.AuthStatus.AuthenticatedPrepaidUserNoService, AuthService.AuthStatus.fromCode(-4));
        assertEquals(AuthService.AuthStatus.BadPasswordOrUsernameDoesNotExist, AuthService.AuthStatus.fromCode(102));
    }

    @Test
    public void aPushMessageIsShownOpensTheAppAndAuthtakenShowsTheDeviceDialogInThePlayer() {
        Waits.network(ConnectivityManager.TYPE_WIFI);
        Waits.returningUser(101);
        ChannelDetailActivity player = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent().putExtra("ch", "bht1").putExtra("cluster", "1").putExtra("cat", "1")
                        .putExtra("timeshift", "0").putExtra("169", "1").putExtra("cid", "7").putExtra("server", "hls8")).setup().get();
        assertTrue(ChannelDetailTest.video(player).isPlaying());

        // The notification part travels under the gcm.n keys that RemoteMessage reads, and
        // authtaken is a plain data entry.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Novo");
        message.putString("gcm.n.body", "Utakmica počinje");
        message.putString("gcm.n.image", "https://mob.webtvstream.tvcdn.example/client/thumbs/sport1.jpg");
        message.putString("authtaken", "1");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        // Every dialog shown so far is searched rather than only the latest one; the running
        // player must show the dcm_one_device dialog.
        Waits.until("the device dialog", () -> ShadowAlertDialog.getShownDialogs().stream().anyMatch(
                dialog -> dialog instanceof AlertDialog && player.getString(R.string.dcm_one_device)
                        .equals(shadowOf((AlertDialog) dialog).getMessage().toString())));

        // The message must create the "MojaWebTV" channel and post a notification carrying the
        // title, the body and a picture loaded from gcm.n.image; tapping it opens SplashActivity.
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("MojaWebTV"));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Novo", shadowOf(shown).getContentTitle());
        assertEquals("Utakmica počinje", shadowOf(shown).getContentText());
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // authtaken sets is_auth to 2 and stops the player.
        assertEquals(2, Waits.prefs().getInt("is_auth", 0));
        assertTrue(!ChannelDetailTest.video(player).isPlaying());

        Waits.prefs().edit().putInt("is_auth", 101).commit();
        // A data-only message with authtaken alone must also set is_auth to 2, even after it was
        // put back to 101.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("authtaken", "1");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals(2, Waits.prefs().getInt("is_auth", 0));

        // A new token is stored as ntf_id, the value later sent as the n parameter of playback
        // URIs.
        service.onNewToken("novi-token");
        assertEquals("novi-token", Waits.prefs().getString("ntf_id", ""));
    }

    @Test
    public void analyticsEventsAndTheUserIdReachFirebaseAnalytics() throws Exception {
        AnalyticsTracker.setUserName("puni@mail.ba");
        AnalyticsTracker.logSelectItem("live", "GLEDANJE", "BHT 1");
        Field tracker = AnalyticsTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        Field analytics = AnalyticsTracker.class.getDeclaredField("analytics");
        analytics.setAccessible(true);
        assertEquals(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()), analytics.get(tracker.get(null)));
        assertTrue(ShadowLog.getLogsForTag("FIREBASE").stream().anyMatch(log -> log.msg.equals("USERNAME:puni@mail.ba")));
    }

    @Test
    public void theManifestNamesTheCastOptionsForTheDefaultReceiverAndStartOffersTheCastButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        String provider = info.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // The provider class named in the manifest meta-data is instantiated through its
        // no-argument constructor, the same way the Cast framework loads it, and it must use the
        // default media receiver.
        OptionsProvider options = (OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance();
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
                options.getCastOptions(app).getReceiverApplicationId());

        Waits.returningUser(0);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        androidx.appcompat.widget.Toolbar toolbar = start.findViewById(androidx.appcompat.R.id.action_bar);
        // The media route item in Start's action bar must carry an action provider. A castStream
        // call here must leave castPlaybackStarted false.
        assertNotNull(androidx.core.view.MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.media_route_menu_item)));
        start.castStream("BHT 1", "https://mob.webtvstream.tvcdn.example/bht1.m3u8?n=");
        assertTrue(!start.castPlaybackStarted);
    }

    @Test
    public void licenceRequestsGoToTheirOwnUrlOrTheDefaultAndTheRefusalReachesTheCaller() {
        // The test back end refuses these requests with 403, so each call throws
        // MediaDrmCallbackException, and its dataSpec shows which URL was requested.
        HttpDataSource.Factory factory = new DefaultHttpDataSourceFactory("Moja webTV Android");
        String own = "https://prod.drm.webtvstream.tvoperator.example/license.php?system=wv&content_id=6";
        MediaDrmCallbackException toOwn = assertThrows(MediaDrmCallbackException.class, () -> new HttpLicenseCallback(LICENCE, factory)
                .executeKeyRequest(UUID.randomUUID(), new ExoMediaDrm.KeyRequest(new byte[] {1, 2}, own)));
        // With the two-argument constructor, a key request goes to the URL it carries itself.
        assertEquals(own, toOwn.dataSpec.uri.toString());
        assertEquals(403, ((HttpDataSource.InvalidResponseCodeException) toOwn.getCause()).responseCode);

        // Passing true forces the constructor's LICENCE URL even though the request carries its
        // own.
        MediaDrmCallbackException forced = assertThrows(MediaDrmCallbackException.class, () -> new HttpLicenseCallback(LICENCE, true, factory)
                .executeKeyRequest(UUID.randomUUID(), new ExoMediaDrm.KeyRequest(new byte[] {1, 2}, own)));
        assertEquals(LICENCE, forced.dataSpec.uri.toString());

        MediaDrmCallbackException provisioning = assertThrows(MediaDrmCallbackException.class, () -> new HttpLicenseCallback(LICENCE, factory)
                .executeProvisionRequest(UUID.randomUUID(), new ExoMediaDrm.ProvisionRequest("zahtjev".getBytes(), LICENCE)));
        // A provisioning request goes to LICENCE with "&signedRequest=" and the request data as
        // text appended.
        assertEquals(LICENCE + "&signedRequest=zahtjev", provisioning.dataSpec.uri.toString());
    }
}

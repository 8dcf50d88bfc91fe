/*
 * Turns each incoming push message into a system notification and watches its data payload for an
 * "authtaken" flag. onMessageReceived reads the title, body and image from the notification part
 * and builds a high-priority notification that opens SplashActivity. It attaches a picture fetched
 * by downloadBitmap when an image URL is given, and posts the notification only when a
 * notification part exists. When "authtaken" equals 1, it writes is_auth = 2 to the default shared
 * preferences and asks any open ChannelDetailActivity or PlayDetailActivity to show its dialog.
 * onNewToken keeps the registration token in the same preferences under "ntf_id".
 */
package com.quaroza.mojatv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shows a notification for each incoming message that has one and reacts to an "authtaken"
 * data flag.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    String channelId = "MojaWebTV";
    /**
     * Every notification is posted with this one ID, so each new message replaces the previous
     * notification instead of adding another.
     */
    int notificationId = 2;

    /**
     * apply() writes asynchronously: the value is visible in memory at once and reaches disk
     * later.
     */
    private void saveNotificationId(String token) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("ntf_id", token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // A data-only message, such as one with just "authtaken", has no notification part.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Log.d("MyFirebaseMsgService", "Notification Message Body: " + (notification == null ? null : notification.getBody()));

        Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

        Log.d("MyFirebaseMsgService", "Message image: " + (notification == null ? null : notification.getImageUrl()));
        // For a data-only message the title, body and image stay null; the builder is still
        // created but is never posted.
        String title = notification == null ? null : notification.getTitle();
        String msg = notification == null ? null : notification.getBody();
        Uri image = notification == null ? null : notification.getImageUrl();

        // FLAG_IMMUTABLE exists only from API 23, hence the version check; FLAG_UPDATE_CURRENT
        // reuses the PendingIntent that matches request code 0 and this intent.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent launcher = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launcher, pendingFlags);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        // The picture is fetched synchronously, so the notification is posted only after the
        // download finishes or fails.
        if(image != null){
            Bitmap bitmap = downloadBitmap(image);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon((Bitmap) null));
        }

        // Notification channels exist only from Android O; calling createNotificationChannel again
        // with an existing ID does not reset that channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notification != null) notificationManager.notify(notificationId, notificationBuilder.build());
        // Data payload values are strings, so "authtaken" is parsed as an integer; only the value
        // 1 changes the auth state, while any other value just leads to the logging below.
        if(remoteMessage.getData().get("authtaken") != null){
            if(Integer.parseInt(remoteMessage.getData().get("authtaken")) == 1){

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putInt("is_auth", 2);
                editor.apply();

                // Each activity is reached through its static getInstance(); the isFinishing()
                // check keeps a dialog from being shown on an activity that is closing.
                if(ChannelDetailActivity.getInstance() != null && !ChannelDetailActivity.getInstance().isFinishing())
                    ChannelDetailActivity.getInstance().showDeviceLimitDialog();

                if(PlayDetailActivity.getInstance() != null && !PlayDetailActivity.getInstance().isFinishing())
                    PlayDetailActivity.getInstance().showOtherDeviceDialog();
            }
            Log.d("MyFirebaseMsgService", "Notification Title: " + title);
            Log.d("MyFirebaseMsgService", "Notification Body: " + msg);
            Log.d("MyFirebaseMsgService", "Notification Image: " + image);
        }
    }

    /**
     * Stores the refreshed registration token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token received");
        saveNotificationId(token);
    }

    public Bitmap downloadBitmap(Uri uri) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(uri.toString());
            // A URL that is not https opens a connection of another type, so the cast throws and
            // the catch returns null, as it does for any network or decode failure.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Log.e("MyFirebaseMsgService", "Error in getting notification image: " + e.getLocalizedMessage());
            return null;
        } finally {
            // Runs on both the success and failure paths, after decodeStream has already read the
            // stream.
            if (connection != null) connection.disconnect();
        }
    }
}

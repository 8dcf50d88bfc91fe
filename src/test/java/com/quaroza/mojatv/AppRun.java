/*
 * Chains the activities by hand. SplashActivity is set up, the main looper is advanced, and the
 * Intent it started is handed to a Start built by Robolectric. The dialog is then dismissed and
 * the drawer closed without animation. After two polled waits, the decor view is drawn into an
 * ARGB_8888 bitmap at the size given by the configured 411x891 dp xhdpi qualifiers.
 */
package com.quaroza.mojatv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: launches the app from its launcher activity against the stand-in
 * backend, waits for the channel list, writes the screen to target/screen.png and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        // Sends the android.util.Log output that Robolectric captures to the console.
        ShadowLog.stream = System.out;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs everything the splash screen posts within two seconds, so that it has started its
        // next activity before that Intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Start start = Robolectric.buildActivity(Start.class, next).setup().get();
        // the welcome dialog and the drawer are closed as a user would close them
        shadowOf(Looper.getMainLooper()).idle();
        // This assumes Start has shown a dialog by now; if it has not, getLatestDialog returns
        // null and this line throws.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        ((DrawerLayout) start.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        Waits.until("the channel list", () -> {
            GridView list = start.findViewById(R.id.list);
            return list != null && list.getCount() > 0;
        });
        // A fixed 1.5 s wall-clock pause with no condition to test, giving pictures loaded off the
        // main thread time to arrive before drawing.
        long pictures = System.currentTimeMillis() + 1500;
        Waits.until("the pictures", () -> System.currentTimeMillis() > pictures);
        View screen = start.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist under the working directory, or FileOutputStream
        // throws.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen written to target/screen.png");
    }
}

package com.quaroza.mojatv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**** SPLASHActivity: the starting class, forwards to Start
 */
public class SplashActivity extends Activity {
    /**********
     * Set once the first launch has been scheduled; later launches go straight to Start.
     */
    private static boolean launched = false;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // first launch shows the splash for a while, later ones bring Start to the front at once
        if (!launched) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent mainIntent = new Intent(SplashActivity.this, Start.class);
                    SplashActivity.this.startActivity(mainIntent);
                    finish();
                }
            }, 2000);
            // This is set as soon as the delay is scheduled, so a recreation within those 2000 ms
            // already takes the immediate branch. Being static, it lasts as long as the process.
            launched = true;
        } else {
            Intent i = new Intent(this, Start.class);
            // Brings an existing Start to the front instead of stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a splash left or turned within the 2 s opens no Start
        handler.removeCallbacksAndMessages(null);
    }
}

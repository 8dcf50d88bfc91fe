/*
 * Runs as the app's Application object: onCreate stores it in a static field, initialises Firebase
 * and analytics, and attachBaseContext installs MultiDex. Other classes reach it through
 * getInstance() and send network work through addToRequestQueue, which lazily creates a shared
 * Volley queue. getImageLoader builds a separate disk-cached queue through createRequestQueue for
 * loading images.
 */
package com.quaroza.mojatv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

import java.io.File;

import app.resources.AnalyticsTracker;
import app.resources.BitmapLruCache;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();
    private RequestQueue requestQueue;
    private static AppController instance;
    BitmapLruCache bitmapCache;
    private ImageLoader imageLoader;
    private Activity currentActivity = null;

    /**
     * Returns null until onCreate has run. Callers such as the channel list depend on the
     * application having been created first.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Uses the external cache directory, or the internal one when getExternalCacheDir returns
     * null. The Volley disk cache is capped at 7*1024*1024 = 7,340,032 bytes. queue.start() is
     * needed, or no request would ever be dispatched.
     */
    private static RequestQueue createRequestQueue(final Context c) {
        File rootCache = c.getExternalCacheDir();

        if (rootCache == null) {
            rootCache = c.getCacheDir();
        }

        File cacheDir = new File(rootCache, "mojawebtv");
        cacheDir.mkdirs();

        HurlStack stack = new HurlStack();
        BasicNetwork network = new BasicNetwork(stack);
        DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDir, 7*1024*1024);
        RequestQueue queue = new RequestQueue(diskBasedCache, network);

        queue.start();

        return queue;
    }



    /**
     * Every request gets the same TAG, so all of them can be cancelled together by tag. The shared
     * queue is created on first use.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    /**
     * The loader is created once, over its own queue from createRequestQueue and the imageCache
     * made in this call. Later calls return that same loader.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        BitmapLruCache imageCache = new BitmapLruCache();
        if (imageLoader == null) {
            getBitmapCache();
            imageLoader = new ImageLoader(AppController.createRequestQueue(getApplicationContext()), imageCache);
        }
        return this.imageLoader;
    }

    public BitmapLruCache getBitmapCache() {
        if (bitmapCache == null)
            bitmapCache = new BitmapLruCache();
        return bitmapCache;
    }


    /**
     * Lazily creates the default Volley queue. Every addToRequestQueue call goes through it.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the initialisation calls below, so getInstance is already non-null for
        // anything running later in onCreate.
        instance = this;
        // On a device FirebaseInitProvider has done this already; then it does nothing.
        FirebaseApp.initializeApp(this);
        AnalyticsTracker.init();
    }
}

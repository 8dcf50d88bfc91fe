/*
 * Sends analytics events through one lazily created FirebaseAnalytics wrapper that is bound to the
 * application context. Every public method is static and reaches the shared instance through
 * getInstance, which builds it on first call, so init only forces that creation early, for example
 * at app start.
 */
package app.resources;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaroza.mojatv.AppController;

public class AnalyticsTracker {
    private FirebaseAnalytics analytics;
    private static AnalyticsTracker instance;
    private AnalyticsTracker(){
        analytics = FirebaseAnalytics.getInstance(AppController.getInstance().getApplicationContext());
    }
    public static void init(){
        getInstance();
    }
    /**
     * Checks for null twice, before and after taking the class lock, so threads racing on the
     * first call build one instance; the public static synchronized methods hold the same class
     * lock.
     */
    private static AnalyticsTracker getInstance(){
        if(instance == null){
            synchronized (AnalyticsTracker.class){
                if(instance == null){
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }
    public static synchronized void logSelectItem(String contentType, String itemId, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        getInstance().analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);
    }

    public static synchronized void logScreenView(String screenName, String className) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, className);
        getInstance().analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public static synchronized void setUserName(String userName) {
        getInstance().analytics.setUserId(userName);
        Log.d("FIREBASE", "USERNAME:" + userName);
    }

}

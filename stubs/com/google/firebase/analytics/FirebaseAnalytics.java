/*
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt here): while collection is
 * enabled, screens and events go to the log under the tag "FirebaseAnalytics"; nothing is sent.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private boolean enabled;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (enabled) {
            Log.i(TAG, "screen: " + screenName);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) {
            Log.i(TAG, "event: " + name + " " + params);
        }
    }
}

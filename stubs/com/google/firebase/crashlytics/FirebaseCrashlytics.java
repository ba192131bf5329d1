/*
 * Stand-in for Firebase Crashlytics (a crash-report service, not rebuilt here): messages and
 * exceptions go to the log under the tag "Crashlytics"; nothing is sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "collection enabled: " + enabled);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}

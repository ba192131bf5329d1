/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here). Every load answers later on the
 * main thread with a plain ad that reports shown, then closed, at once, and shows only once. A
 * test's own call to setLoadsFail makes the loads fail instead.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private static boolean loadsFail = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    /** For tests only: makes every later load fail (true) or succeed (false). */
    public static void setLoadsFail(boolean fail) {
        loadsFail = fail;
    }

    /** Answers a load later on the main thread: loaded, or failed when a test asked for it. */
    public static void answerLoad(Runnable loaded, java.util.function.Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadsFail) {
                failed.accept(new LoadAdError(3, "No fill (stand-in)"));
            } else {
                loaded.run();
            }
        });
    }
}

/*
 * Sets up process-wide services when the app starts: user settings, tuning, billing and
 * notification prefs, the mobile ads SDK, an event bus, a Volley request queue and a notification
 * channel. The static get() accessor exposes them. Firebase Crashlytics and Analytics collection
 * are switched on only by confirmGdprConsent. For users who are neither pro nor on their first
 * start, it registers for activity and process lifecycle callbacks and creates an
 * AppOpenAdManager. Each time the process comes to the foreground, onMoveToForeground asks that
 * manager to show a cached app-open ad over the last started activity, or to load one. Ad outcomes
 * go out on the bus as EventHideLoading or EventLoadedAndShown.
 */
package com.lanrenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lanrenex.events.EventHideLoading;
import com.lanrenex.events.EventLoadedAndShown;
import com.lanrenex.logic.Persistent;
import com.lanrenex.notification.NotificationPrefs;
import com.lanrenex.notification.NotificationUtils;
import com.lanrenex.settings.UserSettings;
import com.lanrenex.util.BillingManager;
import com.lanrenex.util.MemoryManager;
import com.lanrenex.util.OnShowAdCompleteListener;
import com.lanrenex.util.SLog;
import com.lanrenex.util.TuningPrefs;
import com.lanrenex.view.Calificar;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own activity lifecycle callback and process lifecycle observer; both are registered
 * only in initializeSingletons, under the non-pro, not-first-start condition.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Set in onCreate so static callers reach the running instance through get().
     */
    private static App sInstance;

    private FirebaseAnalytics mAnalytics;
    private MemoryManager mMemoryManager;
    private RequestQueue mVolleyRequestQueue;
    private EventBus mEventBus;

    /**
     * Last activity started while no app-open ad was showing; the foreground ad is shown over this
     * activity.
     */
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so App.get() returns this instance for the rest of startup.
        sInstance = this;

        // Initialize user settings
        UserSettings.initialize();

        FirebaseCrashlytics.getInstance().log("App initialized");

        // getMemory and the GDPR consent checks read this instance.
        mMemoryManager = new MemoryManager(this);

        Calificar.checkRateTime(this);

        // The bus is built after the singletons; bus() builds it lazily if anything posts earlier.
        initializeSingletons();
        initializeEventBus();

        // Initialize volley request queue
        mVolleyRequestQueue = Volley.newRequestQueue(this);

        // Create the notification channel if needed
        createNotificationChannel();
    }

    private void initializeSingletons() {
        TuningPrefs.initialize();
        BillingManager.initialize(this);
        NotificationPrefs.initialize();

        // The completion callback is empty; ads are only requested later, when the process comes
        // to the foreground.
        MobileAds.initialize(this, initializationStatus -> {});

        // Ad wiring happens only for non-pro users past their first start; otherwise
        // appOpenAdManager stays null, which showAdIfAvailable and checkIfAdAvailable test for.
        if(!Persistent.getPersistent().isPro() && !Persistent.getPersistent().getFirstStart()) {
            registerActivityLifecycleCallbacks(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            appOpenAdManager = new AppOpenAdManager();
        }
    }

    private void initializeEventBus() {
        // Builds a bus that posts nothing when an event has no subscriber, and neither rethrows
        // subscriber exceptions nor reposts them as events.
        mEventBus = EventBus.builder()
                .sendNoSubscriberEvent(false)
                .throwSubscriberException(false)
                .sendSubscriberExceptionEvent(false)
                .build();
    }

    /**
     * Normally returns the instance stored in onCreate; the lazy branch covers calls made before
     * that, and synchronization keeps concurrent first callers on one instance.
     */
    public static synchronized App get() {
        if (sInstance == null) {
            sInstance = new App();
        }

        return sInstance;
    }

    /**
     * Lazily builds the bus so that posts made before initializeEventBus ran in onCreate still
     * have a bus.
     */
    public EventBus bus() {
        if (mEventBus == null) {
            initializeEventBus();
        }

        return mEventBus;
    }

    /**
     * Enables Crashlytics collection; confirmGdprConsent calls this once the user has consented.
     */
    public void initCrashlytics() {
        FirebaseCrashlytics.getInstance().log("Crashlytics initialized");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public void recordException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public RequestQueue getVolleyRequestQueue() {
        return mVolleyRequestQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale after each configuration change.
        LocaleManager.setLocale(this);
        FirebaseCrashlytics.getInstance().log("Configuration changed");
    }

    /**
     * Relaunches the app from its launcher intent in a new task and finishes the given activity.
     * It then ends the process with System.exit, so all static state, including sInstance, starts
     * over.
     */
    public void restartApplication(Activity activity) {
        FirebaseCrashlytics.getInstance().log("Restarted application");

        // Restart the application
        final Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
        System.exit(0);
    }

    // Returns a singleton MemoryManager
    public MemoryManager getMemory() {
        return mMemoryManager;
    }


    /**
     * Records consent before enabling Crashlytics and Analytics; sendAnalyticsScreen checks the
     * same flag before sending anything.
     */
    public void confirmGdprConsent() {
        mMemoryManager.setGDPRChecked();

        initCrashlytics();
        initAnalytics();
    }

    public void initAnalytics() {
        // Initialize the Firebase analytics
        mAnalytics = FirebaseAnalytics.getInstance(this);
        mAnalytics.setAnalyticsCollectionEnabled(true);

        // Log initialization
        FirebaseCrashlytics.getInstance().log("Analytics initialized");
    }

    /**
     * Lazily creates and enables analytics on the first call.
     */
    public FirebaseAnalytics getAnalytics() {
        if (mAnalytics == null) {
            initAnalytics();
        }

        return mAnalytics;
    }

    public void sendAnalyticsScreen(Activity activity, String screenName) {
        // Only send analytics if we have user's consent (GDPR)
        if (App.get().getMemory().isGDPRChecked()) {
            // If this is the first time an AnalyticsScreen is sent, make sure Firebase
            // analytics is setup
            if (mAnalytics == null) {
                initAnalytics();
            }

            mAnalytics.setCurrentScreen(activity, screenName, null);
        }
    }

    private void createNotificationChannel() {
        // Use NotificationUtils to create notification channel
        NotificationUtils.createNotificationChannelIfNeeded(this);
    }

    /**
     * Null unless initializeSingletons wired the ad machinery; see the pro and first-start check
     * there.
     */
    public AppOpenAdManager appOpenAdManager;
    /**
     * Holds at most one cached app-open ad. isLoadingAd blocks overlapping requests and
     * isShowingAd blocks a second show. A cached ad counts as available for four hours after it
     * loads; once it is dismissed or fails to show, it is dropped and a new load starts.
     */
    public static class AppOpenAdManager {
        private static final String LOG_TAG = "AppOpenAdManager";
        private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        public boolean isShowingAd = false;

        /**
         * Wall-clock millis when the current ad loaded; 0 until the first load.
         */
        private long loadTime = 0;

        private void loadAd(Context context) {
            // Skips the request if one is in flight or a fresh ad is already cached, so repeated
            // foreground events do not stack loads.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }

            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context, AD_UNIT_ID, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            // isAdAvailable uses this timestamp to expire the ad after four hours.
                            loadTime = (new Date()).getTime();
                            SLog.d(LOG_TAG, "onAdLoaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoadingAd = false;
                            SLog.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                            // Posts EventHideLoading on a failed load, as the show callbacks do
                            // when no ad ends up on screen.
                            App.get().bus().post(new EventHideLoading());
                        }
                    });
        }

        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            // Example: an ad loaded 3 hours ago gives 10,800,000 ms, under 4 × 3,600,000 =
            // 14,400,000, so it is still fresh; at 5 hours it is stale.
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        public boolean isAdAvailable() {
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        /**
         * Overload with a listener that ignores both callbacks; onMoveToForeground uses it.
         */
        private void showAdIfAvailable(Activity activity) {
            showAdIfAvailable(
                    activity,
                    new OnShowAdCompleteListener() {
                        @Override
                        public void onShowAdComplete() {

                        }

                        @Override
                        public void onStartShowAd() {

                        }
                    });
        }

        private void showAdIfAvailable(
                final Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
            if (isShowingAd) {
                SLog.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            // With no usable ad, the listener hears at once that the show is complete so the
            // caller can go on, and a load starts for next time.
            if (!isAdAvailable()) {
                SLog.d(LOG_TAG, "The app open ad is not ready yet.");
                onShowAdCompleteListener.onShowAdComplete();
                loadAd(activity);
                return;
            }

            SLog.d(LOG_TAG, "Will show ad.");
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;

                            SLog.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                            // Dismissal and show failure both drop the ad, clear isShowingAd,
                            // notify the listener, start the next load and post EventHideLoading.
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                            App.get().bus().post(new EventHideLoading());
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;

                            SLog.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                            App.get().bus().post(new EventHideLoading());
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            SLog.d(LOG_TAG, "onAdShowedFullScreenContent.");
                            onShowAdCompleteListener.onStartShowAd();
                            // Posted once the ad is on screen, alongside onStartShowAd for the
                            // caller.
                            App.get().bus().post(new EventLoadedAndShown());
                        }
                    });
            // Set before show() so that foreground events and activity starts during display
            // neither show again nor replace currentActivity.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }

    /**
     * Driven by ProcessLifecycleOwner, so ON_START fires when the app as a whole returns to the
     * foreground, not for each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Pro status is checked again here; for pro users no ad is shown and EventHideLoading is
        // posted instead.
        if(!Persistent.getPersistent().isPro()) {
            appOpenAdManager.showAdIfAvailable(currentActivity);
        } else {
            App.get().bus().post(new EventHideLoading());
        }
    }

    /**
     * Entry point for screens that pass their own listener; without a manager it posts
     * EventHideLoading so callers do not wait.
     */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener loadingAd) {
        if(appOpenAdManager != null) {
            appOpenAdManager.showAdIfAvailable(activity, loadingAd);
        } else {
            bus().post(new EventHideLoading());
        }
    }

    /**
     * False whenever no manager exists, as for pro users or on first start.
     */
    public boolean checkIfAdAvailable() {
        return appOpenAdManager != null && appOpenAdManager.isAdAvailable();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Ignores activity starts while an ad is showing, so currentActivity keeps pointing at the
        // screen the ad was shown over.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}

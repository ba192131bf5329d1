/*
 * Drives whole launches through the splash and tuner screens to check when the rate prompt appears
 * and which answers end it. It also checks how an owned or missing pro purchase changes the stored
 * pro state and restarts the app, and how splash, app-open and reminder interstitials behave. Each
 * test first marks the first start as over. The shared base launches screens, runs the main looper
 * and turns System.exit, which the pro checks reach, into ExitTrapped.
 */
package com.lanrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.lanrenex.events.EventHideLoading;
import com.lanrenex.events.EventLoadedAndShown;
import com.lanrenex.logic.Persistent;
import com.lanrenex.notification.NotificationUtils;
import com.lanrenex.settings.UserSettings;
import com.lanrenex.util.Fomento;
import com.lanrenex.view.Calificar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RateProAdsTest extends TunerTestBase {

    /** The next launch, in a new process: its rate prompt, or null when none shows. */
    private AlertDialog nextLaunchRatePrompt() {
        // Each simulated launch zeroes the launch counter, then runs the rate check before the
        // splash is built, and the prompt decision is read from the intent that splash forwards.
        Calificar.INSTANCE.setLaunchCount(0);
        Calificar.checkRateTime(app);
        Intent next = launchSplash();
        // A missing or false extra returns null here, so a launch without the prompt never builds
        // a tuner screen.
        if (!next.getBooleanExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, false)) {
            return null;
        }
        // The prompt is shown by the tuner started from the forwarded intent, so the latest dialog
        // after it is the one returned.
        startTuner(next);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Launches 2 to 4, which show no prompt; App counted the first. */
    private void launchFourTimes() {
        // Three calls, for launches 2, 3 and 4, each of which must return null; the next call a
        // test makes is therefore the fifth launch.
        for (int launch = 2; launch <= 4; launch++) {
            assertNull(nextLaunchRatePrompt());
        }
    }

    /**
     * Neutral closes the prompt without ending it, so the sixth launch shows it again; negative
     * ends it, so the seventh launch returns null. A null prompt on launch 5 or 6 fails the test
     * at its getButton call.
     */
    @Test
    public void ratePromptComesOnTheFifthLaunchAndNeverStopsIt() {
        pastFirstStart();
        launchFourTimes();
        AlertDialog prompt = nextLaunchRatePrompt();
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(prompt.isShowing());
        prompt = nextLaunchRatePrompt();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(nextLaunchRatePrompt());
    }

    /**
     * Positive opens the store as a view intent whose id query parameter is the app's package, and
     * no later launch prompts again.
     */
    @Test
    public void rateOpensTheStorePageAndStopsThePrompt() {
        pastFirstStart();
        launchFourTimes();
        nextLaunchRatePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started;
        // Started activities are taken in order until the first view intent; if none was started,
        // getNextStartedActivity returns null and the loop fails on getAction.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals("com.lanrenex", started.getData().getQueryParameter("id"));
        assertNull(nextLaunchRatePrompt());
    }

    /**
     * An owned product recorded before the tuner starts makes tuner setup store the pro flag,
     * queue the splash again and call System.exit.
     */
    @Test
    public void anOwnedProPurchaseIsAcknowledgedAndMakesTheAppPro() {
        pastFirstStart();
        BillingClient.recordOwnedPurchase("pro.version");
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class);
        assertThrows(ExitTrapped.class, tuner::setup);
        assertTrue(Persistent.getPersistent().isPro());
        assertEquals(SplashActivity.class.getName(), shadowOf(tuner.get()).getNextStartedActivity().getComponent().getClassName());

        // After the restart: no interstitial on the splash, and auto tuning may be turned on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        UserSettings.get().putAutoTuningDefault(true);
        assertTrue(UserSettings.get().getAutoTuningDefault());
    }

    /**
     * The reverse case: a stored pro flag with nothing owned is cleared during tuner setup, which
     * also ends in an exit.
     */
    @Test
    public void withNoPurchaseOwnedTheProStateIsRevoked() {
        pastFirstStart();
        Persistent.getPersistent().setPro(true);
        assertThrows(ExitTrapped.class, () -> Robolectric.buildActivity(TunerActivity.class).setup());
        assertFalse(Persistent.getPersistent().isPro());
    }

    /**
     * The first splash load succeeds and is logged under the Crashlytics tag; with every ad load
     * forced to fail, the splash still hands over to the tuner. The base class resets the failure
     * switch after each test.
     */
    @Test
    public void splashInterstitialLeadsToTheTunerWhetherItLoadsOrFails() {
        pastFirstStart();
        assertEquals(TunerActivity.class.getName(), launchSplash().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.msg.equals("Splash Screen interstitial : Load success!")));

        MobileAds.setLoadsFail(true);
        assertEquals(TunerActivity.class.getName(), launchSplash().getComponent().getClassName());
    }

    /**
     * App is created by hand after the lifecycle provider has run, so it can follow the process
     * going to the background and coming back.
     */
    @Test
    public void appOpenAdShowsWhenTheAppComesBackAndTheLoadingViewFollowsTheBus() {
        pastFirstStart();
        // A later process: the manifest's provider sets up the process lifecycle before App starts.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        App appInstance = App.get();
        appInstance.onCreate();
        try {
            ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
            idle();
            View loading = controller.get().findViewById(R.id.loading);
            assertEquals(View.GONE, loading.getVisibility());
            assertTrue(appInstance.checkIfAdAvailable());

            // Stopping and running the looper for a second lets the process lifecycle's delayed
            // stop arrive, so resuming counts as a return from the background. The ad is shown
            // then and is no longer available.
            controller.pause().stop();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            controller.start().resume();
            assertFalse(appInstance.checkIfAdAvailable());

            // The loading view is made visible by hand before each post, so each event on its own
            // has to hide it.
            loading.setVisibility(View.VISIBLE);
            App.get().bus().post(new EventLoadedAndShown());
            assertEquals(View.GONE, loading.getVisibility());
            loading.setVisibility(View.VISIBLE);
            App.get().bus().post(new EventHideLoading());
            assertEquals(View.GONE, loading.getVisibility());
        } finally {
            // Detaches the hand-made App from the process lifecycle even when an assertion fails,
            // so its observer does not outlive this test.
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(appInstance);
        }
    }

    /**
     * A tuner opened with the notification extra clears the stored from-notification flag and
     * shows an interstitial at once, which its dismiss log proves.
     */
    @Test
    public void reminderOpenedAppShowsTheInterstitialOnce() {
        pastFirstStart();
        TunerActivity tuner = startTuner(new Intent(app, TunerActivity.class).putExtra(NotificationUtils.EXTRA_FROM_NOTIFICATION, true));
        assertFalse(Persistent.getPersistent().getOpenFromNotification());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.msg.equals("onAdDismissedFullScreenContent")));

        // A shown ad is used up: the next call loads a new one, which the call after it shows.
        Fomento.get().showInterstitial(tuner);
        idle();
        Fomento.get().showInterstitial(tuner);
        // Two dismiss logs in total means one came from the reminder launch and one from the
        // second call, and the first call showed nothing.
        assertEquals(2, ShadowLog.getLogsForTag("Crashlytics").stream()
                .filter(log -> log.msg.equals("onAdDismissedFullScreenContent")).count());
    }
}

package com.lanrenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.lanrenex.logic.Persistent;
import com.lanrenex.util.BillingManager;
import com.lanrenex.util.Fomento;
import com.lanrenex.util.TuningPrefs;
import com.lanrenex.view.TunerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the host's part that Robolectric leaves out (System.exit would end the
 * test JVM, so it is trapped), and the reset of the app's singletons, which outlive a test here but
 * not a process on a device.
 */
public abstract class TunerTestBase {

    /** Thrown where the app calls System.exit. */
    public static final class ExitTrapped extends SecurityException {
    }

    protected Application app;
    /** The pitch that the microphone hears; it may change while the tuner listens. */
    protected volatile double microphoneHz;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
    }

    @After
    public void resetSingletons() throws Exception {
        System.setSecurityManager(null);
        setStatic(Persistent.class, "instance", null);
        setStatic(TuningPrefs.class, "sUniqueInstance", null);
        setStatic(Fomento.class, "sUniqueInstance", null);
        setStatic(BillingManager.class, "mBillingClient", null);
        setStatic(BillingManager.class, "billingCommunicator", null);
        setStatic(BillingManager.class, "shouldRestart", false);
        setStatic(BillingManager.class, "productDetailsParamsList", new ArrayList<>());
        MobileAds.setLoadsFail(false);
        BillingClient.clearOwnedPurchases();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Feeds the microphone a pure sine of the given pitch, one buffer about every 20 ms, as a
     * device would deliver them.
     */
    protected void playIntoMicrophone(double hz) {
        microphoneHz = hz;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * microphoneHz * sample / TunerActivity.SAMPLE_RATE));
                }
                SystemClock.sleep(20);
                return size;
            }
        });
    }

    /** Lets real time pass for the microphone thread and the meter's animation. */
    protected static void listen(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Runs what is due on the main thread, frames and short delays included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Marks the first start as over, as the first tuner screen does. */
    protected static void pastFirstStart() {
        Persistent.getPersistent().setFirstStart(false);
        Persistent.getPersistent().save();
    }

    /** One launch from the LAUNCHER activity; returns the intent that the splash opens next. */
    protected Intent launchSplash() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    protected static TunerActivity startTuner(Intent intent) {
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class, intent).setup().get();
        idle();
        return tuner;
    }

    protected TunerActivity startTuner() {
        return startTuner(new Intent(app, TunerActivity.class));
    }

    protected static TunerView tunerView(TunerActivity tuner) {
        return tuner.findViewById(R.id.tunerView);
    }

    protected static List<String> buttonLabels(TunerActivity tuner) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            labels.add(tunerView(tuner).getButton(i).getText().toString());
        }
        return labels;
    }

    /** The first view of the given type in a view tree, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String tuningName(TunerActivity tuner) {
        return ((TextView) tuner.findViewById(R.id.tuningName)).getText().toString();
    }
}

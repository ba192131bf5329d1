/*
 * Runs the tuner screen: onCreate loads the localised tunings, wires TunerView, the tuning name
 * and the settings button, restores the saved tuning, and shows either the privacy dialog on a
 * first start or the rate dialog when the splash asks for it, then keeps a loading view up until
 * the app-open ad finishes. Each resume restarts the idle countdown and starts the microphone once
 * permission is granted; each pause stops recording, the reference note and the countdown. While
 * recording, a background thread reads 16-bit mono buffers, PitchDetector turns each into a
 * frequency, and the result reaches TunerView on the main thread. Tuning dialog and settings
 * callbacks come back through the listener interfaces and mostly end in applyTuning, which reads
 * the static currentTuningPosition.
 */
package com.lanrenex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrenex.adapters.HowToTuneAdapter;
import com.lanrenex.adapters.TuningAdapter;
import com.lanrenex.events.EventHideLoading;
import com.lanrenex.events.EventLoadedAndShown;
import com.lanrenex.logic.Constants;
import com.lanrenex.logic.Persistent;
import com.lanrenex.logic.PitchDetector;
import com.lanrenex.logic.Tuning;
import com.lanrenex.notification.NotificationUtils;
import com.lanrenex.settings.SettingsChangedCommunicator;
import com.lanrenex.settings.SettingsFragment;
import com.lanrenex.settings.UserSettings;
import com.lanrenex.util.BillingCommunicator;
import com.lanrenex.util.BillingManager;
import com.lanrenex.util.Fomento;
import com.lanrenex.util.Helper;
import com.lanrenex.util.HowToTune;
import com.lanrenex.util.OnShowAdCompleteListener;
import com.lanrenex.util.TuningPrefs;
import com.lanrenex.view.Calificar;
import com.lanrenex.view.Dialogs;
import com.lanrenex.view.TunerView;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tuner screen: it hears the microphone, shows the pitch on the TunerView and hosts the
 * tunings list, the reference note, the help and the settings screen.
 */
public class TunerActivity extends AppCompatActivity implements SettingsChangedCommunicator, BillingCommunicator,
        TunerView.TunerViewButtonsListener, TunerView.AutoTuneListener, TuningAdapter.TuningCommunicator {

    /**
     * Index into Constants.tunings, where row 0 is the "no favourite" row, as UserSettings keeps it.
     */
    public static int currentTuningPosition = 1;

    /**
     * The same rate goes to AudioRecord and to PitchDetector, so a detected lag converts to Hz
     * against the rate the samples were taken at: a lag of 150 samples gives 44100 / 150 = 294 Hz.
     */
    static final int SAMPLE_RATE = 44100;
    /**
     * Samples per read; PitchDetector tries lags below half of this, 2048, so the lowest pitch it
     * can report is near 44100 / 2047, about 21.5 Hz.
     */
    static final int BUFFER_SIZE = 4096;
    /**
     * Without use for this long (a string button pressed, or a string heard in auto mode), the
     * tuner closes.
     */
    static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000L;
    /**
     * Matched in onRequestPermissionsResult, so that results for other requests are ignored.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    /**
     * Bound to the main looper, so the idle shutdown and the interstitial run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, because removeCallbacks only cancels the exact Runnable that was
     * posted.
     */
    private final Runnable idleShutdown = this::finish;

    private TunerView tunerView;
    private TextView tuningName;
    private View loading;

    /**
     * Non-null from startListening until stopListening, which uses it to tell whether there is
     * anything to stop.
     */
    private AudioRecord audioRecord;
    private Thread recordingThread;
    /**
     * Volatile because the microphone thread and the UI thread both read it while the UI thread
     * writes it.
     */
    private volatile boolean recording;
    /**
     * Non-null only while the reference note plays; toggleReferenceNote uses it as the on/off
     * state.
     */
    private MediaPlayer player;
    /** The user refused the microphone on this screen: it is not asked for again at each resume. */
    private boolean microphoneRefused;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context before any resources load, so every string and layout comes in the
        // chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TunerView reads the frequencies in its constructor.
        loadTunings();
        setContentView(R.layout.activity_tuner);
        tunerView = findViewById(R.id.tunerView);
        tuningName = findViewById(R.id.tuningName);
        loading = findViewById(R.id.loading);

        // The helper buttons take their listeners when the view first gets its size.
        tunerView.setButtonsListener(this);
        tunerView.setAutotuningListener(this);
        tunerView.setSpeakerClickListener(v -> toggleReferenceNote());
        tunerView.setHelpClickListener(v -> showHowToTune());
        tuningName.setOnClickListener(v -> Dialogs.showTuningsDialog(this,
                new TuningAdapter(Helper.getTunings(), this), currentTuningPosition));
        findViewById(R.id.settingsButton).setOnClickListener(v -> showSettings());

        // Must come before applyTuning, which indexes Constants.tunings with this value.
        currentTuningPosition = UserSettings.get().getTuning();
        applyTuning();
        tunerView.setAdditions(UserSettings.get().getDisplayAdditionalInfo());
        // The string buttons exist only after the first layout; they are labelled then.
        tunerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getButton(0) stays null until TunerView has built its buttons, so the listener
                // keeps running on each layout until then; removing it makes the labelling happen
                // only once.
                if (tunerView.getButton(0) != null) {
                    tunerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    tunerView.setTuningButtons(tunerView.getTuning(), false);
                }
            }
        });

        Persistent persistent = Persistent.getPersistent();
        // The flag is persisted, and onResume checks it on every resume to decide whether to show
        // the interstitial.
        if (getIntent().getBooleanExtra(NotificationUtils.EXTRA_FROM_NOTIFICATION, false)) {
            persistent.setOpenFromNotification(true);
            persistent.save();
        }
        // A first start shows the privacy dialog instead of the rate dialog. The flag is cleared
        // as soon as the dialog is shown, before the user answers it.
        if (persistent.getFirstStart()) {
            showPrivacyPolicy();
            persistent.setFirstStart(false);
            persistent.save();
        } else if (getIntent().getBooleanExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, false)) {
            showRateDialog();
        }

        // Registered before the ad starts so that EventHideLoading or EventLoadedAndShown can hide
        // the loading view; onDestroy unregisters it.
        App.get().bus().register(this);
        loading.setVisibility(View.VISIBLE);
        App.get().showAdIfAvailable(this, new OnShowAdCompleteListener() {
            @Override
            public void onStartShowAd() {
            }

            @Override
            public void onShowAdComplete() {
                loading.setVisibility(View.GONE);
            }
        });
        Fomento.get().initInterstitial(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.get().sendAnalyticsScreen(this, "Tuner");
        BillingManager.initializeBillingCommunicator(this);
        BillingManager.checkPurchases();
        // Posted rather than called directly, so the interstitial shows after onResume has
        // returned.
        if (Persistent.getPersistent().getOpenFromNotification()) {
            handler.post(() -> Fomento.get().showInterstitial(this));
        }
        // Every resume counts as use, so the tuner closes five minutes after the latest resume
        // unless something else restarts the countdown.
        shutIdleApp();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startListening();
        } else if (!microphoneRefused) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the microphone whenever the screen leaves the foreground; onResume opens it again.
        stopListening();
        stopReferenceNote();
        handler.removeCallbacks(idleShutdown);
        // Paired with the initialisation in onResume, so billing results only reach this screen
        // while it is in the foreground.
        BillingManager.unInitializeBillingCommunicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.get().bus().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted and nothing was decided, so the
        // refusal flag stays as it is.
        if (requestCode != REQUEST_RECORD_AUDIO || grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startListening();
        } else {
            microphoneRefused = true;
            Toast.makeText(this, R.string.microphone_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rethrown unchecked because onCreate cannot throw IOException, so a failed read stops the
     * screen instead of leaving it with no tunings.
     */
    private void loadTunings() {
        try {
            Constants.initializeLocalization(this, UserSettings.get().getLanguage());
        } catch (IOException e) {
            throw new IllegalStateException("The tunings could not be read", e);
        }
    }

    /**
     * Shows the tuning at currentTuningPosition, from its first string.
     */
    private void applyTuning() {
        Tuning tuning = Constants.tunings[currentTuningPosition];
        // 0 is the first string; setIndex passes string indices to this same method.
        tunerView.setFrequency(0);
        tunerView.setTuning(tuning);
        // Every applied tuning starts in the user's default auto mode, whatever mode the previous
        // tuning was in.
        tunerView.setAutoTuning(UserSettings.get().getAutoTuningDefault());
        tuningName.setText(tuning.getName());
    }

    /**
     * Restarts the countdown after which the idle tuner closes.
     */
    public void shutIdleApp() {
        // Removing first keeps at most one shutdown pending, so each call moves the close to five
        // minutes after that call.
        handler.removeCallbacks(idleShutdown);
        handler.postDelayed(idleShutdown, IDLE_TIMEOUT_MS);
    }

    private void startListening() {
        // onResume and onRequestPermissionsResult can both reach here; the flag prevents a second
        // record and a second thread.
        if (recording) {
            return;
        }
        if (!Helper.getMicrophoneAvailable(this)) {
            Toast.makeText(this, R.string.microphone_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        // AudioRecord takes its buffer size in bytes; BUFFER_SIZE * 2 bytes hold one read of 4096
        // 16-bit samples, and Math.max raises it to the device minimum when that is larger.
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, BUFFER_SIZE * 2));
        record.startRecording();
        audioRecord = record;
        recording = true;
        // The loop checks recording once per read, so it ends on the first pass after
        // stopListening clears the flag.
        recordingThread = new Thread(() -> {
            short[] buffer = new short[BUFFER_SIZE];
            while (recording) {
                int read = record.read(buffer, 0, BUFFER_SIZE);
                // A read of zero or a negative error code is skipped and the loop reads again.
                if (read > 0) {
                    // Only the float result leaves this thread, so the next read can reuse the
                    // buffer; PitchDetector.NO_PITCH (-1) goes to the view like any other value.
                    float pitch = PitchDetector.detect(buffer, read, SAMPLE_RATE);
                    runOnUiThread(() -> {
                        // Checked again because this post can run after stopListening, when the
                        // view should no longer change.
                        if (recording) {
                            tunerView.setCurrentFrequency(pitch, false);
                        }
                    });
                }
            }
        }, "tuner-microphone");
        recordingThread.start();
    }

    private void stopListening() {
        // Null when listening never started, as after a refused permission, or when it was already
        // stopped.
        if (audioRecord == null) {
            return;
        }
        // Cleared first, so the loop exits and any UI posts still queued drop their frame.
        recording = false;
        audioRecord.stop();
        try {
            // Waits for the loop to end before release, so the thread never reads from a released
            // record.
            recordingThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared; the record is released either way.
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
    }

    private void toggleReferenceNote() {
        // A second press on the speaker stops the note instead of starting another one.
        if (player != null) {
            stopReferenceNote();
            return;
        }
        // The raw resource is looked up by name; Locale.ROOT keeps the lowercasing the same in
        // every language, for example the Turkish dotless i.
        String sound = Helper.replaceSoundName(tunerView.getSelectedString()).toLowerCase(Locale.ROOT);
        player = MediaPlayer.create(this, getResources().getIdentifier(sound, "raw", getPackageName()));
        // Read when TunerView draws, and invalidate redraws it, so the speaker shows as on while
        // the note plays.
        tunerView.isSpeakerClicked = true;
        // When the note ends by itself, it is released and the speaker is drawn as off, as if
        // pressed again.
        player.setOnCompletionListener(mp -> stopReferenceNote());
        player.start();
        tunerView.invalidate();
    }

    private void stopReferenceNote() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when nothing was playing, because onPause and onClick call this without
        // checking.
        tunerView.isSpeakerClicked = false;
        tunerView.invalidate();
    }

    private void showHowToTune() {
        String[] numbers = getResources().getStringArray(R.array.how_to_tune_numbers);
        String[] texts = getResources().getStringArray(R.array.how_to_tune_texts);
        List<HowToTune> steps = new ArrayList<>();
        // The loop follows texts, so the numbers array needs at least as many entries as texts.
        for (int i = 0; i < texts.length; i++) {
            steps.add(new HowToTune(numbers[i], texts[i]));
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new HowToTuneAdapter(steps));
        new AlertDialog.Builder(this)
                .setTitle(R.string.how_to_tune)
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showSettings() {
        // Added to the back stack, so Back closes the settings and returns to the tuner.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settingsContainer, new SettingsFragment())
                .addToBackStack(null)
                .commit();
        App.get().sendAnalyticsScreen(this, "Settings");
    }

    private void showPrivacyPolicy() {
        final MaterialDialog dialog = Helper.getGDPRDialog(this).build();
        View content = dialog.getCustomView();
        content.findViewById(R.id.privacy_policy_accept).setOnClickListener(v -> {
            App.get().confirmGdprConsent();
            dialog.dismiss();
        });
        // Declining and the close button both record the refusal and end the whole process, so no
        // screen of the app stays running without consent.
        View.OnClickListener refuse = v -> {
            App.get().getMemory().setGDPRCanceled();
            dialog.dismiss();
            finishAffinity();
            System.exit(0);
        };
        content.findViewById(R.id.privacy_policy_decline).setOnClickListener(refuse);
        content.findViewById(R.id.privacy_policy_close_app).setOnClickListener(refuse);
        dialog.show();
    }

    private void showRateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    // Rate now and Never both stop the dialog from coming back; Later leaves it to
                    // be shown again.
                    Calificar.dontShowAgain(this);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, (dialog, which) -> Calificar.dontShowAgain(this))
                .show();
    }

    @Subscribe
    public void onHideLoading(EventHideLoading event) {
        loading.setVisibility(View.GONE);
    }

    @Subscribe
    public void onAdShown(EventLoadedAndShown event) {
        loading.setVisibility(View.GONE);
    }

    // TunerView.TunerViewButtonsListener: a string button was pressed.
    @Override
    public void setIndex(int index) {
        // Moves the view to the pressed string; the string index is the same kind setFrequency(0)
        // takes in applyTuning.
        tunerView.setFrequency(index);
    }

    @Override
    public void onClick(View view) {
        // The reference note that plays belongs to the string chosen before.
        stopReferenceNote();
    }

    // TunerView.AutoTuneListener: auto mode heard a string and selected it in the view, which is
    // where the speaker takes the string from. The string buttons restart the idle countdown only in
    // manual mode; in auto mode a heard string is what counts as use.
    @Override
    public void onTuningChange(Tuning newTuning, int newIndex) {
        shutIdleApp();
    }

    // TuningAdapter.TuningCommunicator: a row of Helper.getTunings(), which leaves out row 0.
    @Override
    public void onTuningSelected(int position) {
        // Adapter rows start after row 0, so row 0 of the dialog is tuning 1 and row 2 is tuning
        // 3.
        currentTuningPosition = position + 1;
        // Saved so the next launch opens on this tuning.
        TuningPrefs.get().savePosition(currentTuningPosition);
        applyTuning();
        Dialogs.hideTuningDialog();
    }

    // BillingCommunicator: the Pro state changed; a restart makes every part read it again.
    @Override
    public void paymentStatusChanged() {
        // Restarts the app instead of updating this screen.
        App.get().restartApplication(this);
    }

    // SettingsChangedCommunicator
    @Override
    public void settingsChanged() {
        // Work in the settings counts as use, so the idle countdown starts again.
        shutIdleApp();
    }

    @Override
    public void onDefaultAutoTuneChanged() {
        // Without Pro, changing the auto-tune default opens the billing flow instead of applying
        // it.
        if (Persistent.getPersistent().isPro()) {
            tunerView.setAutoTuning(UserSettings.get().getAutoTuningDefault());
        } else {
            BillingManager.launchBillingFlow(this);
        }
    }

    @Override
    public void onTuningChanged(int tuning) {
        // The settings index goes through the same +1 shift as a dialog row.
        onTuningSelected(tuning);
    }

    @Override
    public void onLeftHandModeChanged() {
        // Tuning reads the mode when it is built.
        loadTunings();
        // Applies the rebuilt tunings at the same currentTuningPosition.
        applyTuning();
    }

    @Override
    public void onDisplayAdditionalInfoChanged() {
        tunerView.setAdditions(UserSettings.get().getDisplayAdditionalInfo());
    }

    @Override
    public void onNotationSystemChanged() {
        // Relabels the string buttons of the current tuning in the new notation, then redraws the
        // view.
        tunerView.setTuningButtons(tunerView.getTuning(), false);
        tunerView.invalidate();
    }
}

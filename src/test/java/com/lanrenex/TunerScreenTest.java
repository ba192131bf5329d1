/*
 * Checks the tuner screen itself: reading pitch from the microphone, choosing strings, and the
 * idle timeout that finishes the screen. It also covers pro-only auto tuning, the tunings list,
 * the reference-note speaker and the help steps. Microphone input comes from the base class's sine
 * source, which a test retunes through microphoneHz while the tuner listens. Private view state,
 * such as the measured frequency and the needle colour, is read by reflection.
 */
package com.lanrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrenex.logic.Persistent;
import com.lanrenex.util.Helper;
import com.lanrenex.util.TuningPrefs;
import com.lanrenex.view.TunerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TunerScreenTest extends TunerTestBase {

    /**
     * Draws the view once onto an off-screen bitmap of its own size, then reads isGreenRange by
     * reflection.
     */
    private static boolean needleIsGreen(TunerView view) throws Exception {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return (Boolean) getField(view, "isGreenRange");
    }

    /**
     * Without a granted permission, setup asks for the microphone, and a refusal shows the
     * unavailable toast. The pitch checks below run on a second tuner, after the permission is
     * granted.
     */
    @Test
    public void microphonePitchIsReadForEachStringAndTurnsTheNeedleGreen() throws Exception {
        pastFirstStart();
        // Refused on a device: the question pauses the screen, the answer comes, the screen resumes.
        ActivityController<TunerActivity> refused = Robolectric.buildActivity(TunerActivity.class).setup();
        // Keeps the request made during setup so it can be answered the way the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(refused.get()).getLastRequestedPermission();
        refused.pause();
        refused.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        refused.resume();
        // The same request object afterwards shows that resuming did not ask again.
        assertSame(asked, shadowOf(refused.get()).getLastRequestedPermission());
        assertEquals(app.getString(R.string.microphone_unavailable), ShadowToast.getTextOfLatestToast());
        // A closed screen's meter stops animating.
        Thread animation = (Thread) getField(tunerView(refused.get()), "animationThread");
        refused.pause().destroy();
        // Waits up to one second for the meter thread to end after destroy.
        animation.join(1000);
        assertFalse(animation.isAlive());

        // Grants the permission and feeds a 293.66 Hz sine from here on.
        playIntoMicrophone(293.66);
        TunerActivity tuner = startTuner();
        TunerView view = tunerView(tuner);
        double[] notes = {293.66, 392.00, 493.88};
        // Selects strings 0, 1 and 2 in turn and retunes the source to each pitch. 600 ms is
        // twelve rounds of a 50 ms sleep and a looper run, about thirty 20 ms buffers. The saved
        // frequency must land within 0.5 Hz, and the needle must be green.
        for (int string = 0; string < notes.length; string++) {
            microphoneHz = notes[string];
            view.getButton(string).performClick();
            listen(600);
            assertEquals(notes[string], (Float) getField(view, "savedFreq"), 0.5);
            assertTrue(needleIsGreen(view));
        }
        // Silence goes in below the view's threshold, which shows no signal.
        microphoneHz = 0;
        // At 0 Hz every sample is 8000 × sin(0) = 0, and 300 ms gives six listening rounds before
        // measureError is read.
        listen(300);
        assertTrue((Boolean) getField(view, "measureError"));
    }

    /**
     * Selecting button 2 selects B4 and leaves button 0 unchecked. Each selection restarts the
     * countdown: after timeout − 1000 ms, button 3 restarts it, and another timeout − 1000 ms
     * leaves the screen open. 2000 ms more puts it 1000 ms past the timeout, so the screen
     * finishes.
     */
    @Test
    public void stringButtonsChooseTheStringAndRestartTheIdleCountdown() {
        pastFirstStart();
        TunerActivity tuner = startTuner();
        TunerView view = tunerView(tuner);
        view.getButton(2).performClick();
        assertEquals("B4", view.getSelectedString());
        assertTrue(((ToggleButton) view.getButton(2)).isChecked());
        assertFalse(((ToggleButton) view.getButton(0)).isChecked());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TunerActivity.IDLE_TIMEOUT_MS - 1000));
        view.getButton(3).performClick();
        assertEquals("D5", view.getSelectedString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TunerActivity.IDLE_TIMEOUT_MS - 1000));
        assertFalse(tuner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(tuner.isFinishing());
    }

    /**
     * With an owned purchase, the pro flag and the auto default all set, the tuner starts in auto
     * mode. A heard 392.5 Hz selects G4 on button 1 and restarts the countdown. Without that
     * restart, 2000 ms later would be timeout + 1000 ms. Without pro, a new tuner starts with auto
     * mode off.
     */
    @Test
    public void autoTuningFollowsTheHeardStringOnlyForPro() {
        pastFirstStart();
        BillingClient.recordOwnedPurchase("pro.version");
        Persistent.getPersistent().setPro(true);
        Persistent.getPersistent().setDefaultAutoTuning(true);
        TunerActivity tuner = startTuner();
        TunerView view = tunerView(tuner);
        assertTrue(view.isAutoTune());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TunerActivity.IDLE_TIMEOUT_MS - 1000));
        view.setCurrentFrequency(392.5f, false);
        idle();
        assertEquals("G4", view.getSelectedString());
        assertTrue(((ToggleButton) view.getButton(1)).isChecked());
        // A heard string keeps the tuner awake in auto mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(tuner.isFinishing());

        BillingClient.clearOwnedPurchases();
        Persistent.getPersistent().setPro(false);
        assertFalse(tunerView(startTuner()).isAutoTune());
    }

    @Test
    public void tuningsListSwitchesTheTunerAndKeepsThePick() {
        pastFirstStart();
        TunerActivity tuner = startTuner();
        tuner.findViewById(R.id.tuningName).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.tuningsRecyclerView);
        // The dialog's list is measured and laid out by hand so its rows have bound view holders
        // to click.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertFalse(dialog.isShowing());
        assertEquals("Natural", tuningName(tuner));
        assertEquals(Arrays.asList("D4", "G4", "B4", "E5"), buttonLabels(tuner));
        // List position 1 is stored as saved position 2, and the next tuner starts on Natural.
        assertEquals(2, TuningPrefs.get().getSavedPosition());
        assertEquals("Natural", tuningName(startTuner()));
    }

    @Test
    public void speakerPlaysTheSelectedNoteUntilTappedAgainOrDone() throws Exception {
        pastFirstStart();
        // Every sound reports a 1000 ms duration, so playback can finish within the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TunerActivity tuner = startTuner();
        TunerView view = tunerView(tuner);
        view.getButton(2).performClick();
        view.speakerButton.performClick();
        assertTrue(view.isSpeakerClicked);
        // The player is private to the activity and read by reflection; the selected B4 plays the
        // b4 raw sound.
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) getField(tuner, "player"));
        assertEquals(R.raw.b4, player.getSourceResId());
        // A sharp is played from the sound of the same pitch under its flat name.
        assertEquals("Db5", Helper.replaceSoundName("C#5"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        view.speakerButton.performClick();
        assertFalse(view.isSpeakerClicked);

        // A third tap plays the note again; 1500 ms outlasts the 1000 ms sound, and its completion
        // clears the speaker state.
        view.speakerButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(view.isSpeakerClicked);
    }

    /**
     * The help button opens a dialog whose list holds four steps, the first of them showing the
     * first entry of how_to_tune_texts.
     */
    @Test
    public void helpButtonShowsTheTuningSteps() {
        pastFirstStart();
        TunerActivity tuner = startTuner();
        tunerView(tuner).helpButton.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView steps = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(4, steps.getAdapter().getItemCount());
        // Laid out by hand so the first row has a bound view holder.
        steps.measure(0, 0);
        steps.layout(0, 0, 600, 1000);
        TextView first = steps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text);
        assertEquals(app.getResources().getStringArray(R.array.how_to_tune_texts)[0], first.getText().toString());
    }
}

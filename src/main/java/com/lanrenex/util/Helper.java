/*
 * Stateless static utilities. They cover a privacy-policy dialog builder, dp-to-pixel conversion
 * by system display density, float rounding, renaming sharp note names to flats, and the tunings
 * list without its first entry. There is also a microphone probe that tries to start a recording.
 * The methods share no state and do not call one another.
 */
package com.lanrenex.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRecorder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrenex.R;
import com.lanrenex.logic.Constants;
import com.lanrenex.logic.Tuning;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Helper {

    /**
     * This returns the unbuilt builder. Because auto-dismiss, cancel and outside-touch cancel are
     * all off, the dialog closes only when code dismisses it.
     */
    public static MaterialDialog.Builder getGDPRDialog(final Context context) {
        return new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_privacy_policy, true)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false);
    }


    public static int dpToPx(int dp) {
        // The cast truncates: 52 dp at density 2.75 gives 143 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float round(float d, int decimalPlace) {
        if (decimalPlace < 0)
            throw new IllegalArgumentException();

        BigDecimal bd = BigDecimal.valueOf(d);
        // HALF_DOWN sends an exact tie toward zero, so 2.5 rounded to 0 places gives 2 and 2.6
        // gives 3.
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_DOWN);
        return (float) bd.doubleValue();
    }

    public static String replaceSoundName(String string) {
        // Only the six listed sharps are renamed, and any other string, including other sharps,
        // comes back unchanged.
        if (string.contains("#"))
            switch (string) {
                case "C#5":
                    string = "Db5";
                    break;
                case "A#4":
                    string = "Bb4";
                    break;
                case "G#4":
                    string = "Ab4";
                    break;
                case "F#4":
                    string = "Gb4";
                    break;
                case "D#4":
                    string = "Eb4";
                    break;
                case "C#4":
                    string = "Db4";
                    break;
            }

        return string;
    }

    /**
     * @return a list of tunings, excluding the first one.
     */
    public static List<Tuning> getTunings() {
        Tuning[] temp = Constants.tunings;

        // The subList view is copied into a new ArrayList so callers can change it freely.
        // Constants.tunings needs at least one entry.
        return new ArrayList<>(Arrays.asList(temp).subList(1, temp.length));
    }
    /**
     * This returns true only when prepare and start both succeed, and any exception reports the
     * microphone as unavailable. The recorder is released in finally on both paths, and every call
     * reuses the same file path in the cache directory.
     */
    public static boolean getMicrophoneAvailable(Context context){
        MediaRecorder recorder = null;
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            File outFile = new File(context.getCacheDir(),"MediaUtil#micAvailTestFile");
            recorder.setOutputFile(outFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        }
        catch(Exception exception){
            return false;
        }
        finally{
            if (recorder != null) {
                recorder.release();
            }
        }
        return true;
    }

}

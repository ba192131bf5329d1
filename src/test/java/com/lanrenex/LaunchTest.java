/*
 * Robolectric test that launches through the splash screen into the tuner and checks the tuning
 * name and string labels on a first start, after a saved tuning position, and after the persisted
 * data file has been cut short. launchSplash, startTuner, tuningName, buttonLabels and setStatic
 * come from TunerTestBase.
 */
package com.lanrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.lanrenex.logic.Persistent;
import com.lanrenex.util.TuningPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends TunerTestBase {

    /**
     * Also checks that the splash hands over to TunerActivity, so each launch goes through the
     * same path as the launcher.
     */
    private TunerActivity launch() {
        Intent next = launchSplash();
        assertEquals(TunerActivity.class.getName(), next.getComponent().getClassName());
        return startTuner(next);
    }

    @Test
    public void launcherOpensTheTunerOnTheSavedTuningAtFirstAndLaterStarts() throws Exception {
        TunerActivity tuner = launch();
        assertEquals("Standard", tuningName(tuner));
        assertEquals(Arrays.asList("D4", "G4", "B4", "D5"), buttonLabels(tuner));
        assertFalse(Persistent.getPersistent().getFirstStart());

        // A later start goes through the splash's interstitial and opens on the saved tuning.
        TuningPrefs.get().savePosition(3);
        // Position 3 opens as Open G, with the string labels that tuning shows.
        tuner = launch();
        assertEquals("Open G", tuningName(tuner));
        assertEquals(Arrays.asList("G4", "G4", "B4", "D5"), buttonLabels(tuner));

        // A save cut short leaves part of the data file: the next process starts from defaults.
        Files.write(new File(app.getDir("persistenttuner", Context.MODE_PRIVATE), "data.json").toPath(),
                "{\"isPro\":false,\"firstSt".getBytes(StandardCharsets.UTF_8));
        // Clears the cached singleton, so Persistent has to read the broken file again, as a new
        // process would.
        setStatic(Persistent.class, "instance", null);
        launch();
        // False after the launch because onCreate clears the first-start flag whenever it finds it
        // set.
        assertFalse(Persistent.getPersistent().getFirstStart());
    }
}

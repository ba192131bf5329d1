package com.lanrenex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in its host, as a user would: App from the manifest, the LAUNCHER activity, then
 * the tuner screen while the microphone stand-in plays a D4. It prints what that screen shows and,
 * under native graphics (-Drobolectric.graphicsMode=NATIVE), saves it as target/tuner-screen.png.
 * Not part of the test run: `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher extends TunerTestBase {

    @Test
    public void startTheApp() throws Exception {
        pastFirstStart();
        playIntoMicrophone(293.66);
        Intent next = launchSplash();
        assertEquals(TunerActivity.class.getName(), next.getComponent().getClassName());
        TunerActivity tuner = startTuner(next);
        listen(1000);

        System.out.println("Tuning: " + tuningName(tuner));
        List<String> strings = buttonLabels(tuner);
        String selected = "none";
        for (int i = 0; i < strings.size(); i++) {
            if (((ToggleButton) tunerView(tuner).getButton(i)).isChecked()) {
                selected = strings.get(i);
            }
        }
        System.out.println("Strings: " + strings + ", selected " + selected);
        System.out.printf("Hears: %.1f Hz%n", (Float) getField(tunerView(tuner), "savedFreq"));
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View screen = tuner.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/tuner-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Tuner screen saved to " + png.getAbsolutePath());
        }
        tuner.finish();
    }
}

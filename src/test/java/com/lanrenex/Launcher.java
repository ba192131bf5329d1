package com.lanrenex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, as a user would: App from the manifest, the LAUNCHER activity, then
 * the tuner screen while the microphone stand-in plays a D4. It saves that screen as
 * target/tuner-screen.png. Not part of the test run: `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

        View screen = tuner.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/tuner-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tuner screen saved to " + png.getAbsolutePath());
        tuner.finish();
    }
}

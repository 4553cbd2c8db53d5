package com.calviren.mexxgo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calviren.mexxgo.stub.Vermittler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Der Wirt, wie der Launcher die App startet: Stand-in auf 127.0.0.1:8080, Server-Einstellung
 *  auf 127.0.0.1, MainActivity, Startbild abwarten, Bildschirm als target/start.png.
 *  Kein Test: läuft nur mit -Dtest=Start (siehe README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {

    @Test
    public void starten() throws Exception {
        // The path is relative to the working directory. The stub is started before the activity,
        // so the app can reach it on start.
        Vermittler stub = Vermittler.starte(Paths.get("stubs/zentrale.properties"));
        Konfig.setServerIp(RuntimeEnvironment.getApplication(), "127.0.0.1");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the paused main looper for 2.5 s of clock time, so delayed start-screen steps take
        // place before drawing.
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        View wurzel = a.getWindow().getDecorView();
        // The config qualifier gives a 360×720 dp screen at xhdpi (2 px per dp), which is 720×1440
        // px; the bitmap takes the decor view's laid-out size.
        Bitmap bild = Bitmap.createBitmap(wurzel.getWidth(), wurzel.getHeight(), Bitmap.Config.ARGB_8888);
        wurzel.draw(new Canvas(bild));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        // For PNG, Android treats the quality value 100 as a hint and ignores it, since PNG is
        // lossless.
        try (FileOutputStream aus = new FileOutputStream(png)) { bild.compress(Bitmap.CompressFormat.PNG, 100, aus); }
        System.out.println("Bildschirm: " + png.getAbsolutePath());
        stub.stoppe();
    }
}

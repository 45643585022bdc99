/*
 * Runs the app under Robolectric as a manual command, not a check: it writes the loading-screen
 * frame, launches with an optional session, lets the app run for a set time, then dumps the top
 * screen's texts and a PNG of its window.
 */
package gcd.bint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start command: launches the app under Robolectric against the stand-in server, prints the texts on
 * the screen and writes target/screen.png. It first writes the device stand-in's battle loading screen (a
 * made-up roster, see LoadingScreen) where util/Screen reads frames, so the overlay's scan reads it.
 * Signed out by default; -Dsession=ru-developer-session (a session of stubs/server/data.json) starts signed in.
 * <pre>mvn -q test -Dtest=Start [-Dsession=ru-developer-session] [-Dseconds=5]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {

    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws IOException {
        host.installGame();
        System.out.println("Loading screen: " + LoadingScreen.roster().write(RuntimeEnvironment.getApplication()));
        // An unset -Dsession gives null, which launches signed out.
        host.launch(System.getProperty("session"));
        // The condition is never true, so this only lets the app run for the whole -Dseconds
        // period, 5 by default.
        host.until(() -> false, Long.getLong("seconds", 5) * 1000);

        Activity top = host.top();
        View root = top.getWindow().getDecorView();
        System.out.println("Screen: " + top.getClass().getSimpleName());
        for (String text : Host.texts(root)) System.out.println("  " + text.replace("\n", "\n  "));

        // The window is drawn into a bitmap of the decor view's size; native graphics mode is what
        // gives real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // Creates target/ when it does not exist yet.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}

/*
 * A Robolectric "test" used as a launcher: it chooses an activity, brings it to resumed and
 * focused, and draws its window into a PNG. With no activity property it uses the package
 * manager's launch intent. Otherwise it resolves the given name against the app package and checks
 * that the manifest declares it. The qualifiers fix a landscape screen 731 by 411 dp, and NATIVE
 * graphics mode makes the drawing produce real pixels rather than a blank bitmap.
 */
package com.privavio.unity.kdmodel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start, not a test (surefire's default patterns leave it out): starts the manifest's LAUNCHER
 * activity, or the manifest activity named by -Dactivity (as `am start -n` names it:
 * "pkg/.ui.activity.MainActivity", ".ui.activity.MainActivity" or a full class name), under
 * Robolectric and writes what the screen shows to -Dpng (default screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Points the app's network addresses at loopback and binds the preferences to this run's
        // application, as the tests do.
        TestHost.setUp(5013);
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // Everything after the first '/' is kept; with no '/' indexOf gives -1, so the whole
            // name stays. "pkg/.ui.activity.MainActivity" becomes ".ui.activity.MainActivity",
            // which the next line prefixes with the package name.
            String cls = name.substring(name.indexOf('/') + 1);
            ComponentName component = new ComponentName(app.getPackageName(),
                    cls.startsWith(".") ? app.getPackageName() + cls : cls);
            // The result is ignored: the call is made so that a name the manifest does not declare
            // throws NameNotFoundException here, before any activity is built.
            app.getPackageManager().getActivityInfo(component, 0);
            intent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().windowFocusChanged(true).get();
        // Advances the paused main looper's clock by 300 ms and runs everything posted for that
        // window, so delayed start-up work shows in the picture.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        View screen = activity.getWindow().getDecorView();
        // The decor view's size comes from the screen qualifiers above; the bitmap matches it one
        // pixel to one pixel.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", screen written to "
                + System.getProperty("png", "screen.png"));
    }
}

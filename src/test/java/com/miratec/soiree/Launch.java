/*
 * A Robolectric test that starts the manifest's launcher activity and walks the first screens,
 * saving each as a PNG. start prepares permissions, a cached ad image and an ad schedule in
 * preferences. It then builds the launcher, advances the main looper's clock, and follows each
 * started intent in turn. follow and screen expect each step to have started an activity and laid
 * out its window.
 */
package com.miratec.soiree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): the app as Android starts it, on the backend stand-in, with a PNG
 * of each screen under target/screens/. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in on " + TestSupport.backend().url());
        TestSupport.grantStartPermissions();
        StartTest.cacheAdImage();
        long now = System.currentTimeMillis();
        // The entry runs from a minute ago to a minute ahead, so it is current whenever the test
        // runs. Times are strings of milliseconds, while duration is a number.
        RuntimeEnvironment.getApplication().getSharedPreferences("startup_preference", Context.MODE_PRIVATE).edit()
                .putString("list", new JSONArray().put(new JSONObject().put("start_time", String.valueOf(now - 60000))
                        .put("end_time", String.valueOf(now + 60000)).put("img", "https://m.webapp.example/ad.png")
                        .put("duration", 2000)).toString()).commit();

        Activity welcome = Robolectric.buildActivity(Class.forName(launcher()).asSubclass(Activity.class)).setup().get();
        screen(welcome, "1-welcome");
        // Moves the paused main looper's clock 2100 ms, 100 past the entry's duration of 2000, and
        // runs every task scheduled in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Activity main = follow(welcome, "2-main");
        follow(main, "3-login-chooser");
    }

    private static String launcher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch.getComponent().getClassName();
    }

    private static Activity follow(Activity from, String name) throws Exception {
        // The intent the previous activity started. The next activity is built from it, so with
        // nothing started this is null and the step fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        System.out.println(from.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        screen(activity, name);
        return activity;
    }

    private static void screen(Activity activity, String name) throws Exception {
        // Runs pending main-thread work first, so layout and posted updates appear in the image.
        // At xhdpi (density 2), the 360dp-wide window is 720 px wide.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file);
    }
}

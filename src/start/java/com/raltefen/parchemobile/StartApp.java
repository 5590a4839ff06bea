/*
 * Boots the app once on a simulated 411 by 731 dp screen with native graphics, so drawing the
 * window gives real pixels. The server is started before the activity and stopped in finally, even
 * when startup or drawing throws.
 */
package com.raltefen.parchemobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import parche.server.ValetServer;

/**
 * The README's start command (not a test): runs the REST server stand-in and the manifest's
 * launcher activity under Robolectric, as Android would start it (the Application, then the
 * activity), prints the visible texts of its first screen and writes its picture to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started first, so requests the launcher makes while it is being set up find a server
        // already listening.
        ValetServer server = ValetServer.start(ValetServer.DEFAULT_PORT);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The launch intent is built from the manifest's launcher entry; its component names
            // the activity class loaded on the next line.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and makes the window visible, so the view tree is
            // measured and laid out before it is read below.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs the main looper for about half a second, so answers to calls made at startup
            // reach the screen before its texts are printed.
            JobTest.settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Launcher: " + launcher.getName() + ", server stand-in: " + server.baseUrl());
            printTexts(root);
            // The size comes from the laid-out decor view; a zero width or height would make
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/screens/" + launcher.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getPath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is hidden or clipped fully off screen is skipped along with all its
        // children, so only what a user could see is printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

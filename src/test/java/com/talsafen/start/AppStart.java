/*
 * Launches the app in Robolectric and reports what its first screen shows, but only when the
 * system property "start" is true; otherwise the test returns at once and passes. It looks up the
 * launch intent from the package manager, loads that intent's component class as an Activity and
 * drives it through setup. It then drains the main looper so work posted during startup runs
 * before anything is read. Visible texts of the window and of any showing dialog are printed,
 * together with the next activity the launcher started, and the decor view is drawn into a PNG.
 */
package com.talsafen.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (README: mvn test -Dtest=AppStart -Dstart=true):
 * resolves the launcher activity from the manifest, starts it through its lifecycle with the
 * manifest's Application, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property and is true only when it equals "true",
        // ignoring case, so an ordinary test run skips everything below.
        if (!Boolean.getBoolean("start"))
            return;
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass makes the test fail with ClassCastException if the launcher's class is not an
        // Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher:    " + cls.getName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs tasks that create and resume posted to the main looper, such as dialogs or started
        // activities, so the printout below sees them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title:       " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "  ");
        // The latest dialog may already be dismissed, which is why isShowing is checked as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        // peek leaves the intent queued, unlike getNextStartedActivity.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null)
            System.out.println("It starts:   " + next.getComponent().getClassName());
        writePng(activity.getWindow().getDecorView(), new File("target/start.png"));
        System.out.println("Screen written to target/start.png");
    }

    /**
     * Depth-first walk that stops at any view not VISIBLE, so a hidden group's whole subtree is
     * skipped; every line gets the same indent.
     */
    static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i), indent);
    }

    static void writePng(View v, File file) throws Exception {
        // A view not yet laid out reports 0, so a 480 by 800 bitmap is used instead of failing on
        // a zero size.
        int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist for the stream to open.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

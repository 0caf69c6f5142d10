/*
 * Drives the first-run tutorial with Robolectric, from the main screen that starts it to the
 * result that screen gets back. tutorialFrom takes the start the main screen recorded, checks it,
 * and builds the tutorial with that same intent. step reads the fragment in the content frame,
 * which is the step on show, and idle runs the work queued on the main looper after each click or
 * broadcast. The granted storage permission and the stored "tutorial needed" flag, read through
 * isNeedTutorial, are the state that carries across activities and launches. Each test grants
 * storage or not, then launches before touching the tutorial.
 */
package com.talsafen.start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.offlinelib.tutorial.TutorialStep_1;
import com.talsafen.offlinelib.tutorial.TutorialStep_2;
import com.talsafen.offlinelib.tutorial.TutorialStep_3;
import com.talsafen.offlinelib.tutorial.TutorialStep_6;
import com.talsafen.offlinelib.tutorial.TutorialStep_7;
import com.talsafen.offlinelib.tutorial.TutorialStep_InstallOffline;
import com.talsafen.promtservicelib.PMTActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run tutorial, started by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Fragment transactions, broadcast receivers and dialogs posted by a click or broadcast have
     * not run until the main looper is drained, so every assertion below comes after this call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen and then the tutorial it asks for, with the intent it used. */
    static ActivityController<TutorialActivity> tutorialFrom(Activity main) {
        // Takes the oldest start the main screen made for a result; if it made none this is null
        // and the next line fails with a NullPointerException.
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        Intent i = r.intent;
        assertEquals(TutorialActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(TutorialActivity.TUTORIAL_CHECK_PERMISSION, r.requestCode);
        // setup() runs create, start and resume, and passing the main screen's intent gives the
        // tutorial the same extras it would get on a device.
        ActivityController<TutorialActivity> c = Robolectric.buildActivity(TutorialActivity.class, i).setup();
        idle();
        return c;
    }

    /**
     * Null until the tutorial has added its first step.
     */
    static Fragment step(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void firstRunWalksAllStepsInOrderEndsOnMainAndIsNotShownAgain() {
        // Granted up front so the tutorial goes straight to its steps;
        // storageRefusedEndsTutorialAndMainScreen leaves it ungranted to reach the permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppCompatActivity main = StartTest.launch();
        TutorialActivity t = tutorialFrom(main).get();
        // the first-run data load ends while the first step shows; then Next is enabled
        t.sendBroadcast(new Intent(PMTActivityHelper.LOAD_DATA_STOP));
        idle();

        // Six classes, matching the "of 6" counter checked below.
        Class<?>[] order = {TutorialStep_InstallOffline.class, TutorialStep_1.class, TutorialStep_2.class,
                TutorialStep_3.class, TutorialStep_6.class, TutorialStep_7.class};
        View next = t.findViewById(R.id.btnNext), prev = t.findViewById(R.id.btnPrev), close = t.findViewById(R.id.btnClose);
        // At i = 0, Prev is gone, Close hidden and Next shown; at i = 5, Prev and Close are shown
        // and Next hidden. Next is clicked only while i < 5, so five clicks end on TutorialStep_7.
        for (int i = 0; i < order.length; i++) {
            assertTrue(step(t).getClass() == order[i]);
            assertEquals((i + 1) + " of 6", ((TextView) t.findViewById(R.id.txtStep)).getText().toString());
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, prev.getVisibility());
            assertEquals(i == order.length - 1, close.getVisibility() == View.VISIBLE);
            assertEquals(i < order.length - 1, next.getVisibility() == View.VISIBLE);
            if (i < order.length - 1) {
                assertTrue(next.isEnabled());
                next.performClick();
                idle();
            }
        }
        // From the last step Prev returns to TutorialStep_6 and Next goes forward again, so Close
        // is pressed from step 7.
        prev.performClick();
        idle();
        assertTrue(step(t) instanceof TutorialStep_6);
        next.performClick();
        idle();
        close.performClick();
        idle();
        assertTrue(t.isFinishing());
        assertFalse(TutorialActivity.isNeedTutorial(t));

        // back on the main screen, which stays open
        shadowOf(main).receiveResult(new Intent(main, TutorialActivity.class), Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
        assertTrue(StartTest.shown(main) instanceof TranslatorFragment);

        // the next start shows no tutorial
        Intent started;
        while (shadowOf(main).getNextStartedActivity() != null) ;
        AppCompatActivity again = StartTest.launch();
        // Passes also when the second launch starts nothing.
        while ((started = shadowOf(again).getNextStartedActivity()) != null)
            assertFalse(TutorialActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void leftMidwayResumesAtSavedStepAndBackAsksBeforeLeaving() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppCompatActivity main = StartTest.launch();
        ActivityController<TutorialActivity> c = tutorialFrom(main);
        TutorialActivity t = c.get();
        t.sendBroadcast(new Intent(PMTActivityHelper.LOAD_DATA_STOP));
        idle();
        // Two clicks go from TutorialStep_InstallOffline through TutorialStep_1 to TutorialStep_2.
        t.findViewById(R.id.btnNext).performClick();
        idle();
        t.findViewById(R.id.btnNext).performClick();
        idle();
        // The first tutorial is fully destroyed, so the step seen next must come from what it
        // saved.
        c.pause().stop().destroy();

        // Built with no intent from the main screen, so the step it opens on can only come from
        // what was saved.
        ActivityController<TutorialActivity> c2 = Robolectric.buildActivity(TutorialActivity.class).setup();
        idle();
        TutorialActivity t2 = c2.get();
        assertTrue(step(t2) instanceof TutorialStep_2);
        assertTrue(TutorialActivity.isNeedTutorial(t2));

        // Back asks first: Cancel keeps the tutorial, Yes ends it for good
        t2.onBackPressed();
        idle();
        // The most recent dialog shown anywhere in the app, which here is the one onBackPressed
        // opened.
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(t2.getString(R.string.tutorial_cancel),
                ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(t2.isFinishing());
        assertTrue(TutorialActivity.isNeedTutorial(t2));
        t2.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(t2.isFinishing());
        assertFalse(TutorialActivity.isNeedTutorial(t2));
    }

    @Test
    public void storageRefusedEndsTutorialAndMainScreen() {
        AppCompatActivity main = StartTest.launch();
        TutorialActivity t = tutorialFrom(main).get();
        // the tutorial asks for storage at once
        assertTrue(shadowOf(t).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(t).getLastRequestedPermission().requestedPermissions[0]);

        // refused for good: the settings dialog; Cancel ends the tutorial with the failure result
        t.onRequestPermissionsResult(10001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(t.getString(R.string.no_permission_memory),
                ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(t.isFinishing());
        assertEquals(TutorialActivity.TUTORIAL_CHECK_PERMISSION_FAILED, shadowOf(t).getResultCode());
        // The flag stays set after a refusal, so the tutorial is wanted again on the next start.
        assertTrue(TutorialActivity.isNeedTutorial(t));

        // the main screen, getting that result, closes too
        shadowOf(main).receiveResult(new Intent(main, TutorialActivity.class),
                TutorialActivity.TUTORIAL_CHECK_PERMISSION_FAILED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void closeBroadcastFromMainScreenEndsTutorial() {
        AppCompatActivity main = StartTest.launch();
        TutorialActivity t = tutorialFrom(main).get();
        // Sent from the main screen's context; idle then delivers it to the tutorial's receiver.
        main.sendBroadcast(new Intent(TutorialActivity.ACTION_CLOSE));
        idle();
        assertTrue(t.isFinishing());
    }
}

/*
 * Exercises the translator's speech paths against Robolectric's fake recognizer and fake
 * text-to-speech engine. setUp makes a recognizer resolvable, grants RECORD_AUDIO, registers
 * Russian and English with the fake engine, and binds a real SpeechRecognizerService so the app's
 * bindService reaches it in this process. Each test launches LicenseActivity through start() and
 * opens a speech dialog from a mic button. It then feeds results, partial results or errors into
 * the latest ShadowSpeechRecognizer and checks the dialog, the edit field, the spoken text or the
 * dialog translator's list. idle() drains work the callbacks post, and waitUntil bounds every wait
 * on background results.
 */
package com.talsafen.services;

import com.talsafen.start.StartTest;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.SpeechRecognizerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice input through SpeechDialog and SpeechRecognizerService into the translator and the
 * dialog translator; speech output of translations through TTSEngine. The device's recogniser and
 * speech engine are Robolectric's ShadowSpeechRecognizer and ShadowTextToSpeech.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * Application of the current test.
     */
    Application app;
    /**
     * The one service instance the app is bound to; created in setUp and returned for every bind
     * to its component.
     */
    SpeechRecognizerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the device has a speech recogniser, speaks Russian and English, and the microphone is allowed
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.recognizer";
        ri.activityInfo.name = "com.example.recognizer.Voice";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        // Granted up front so ibMic opens the speech dialog directly; the last test revokes it to
        // reach the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers ru and en as available languages with the fake engine; the tests later check
        // the engine's current language is one of these.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        // the system binds SpeechRecognizerService in this process, as a device does
        service = Robolectric.setupService(SpeechRecognizerService.class);
        // Any bindService to this component now receives the binder of this same object, so the
        // app and the test share one service and one recognizer.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeechRecognizerService.class),
                service.onBind(new Intent(app, SpeechRecognizerService.class)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Packs texts under RESULTS_RECOGNITION, the key a recognizer's result bundle uses, so the
     * fake recognizer's callbacks carry them as real results.
     */
    static Bundle results(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    /**
     * Kept so the permission test can pause and resume the same activity around the permission
     * result.
     */
    ActivityController<LicenseActivity> controller;

    /** Starts the launcher, waits for the first run's init to fill the languages; the speech engine reports that it is ready. */
    LicenseActivity start() throws InterruptedException {
        // Launched with the launcher intent, as from the home screen; the first run fills the
        // language spinners later, hence the wait on spinnerInDir.
        controller = Robolectric.buildActivity(LicenseActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        LicenseActivity a = controller.get();
        android.widget.Spinner in = a.findViewById(R.id.spinnerInDir);
        waitUntil(() -> in.getCount() > 0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Delivering SUCCESS by hand marks the app's engine as ready before any test asks it to
        // speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return a;
    }

    /**
     * Text of the most recent speak() on the newest TextToSpeech instance, or null before anything
     * was spoken.
     */
    static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Idles the main looper every 20 ms until done holds or ten seconds pass; it returns
        // either way, and the assertions that follow report a timeout.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            idle();
    }

    @Test
    public void spokenTextGoesIntoTranslatorAndItsTranslationIsSpoken() throws Exception {
        LicenseActivity activity = start();
        activity.findViewById(R.id.ibMic).performClick();
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Speak now", ((TextView) dlg.findViewById(R.id.speak)).getText().toString());
        assertEquals("Done", ((AlertDialog) dlg).getButton(Dialog.BUTTON_POSITIVE).getText().toString());

        // the service listens in the source language and keeps listening after each result
        SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer intent asks for en_US, the source side of the translator.
        assertEquals("en_US", shadowOf(rec).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(rec).triggerOnResults(results("good"));
        idle();
        shadowOf(rec).triggerOnResults(results("morning"));
        idle();
        // Two separate results are joined with a space, "good" then "morning" giving "good
        // morning", which shows listening went on after the first result.
        assertEquals("good morning", ((TextView) dlg.findViewById(R.id.text)).getText().toString());

        ((AlertDialog) dlg).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dlg.isShowing());
        assertEquals("good morning", ((EditText) activity.findViewById(R.id.edText)).getText().toString());
        // Done hands the text to edText and stops SpeechRecognizerService, which shows up as the
        // next stopped service.
        assertEquals(SpeechRecognizerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        activity.findViewById(R.id.fabTranslate).performClick();
        final View speak = activity.findViewById(R.id.ibSpeakTrans);
        // ibSpeakTrans is only checked once it is visible, so the test waits for the translation
        // rather than sleeping a fixed time.
        waitUntil(() -> speak.getVisibility() == View.VISIBLE);
        speak.performClick();
        assertEquals("хороший утро", lastSpoken().trim());
        // The engine was switched to the target language ru before speaking.
        assertEquals("ru", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage().getLanguage());
    }

    @Test
    public void dialogTranslatorTranslatesAndSpeaksTheSpokenTurn() throws Exception {
        LicenseActivity activity = start();
        // StartTest.clickDrawer selects the dialog translator from the navigation drawer.
        StartTest.clickDrawer(activity, R.string.dialog_menu_item);
        // the second side (Russian) speaks
        activity.findViewById(R.id.micTrg).performClick();
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // The dialog title names the speaking side's language, Russian here.
        assertEquals("Русский", ((TextView) dlg.findViewById(R.id.title)).getText().toString());
        SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("ru", shadowOf(rec).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(rec).triggerOnResults(results("привет"));
        idle();
        ((AlertDialog) dlg).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // The turn is translated and spoken in the background, so the test waits until anything
        // has been spoken at all.
        waitUntil(() -> lastSpoken() != null);
        assertEquals("hello", lastSpoken());
        assertEquals("en", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage().getLanguage());
        ListView list = activity.findViewById(R.id.listContent);
        // Building row 0 through the adapter checks the list's data without layout; the text sits
        // in the typeSecond part, which marks it as the second side's turn.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("привет", ((TextView) row.findViewById(R.id.typeSecond).findViewById(R.id.source)).getText().toString());
    }

    /** A lasting recogniser error reaches the dialog, which shows the mic as not listening. */
    @Test
    public void aLastingRecognizerErrorIsShownInTheDialog() throws Exception {
        LicenseActivity activity = start();
        activity.findViewById(R.id.ibMic).performClick();
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Ready-for-speech first gives the mic its listening look, so the later change of filter
        // is caused by the error.
        shadowOf(rec).triggerOnReadyForSpeech(new Bundle());
        // The not-listening look is the speech_disabled colour multiplied over the mic background;
        // PorterDuffColorFilter compares by colour and mode, so equals can match the mic's current
        // filter.
        android.graphics.ColorFilter notListening = new android.graphics.PorterDuffColorFilter(
                activity.getResources().getColor(R.color.speech_disabled), android.graphics.PorterDuff.Mode.MULTIPLY);
        View mic = dlg.findViewById(R.id.mic);
        assertFalse(notListening.equals(mic.getBackground().getColorFilter()));
        // After this error the mic's background is expected to carry the not-listening filter.
        shadowOf(rec).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        idle();
        assertEquals(notListening, mic.getBackground().getColorFilter());
    }

    @Test
    public void cancelRestartAndMissingPermission() throws Exception {
        LicenseActivity activity = start();
        EditText ed = activity.findViewById(R.id.edText);
        activity.findViewById(R.id.ibMic).performClick();
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(rec).triggerOnResults(results("good"));
        idle();
        // partial text is shown after the kept text
        shadowOf(rec).triggerOnPartialResults(results("morn"));
        // The partial "morn" is checked with no idle() before it, right after the kept "good".
        assertEquals("good morn", ((TextView) dlg.findViewById(R.id.text)).getText().toString());

        // the mic starts a new session in the dialog's own recogniser: the text so far is dropped
        dlg.findViewById(R.id.mic).performClick();
        idle();
        SpeechRecognizer own = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(own != rec);
        assertEquals(SpeechRecognizerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", ((TextView) dlg.findViewById(R.id.text)).getText().toString());
        shadowOf(own).triggerOnResults(results("house"));
        // No idle() here either: the dialog's own recognizer updates the text inside its callback.
        assertEquals("house", ((TextView) dlg.findViewById(R.id.text)).getText().toString());

        // Cancel puts nothing into the translator
        ((AlertDialog) dlg).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dlg.isShowing());
        assertEquals("", ed.getText().toString());

        // without the microphone permission the permission is asked for and no dialog opens
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.ibMic).performClick();
        idle();
        // The latest dialog is still the earlier one, so no new speech dialog was built while
        // permission was missing.
        assertTrue(ShadowDialog.getLatestDialog() == dlg);
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[0]);
        // the user allows it in the system's permission dialog: the speech dialog opens then
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Called directly with the request code and permissions the activity asked for, granting
        // the first one.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() != dlg);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

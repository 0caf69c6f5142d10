/*
 * Drives the home-screen widget PMTActivityAppWidget under Robolectric. Each test creates a widget
 * instance through the shadow AppWidgetManager, clicks its views, and follows the intents those
 * clicks start into LicenseActivity. The voice test first makes a speech recognizer resolvable. It
 * then sends recognizer results back through the PendingIntent the widget supplied, and checks
 * that the text lands in the translator's edit field. The other test leaves no recognizer
 * installed, so the voice button is hidden while the text button still opens the main screen.
 */
package com.talsafen.services;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTActivityAppWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget PMTActivityAppWidget: its views, the text button and the voice button. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    /**
     * The Robolectric application of the current test, taken afresh in setUp.
     */
    Application app;
    /**
     * Shadow of the app's AppWidgetManager; it creates widget instances and inflates the views
     * their provider set.
     */
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fetched in each setUp because Robolectric gives every test a new application, and a
        // shadow from an earlier test would belong to another manager.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    static void idle() {
        // Runs every task queued on the main looper, so work a click or a sent intent posted has
        // finished before assertions read its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes ACTION_RECOGNIZE_SPEECH resolve to a made-up activity, so a lookup for an installed
     * recognizer finds one; the second test skips this and expects the voice button to be
     * INVISIBLE.
     */
    void addRecognizer() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.recognizer";
        ri.activityInfo.name = "com.example.recognizer.Voice";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
    }

    /** The activity the system would start for intent, started as it is. */
    LicenseActivity startResolved(Intent intent) {
        // Resolves through the package manager's intent filters rather than using the intent's
        // component as given, so the test fails if the intent would not reach LicenseActivity.
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(LicenseActivity.class.getName(), ri.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // has read the intent's extras before idle() flushes what it posted.
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void voiceButtonStartsVoiceInputWhoseResultGoesIntoTheTranslator() throws Exception {
        addRecognizer();
        // Written before the widget is created so the provider sees it; with the stored value 2,
        // the assertions below expect the recognizer to be asked for "ru" with the prompt
        // "Russian".
        app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0).edit().putInt("PREF_IN_LANG", 2).commit();
        // createWidget allocates an id and runs the provider's update for it; getViewFor inflates
        // the RemoteViews the provider set into real views.
        int id = widgets.createWidget(PMTActivityAppWidget.class, R.layout.widget_pmt_main);
        View widget = widgets.getViewFor(id);
        View voice = widget.findViewById(R.id.ibSpeakWidget);
        assertEquals(View.VISIBLE, voice.getVisibility());

        // the click is broadcast to the widget, which starts the recogniser in the source language
        voice.performClick();
        idle();
        // getNextStartedActivity takes the oldest start off the queue, so this is the first
        // activity the voice click started.
        Intent rec = shadowOf(app).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getAction());
        assertEquals("ru", rec.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Russian", rec.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        // the recogniser hands its results to the app through the given pending intent
        PendingIntent back = rec.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        Intent results = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("привет")));
        // send() merges the results extras into the pending intent's saved intent, as a recognizer
        // returning results does; the start this causes is then taken from the app's queue.
        back.send(app, 0, results);
        Intent started = shadowOf(app).getNextStartedActivity();
        LicenseActivity a = startResolved(started);
        assertEquals("привет", ((EditText) a.findViewById(R.id.edText)).getText().toString());
    }

    @Test
    public void textButtonOpensTheAppAndNoRecognizerHidesTheVoiceButton() throws Exception {
        int id = widgets.createWidget(PMTActivityAppWidget.class, R.layout.widget_pmt_main);
        View widget = widgets.getViewFor(id);
        // No recognizer is registered in this test, so the voice button is expected to be
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.ibSpeakWidget).getVisibility());

        widget.findViewById(R.id.ibTextWidget).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        LicenseActivity a = startResolved(started);
        assertNotNull(a.findViewById(R.id.edText));
        // The text button carries no text, so the edit field starts empty.
        assertEquals("", ((EditText) a.findViewById(R.id.edText)).getText().toString());
    }
}

/*
 * Checks the analytics hits the app produces by reading the collections of the recorder that
 * l.a(app) returns. setUp closes Tracker and then empties the recorder's field map and hit lists
 * under its lock, so each test sees only its own hits. startMain launches the package's launch
 * activity and drains the main looper. Hits are looked up by one key and value, and the tests
 * compare measurement-protocol fields such as "&t", "&sc" and "&cd". The second test shows that
 * destroying the main screen ends the session and stops recording, and that starting it again
 * resumes tracking.
 */
package com.google.analytics.tracking.android;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talsafen.analytics.Tracker;
import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Usage tracking as the app does it: the main screen starts the tracker (version 3) and the
 * screens and translations reach it. Lives in the stand-in's package to read what it recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTrackingTest {

    private Application app;
    private l recorder;
    private ActivityController<LicenseActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Tracker.close();
        recorder = l.a(app);
        synchronized (recorder) {
            recorder.mFields.clear();
            recorder.mQueued.clear();
            recorder.mDispatched.clear();
        }
    }

    @After
    public void tearDown() {
        // The second test destroys the activity itself and sets main to null, so it is not
        // destroyed twice.
        if (main != null)
            main.pause().stop().destroy();
    }

    private LicenseActivity startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(LicenseActivity.class, launch).setup();
        shadowOf(getMainLooper()).idle();
        return main.get();
    }

    private List<Map<String, String>> hits() {
        synchronized (recorder) {
            // The copy is taken under the lock, so callers can iterate it while the recorder keeps
            // adding hits.
            return new ArrayList<Map<String, String>>(recorder.mQueued);
        }
    }

    /** Waits (bounded) for the tracker's worker thread to record a hit with key = value. */
    private Map<String, String> awaitHit(String key, String value) throws InterruptedException {
        // Polls for up to 10 s. Each round drains the main looper, scans a fresh snapshot and
        // sleeps 20 ms; null after the deadline makes the caller's assertNotNull fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            for (Map<String, String> hit : hits())
                if (value.equals(hit.get(key)))
                    return hit;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void startAndTranslationReachTheTracker() throws Exception {
        LicenseActivity activity = startMain();

        Map<String, String> screen = awaitHit("&cd", "Translator");
        assertNotNull(screen);
        assertEquals("appview", screen.get("&t"));
        // The first screen hit opens the session and has no event action.
        assertEquals("start", screen.get("&sc"));
        assertFalse(screen.containsKey("&ea"));

        EditText text = (EditText) activity.findViewById(R.id.edText);
        text.setText("good morning friend");
        activity.findViewById(R.id.fabTranslate).performClick();

        Map<String, String> translation = awaitHit("&ec", "Translate");
        assertNotNull(translation);
        assertEquals("event", translation.get("&t"));
        assertEquals("Text", translation.get("&ea"));
        assertEquals("", translation.get("&el"));
        // "&ev" holds the text length, 19 for "good morning friend".
        assertEquals(String.valueOf("good morning friend".length()), translation.get("&ev"));
        // Custom dimensions 2, 3 and 5 carry the source language, the target language and the
        // offline mode.
        assertEquals("en", translation.get("&cd2"));
        assertEquals("ru", translation.get("&cd3"));
        assertEquals("Offline", translation.get("&cd5"));
    }

    @Test
    public void closingTheMainScreenEndsTheSessionAndStopsTracking() throws Exception {
        startMain();
        assertNotNull(awaitHit("&cd", "Translator"));

        main.pause().stop().destroy();
        main = null;
        synchronized (recorder) {
            // Ending the session shows up as "end" in the field map, not as a queued hit.
            assertEquals("end", recorder.mFields.get("&sc"));
        }
        int before = hits().size();
        Tracker.eventClearText();
        Thread.sleep(100);
        // After the end, no hit is queued within 100 ms.
        assertEquals(before, hits().size());

        // the next start tracks again
        startMain();
        Tracker.eventClearText();
        Map<String, String> clean = awaitHit("&el", "Clean");
        assertNotNull(clean);
        assertEquals("Service", clean.get("&ec"));
        // The clear-text event after the restart carries "start", which shows that a new session
        // began.
        assertEquals("start", clean.get("&sc"));
    }
}

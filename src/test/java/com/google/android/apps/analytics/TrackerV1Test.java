/*
 * Drives the app's Tracker front initialised for tracker version 1 and checks what ends up in the
 * queued list of the object returned by h.a(). setUp closes any open tracker and then empties that
 * object's lists under its lock, so each test starts with no hits. Hits are checked by polling,
 * not read straight away, through awaitHits. The test expects three tracking calls to give two
 * hits, and it expects the screen call to still change the active screen.
 */
package com.google.android.apps.analytics;

import android.app.Application;

import com.talsafen.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's tracker front with the old tracker (version 1): events carry their custom variables,
 * screens are not sent. Lives in the stand-in's package to read what it recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerV1Test {

    private final h recorder = h.a();

    @Before
    public void setUp() {
        // Closing first means no tracker left open from an earlier test can queue a hit after the
        // lists below are emptied.
        Tracker.close();
        // Takes the same monitor as awaitHits, so a clear never runs in the middle of a copy.
        synchronized (recorder) {
            recorder.mQueued.clear();
            recorder.mDispatched.clear();
            recorder.mCustomVars.clear();
        }
    }

    @After
    public void tearDown() {
        Tracker.close();
    }

    /**
     * Polls every 10 ms for up to 5 s until at least count hits are queued. On timeout it returns
     * the shorter list, so the caller's size assertion shows the shortfall: asking for 2 with only
     * 1 queued gives a one-element list after 5 s.
     */
    private List<String> awaitHits(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        List<String> hits;
        do {
            synchronized (recorder) {
                // Copies the list under the lock, so callers read a snapshot that later hits
                // cannot change.
                hits = new ArrayList<String>(recorder.mQueued);
            }
            if (hits.size() >= count)
                break;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return hits;
    }

    @Test
    public void eventsWithVariablesAreSentAndScreensAreNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tracker.init(Tracker.GA_VERSION_V1, app);
        // init is expected to start the recorded session and pass the tracking id from the
        // library's string resource.
        assertTrue(recorder.mStarted);
        assertEquals(app.getString(com.talsafen.promtservicelib.R.string.ga_trackingId), recorder.mTrackingId);

        Tracker.eventShowScreen(Tracker.Screen.History.name());
        Tracker.eventTranslateWord("hello", "General", "en", "ru", "en-ru", true);
        Tracker.eventPrefAutoPasteClipboard(false);

        // Three calls are made but only two hits are awaited, because the screen call is expected
        // to send nothing.
        List<String> hits = awaitHits(2);
        assertEquals(2, hits.size());
        // Fixes the exact label path and the order of the five custom variables cv1 to cv5 built
        // from the template and language arguments.
        assertEquals("event:Translate/Word/hello/5 cv1=Template:General cv2=SrcLang:en cv3=TrgLang:ru cv4=UserLang:en-ru cv5=Reserved:Offline", hits.get(0));
        // The hit itself is the failure message, so a mismatch shows the full text.
        assertTrue(hits.get(1), hits.get(1).startsWith("event:Settings/Buffer/Unset/1"));
        // The screen is still recorded locally even though no hit was sent for it.
        assertEquals(Tracker.Screen.History.name(), Tracker.getActiveScreen());

        Tracker.close();
        assertFalse(recorder.mStarted);
    }
}

package com.talsafen.translate;

import android.app.Activity;

import com.talsafen.stubs.TranslationServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

/**
 * A word the offline dictionary lacks is looked up by the online service and shown as a word
 * article with its part of speech and transcription; while the service is down the offline engine
 * translates it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineWordTest {
    TranslationServiceStub ts;

    @Before
    public void setUp() throws Exception {
        ts = new TranslationServiceStub(new File("stubs/server-data"));
        ts.start(0);
        System.setProperty("talsafen.service.url", ts.getBaseUrl());
    }

    @After
    public void tearDown() {
        OfflineTranslateTest.finish();
        if (ts != null)
            ts.stop();
        System.clearProperty("talsafen.service.url");
    }

    @Test
    public void wordOnlineThenOfflineWhenServiceIsDown() throws Exception {
        Activity a = OfflineTranslateTest.start();

        OfflineTranslateTest.translate(a, "night");
        String html = OfflineTranslateTest.waitResult(a, "ночь");
        assertTrue(html, html.contains("<b>night</b>"));   // the service's word article
        assertTrue(html, html.contains("ночь"));
        assertTrue(html, html.contains("<i>noun</i>"));   // its part of speech and transcription from the service's word list
        assertTrue(html, html.contains("class=\"trns\">[naɪt]<"));

        ts.stop();
        ts = null;
        OfflineTranslateTest.translate(a, "morning");
        html = OfflineTranslateTest.waitResult(a, "утро");
        assertTrue(html, html.contains("class=\"translationText\">утро<"));   // the engine's sentence result
    }
}

/*
 * Checks the article a single word gets from the offline dictionary, using the
 * OfflineTranslateTest helpers: start launches the launcher screen, translate types text and
 * presses the button, and waitResult polls the main looper until the result page holds the wanted
 * text. tearDown destroys the screens and closes the dictionary, so each test starts from a new
 * one.
 */
package com.talsafen.translate;

import android.app.Activity;
import android.widget.Spinner;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.SpinnerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** A single word shows its article from the offline dictionary installed from the assets. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryLookupTest {

    /**
     * The dictionary is closed at process level, so skipping this would leave it open for the next
     * test.
     */
    @After
    public void tearDown() {
        OfflineTranslateTest.finish();
    }

    @Test
    public void wordShowsDictionaryArticle() throws Exception {
        Activity a = OfflineTranslateTest.start();
        // An inflected form: the article's headword is the base form "cat".
        OfflineTranslateTest.translate(a, "cats");   // a form of "cat"
        // Returns the page after at most 400 polls of 25 ms even if the text never shows, so each
        // assertion passes the page as its failure message.
        String html = OfflineTranslateTest.waitResult(a, "кошка");
        assertTrue(html, html.contains("<b>cat</b>"));
        assertTrue(html, html.contains("<i>noun</i>"));
        assertTrue(html, html.contains("[kæt]"));
        // Each translation is followed by a non-breaking space and its gender marker.
        assertTrue(html, html.contains("кошка&nbsp;<span class=\"wordGender\">f</span>"));
        assertTrue(html, html.contains("кот&nbsp;<span class=\"wordGender\">m</span>"));
    }

    /** A labelled translation shows its label; a word of the target language flips the direction. */
    @Test
    public void labelsAndWordOfOtherLanguage() throws Exception {
        Activity a = OfflineTranslateTest.start();
        OfflineTranslateTest.translate(a, "dog");
        String html = OfflineTranslateTest.waitResult(a, "собака");
        assertTrue(html, html.contains("пёс&nbsp;<span class=\"wordGender\">m</span><span class=\"wordDict\"> (Informal)</span>"));
        assertFalse(html, html.contains("(General)"));

        // Russian input shows the Russian article and switches the direction spinners, checked
        // below.
        OfflineTranslateTest.translate(a, "кошки");
        html = OfflineTranslateTest.waitResult(a, "<b>кошка</b>");
        assertTrue(html, html.contains("<b>кошка</b>"));
        assertTrue(html, html.contains("cat"));
        // Lets the spinner selection changes posted after the result take effect before they are
        // read.
        OfflineTranslateTest.idle();
        Spinner in = a.findViewById(R.id.spinnerInDir), out = a.findViewById(R.id.spinnerOutDir);
        assertEquals("Russian", ((SpinnerData) in.getSelectedItem()).spinnerText);
        assertEquals("English", ((SpinnerData) out.getSelectedItem()).spinnerText);
    }
}

package com.talsafen.translate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.start.StartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** On a fresh install the launcher screen translates typed text with the built-in engine data. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTranslateTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final List<ActivityController<LicenseActivity>> started = new ArrayList<>();

    static Activity start() {
        return start(null);
    }

    static Activity start(Intent intent) {
        ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /** Ends the started screens (their connector releases the engine) and closes the dictionary, as the end of the process would. */
    static void finish() {
        for (ActivityController<LicenseActivity> c : started)
            c.pause().stop().destroy();
        started.clear();
        PMTApplication.closeOfflineDictionary();
        idle();
    }

    @After
    public void tearDown() {
        finish();
    }

    /** The result page shown in the result view ("" when none). */
    static String result(Activity a) {
        ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(R.id.resWebView)).getLastLoadDataWithBaseURL();
        return d == null ? "" : d.data;
    }

    /** Idles the main looper until the result view shows want (at most about 10 s). */
    static String waitResult(Activity a, String want) throws InterruptedException {
        for (int i = 0; i < 400 && !result(a).contains(want); i++) {
            idle();
            Thread.sleep(25);
        }
        return result(a);
    }

    /** Types into the source box and presses the translate button. */
    static void translate(Activity a, String text) {
        EditText ed = a.findViewById(R.id.edText);
        ed.setText(text);
        idle();
        a.findViewById(R.id.fabTranslate).performClick();
    }

    static String items(Spinner s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getCount(); i++)
            b.append(((SpinnerData) s.getItemAtPosition(i)).spinnerText).append('|');
        return b.toString();
    }

    @Test
    public void translatesTypedTextWithChosenTopicAndDirection() throws Exception {
        Activity a = start();
        Spinner in = a.findViewById(R.id.spinnerInDir), out = a.findViewById(R.id.spinnerOutDir), tpl = a.findViewById(R.id.spinnerTpl);
        assertEquals("English|Russian|", items(in));
        assertEquals("Russian|", items(out));
        assertEquals("General|Computers|", items(tpl));
        assertEquals("English", ((SpinnerData) in.getSelectedItem()).spinnerText);

        translate(a, "Hello, my key drive");
        assertTrue(result(a), waitResult(a, "Привет, мой ключ езжу").contains("Привет, мой ключ езжу"));

        // another topic translates the text again with that topic's words
        tpl.setSelection(1);
        assertTrue(result(a), waitResult(a, "Привет, мой клавиша диск").contains("Привет, мой клавиша диск"));

        // the other direction
        a.findViewById(R.id.imageSwap).performClick();
        idle();
        assertEquals("Russian", ((SpinnerData) in.getSelectedItem()).spinnerText);
        assertEquals("English", ((SpinnerData) out.getSelectedItem()).spinnerText);
        translate(a, "Привет, мой друг");
        assertTrue(result(a), waitResult(a, "Hello, my friend").contains("Hello, my friend"));
    }

    /** Text shared to the app while it is not running is translated on the screen it starts with. */
    @Test
    public void sharedTextIsTranslatedOnAColdStart() throws Exception {
        start();
        finish();
        Activity a = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello, my friend"));
        assertEquals("Hello, my friend", ((EditText) a.findViewById(R.id.edText)).getText().toString());
        assertTrue(result(a), waitResult(a, "Привет, мой друг").contains("Привет, мой друг"));
    }

    /** A file shared to the running app (a stream, no text) brings up the main screen, which still translates. */
    @Test
    public void sharedFileBringsUpTheMainScreen() throws Exception {
        Activity a = start();
        StartTest.clickDrawer(a, R.string.history_menu_title);
        assertEquals(a.getString(R.string.history_title), a.getTitle().toString());
        ActivityController<LicenseActivity> c = started.get(0);
        c.pause().stop();
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/notes/note.txt")));
        c.restart().start().resume();
        idle();
        assertEquals(a.getString(R.string.app_name_big), a.getTitle().toString());
        assertTrue(a.findViewById(R.id.edText).isShown());
        translate(a, "Hello, my friend");
        assertTrue(result(a), waitResult(a, "Привет, мой друг").contains("Привет, мой друг"));
    }
}

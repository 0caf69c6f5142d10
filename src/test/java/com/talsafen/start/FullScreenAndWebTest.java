/*
 * Tests that a finished translation opens ShowTextActivity with its text in the intent, and that
 * links and typed web addresses open WebViewActivity. The main screen comes from StartTest.launch.
 * Robolectric's ShadowWebView loads nothing, so the tests push history entries themselves and call
 * the WebViewClient's page callbacks by hand, then check which navigation buttons are enabled.
 * Results that arrive later are awaited by polling: idle the looper, sleep, check again, up to a
 * fixed number of tries. The typed-address test starts a TranslationServiceStub and points the app
 * at it through a system property, then undoes both in a finally block so later tests are not
 * affected.
 */
package com.talsafen.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.WebViewActivity;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;
import com.talsafen.stubs.TranslationServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A translation full screen, and the in-app browser (a typed address shows its page translated). */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAndWebTest {

    /**
     * idle runs only tasks already due on the main looper; delayed tasks need idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void translationShownFullScreen() throws Exception {
        // The empty loop below drains activities started at launch, such as the first-run
        // tutorial, so that later getNextStartedActivity calls see only what this test triggers.
        AppCompatActivity a = StartTest.launch();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        EditText ed = (EditText) a.findViewById(com.talsafen.offlinelib.R.id.edText);
        ed.setText("Hello my friend");
        idle();
        a.findViewById(com.talsafen.offlinelib.R.id.fabTranslate).performClick();
        View show = a.findViewById(com.talsafen.offlinelib.R.id.ibShowTrans);
        // Polls up to 200 times with 25 ms sleeps, about 5 seconds, until the show-translation
        // button becomes visible once the translation result is in.
        for (int n = 0; n < 200 && !show.isShown(); n++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(show.isShown());
        show.performClick();
        idle();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each start can be
        // read only once.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), i.getComponent().getClassName());
        String translation = i.getStringExtra(ShowTextActivity.EXTRA_TARGET_TEXT);
        // The translation is passed as the failure message so a wrong result is printed.
        assertTrue(translation, translation.contains("друг"));

        // Built from the very intent the main screen sent, so the screen sees exactly those
        // extras.
        ActivityController<ShowTextActivity> c = Robolectric.buildActivity(ShowTextActivity.class, i).setup();
        ShowTextActivity s = c.get();
        assertEquals(translation, ((TextView) s.findViewById(R.id.target)).getText().toString());
        // No source extra was sent, so the source view is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.source).getVisibility());
        // closing hands the orientation back to the translator
        s.onCloseClick(null);
        assertTrue(s.isFinishing());
        assertEquals(ShowTextActivity.RESULT_ID, shadowOf(s).getResultCode());
        // The two defaults differ (-1 and -2), so a missing orientation extra on either side makes
        // this fail rather than compare equal.
        assertEquals(i.getIntExtra(ShowTextActivity.EXTRA_ORIENTATION, -1),
                shadowOf(s).getResultIntent().getIntExtra(ShowTextActivity.EXTRA_ORIENTATION, -2));
    }

    @Test
    public void phraseWithSourceShowsBothSourceBoldAndBackWithoutOrientationGivesNoResult() {
        // The extras carry source and target text but no EXTRA_ORIENTATION.
        Bundle b = new Bundle();
        b.putString(ShowTextActivity.EXTRA_SOURCE_TEXT, "Good morning");
        b.putString(ShowTextActivity.EXTRA_TARGET_TEXT, "Доброе утро");
        Intent i = new Intent().putExtras(b);
        ShowTextActivity s = Robolectric.buildActivity(ShowTextActivity.class, i).setup().get();
        TextView src = (TextView) s.findViewById(R.id.source);
        assertEquals(View.VISIBLE, src.getVisibility());
        assertEquals("Good morning", src.getText().toString());
        // Masking keeps only the bold bit, so BOLD_ITALIC also passes: 3 & 1 = 1, the value of
        // BOLD.
        assertEquals(Typeface.BOLD, src.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals("Доброе утро", ((TextView) s.findViewById(R.id.target)).getText().toString());
        s.onBackPressed();
        assertTrue(s.isFinishing());
        // RESULT_CANCELED is also the default result code, so this shows that no result was set on
        // back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());

        // "close_childs" closes it
        ShowTextActivity s2 = Robolectric.buildActivity(ShowTextActivity.class, i).setup().get();
        // The broadcast is delivered through the main looper, so idle must run before finishing is
        // checked.
        s2.sendBroadcast(new Intent("close_childs"));
        idle();
        assertTrue(s2.isFinishing());
    }

    /** What the WebView tells its client when a page has loaded. */
    static void loaded(WebView web) {
        // Page start and finish are sent as a pair, as a real WebView would; web.getUrl here is
        // the URL the shadow last recorded.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    @Test
    public void linkOpensInAppBrowserAndNavigationButtonsWork() {
        // Same launch and drain of started activities as in the first test.
        AppCompatActivity a = StartTest.launch();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // the main screen turns OPEN_URL_DEFAULT_BROWSER off, so links open in the app
        assertFalse(PMTNetUtils.OPEN_URL_DEFAULT_BROWSER);
        // These addresses are only compared, never fetched, because the shadow WebView performs no
        // network access.
        String first = "http://127.0.0.1:9/a.html", second = "http://127.0.0.1:9/b.html";
        PMTNetUtils.openURL(a, first);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(first, i.getDataString());

        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        WebView web = (WebView) w.findViewById(R.id.webview_browser);
        ShadowWebView sw = shadowOf(web);
        // The activity called loadUrl with the intent's data during setup.
        assertEquals(first, sw.getLastLoadedUrl());
        // The shadow's history holds only what is pushed, and canGoBack and canGoForward depend on
        // it; with one entry neither direction is possible.
        sw.pushEntryToHistory(first);
        loaded(web);
        View back = w.findViewById(R.id.btn_back), fwd = w.findViewById(R.id.btn_forward), refresh = w.findViewById(R.id.btn_refresh);
        assertFalse(back.isEnabled());
        assertFalse(fwd.isEnabled());
        assertTrue(refresh.isEnabled());

        // a link inside the page stays in this browser
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, second));
        // Returning true means the activity loaded the link in its own WebView instead of handing
        // it elsewhere.
        assertEquals(second, sw.getLastLoadedUrl());
        sw.pushEntryToHistory(second);
        sw.getWebViewClient().onPageStarted(web, second, null);
        // Refresh is disabled while a page is loading, between onPageStarted and onPageFinished.
        assertFalse(refresh.isEnabled());
        sw.getWebViewClient().onPageFinished(web, second);
        // Two history entries with the second one current: back is possible, forward is not.
        assertTrue(back.isEnabled());
        assertFalse(fwd.isEnabled());

        // The back button moves the shadow's history index from second to first, and getUrl
        // follows it.
        back.performClick();
        assertEquals(first, web.getUrl());
        loaded(web);
        assertFalse(back.isEnabled());
        assertTrue(fwd.isEnabled());
        fwd.performClick();
        assertEquals(second, web.getUrl());
        refresh.performClick();
        // Refresh goes through reload, which the shadow counts once.
        assertEquals(1, sw.getReloadInvocations());

        // the back key walks the history before it leaves
        w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // At this point the current page was second, so one back key press lands on first and the
        // activity stays open.
        assertEquals(first, web.getUrl());
        assertFalse(w.isFinishing());

        // "open in browser" hands the page to an outside browser and closes
        View browser = ((android.view.ViewGroup) refresh.getParent()).getChildAt(3);
        // The open-in-browser control is taken as the fourth child of the bar that holds refresh,
        // so it depends on the layout's child order.
        browser.performClick();
        // Robolectric records started activities in one shared queue, so the intent sent from w is
        // read here through a.
        Intent out = shadowOf(a).getNextStartedActivity();
        assertNotNull(out);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(first, out.getDataString());
        // The view intent carries a headers bundle for the outside browser.
        assertNotNull(out.getBundleExtra("com.android.browser.headers"));
        assertTrue(w.isFinishing());
    }

    @Test
    public void typedAddressShowsTranslatedPageInAppBrowser() throws Exception {
        // the service stand-in serves this address's page from stubs/server-data/web
        // (PMTNetUtils.isSiteExist does not check an address with Cyrillic letters: nothing goes outside)
        TranslationServiceStub ts = new TranslationServiceStub(new File("stubs/server-data"));
        // getBaseUrl below gives the address the stub is serving on.
        ts.start(0);
        // Set before launch so the app started next sees the stub's address.
        System.setProperty("talsafen.service.url", ts.getBaseUrl());
        try {
            AppCompatActivity a = StartTest.launch();
            while (shadowOf(a).getNextStartedActivity() != null) ;
            EditText ed = (EditText) a.findViewById(com.talsafen.offlinelib.R.id.edText);
            ed.setText("http://пример.рф/");
            idle();
            a.findViewById(com.talsafen.offlinelib.R.id.fabTranslate).performClick();
            Intent i = null;
            // Polls up to 400 times with 25 ms sleeps, about 10 seconds, for the browser to be
            // started.
            for (int n = 0; n < 400 && i == null; n++) {
                idle();
                Thread.sleep(25);
                i = shadowOf(a).getNextStartedActivity();
            }
            assertNotNull(i);
            assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());

            WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
            String page = shadowOf((WebView) w.findViewById(R.id.webview_browser)).getLastLoadedUrl();
            // The expected prefix is the base URL with "/TranslationService" replaced by "/page?",
            // so a base ending in /TranslationService yields a page URL ending in /page? followed
            // by its query.
            assertTrue(page, page.startsWith(ts.getBaseUrl().replace("/TranslationService", "/page?")));
            // what the stand-in serves there: the local page with its text translated
            String html;
            // The shadow WebView loads nothing, so the page is fetched directly over HTTP from the
            // stub.
            try (InputStream in = new URL(page).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(html, html.contains("<h1>Привет мир</h1>"));
            assertTrue(html, html.contains("<p>Маленький дом, большой дерево, хлеб и молоко.</p>"));
            // The English source sentence must be gone, showing that the page text was replaced
            // and not merely added to.
            assertFalse(html, html.contains("Small house"));
        } finally {
            // Runs even when an assertion fails, so the stub's server stops and the property does
            // not leak into other tests.
            ts.stop();
            System.clearProperty("talsafen.service.url");
        }
    }
}

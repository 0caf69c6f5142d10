package com.talsafen.services;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TextActivityOffline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text selected in another application is translated in the TextActivityOffline popup. */
@RunWith(RobolectricTestRunner.class)
public class TextPopupTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup the system opens for the "translate" item of a text selection. */
    TextActivityOffline select(String text) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(TextActivityOffline.class.getName(), ri.activityInfo.name);
        TextActivityOffline a = Robolectric.buildActivity(TextActivityOffline.class, intent).setup().get();
        View progress = a.findViewById(R.id.progress);
        for (int i = 0; i < 400 && progress.getVisibility() == View.VISIBLE; i++) {
            idle();
            Thread.sleep(25);
        }
        return a;
    }

    static String html(Activity a) {
        ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(R.id.resWebView)).getLastLoadDataWithBaseURL();
        return d == null ? "" : d.data;
    }

    @Test
    public void selectedTextIsTranslatedInThePopupAndOpensTheApp() throws Exception {
        // the app has run once: its direction English-Russian is stored
        Robolectric.buildActivity(LicenseActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();

        TextActivityOffline a = select("good morning");
        assertTrue(html(a), html(a).contains("хороший утро"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutResHeader).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.textResHeader)).getText().toString(),
                ((TextView) a.findViewById(R.id.textResHeader)).getText().toString().contains("Russian"));

        // copy puts the translation on the clipboard
        a.findViewById(R.id.btnCopy).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("хороший утро", cm.getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertEquals(a.getString(R.string.text_activity_copied), ShadowToast.getTextOfLatestToast());

        // the app button opens the main screen with the text to translate and closes the popup
        a.findViewById(R.id.btnRun).performClick();
        Intent run = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, run.getAction());
        assertEquals("good morning", run.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(LicenseActivity.class.getName(), run.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withNoStoredDirectionThePopupEndsWithoutResult() throws Exception {
        // before the app has ever run no direction is stored: the translation fails and the
        // popup hides its progress, shows nothing and can be closed
        TextActivityOffline a = select("house");
        assertEquals("", html(a));
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        a.findViewById(R.id.btnClose).performClick();
        assertTrue(a.isFinishing());
    }
}

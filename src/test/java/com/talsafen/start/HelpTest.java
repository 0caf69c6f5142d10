/*
 * Tests the help screen reached from the drawer: its rows open help pages, the store and a
 * feedback mail, and the rate reminder changes its stored counters. Rows are found by visible
 * text, since texts collects visible TextView strings depth-first and clickRow clicks the first
 * row of idHelpContent whose texts include the wanted one. The click goes to the row if it has a
 * listener, otherwise to the first descendant that has one. The reminder's state is kept in the
 * PMT_FREE_SHARED_PREF_NAME preferences; tests seed keys there before acting and read them
 * afterwards. Some effects arrive later, so tests idle the main looper and, for the mail, poll
 * with sleeps.
 */
package com.talsafen.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.HelpViewActivity;
import com.talsafen.offlinelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help pages, feedback, rate. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * The tests seed and read the reminder keys PREF_FEEDBACK_COUNTER, PREF_FEEDBACK_NORATE and
     * PREF_FEEDBACK_NORATE_VERSION through this file.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
    }

    static String version() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // versionName comes from the package info, the same value expected in the feedback subject
        // and the stored skip version.
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    }

    /**
     * Only the view's own visibility is checked, not its ancestors'; strings are added in
     * depth-first order, which the first-row check relies on.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the row of the help screen that shows text. */
    static void clickRow(Activity a, String text) {
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.idHelpContent);
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            texts(rows.getChildAt(i), t);
            if (t.contains(text)) {
                View row = rows.getChildAt(i);
                // Takes the row itself when it has a click listener, otherwise the first
                // descendant with one in depth-first order.
                View clickable = row.hasOnClickListeners() ? row : findClickable(row);
                clickable.performClick();
                // Idling lets actions the click posted, such as starting an activity, run before
                // the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row of idHelpContent shows the text.
        throw new AssertionError("no help row " + text);
    }

    /**
     * Depth-first search that returns the first view with a click listener, or null when the
     * subtree has none.
     */
    static View findClickable(View v) {
        if (v.hasOnClickListeners())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = findClickable(((ViewGroup) v).getChildAt(i));
                if (c != null)
                    return c;
            }
        return null;
    }

    static AppCompatActivity openHelp() {
        AppCompatActivity a = StartTest.launch();
        // After the drawer click, the empty loop below drains queued starts such as the first-run
        // tutorial, so callers see only starts their own clicks cause.
        StartTest.clickDrawer(a, R.string.help_feedback_menu_item);
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    @Test
    public void helpListsPagesAndOpensOneInHelpView() {
        AppCompatActivity a = openHelp();
        List<String> t = new ArrayList<>();
        texts(a.findViewById(R.id.idHelpContent), t);
        // The feedback row's text must be the very first visible text in the list.
        assertEquals(a.getString(R.string.feedback_item_0), t.get(0));
        assertTrue(t.contains(a.getString(R.string.feedback_item_1)));
        String[] captions = {a.getString(R.string.help_page_translator), a.getString(R.string.help_page_phrasebook),
                a.getString(R.string.help_page_dialog)};
        for (String c : captions)
            assertTrue(c, t.contains(c));
        assertEquals(View.VISIBLE, a.findViewById(R.id.labelHelp).getVisibility());

        clickRow(a, a.getString(R.string.help_page_phrasebook));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpViewActivity.class.getName(), i.getComponent().getClassName());
        // The help page is named by an android_asset URL under help/phone.
        assertEquals("file:///android_asset/help/phone/phrasebook.html", i.getDataString());

        ActivityController<HelpViewActivity> c = Robolectric.buildActivity(HelpViewActivity.class, i).setup();
        HelpViewActivity h = c.get();
        assertEquals(h.getString(R.string.help_view_title), h.getSupportActionBar().getTitle().toString());
        assertEquals(a.getString(R.string.help_page_phrasebook), h.getSupportActionBar().getSubtitle().toString());
        WebView web = (WebView) h.findViewById(R.id.webview_browser);
        // The help view loads the intent's data URL unchanged.
        assertEquals(i.getDataString(), shadowOf(web).getLastLoadedUrl());
        // the page asked for exists among the assets
        assertTrue(assetExists(h, "help/phone/phrasebook.html"));

        // the receiver closes the page on "close_childs"
        h.sendBroadcast(new Intent("close_childs"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.isFinishing());
    }

    /**
     * Opening and closing the asset proves it exists; any exception, such as a missing file, gives
     * false.
     */
    static boolean assetExists(Context c, String path) {
        try {
            c.getAssets().open(path).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void rateFromHelpOpensStoreAndStopsTheRateReminder() throws Exception {
        // twenty translations: the reminder shows on the main screen (first-time texts)
        prefs().edit().putInt("PREF_FEEDBACK_COUNTER", 19).commit();
        // With the counter at 19, opening help brings up the reminder, and the check below shows
        // that showing it resets the counter to 0.
        AppCompatActivity a = openHelp();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
        assertEquals(a.getString(R.string.rate_comment),
                ((TextView) rate.findViewById(com.talsafen.promtservicelib.R.id.rate_comment)).getText().toString());
        assertEquals(0, prefs().getInt("PREF_FEEDBACK_COUNTER", -1));
        rate.dismiss();

        clickRow(a, a.getString(R.string.feedback_item_1));
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), market.getDataString());
        // Choosing rate from help sets the no-rate flag to 1 and leaves the skipped version empty.
        assertEquals(1, prefs().getInt("PREF_FEEDBACK_NORATE", 0));
        assertEquals("", prefs().getString("PREF_FEEDBACK_NORATE_VERSION", ""));

        // after rating, the reminder never comes back
        prefs().edit().putInt("PREF_FEEDBACK_COUNTER", 19).commit();
        // Reset so that getLatestDialog reports only dialogs created after this point.
        ShadowDialog.reset();
        // LicenseActivity is started again as a fresh main screen with the counter back at 19.
        Robolectric.buildActivity(com.talsafen.offline.LicenseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Either no dialog appears or it is not the rate dialog, since other dialogs may show at
        // start.
        assertTrue(d == null || d.findViewById(com.talsafen.promtservicelib.R.id.rate_comment) == null);
        // The counter stays at 19, neither reset by a shown reminder nor raised.
        assertEquals(19, prefs().getInt("PREF_FEEDBACK_COUNTER", -1));
    }

    @Test
    public void feedbackMailCarriesVersionAndSkipsReminderForThisVersion() throws Exception {
        AppCompatActivity a = openHelp();
        clickRow(a, a.getString(R.string.feedback_item_0));
        Intent mail = null;
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, for the mail intent.
        for (int n = 0; n < 100 && mail == null; n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            mail = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject is the caption followed by the app name and version, each in angle brackets,
        // for example the caption then "<name><version>".
        assertEquals(a.getString(R.string.feedback_message_caption) + "<" + a.getString(R.string.app_name) + "><" + version() + ">",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.feedback_message_body)));
        // Sending feedback stores the current version, so the reminder is skipped for this
        // version.
        assertEquals(version(), prefs().getString("PREF_FEEDBACK_NORATE_VERSION", ""));

        // no reminder for this version; for another stored version the "_1" texts show, and
        // "no thanks" stores the current version again
        prefs().edit().putInt("PREF_FEEDBACK_COUNTER", 19).commit();
        ShadowDialog.reset();
        com.talsafen.promtservicelib.Dialogs.tryShowRateDialog(a);
        // Same version stored, so the reminder does not show even with the counter at 19.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        // A stored version other than the current one lets the reminder show again.
        prefs().edit().putString("PREF_FEEDBACK_NORATE_VERSION", "0.0").commit();
        com.talsafen.promtservicelib.Dialogs.tryShowRateDialog(a);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.rate_comment_1),
                ((TextView) rate.findViewById(com.talsafen.promtservicelib.R.id.rate_comment)).getText().toString());
        ListView rows = (ListView) rate.findViewById(com.talsafen.promtservicelib.R.id.lvRate);
        // Clicks the second row, position 1 with id 1, through the list as a user would.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        assertEquals(version(), prefs().getString("PREF_FEEDBACK_NORATE_VERSION", ""));
        // Declining leaves the no-rate flag at 0, so it does not count as having rated.
        assertEquals(0, prefs().getInt("PREF_FEEDBACK_NORATE", 0));
    }
}

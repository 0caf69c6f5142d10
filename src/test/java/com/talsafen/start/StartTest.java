/*
 * Drives the launcher activity LicenseActivity and the screens its navigation drawer leads to.
 * launch builds the activity with the manifest's launch intent and drains the main looper.
 * clickDrawer opens the drawer, finds the adapter row whose map has the wanted KEY_TITLE, clicks
 * it and advances the clock so delayed drawer work runs. shown reports which fragment is visible.
 * The other test classes reuse launch and clickDrawer, and the tests here check titles, visible
 * fragments and started intents for each drawer item, the back key and notification taps.
 */
package com.talsafen.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.content.ContentActivity;
import com.talsafen.offline.LicenseActivity;
import com.talsafen.offline.PMTOfflineApplication;
import com.talsafen.offlinelib.HelpFragment;
import com.talsafen.offlinelib.PMTPreferences;
import com.talsafen.offlinelib.PagedHistoryFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.offlinelib.dialog_translator.DialogTranslatorFragment;
import com.talsafen.offlinelib.phrasebook.PBFragment;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.push.PromtPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start, from the manifest's launcher to the main screen and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds LicenseActivity directly with the launch intent; the cast fails with
     * ClassCastException if it is not an AppCompatActivity.
     */
    static AppCompatActivity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
        // Lets startup work posted during setup run, such as the start of the first-run tutorial.
        shadowOf(Looper.getMainLooper()).idle();
        return (AppCompatActivity) a;
    }

    /** Clicks the drawer row titled title, as a user does, and lets the posted action run. */
    /** Holds AsyncTask's serial queue (the app's execute() tasks wait behind it) until the latch counts down. */
    public static CountDownLatch holdBackgroundTasks() {
        // The queued runnable blocks AsyncTask's serial executor, so tasks queued after it wait
        // until the caller counts the latch down or the waiting thread is interrupted.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        return busy;
    }

    public static void clickDrawer(Activity a, int title) {
        ((DrawerLayout) a.findViewById(com.talsafen.drawermenu.R.id.layoutDrawer)).openDrawer(Gravity.START);
        // idleFor advances the looper clock by 500 ms, so delayed drawer animation tasks run;
        // plain idle would run only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = (ListView) a.findViewById(com.talsafen.drawermenu.R.id.viewDrawer)
                .findViewById(com.talsafen.drawermenu.R.id.listViewDrawerMenu);
        ListAdapter ad = list.getAdapter();
        String text = a.getString(title);
        for (int pos = 0; pos < ad.getCount(); pos++) {
            Object item = ad.getItem(pos);
            // Rows are Maps keyed by "KEY_TITLE"; other items are skipped and the first matching
            // row wins.
            if (item instanceof Map && text.equals(((Map<?, ?>) item).get("KEY_TITLE"))) {
                // Clicks with a freshly made row view, its position and the adapter's id, as the
                // ListView itself would.
                list.performItemClick(ad.getView(pos, null, list), pos, ad.getItemId(pos));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return;
            }
        }
        // Reached only when no row carries the string.
        throw new AssertionError("no drawer row " + text);
    }

    /**
     * Starts from the fragment in content_frame, then lets each visible fragment replace it, so
     * the last visible one in list order wins; the result can be null.
     */
    static Fragment shown(AppCompatActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(com.talsafen.drawermenu.R.id.content_frame);
        for (Fragment g : a.getSupportFragmentManager().getFragments())
            if (g.isVisible())
                f = g;
        return f;
    }

    @Test
    public void launcherOpensMainScreenAndEveryDrawerItemItsScreen() throws Exception {
        // Robolectric creates the Application class named in the manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PMTOfflineApplication);
        AppCompatActivity a = launch();
        assertEquals(a.getString(R.string.app_name_big), a.getTitle().toString());
        assertTrue(shown(a) instanceof TranslatorFragment);
        // first run: the tutorial is started over the main screen
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // From here each drawer row either swaps the fragment and title or starts an activity,
        // which is read off Robolectric's queue.
        clickDrawer(a, R.string.dialog_menu_item);
        assertTrue(shown(a) instanceof DialogTranslatorFragment);
        assertEquals(a.getString(R.string.dialog_translator_title), a.getTitle().toString());

        clickDrawer(a, R.string.phrase_book_title);
        // with no phrase book installed the content store opens instead of the phrase book
        if (PhraseBookHelper.hasInstalledPhraseBook(a)) {
            assertTrue(shown(a) instanceof PBFragment);
            assertEquals(a.getString(R.string.phrase_book_title), a.getTitle().toString());
        } else
            assertEquals(ContentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        clickDrawer(a, R.string.history_menu_title);
        assertTrue(shown(a) instanceof PagedHistoryFragment);
        assertEquals(a.getString(R.string.history_title), a.getTitle().toString());

        clickDrawer(a, R.string.offline_title);
        assertEquals(ContentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        clickDrawer(a, R.string.setting_title);
        assertEquals(PMTPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        clickDrawer(a, R.string.help_feedback_menu_item);
        assertTrue(shown(a) instanceof HelpFragment);
        assertEquals(a.getString(R.string.help_title), a.getTitle().toString());

        clickDrawer(a, R.string.about_title);
        // The about row opens a dialog instead of a screen.
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotNull(about);
        assertTrue(about.isShowing());
        TextView ver = (TextView) about.findViewById(com.talsafen.promtservicelib.R.id.tvVer);
        // The version text must end with a space followed by versionName.
        assertTrue(ver.getText().toString().endsWith(" " + a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName));
        about.dismiss();

        clickDrawer(a, R.string.translator);
        assertTrue(shown(a) instanceof TranslatorFragment);
        assertEquals(a.getString(R.string.app_name_big), a.getTitle().toString());
    }

    @Test
    public void backReturnsToTranslatorThenLeaves() {
        AppCompatActivity a = launch();
        clickDrawer(a, R.string.history_menu_title);
        assertTrue(shown(a) instanceof PagedHistoryFragment);
        // The first back press from another screen returns to the translator; only a second press,
        // made while on the translator, finishes.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof TranslatorFragment);
        assertEquals(a.getString(R.string.app_name_big), a.getTitle().toString());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** A notification tapped while the app is in the background brings it back on the screen it names. */
    static void openFromNotification(ActivityController<LicenseActivity> c, String screen) {
        // Pausing and stopping puts the activity in the background before the notification's
        // intent arrives.
        c.pause().stop();
        // The extra is JSON with type "screen" and the screen name as value, for example
        // {"type":"screen","value":"Dialog"}.
        c.newIntent(new Intent(c.get(), LicenseActivity.class)
                .putExtra(PromtPush.PUSH_ACTION_DATA, "{\"type\":\"screen\",\"value\":\"" + screen + "\"}"));
        // Restart, start and resume bring the activity back after onNewIntent has received the
        // notification.
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started by shared text, the app is brought back by notifications: to the screen already shown, then to the main screen. */
    @Test
    public void notificationsOpenTheShownScreenAndTheMainScreenWithTheUsersText() {
        // A shared plain-text intent fills the main screen's input with its text.
        ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello, my friend")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppCompatActivity a = c.get();
        EditText ed = a.findViewById(R.id.edText);
        assertEquals("Hello, my friend", ed.getText().toString());
        // New text is typed so the app's starting text and the current text can be told apart
        // later.
        ed.setText("Good morning");

        clickDrawer(a, R.string.dialog_menu_item);
        // The dialog screen was already showing, and the notification keeps it on screen.
        openFromNotification(c, "Dialog");
        assertTrue(shown(a) instanceof DialogTranslatorFragment);
        assertEquals(a.getString(R.string.dialog_translator_title), a.getTitle().toString());

        // the main screen keeps the text typed since, not the text the app was started with
        openFromNotification(c, "Translator");
        assertTrue(shown(a) instanceof TranslatorFragment);
        // The same EditText still holds the typed text after the return to the main screen.
        assertEquals("Good morning", ed.getText().toString());
    }
}

/*
 * Covers the settings screens. Each test launches or builds the preference activities and taps
 * preference rows through their ListView as a user would. It then checks the stored
 * SharedPreferences and what the app does in response: stopping a service, a later app start,
 * moving the data to external storage and opening the phrase book manager. setUp starts a
 * ContentServer over target/server-data and publishes its URL in the system property
 * talsafen.content.url. tearDown stops it and clears that property.
 */
package com.talsafen.settings;

import com.talsafen.start.StartTest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.PMTOfflinePreferences;
import com.talsafen.offlinelib.PMTPreferences;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.phrasebook.PhraseBookActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.services.InterceptClipboardServiceOffline;
import com.talsafen.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens and the data location move. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    Application app;
    /**
     * The preferences file the settings are checked in; read back after each tap to see what was
     * stored.
     */
    SharedPreferences prefs;
    /**
     * Local content server whose URL is published in talsafen.content.url for the length of one
     * test.
     */
    ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
        server = new ContentServer(new File("target/server-data"));
        server.start(0);
        // Set after start(0) so that getServerUrl is read from the started server.
        System.setProperty("talsafen.content.url", server.getServerUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared along with the stop, so no later code reads the URL of a server that is no
        // longer running.
        System.clearProperty("talsafen.content.url");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts LicenseActivity with the launcher intent, as the home screen would, and drains the
     * main looper so its start-up work has run.
     */
    static LicenseActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        return a;
    }

    /** Taps the row of the preference with key, as a user does. */
    static Preference click(PreferenceActivity a, String key) {
        // Walks the adapter positions rather than searching views, so the row is found by
        // preference key.
        ListView list = a.getListView();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            Object item = list.getAdapter().getItem(pos);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick on the matching position runs the preference's own click
                // handling; for a CheckBoxPreference that toggles and stores the value.
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
                idle();
                return (Preference) item;
            }
        }
        // No row with this key fails the test here rather than with a null later.
        throw new AssertionError("no preference " + key);
    }

    /** Opens the settings from the main screen's drawer. */
    PMTPreferences openSettings(LicenseActivity main) {
        // The drawer item only starts PMTPreferences; the started intent is then built into a real
        // activity below.
        StartTest.clickDrawer(main, R.string.setting_title);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PMTPreferences.class.getName(), started.getComponent().getClassName());
        PMTPreferences p = Robolectric.buildActivity(PMTPreferences.class, started).setup().get();
        idle();
        return p;
    }

    @Test
    public void settingsFromTheDrawerChangeWhatTheAppReads() throws Exception {
        LicenseActivity main = launch();
        PMTPreferences settings = openSettings(main);
        assertTrue(((CheckBoxPreference) settings.findPreference("PREF_INTERCEPT_CLIPBOARD")).isChecked());
        // The defaults before any change: clipboard interception on, and the paste choice stored
        // as "2".
        assertEquals("2", ((ListPreference) settings.findPreference("PREF_AUTO_PASTE_CLIPBOARD2")).getValue());

        // "Translate copied text" off: stored and the clipboard service stopped
        shadowOf(app).clearStartedServices();
        click(settings, "PREF_INTERCEPT_CLIPBOARD");
        assertFalse(prefs.getBoolean("PREF_INTERCEPT_CLIPBOARD", true));
        // Turning the box off stops InterceptClipboardServiceOffline at once, seen as the next
        // stopped service.
        assertEquals(InterceptClipboardServiceOffline.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // "Speak dialog translations" off, "Translate on language change" on
        click(settings, "PREF_DIALOG_SPEAK_TRANSLATION");
        assertFalse(prefs.getBoolean("PREF_DIALOG_SPEAK_TRANSLATION", true));
        click(settings, "PREF_AUTO_TR_LANG_CHANGED");
        assertTrue(prefs.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false));
        // paste from the clipboard: "Never"
        click(settings, "PREF_AUTO_PASTE_CLIPBOARD2");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list preference opens a choice dialog; picking item index 3 is expected to store the
        // string "3".
        shadowOf(list).clickOnItem(3);
        idle();
        assertEquals("3", prefs.getString("PREF_AUTO_PASTE_CLIPBOARD2", null));

        // the next start of the app no longer starts the clipboard service
        shadowOf(app).clearStartedServices();
        launch();
        Intent svc;
        // Every service the new launch started is checked, and none may be the clipboard service.
        while ((svc = shadowOf(app).getNextStartedService()) != null)
            assertFalse(InterceptClipboardServiceOffline.class.getName().equals(svc.getComponent().getClassName()));

        // opened again, the screen shows the stored values
        PMTPreferences again = Robolectric.buildActivity(PMTPreferences.class).setup().get();
        assertFalse(((CheckBoxPreference) again.findPreference("PREF_INTERCEPT_CLIPBOARD")).isChecked());
        assertFalse(((CheckBoxPreference) again.findPreference("PREF_DIALOG_SPEAK_TRANSLATION")).isChecked());
        assertTrue(((CheckBoxPreference) again.findPreference("PREF_AUTO_TR_LANG_CHANGED")).isChecked());
        assertEquals("3", ((ListPreference) again.findPreference("PREF_AUTO_PASTE_CLIPBOARD2")).getValue());
        // its action bar's up button closes it
        assertTrue((again.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }

    @Test
    public void dataLocationMovesTheDataToTheCardAndTheTranslatorUsesIt() throws Exception {
        // the device has a mounted card and free space on both storages
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes block count, free blocks and available blocks: 100000, 50000 and
        // 50000 for both the external files directory and the data directory, so both storages
        // report room and the card option is enabled.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        LicenseActivity main = launch();
        String internal = DataLocationManager.getDataLocationPath(app);
        // Before the move, the data lies under the internal location in an offline directory.
        assertTrue(new File(internal, "offline").isDirectory());
        PMTPreferences settings = openSettings(main);
        Preference loc = settings.findPreference("PREF_DATA_LOCATION");
        assertEquals(app.getString(R.string.copy_data_internal), loc.getSummary().toString());

        click(settings, "PREF_DATA_LOCATION");
        Dialog dlg = ShadowDialog.getLatestDialog();
        RadioGroup group = dlg.findViewById(R.id.locationGroup);
        assertEquals(R.id.locationDevice, group.getCheckedRadioButtonId());
        assertTrue(dlg.findViewById(R.id.locationCard).isEnabled());
        ((RadioButton) dlg.findViewById(R.id.locationCard)).performClick();
        // The condition reads (i < 400 and not yet external) or isInProcess(), so polling goes on
        // while a move is in process, whatever the count.
        for (int i = 0; i < 400 && DataLocationManager.getDataLocation(app) != DataLocationManager.DataLocation.LocationExternal
                || DataLocationManager.isInProcess(); i++) {
            idle();
            Thread.sleep(25);
        }
        // One more idle delivers the end of the move to the dialog and to the preference summary.
        idle();
        assertEquals(DataLocationManager.DataLocation.LocationExternal, DataLocationManager.getDataLocation(app));
        String external = DataLocationManager.getDataLocationPath(app);
        assertTrue(new File(external, "offline").isDirectory());
        // The internal offline directory no longer exists, so the data was moved and not only
        // copied.
        assertFalse(new File(internal, "offline").exists());
        assertFalse(dlg.isShowing());
        assertEquals(app.getString(R.string.copy_data_external), loc.getSummary().toString());

        // back on the main screen the translator translates with the moved data
        settings.finish();
        EditText ed = main.findViewById(R.id.edText);
        ed.setText("good morning");
        main.findViewById(R.id.fabTranslate).performClick();
        WebView result = main.findViewById(R.id.resWebView);
        String html = "";
        // Polls the WebView's last loadDataWithBaseURL data until it contains "утро", for at most
        // 400 rounds of 25 ms.
        for (int i = 0; i < 400 && !html.contains("утро"); i++) {
            idle();
            Thread.sleep(25);
            ShadowWebView.LoadDataWithBaseURL d = shadowOf(result).getLastLoadDataWithBaseURL();
            html = d == null ? "" : d.data;
        }
        assertTrue(html, html.contains("хороший утро"));
    }

    @Test
    public void offlineSettingsOpenThePhraseBookManager() throws Exception {
        // Built directly, without launching the main screen first.
        PMTOfflinePreferences p = Robolectric.buildActivity(PMTOfflinePreferences.class).setup().get();
        click(p, "PREF_PHRASE_BOOK_UPDATE");
        // Tapping the update item clears the flag that offers a phrase book update.
        assertFalse(PhraseBookHelper.isShowUpdate(app));
        click(p, "PREF_PHRASE_BOOK");
        // The phrase book item starts PhraseBookActivity, taken from the settings activity's own
        // start queue.
        Intent started = shadowOf(p).getNextStartedActivity();
        assertEquals(PhraseBookActivity.class.getName(), started.getComponent().getClassName());
    }
}

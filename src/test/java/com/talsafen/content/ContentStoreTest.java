/*
 * Exercises the content store against a local ContentServer that serves target/server-data. Each
 * test starts with a fresh server, and the app reads that server's URL from a system property.
 * Every test goes through the StoreScreen helpers: launch with a given number of free MB, open the
 * store from the drawer, then click, pull and confirm dialogs. Installs need runInstaller, because
 * the started service intent is only recorded, not run. Some tests change the server's catalog
 * mid-test through republish and then pull to refresh. Whether the English OCR data is installed
 * is judged by the trained-data file on disk.
 */
package com.talsafen.content;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.talsafen.content.StoreScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The content store's free built-in pack, its space check and its network errors. */
@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {

    /**
     * Titles as the list rows show them in labelDirName; rows are found by exact match.
     */
    private static final String BUILT_IN = "English - Russian";
    /**
     * When this text appears, the details pane has loaded the built-in pack.
     */
    private static final String BUILT_IN_DESCR = "Built-in offline translation between English and Russian.";
    private static final String PAID = "English - German";

    /**
     * Replaced by republish during a test, so tearDown stops whichever server is current.
     */
    private ContentServer cs;
    private Context app;

    @Before
    public void setUp() throws Exception {
        cs = new ContentServer(new File("target/server-data"));
        cs.start(0);
        // Set before any activity is launched and after start, so it carries the URL of the
        // running server.
        System.setProperty("talsafen.content.url", cs.getServerUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        cs.stop();
    }

    /**
     * The English trained-data file in the app's tess data directory; whether it exists shows if
     * the OCR component is installed.
     */
    private File tessData() {
        return new File(OcrContentManager.getTessDataDir(app), "eng.traineddata");
    }

    /** The built-in pack is free: its English text recognition installs from the server, deletes, installs again and updates. */
    @Test
    public void builtInPackInstallsDeletesReinstallsAndUpdatesAComponent() throws Exception {
        // 2000 MB of free space, enough for every download these tests make.
        Activity main = launch(2000);
        final ContentActivity store = openStore(main, BUILT_IN);
        // The built-in pack's row shows the internal label with a disabled button: there is
        // nothing to buy.
        assertEquals(app.getString(R.string.button_action_internal), rowAction(store, BUILT_IN));
        assertFalse(row(store, BUILT_IN).findViewById(R.id.btnAction).isEnabled());

        openDetails(store, BUILT_IN, BUILT_IN_DESCR);
        assertEquals("English text recognition", details(store, R.id.labelCboxOcr1).getText().toString());
        final String install = app.getString(R.string.button_action_install);
        assertEquals(install, details(store, R.id.btnOcr1).getText().toString());
        details(store, R.id.btnOcr1).performClick();
        idle();
        // The download prompt comes first and states a size in MB; the message is the failure
        // text.
        assertTrue(dialogMessage(), dialogMessage().endsWith("MB will be downloaded. Install now?"));
        confirm();
        // Confirming only records a start of the installer service, so the installer is run by
        // hand.
        runInstaller(store);
        final String delete = app.getString(R.string.button_action_delete);
        // The button turns to Delete only after the background install posts back, so the test
        // waits instead of asserting.
        waitFor(() -> delete.equals(details(store, R.id.btnOcr1).getText().toString()));
        assertTrue(tessData().isFile());
        // Installing a component does not change the pack row's internal label.
        assertEquals(app.getString(R.string.button_action_internal), rowAction(store, BUILT_IN));

        details(store, R.id.btnOcr1).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_delete_label), dialogMessage());
        confirm();
        // After the delete the button falls back to Install and the file is gone.
        waitFor(() -> install.equals(details(store, R.id.btnOcr1).getText().toString()));
        assertFalse(tessData().exists());

        // installs again after the delete
        details(store, R.id.btnOcr1).performClick();
        idle();
        confirm();
        runInstaller(store);
        waitFor(() -> delete.equals(details(store, R.id.btnOcr1).getText().toString()));
        assertTrue(tessData().isFile());

        // the server gets a newer version of the English data: Update installs it
        cs = republish(cs, "<Version>4.1.0</Version>\n    <BaseURL>${base}/ocr/eng", "<Version>4.2.0</Version>\n    <BaseURL>${base}/ocr/eng");
        // The catalog now lists English OCR 4.2.0 over the installed 4.1.0, and the pull makes the
        // store reread it, so the button is expected to turn to Update.
        pull(store);
        final String update = app.getString(R.string.button_action_update);
        waitFor(() -> update.equals(details(store, R.id.btnOcr1).getText().toString()));
        details(store, R.id.btnOcr1).performClick();
        idle();
        confirm();
        runInstaller(store);
        waitFor(() -> delete.equals(details(store, R.id.btnOcr1).getText().toString()));
        // The installed OCR list's first entry is the English data, now at the republished
        // version.
        assertEquals("4.2.0", OcrContentManager.getInstalledOcrData(app).get(0).getVersion());
    }

    /** With less free space than a download unpacks to, the store says how much to free and starts nothing. */
    @Test
    public void tooLittleSpaceShowsTheShortfallAndStartsNoDownload() throws Exception {
        // launch registers freeMb × 256 free blocks, so 1 gives 256 blocks, less than any download
        // here needs.
        Activity main = launch(1);
        final ContentActivity store = openStore(main, BUILT_IN);

        openDetails(store, PAID, "Offline translation between English and German, phrase books and text recognition.");
        View little = store.findViewById(R.id.frame_details).findViewById(R.id.labelLittleSpace);
        assertEquals(View.VISIBLE, little.getVisibility());
        // The shortfall figure can be any whole number of MB; only the wording is fixed.
        assertTrue(details(store, R.id.labelLittleSpace).getText().toString().matches("Not enough free space\\. Free up [0-9]+ MB more\\."));
        // buying needs no space: the buy button stays usable
        assertTrue(details(store, R.id.btnAction).isEnabled());

        // Back to the list before opening the built-in pack's details.
        store.onBackPressed();
        idle();
        openDetails(store, BUILT_IN, BUILT_IN_DESCR);
        details(store, R.id.btnOcr1).performClick();
        idle();
        // The install click shows the shortfall in a dialog instead of the download prompt.
        assertTrue(dialogMessage(), dialogMessage().matches("Not enough free space\\. Free up [0-9]+ MB more\\."));
        confirm();
        // Drains every recorded service start; the test passes if none of them is the installer,
        // including when none was started at all.
        Intent started;
        while ((started = shadowOf(store).getNextStartedService()) != null)
            assertNotEquals(ContentInstallerService.class.getName(), started.getComponent().getClassName());
        assertFalse(tessData().exists());
    }

    /** Without a network a pull to refresh and an install say so; the list keeps its packs. */
    @Test
    public void noNetworkIsReportedAndTheListKept() throws Exception {
        Activity main = launch(2000);
        final ContentActivity store = openStore(main, BUILT_IN);
        // Cut after the store has loaded its list from the server, so the kept list can be
        // checked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Reset so the latest toast comes from this pull and not from anything earlier.
        ShadowToast.reset();
        pull(store);
        final String noNetwork = app.getString(R.string.error_access_network);
        waitFor(() -> noNetwork.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.button_action_internal), rowAction(store, BUILT_IN));
        // The paid row still offers Buy with its price, so the pull failed without emptying the
        // list.
        assertEquals(app.getString(R.string.button_action_buy) + "$0.0", rowAction(store, PAID));

        ShadowToast.reset();
        openDetails(store, BUILT_IN, BUILT_IN_DESCR);
        details(store, R.id.btnOcr1).performClick();
        idle();
        // One idle after the click is enough for this toast; no waiting loop is used.
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
        assertFalse(tessData().exists());
    }

    /** English text recognition (shared by English - German) removed in the OCR data manager no longer counts in that pack's installed size when the store reads its stored list back. */
    @Test
    public void ocrDataRemovedInTheOcrManagerNoLongerCountsInTheStoredList() throws Exception {
        final String paidDescr = "Offline translation between English and German, phrase books and text recognition.";
        Activity main = launch(2000);
        final ContentActivity store = openStore(main, BUILT_IN);
        openDetails(store, PAID, paidDescr);
        // Baseline size of the paid pack, taken before the shared English OCR data is installed.
        final String paidSize = details(store, R.id.infoAllSize).getText().toString();
        store.onBackPressed();
        idle();

        openDetails(store, BUILT_IN, BUILT_IN_DESCR);
        details(store, R.id.btnOcr1).performClick();
        idle();
        confirm();
        runInstaller(store);
        final String delete = app.getString(R.string.button_action_delete);
        waitFor(() -> delete.equals(details(store, R.id.btnOcr1).getText().toString()));

        // the OCR data manager uninstalls English
        OcrDataActivity ocr = Robolectric.buildActivity(OcrDataActivity.class).setup().get();
        // The latest dialog right after setup is the loading one; the installed list is read only
        // after it closes.
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        ListView installed = (ListView) ocr.findViewById(com.talsafen.promtservicelib.R.id.lvInstalled);
        // Lays out the list's children so getChildAt can reach them.
        shadowOf(installed).populateItems();
        // Clicks every row whose views include a text reading English.
        for (int n = 0; n < installed.getChildCount(); n++)
            if (find(installed.getChildAt(n), "English") != null)
                installed.getChildAt(n).performClick();
        // Lays out again, because the click changes the list.
        shadowOf(installed).populateItems();
        // The header of the first child starts removal of the selected data, and confirm accepts
        // it.
        installed.getChildAt(0).findViewById(com.talsafen.promtservicelib.R.id.btnInstalledHeaderTitle).performClick();
        confirm();
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(tessData().exists());

        // the app starts again without a network: the store shows its stored list
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // This launch clears the helper's static pack list and there is no network, so the store
        // must build its list from what it stored.
        final ContentActivity again = openStore(launch(2000), PAID);
        openDetails(again, PAID, paidDescr);
        // The size matches the baseline, so the removed English data is no longer counted.
        assertEquals(paidSize, details(again, R.id.infoAllSize).getText().toString());
    }

    /** When the server offers no pack to this app version any more, a pull to refresh drops the withdrawn pack and keeps the built-in one. */
    @Test
    public void packsNoLongerOfferedToThisAppLeaveTheListOnPull() throws Exception {
        final ContentActivity store = openStore(launch(2000), PAID);
        // Raising versionAppAndroid from 1 to 9 in the catalog withdraws the pack from this app
        // version.
        cs = republish(cs, "versionAppAndroid=\"1\"", "versionAppAndroid=\"9\"");
        pull(store);
        final String builtIn = app.getString(R.string.button_action_internal);
        // Waits for both conditions together: the paid row gone and the built-in row still showing
        // internal.
        waitFor(() -> row(store, PAID) == null && builtIn.equals(rowAction(store, BUILT_IN)));
    }
}

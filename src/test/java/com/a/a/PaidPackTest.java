/*
 * Drives the content store end to end under Robolectric against a local ContentServer, whose
 * address reaches the app through the "talsafen.content.url" system property. The single test
 * moves one paid pack through its states in a fixed order: buy, install, delete, update, delete,
 * install. Each step is confirmed by waiting for the pack row's action label to change. Between
 * steps the test checks the translator through PMTApplication's connector and through
 * OfflineDirectionsController, so each store action is tied to the installed directions. tearDown
 * stops the server and empties d.sStore.mPurchases, so the purchase added in the test does not
 * carry over.
 */
package com.a.a;

import android.app.Activity;
import android.content.Context;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.R;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static com.talsafen.content.StoreScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The content store with a paid pack: the store's buy ends unpaid; once the account owns the pack (filled here, in
 * the billing stand-in's package) it installs, the translator uses it, a newer version on the server
 * updates it, and delete removes it from the translator.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidPackTest {

    private static final String SKU = "com.talsafen.offline.egge";
    private static final String PACK = "English - German";
    /**
     * Direction id from BaseConnector.make_dir_id; translatorHasEnDe looks for it among the
     * connector's directions.
     */
    private static final int EN_DE = BaseConnector.make_dir_id(1, 4);

    private ContentServer cs;

    @Before
    public void setUp() throws Exception {
        cs = new ContentServer(new File("target/server-data"));
        cs.start(0);
        // Set after start(0), so the property carries whatever address the running server reports.
        System.setProperty("talsafen.content.url", cs.getServerUrl());
    }

    @After
    public void tearDown() {
        cs.stop();
        // Cleared under the same lock the test takes when it adds the purchase.
        synchronized (d.sStore) {
            d.sStore.mPurchases.clear();
        }
    }

    private static boolean translatorHasEnDe(Context app) throws Exception {
        return ((PMTApplication) app).getConnector(app).getDirections().contains(EN_DE);
    }

    @Test
    public void buyEndsUnpaidThenOwnedPackInstallsUpdatesAndDeletes() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        Activity main = launch(2000);
        final ContentActivity store = openStore(main, PACK);
        // The buy label as the row shows it: the resource string followed by "$0.0".
        final String buy = app.getString(R.string.button_action_buy) + "$0.0";
        assertEquals(buy, rowAction(store, PACK));

        openDetails(store, PACK, "Offline translation between English and German, phrase books and text recognition.");
        assertEquals(PACK, store.getTitle().toString());
        details(store, R.id.btnAction).performClick();
        idle();
        // the store answers unpaid: the pack stays for sale
        waitFor(() -> buy.equals(details(store, R.id.btnAction).getText().toString()));
        store.onBackPressed();
        idle();
        assertEquals(buy, rowAction(store, PACK));

        // the account owns the pack: a pull to refresh asks billing again
        synchronized (d.sStore) {
            // Entry keyed by the SKU; the store only sees it after the pull to refresh below.
            d.sStore.mPurchases.put(SKU, new g(SKU, PMTUtils.md5(SKU)));
        }
        pull(store);
        final String install = app.getString(R.string.button_action_install);
        waitFor(() -> install.equals(rowAction(store, PACK)));

        row(store, PACK).findViewById(R.id.btnAction).performClick();
        idle();
        // Only the suffix is compared, because the size in front of it depends on the pack's
        // files.
        assertTrue(dialogMessage(), dialogMessage().endsWith("MB will be downloaded. Install now?"));
        confirm();
        runInstaller(store);
        final String delete = app.getString(R.string.button_action_delete);
        waitFor(() -> delete.equals(rowAction(store, PACK)));

        // the translator now offers English -> German and translates with the installed word list
        waitFor(() -> translatorHasEnDe(app));
        // The installed word list turns "good morning" into "gut Morgen"; loadVersionDir still
        // reports the first published version.
        assertEquals("gut Morgen", OfflineConnector.translate(app, "eg", "good morning", "").left);
        assertEquals("1.2.0", OfflineDirectionsController.loadVersionDir(app, "eg"));

        // the server gets a newer version of the pack's directions
        cs = republish(cs, "<Version>1.2.0</Version>", "<Version>1.3.0</Version>");
        pull(store);
        final String update = app.getString(R.string.button_action_update);
        waitFor(() -> update.equals(rowAction(store, PACK)));
        row(store, PACK).findViewById(R.id.btnAction).performClick();
        idle();
        confirm();
        runInstaller(store);
        waitFor(() -> delete.equals(rowAction(store, PACK)));
        // After the update, the version read back is the one swapped in by republish.
        assertEquals("1.3.0", OfflineDirectionsController.loadVersionDir(app, "eg"));

        row(store, PACK).findViewById(R.id.btnAction).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_delete_label), dialogMessage());
        confirm();
        waitFor(() -> install.equals(rowAction(store, PACK)));
        waitFor(() -> !translatorHasEnDe(app));
        // The "dirs" file under the installed path must no longer hold an "=eg" entry.
        String dirs = new String(Files.readAllBytes(new File(OfflineDirectionsController.loadInstalledPath(app), "dirs").toPath()), StandardCharsets.UTF_8);
        assertFalse(dirs, dirs.contains("=eg"));
        // After the delete, exactly these two directions remain installed, in this order.
        assertEquals(Arrays.asList("re", "er"), OfflineDirectionsController.loadListInstalledDirs(app, true));
    }
}

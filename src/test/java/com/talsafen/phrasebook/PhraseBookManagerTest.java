/*
 * Tests the phrase book manager screen under Robolectric against a local content server that each
 * test starts on a free port and announces through the "talsafen.content.url" system property.
 * Each test clears the helper's static state, opens the manager on a tab from a recorded start
 * intent, and waits for the server list. It then reads the list rows, selects books, presses the
 * header button and confirms the dialog. Services are not started automatically, so the test runs
 * the installer service itself and polls until its queue empties. The static helpers here are
 * reused by PhraseBookTest.
 */
package com.talsafen.phrasebook;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.phrasebook.PhraseBookActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.start.StartTest;
import com.talsafen.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phrase book manager (PhraseBookActivity) against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhraseBookManagerTest {

    private ContentServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // start(0) lets the system pick a free port, so the URL is read only after the server is
        // started.
        app = RuntimeEnvironment.getApplication();
        server = new ContentServer(new File("target/server-data"));
        server.start(0);
        System.setProperty("talsafen.content.url", server.getServerUrl());
        // Runs after the property is set, so that no cached server list or open book from an
        // earlier test hides the new server.
        resetHelper();
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the property keep a later test from reaching this
        // test's port.
        server.stop();
        System.clearProperty("talsafen.content.url");
    }

    /** PhraseBookHelper keeps the server list, the queue and the open book in statics; a test starts without them. */
    static void resetHelper() throws Exception {
        // Both fields are static, so the first argument of f.set is null; a renamed field makes
        // getDeclaredField throw and fails setUp.
        for (String name : new String[]{"_phraseBooks", "_currentPhraseBook"}) {
            Field f = PhraseBookHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The installing queue is emptied in place through its getter instead of being replaced
        // like the other two fields.
        PhraseBookHelper.getInstallingPhraseBooks().clear();
    }

    /** Runs the installer service the app asked for, as the system would, until its queue is done. */
    static void runInstaller(Application app) throws Exception {
        // Robolectric only records startService calls, so the recorded intent must be the
        // installer's, and it is run here with flags 0 and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("no installer started", service);
        assertEquals(PhraseBookInstallerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(PhraseBookInstallerService.class, service).create().startCommand(0, 1);
        // Polls for up to 15 s, giving the main looper a turn every 50 ms so the installer's
        // posted callbacks run; the last idle lets the list update after the queue empties.
        long end = System.currentTimeMillis() + 15000;
        while (PhraseBookHelper.hasInstallingPhraseBook() && System.currentTimeMillis() < end)
            idle(50);
        assertFalse("installer did not finish", PhraseBookHelper.hasInstallingPhraseBook());
        idle(50);
    }

    /**
     * The real sleep gives background threads time to advance, and the idle then runs what they
     * posted to the main looper.
     */
    static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the manager on a tab the way the app does (PhraseBookHelper.showPhraseBookSettings). */
    private PhraseBookActivity open(int tab) throws Exception {
        return openController(tab).get();
    }

    private ActivityController<PhraseBookActivity> openController(int tab) throws Exception {
        // A bare host activity stands in as the caller, because showPhraseBookSettings only
        // records an intent that carries the tab into the manager.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PhraseBookHelper.showPhraseBookSettings(host, tab);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PhraseBookActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PhraseBookActivity> a = Robolectric.buildActivity(PhraseBookActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 10000;
        // When the server is unreachable the list stays null and this waits the full 10 s; the
        // extra 100 ms lets the adapter show a list that has just arrived.
        while (PhraseBookHelper.getServerPhraseBooks() == null && System.currentTimeMillis() < end)
            idle(50);
        idle(100);
        return a;
    }

    /** The row texts of the list: headers by their title, books by title and description. */
    static List<String> rows(PhraseBookActivity a) {
        // Each position is rendered anew with getView(i, null, lv); a row with a header title
        // gives "# title", any other row gives "title | description", for example "English →
        // German | 0.0 MB, version 1.0". A null adapter yields an empty list.
        ListView lv = a.findViewById(R.id.lvInstalled);
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            View v = ad.getView(i, null, lv);
            TextView header = v.findViewById(R.id.tvInstalledHeaderTitle);
            out.add(header != null ? "# " + header.getText()
                    : ((TextView) v.findViewById(R.id.tvPhraseBookTitle)).getText() + " | "
                    + ((TextView) v.findViewById(R.id.tvPhraseBookDescr)).getText());
        }
        return out;
    }

    static View row(PhraseBookActivity a, int position) {
        ListView lv = a.findViewById(R.id.lvInstalled);
        // The view is newly built, not the one attached to the list, so performClick on it reaches
        // only the listeners the adapter set on that view.
        return lv.getAdapter().getView(position, null, lv);
    }

    static void confirm() throws Exception {
        // The short idle lets a dialog shown through the looper appear before it is looked up; the
        // latest dialog must be a showing AlertDialog, or the test fails before any click.
        idle(10);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    @Test
    public void availableBookIsListedAndInstalled() throws Exception {
        PhraseBookActivity a = open(1);
        // The available tab fills asynchronously, so rows are polled for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; rows(a).isEmpty() && System.currentTimeMillis() < end; )
            idle(50);
        // Position 0 is the header and positions 1 and 2 are the two server books.
        assertEquals(Arrays.asList("# " + a.getString(R.string.pb_header_not_installed), "English \u2192 German | 0.0 MB, version 1.0",
                "German \u2192 English | 0.0 MB, version 1.0"), rows(a));
        // pick English -> German and install it
        row(a, 1).performClick();
        row(a, 0).findViewById(R.id.btnInstalledHeaderTitle).performClick();
        confirm();
        runInstaller(app);
        // the installed book leaves the list, and opens with the server's sections
        assertEquals(Arrays.asList("# " + a.getString(R.string.pb_header_not_installed), "German \u2192 English | 0.0 MB, version 1.0"), rows(a));
        // The version is stored under the database name plus ".dbver", which matches the server's
        // 1.0 after the install.
        assertEquals("1.0", app.getSharedPreferences(PhraseBookHelper.PREF_PHRASE_BOOK, 0).getString("phrasebook_en_de.dbver", null));
        PhraseBook book = new PhraseBook(app, PhraseBook.Lang.EN_DE);
        assertEquals("Greetings", book.getRootSection().getSubSection(0).getName());
        // Closing the book releases the database opened directly from disk.
        book.close();
    }

    /** An installed book of another version is offered for update; an installed book can be removed. */
    @Test
    public void updateThenUninstall() throws Exception {
        PhraseBookActivity a = open(0);
        // Tab 0 lists installed books, so it is empty before anything is installed.
        assertEquals(Arrays.asList(), rows(a));
        List<PhraseBookInfo> enDe = new ArrayList<>();
        // Books are matched by toString, which for this book gives "en_de"; the install goes
        // straight through the helper instead of the screen.
        for (PhraseBookInfo info : PhraseBookHelper.getServerPhraseBooks())
            if (info.toString().equals("en_de"))
                enDe.add(info);
        PhraseBookHelper.installPhraseBook(app, enDe);
        runInstaller(app);
        // as an older install left it
        app.getSharedPreferences(PhraseBookHelper.PREF_PHRASE_BOOK, 0).edit().putString("phrasebook_en_de.dbver", "0.9").commit();

        a = open(0);
        assertEquals(Arrays.asList("# " + a.getString(R.string.pb_header_need_update), "English \u2192 German | 0.0 MB, version 1.0"), rows(a));
        row(a, 1).performClick();
        row(a, 0).findViewById(R.id.btnInstalledHeaderTitle).performClick();
        confirm();
        runInstaller(app);
        // After the update the book stays in the list, now under the updated header.
        assertEquals(Arrays.asList("# " + a.getString(R.string.pb_header_updated), "English \u2192 German | 0.0 MB, version 1.0"), rows(a));
        assertEquals("1.0", app.getSharedPreferences(PhraseBookHelper.PREF_PHRASE_BOOK, 0).getString("phrasebook_en_de.dbver", null));

        // Under the updated header the same select, header-button and confirm sequence removes the
        // book instead.
        row(a, 1).performClick();
        row(a, 0).findViewById(R.id.btnInstalledHeaderTitle).performClick();
        confirm();
        // Removal runs in the background, so the test polls for up to 5 s until the database file
        // is gone.
        long end = System.currentTimeMillis() + 5000;
        while (DataLocationManager.getDatabasePath(app, "phrasebook_en_de.db").exists() && System.currentTimeMillis() < end)
            idle(50);
        idle(100);
        assertEquals(Arrays.asList(), rows(a));
        assertFalse(DataLocationManager.getDatabasePath(app, "phrasebook_en_de.db").exists());
        // Removal also deletes the version key, and the empty list is replaced by the no-installed
        // text.
        assertFalse(app.getSharedPreferences(PhraseBookHelper.PREF_PHRASE_BOOK, 0).contains("phrasebook_en_de.dbver"));
        TextView none = a.findViewById(R.id.tvNoInstalled);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(a.getString(R.string.no_installed_pb), none.getText().toString());
    }

    /** The manager is left while a book is being removed: opened again, it lists the book left. */
    @Test
    public void theManagerIsLeftWhileABookIsRemoved() throws Exception {
        // Opening the manager first loads the server list into the helper, which the next line
        // copies.
        open(0);
        PhraseBookHelper.installPhraseBook(app, new ArrayList<>(PhraseBookHelper.getServerPhraseBooks()));
        runInstaller(app);
        ActivityController<PhraseBookActivity> c = openController(0);
        // Three rows: the header and both installed books.
        assertEquals(3, rows(c.get()).size());
        row(c.get(), 1).performClick();
        row(c.get(), 0).findViewById(R.id.btnInstalledHeaderTitle).performClick();
        // other background work holds the removal until the screen is gone
        CountDownLatch busy = StartTest.holdBackgroundTasks();
        confirm();
        // The screen is destroyed while the held task still blocks the removal; releasing the
        // latch only afterwards makes the removal end with no screen.
        c.pause().stop().destroy();
        busy.countDown();
        // Waits up to 5 s until only one installed book remains.
        for (long end = System.currentTimeMillis() + 5000; PhraseBookHelper.getInstalledPhraseBook(app).size() > 1 && System.currentTimeMillis() < end; )
            idle(50);
        idle(100);
        // A freshly opened manager lists the header and the one remaining book.
        assertEquals(2, rows(open(0)).size());
    }

    /** Server unreachable: nothing to list; an install finishing meanwhile must not break the tab. */
    @Test
    public void availableTabWithoutServerList() throws Exception {
        // Stopping the server before opening leaves the helper's server list null.
        server.stop();
        PhraseBookActivity a = open(1);
        assertEquals(null, PhraseBookHelper.getServerPhraseBooks());
        // The broadcast acts as an install finishing while there is no list, and the tab must
        // still show the no-new-books text.
        a.sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_INSTALLED));
        idle(10);
        TextView none = a.findViewById(R.id.tvNoInstalled);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(a.getString(R.string.no_new_pb), none.getText().toString());
    }
}

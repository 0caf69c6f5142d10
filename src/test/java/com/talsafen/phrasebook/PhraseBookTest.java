/*
 * Tests the phrase book screen of the main launcher activity. setUp installs the built-in books
 * through the helper and runs the installer service. Each test opens the screen from the drawer
 * and finds its parts as child fragments of the PBFragment, by tags such as PBRootFragment,
 * PBPagedFragment, PBPhraseFragment and PBSearchResultFragment. Text is compared as the
 * depth-first list of visible, non-empty TextView texts. One test starts its own content server to
 * switch books through the manager screen while the phrase book screen waits in the background,
 * and the last test calls the book's search methods directly.
 */
package com.talsafen.phrasebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.phrasebook.PBFragment;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;
import com.talsafen.stubs.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phrase book screen of the main activity, on the built-in books. */
@RunWith(RobolectricTestRunner.class)
public class PhraseBookTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Helper statics are cleared before the built-in install, so each test starts from the
        // same two installed books.
        PhraseBookManagerTest.resetHelper();
        // the built-in books (assets/phrasebook.zip, R.array.pb_internal) as the first run installs them
        PhraseBookHelper.installInternalPhraseBooks(app);
        PhraseBookManagerTest.runInstaller(app);
    }

    static void idle(long ms) {
        // Unlike the manager test's idle, this moves the main looper's clock ahead without
        // sleeping, so delayed posts within that span run but background threads get no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the launcher and picks "Phrase book" in the drawer, as a user does. */
    static Activity openPhraseBook() {
        return openPhraseBook(Robolectric.buildActivity(LicenseActivity.class).setup());
    }

    /** The same on a launcher the caller has started, so that it can pause and resume it. */
    static Activity openPhraseBook(ActivityController<LicenseActivity> main) {
        Activity a = main.get();
        idle(100);
        ((DrawerLayout) a.findViewById(com.talsafen.drawermenu.R.id.layoutDrawer)).openDrawer(Gravity.START);
        idle(500);
        ListView list = a.findViewById(com.talsafen.drawermenu.R.id.viewDrawer)
                .findViewById(com.talsafen.drawermenu.R.id.listViewDrawerMenu);
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // An item matches when its toString holds "KEY_TITLE=" followed by the title and a
            // closing brace; with no match nothing is clicked, and the later top() call fails.
            if (ad.getItem(i) != null && ad.getItem(i).toString().contains("KEY_TITLE=" + a.getString(R.string.phrase_book_title) + "}")) {
                list.performItemClick(null, i, ad.getItemId(i));
                break;
            }
        }
        idle(500);
        return a;
    }

    static FragmentManager pbManager(Activity a) {
        // The phrase book screens are children of PBFragment, so lookups use its child fragment
        // manager; without a PBFragment the test fails here.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments())
            if (f instanceof PBFragment)
                return f.getChildFragmentManager();
        throw new AssertionError("no phrase book screen");
    }

    static View top(Activity a, String tag) {
        Fragment f = pbManager(a).findFragmentByTag(tag);
        assertNotNull(tag, f);
        // A fragment that is still added but not visible fails here.
        assertTrue(tag + " hidden", f.isVisible());
        return f.getView();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is INVISIBLE or GONE drops its whole subtree; Buttons extend TextView, so
        // their labels count too.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View v, Class<T> cls) {
        // Returns the first view of the class in depth-first order whose isShown is true, meaning
        // it and every ancestor are visible; null if none.
        if (cls.isInstance(v) && v.isShown())
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null)
                    return t;
            }
        return null;
    }

    @Test
    public void browseViewSpeakAndShowAPhrase() {
        // Russian must be reported as available, or text-to-speech in the target language could
        // not be checked.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        Activity a = openPhraseBook();
        assertEquals(a.getString(R.string.phrase_book_title), a.getTitle().toString());
        View root = top(a, "PBRootFragment");
        // The root shows the book code, then each top section's name followed by its description.
        assertEquals(Arrays.asList("EN-RU", "Greetings", "Saying hello and goodbye", "Travel", "Getting around",
                "In a restaurant", "Ordering food and paying"), texts(root));

        // Travel has two subsections: tabs, the first one's phrases shown
        ((ListView) root.findViewById(R.id.listSections)).performItemClick(null, 1, 1);
        idle(500);
        View paged = top(a, "PBPagedFragment");
        assertEquals("Travel", a.getTitle().toString());
        assertEquals(Arrays.asList("At the airport", "In town"), texts(paged.findViewById(R.id.sliding_tabs)));
        // The first ListView shown inside the pager is the first tab's list; each phrase
        // contributes its text, translation and transcription.
        ListView phrases = find(paged.findViewById(R.id.viewpager), ListView.class);
        assertEquals(Arrays.asList("Where is the check-in desk?", "Где стойка регистрации?", "gde stoyka registratsii",
                "My flight is delayed.", "Мой рейс задерживается.", "moy reys zaderzhivayetsya",
                "Where is the baggage claim?", "Где выдача багажа?", "gde vydacha bagazha"), texts(phrases));

        // a phrase: its text, translation and transcription under the section's caption
        phrases.performItemClick(null, 0, 0);
        idle(500);
        View phrase = top(a, "PBPhraseFragment");
        // Only the first four texts are compared; the fragment shows further text after them.
        assertEquals(Arrays.asList("At the airport", "Where is the check-in desk?", "Где стойка регистрации?",
                "gde stoyka registratsii"), texts(phrase).subList(0, 4));

        // no recorded audio in the built-in book: the translation goes to text-to-speech in the target language
        phrase.findViewById(R.id.labelSpeak).performClick();
        idle(100);
        // The phrase fragment creates its own TextToSpeech, found as the shadow's latest instance.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Где стойка регистрации?", shadowOf(tts).getLastSpokenText());
        assertEquals("ru", shadowOf(tts).getCurrentLanguage().getLanguage());

        // full screen
        phrase.findViewById(R.id.labelShow).performClick();
        // The full-screen action only records an activity intent, which is then built by hand;
        // that activity shows the translation alone.
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), show.getComponent().getClassName());
        Activity full = Robolectric.buildActivity(ShowTextActivity.class, show).setup().get();
        assertEquals(Arrays.asList("Где стойка регистрации?"), texts(full.getWindow().getDecorView()));
    }

    @Test
    public void switchBookAndSearch() {
        Activity a = openPhraseBook();
        View root = top(a, "PBRootFragment");
        root.findViewById(R.id.phraseBookSelect).performClick();
        idle(10);
        // The book choice is the latest dialog, whose list items give the titles in order.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView books = choice.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < books.getAdapter().getCount(); i++)
            titles.add(String.valueOf(books.getAdapter().getItem(i)));
        assertEquals(Arrays.asList("English \u2192 Russian", "Russian \u2192 English"), titles);
        // Position 1 switches to Russian → English, and the root texts change to that book's
        // sections.
        books.performItemClick(null, 1, 1);
        idle(100);
        assertEquals(Arrays.asList("RU-EN", "Приветствия", "Как поздороваться и попрощаться", "Путешествия", "В дороге",
                "В ресторане", "Заказ и оплата"), texts(root));
        // the choice is stored for the next opening
        assertEquals("ru", a.getSharedPreferences("PromtPhraseBookPref", 0).getString("pmt_source", null));

        // the search icon of the toolbar, a query, submit
        android.view.MenuItem item = ((com.talsafen.drawermenu.DrawerMenuActivity) a).getMainToolbar().getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("билет", true);
        idle(500);
        View results = top(a, "PBSearchResultFragment");
        assertEquals(Arrays.asList(a.getString(R.string.search_result), "Сколько стоит билет?", "How much is a ticket?",
                "хау мач из э тикит"), texts(results));
    }

    /**
     * The screen shows the last book of its list; meanwhile the manager uninstalls both books and installs
     * another, whose download ends once the screen is back in front: it shows the one book installed.
     */
    @Test
    public void shownLastBookUninstalledThenAnotherInstalled() throws Exception {
        // setUp starts no server, so this test starts one, and the finally block stops it and
        // clears the property.
        ContentServer server = new ContentServer(new File("target/server-data"));
        server.start(0);
        System.setProperty("talsafen.content.url", server.getServerUrl());
        try {
            ActivityController<LicenseActivity> main = Robolectric.buildActivity(LicenseActivity.class).setup();
            Activity a = openPhraseBook(main);
            // the first run's install of the built-in books, run as the system does; the clipboard service is left out
            PhraseBookManagerTest.runInstaller(app);
            // Dropping the remaining recorded services lets the next runInstaller see only the
            // installer the manager starts.
            shadowOf(app).clearStartedServices();
            // Russian -> English, the last book of the list
            top(a, "PBRootFragment").findViewById(R.id.phraseBookSelect).performClick();
            idle(10);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            idle(100);

            // Settings > Phrase books: both installed books uninstalled, English -> German installed
            PhraseBookHelper.showPhraseBookSettings(a, 0);
            main.pause().stop();
            ActivityController<PhraseBookActivity> manager =
                    Robolectric.buildActivity(PhraseBookActivity.class, shadowOf(a).getNextStartedActivity()).setup();
            PhraseBookActivity m = manager.get();
            // Waits up to 10 s for the server list, as openController does for the manager test.
            for (long end = System.currentTimeMillis() + 10000; PhraseBookHelper.getServerPhraseBooks() == null && System.currentTimeMillis() < end; )
                PhraseBookManagerTest.idle(50);
            PhraseBookManagerTest.idle(100);
            // Rows 1 and 2 are the two installed books under the header; one confirm removes both.
            PhraseBookManagerTest.row(m, 1).performClick();
            PhraseBookManagerTest.row(m, 2).performClick();
            PhraseBookManagerTest.row(m, 0).findViewById(com.talsafen.promtservicelib.R.id.btnInstalledHeaderTitle).performClick();
            PhraseBookManagerTest.confirm();
            // Removal is asynchronous, so rows are polled for up to 5 s before the installed count
            // is checked.
            for (long end = System.currentTimeMillis() + 5000; !PhraseBookManagerTest.rows(m).isEmpty() && System.currentTimeMillis() < end; )
                PhraseBookManagerTest.idle(50);
            assertEquals(0, PhraseBookHelper.getInstalledPhraseBook(app).size());
            ((TabLayout) m.findViewById(com.talsafen.promtservicelib.R.id.pb_manager_tabs)).getTabAt(1).select();
            PhraseBookManagerTest.idle(100);
            assertEquals("English \u2192 German | 0.0 MB, version 1.0", PhraseBookManagerTest.rows(m).get(1));
            PhraseBookManagerTest.row(m, 1).performClick();
            PhraseBookManagerTest.row(m, 0).findViewById(com.talsafen.promtservicelib.R.id.btnInstalledHeaderTitle).performClick();
            PhraseBookManagerTest.confirm();
            // The install is only queued here; the manager is destroyed and the launcher resumed
            // before the installer runs.
            manager.pause().stop().destroy();
            main.restart().resume();
            idle(100);

            // the download ends with the phrase book screen in front
            PhraseBookManagerTest.runInstaller(app);
            idle(100);
            // Once the download ends, the root shows the five sections of the newly installed
            // book.
            assertEquals(Arrays.asList("Greetings", "Travel", "Hotel", "Restaurant", "Help"), texts(top(a, "PBRootFragment")));
        } finally {
            server.stop();
            System.clearProperty("talsafen.content.url");
        }
    }

    static List<String> phrases(List<PhraseBookItem> items) {
        List<String> out = new ArrayList<>();
        for (PhraseBookItem item : items)
            out.add(item.getPhrase());
        return out;
    }

    /** Search rules of the book: substring over phrases and keywords first, then any word. */
    @Test
    public void searchRules() {
        // findItems trims the query and ignores case, so "  Where IS " matches three phrases in
        // the book's order; a query of only spaces gives none.
        PhraseBook book = PhraseBookHelper.getPhraseBook(app, PhraseBook.Lang.EN_RU);
        // substring of a phrase in either language, in the book's order
        assertEquals(Arrays.asList("Where is the hotel?", "Where is the check-in desk?", "Where is the baggage claim?"),
                phrases(book.findItems("  Where IS ")));
        assertEquals(Arrays.asList("How much is a ticket?"), phrases(book.findItems("билет")));
        // no phrase holds both words: each word on its own, through the keywords
        assertEquals(Arrays.asList("Where is the hotel?", "How much is a ticket?"), phrases(book.findItems("hotel ticket")));
        assertEquals(0, book.findItems("   ").size());
        // a whole phrase, punctuation and case aside; a single word through the keywords
        assertEquals(Arrays.asList("Where is the hotel?"), phrases(book.findPhrase("where is the Hotel!")));
        assertEquals(Arrays.asList("Where is the baggage claim?"), phrases(book.findPhrase("багажа")));
        // the section of a phrase, and the way back to the root
        PhraseBookSection section = book.getPhraseBookItemSection(9);
        assertEquals("At the airport", section.getName());
        assertEquals("Travel", section.getParent().getName());
        assertTrue(section.getParent().isTopLevel());
    }
}

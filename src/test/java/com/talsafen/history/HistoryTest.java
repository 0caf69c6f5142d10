/*
 * Records translations in History and Favorites, both through direct calls and through the history
 * screen a user reaches from the drawer. launch starts the launcher activity. translated builds a
 * history entry the way the translator does, and the other helpers find the visible tab's list,
 * the search box, rows, popup menu items and dialog buttons. Rows are built through the adapter
 * rather than read from laid-out children, so every entry counts wherever it would sit on screen.
 * The tests depend on two orders: stored order from keys() is oldest first, while the lists show
 * the newest first. storedKeys rereads the history file to check what a restart would see.
 */
package com.talsafen.history;

import com.talsafen.start.StartTest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.HistoryFragment;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.Slid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Translations recorded in history, listed, searched, starred, shared, deleted and cleared. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Runs the main-looper tasks due within 500 ms, which lets posted UI work and filter results
     * land.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Builds the launcher activity from the package's launch intent and takes it through setup,
     * then idles so startup work posted to the looper runs.
     */
    public static AppCompatActivity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
        idle();
        return (AppCompatActivity) a;
    }

    /** The element the translator screen builds in onTranslateResult, stored by the same call. */
    static void translated(AppCompatActivity a, String src, String trg) {
        // Takes the last TranslatorFragment among the top-level fragments; the translator must be
        // present, or tf stays null and getTplCode fails.
        TranslatorFragment tf = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof TranslatorFragment)
                tf = (TranslatorFragment) f;
        HistoryElement el = new HistoryElement();
        el.key = src;
        el.translation = "<p>" + trg + "</p>";
        el.short_translation = trg;
        el.url = null;
        el.template = tf.getTplCode();
        el.srcId = Slid.English.Id();
        el.trgId = Slid.Russian.Id();
        // The star flag comes from whether an equal entry is already a favourite, so translating a
        // starred text again keeps its star.
        el.favorite = ((Favorites) Favorites.get()).isElementExists(a, el);
        el.provider = "";
        // The size limit is the activity's own maximum, so the oldest entries drop just as they do
        // in the app.
        History.get().add(a, el, ((PMTProjActivityBase) a).getMaxHisoryItems());
    }

    /** The list of the history page now shown. */
    static ListView shownList(AppCompatActivity a) {
        // The tab pages are child fragments; the page whose user-visible hint is set is the one
        // shown, and the first such page wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            for (Fragment g : f.getChildFragmentManager().getFragments())
                if (g instanceof HistoryFragment && g.getUserVisibleHint())
                    return (ListView) g.getView().findViewById(R.id.listViewHistory);
        throw new AssertionError("no history page");
    }

    /** Picks a tab of the history screen (0 history, 1 favourites) and returns its list. */
    static ListView openTab(AppCompatActivity a, int tab) {
        // Child 0 of the sliding tabs view holds one view per tab, indexed as tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(tab).performClick();
        idle();
        return shownList(a);
    }

    /** The search box in the history screen's toolbar. */
    static SearchView searchBox(AppCompatActivity a) {
        Toolbar toolbar = (Toolbar) a.findViewById(com.talsafen.drawermenu.R.id.toolbarMain);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** Source texts of the rows, as drawn. */
    static List<String> rows(ListView list) {
        List<String> res = new ArrayList<>();
        // A hidden list counts as empty even if its adapter still has items, which matches the
        // screen once the no-records label shows.
        if (list.getVisibility() != View.VISIBLE)
            return res;
        // Builds each row through the adapter, so every entry is listed, not just those laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            res.add(((TextView) row(list, i).findViewById(R.id.source)).getText().toString());
        return res;
    }

    static View row(ListView list, int i) {
        // A fresh view on each call; clicks on it act on adapter entry i, which the tests rely on
        // while a search filters the list.
        return list.getAdapter().getView(i, null, list);
    }

    /** Opens the anchor's popup menu and picks the item whose title ends with title. */
    public static void popupItem(View anchor, String title) {
        // The click opens the popup. Items match by the end of their text, and the first match is
        // clicked.
        anchor.performClick();
        idle();
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(pw.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().endsWith(title)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu item");
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null.
     */
    static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    public static void yes() {
        // Asserts that the latest dialog is showing before its positive button is pressed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Keys in getElements order, oldest first as the assertions show.
     */
    static List<String> keys(History h, Activity a) {
        List<String> res = new ArrayList<>();
        for (HistoryElement e : h.getElements(a))
            res.add(e.key);
        return res;
    }

    /**
     * The last visible fragment in the manager's order, or null if none is visible.
     */
    static Fragment shown(AppCompatActivity a) {
        Fragment f = null;
        for (Fragment g : a.getSupportFragmentManager().getFragments())
            if (g.isVisible())
                f = g;
        return f;
    }

    @Test
    public void historyAndFavouritesFromTheDrawer() throws Exception {
        AppCompatActivity a = launch();
        // Both stores are cleared after launch, so no entry from an earlier run shows up.
        History.get().clear(a);
        Favorites.get().clear(a);
        translated(a, "hello world", "привет мир");
        translated(a, "good day", "добрый день");

        StartTest.clickDrawer(a, R.string.history_menu_title);
        ListView list = shownList(a);
        // The newest entry is listed first.
        assertEquals(Arrays.asList("good day", "hello world"), rows(list));

        // star "hello world": it is kept in favourites and the favourites tab lists it alone
        row(list, 1).findViewById(R.id.favorite).performClick();
        // The star on row 1 acts on the older entry, hello world.
        assertEquals(Arrays.asList("hello world"), keys(Favorites.get(), a));
        assertEquals(Arrays.asList("hello world"), rows(openTab(a, 1)));
        // Back on the history tab; the list is fetched again for that page.
        list = openTab(a, 0);

        // search
        SearchView search = searchBox(a);
        // With no submit, the filter applies as typed; the idle lets it publish.
        search.setQuery("good", false);
        idle();
        assertEquals(Arrays.asList("good day"), rows(list));
        // Clearing the query gives later steps the full list again.
        search.setQuery("", false);
        idle();

        // share the translation of "good day"
        popupItem(row(list, 0).findViewById(R.id.history_item_menu), a.getString(R.string.notify_action_share));
        // Share starts a chooser that wraps the send intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The short translation is what gets shared, not the HTML translation.
        assertEquals("добрый день", send.getStringExtra(Intent.EXTRA_TEXT));

        // delete "good day" after the alert
        popupItem(row(list, 0).findViewById(R.id.history_item_menu), a.getString(R.string.button_action_delete));
        // Deleting asks first; nothing is removed until the positive button is pressed.
        yes();
        assertEquals(Arrays.asList("hello world"), rows(list));
        assertEquals(Arrays.asList("hello world"), keys(History.get(), a));

        // clear all history after the alert
        shadowOf(a).clickMenuItem(R.id.menu_clear);
        idle();
        yes();
        assertTrue(rows(list).isEmpty());
        // The no-records label sits beside the list under the same parent.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.labelNoRecords).getVisibility());
        assertTrue(History.get().getElements(a).isEmpty());
        // Clearing history leaves favourites as they were.
        assertFalse(Favorites.get().getElements(a).isEmpty());

        // open the favourite in the translator
        popupItem(row(openTab(a, 1), 0).findViewById(R.id.history_item_menu), a.getString(R.string.menu_view));
        // View on a favourite opens the translator with the entry's key as input.
        assertTrue(shown(a) instanceof TranslatorFragment);
        assertEquals("hello world", ((TextView) a.findViewById(R.id.edText)).getText().toString());
    }

    /**
     * An entry with fixed English to Russian direction and no url or provider, for calling History
     * and Favorites directly.
     */
    static HistoryElement element(String key, String shortTranslation, String template) {
        HistoryElement el = new HistoryElement();
        el.key = key;
        el.translation = "<p>" + shortTranslation + "</p>";
        el.short_translation = shortTranslation;
        el.template = template;
        el.srcId = Slid.English.Id();
        el.trgId = Slid.Russian.Id();
        el.favorite = false;
        return el;
    }

    /** History as the next start of the program reads it from its file, once it reads want (it is written in the background; at most 2 s). */
    static List<String> storedKeys(final Activity a, List<String> want) throws Exception {
        // Up to 100 tries 20 ms apart, about 2 s. The last read is returned even if it differs, so
        // the caller's assertion shows it.
        List<String> res = new ArrayList<>();
        for (int i = 0; i < 100 && !res.equals(want); i++) {
            Thread.sleep(20);
            res.clear();
            // An anonymous subclass gives access to read, which reads the file anew rather than
            // the in-memory list.
            for (HistoryElement e : new History() {
                Queue<HistoryElement> reread() {
                    return read(a);
                }
            }.reread())
                res.add(e.key + "=" + e.short_translation);
        }
        return res;
    }

    @Test
    public void addReplacesRepeatsEvictsTheOldestAndSurvivesARestart() throws Exception {
        // With limit 3: A and B give B, A. A again with the same topic moves to the end as B, A,
        // and A under Computer adds a third entry.
        AppCompatActivity a = launch();
        History h = History.get();
        h.clear(a);
        h.add(a, element("A", "a", "General"), 3);
        h.add(a, element("B", "b", "General"), 3);
        h.add(a, element("A", "a2", "General"), 3);   // same key, direction and topic: moved to the end
        h.add(a, element("A", "a3", "Computer"), 3);  // another topic: a new entry
        assertEquals(Arrays.asList("B", "A", "A"), keys(h, a));
        // At 3 entries the oldest, B, drops, leaving A, A, C.
        h.add(a, element("C < D & E", "c & d", "General"), 3);  // at the limit the oldest goes
        assertEquals(Arrays.asList("A", "A", "C < D & E"), keys(h, a));
        // The moved A keeps its new translation a2, and the characters < and & come back from the
        // file unchanged.
        List<String> stored = Arrays.asList("A=a2", "A=a3", "C < D & E=c & d");
        assertEquals(stored, storedKeys(a, stored));

        // favourites hold one entry per id; removing it lets it be added again
        Favorites.get().clear(a);
        Favorites fav = (Favorites) Favorites.get();
        // add returns true only for a new favourite; the same key under another topic returns
        // false, so topic is not part of its identity.
        assertTrue(fav.add(a, element("A", "a", "General"), 10));
        assertFalse(fav.add(a, element("A", "a", "Computer"), 10));
        // The check and the removal match even with an empty template.
        assertTrue(fav.isElementExists(a, element("A", "a", "")));
        assertTrue(fav.remove(a, element("A", "a", "")));
        assertFalse(fav.isElementExists(a, element("A", "a", "")));
        assertTrue(fav.add(a, element("A", "a", "General"), 10));
    }

    @Test
    public void rowsActOnTheirOwnEntryWhileASearchHidesOthersAndUnstarringAFavouriteAsks() throws Exception {
        // Stored order is beta, alpha, bravo, so the list shows bravo, alpha, beta.
        AppCompatActivity a = launch();
        History.get().clear(a);
        Favorites.get().clear(a);
        translated(a, "beta", "бета");
        translated(a, "alpha", "альфа");
        translated(a, "bravo", "браво");
        StartTest.clickDrawer(a, R.string.history_menu_title);
        ListView list = shownList(a);
        SearchView search = searchBox(a);
        search.setQuery("b", false);
        idle();
        // The search for b hides alpha, which makes beta row 1 instead of row 2.
        assertEquals(Arrays.asList("bravo", "beta"), rows(list));

        // row 1 is "beta", the oldest entry: star it and delete it
        row(list, 1).findViewById(R.id.favorite).performClick();
        // The star acted on beta even though the search shifted its position.
        assertEquals(Arrays.asList("beta"), keys(Favorites.get(), a));
        popupItem(row(list, 1).findViewById(R.id.history_item_menu), a.getString(R.string.button_action_delete));
        yes();
        // Only beta left the history; the rest keep their oldest-first order.
        assertEquals(Arrays.asList("alpha", "bravo"), keys(History.get(), a));
        assertFalse(rows(list).contains("beta"));

        // on the favourites tab, unstarring asks first: No keeps the entry and its star
        search.setQuery("", false);
        // The empty query takes effect on the tab opened next.
        ListView favList = openTab(a, 1);
        View star = row(favList, 0).findViewById(R.id.favorite);
        star.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the confirmation without unstarring.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("beta"), keys(Favorites.get(), a));
        // The star still shows the on drawable after the refusal.
        assertEquals(R.drawable.favorite_on, shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId());
        star.performClick();
        yes();
        // Yes removes the favourite, and the tab empties.
        assertTrue(Favorites.get().getElements(a).isEmpty());
        assertTrue(rows(favList).isEmpty());
    }

    @Test
    public void unstarringAFavouriteWhileASearchHidesOthersRemovesThatFavourite() throws Exception {
        // Stored order is beta, bravo, alpha, so the list shows alpha, bravo, beta.
        AppCompatActivity a = launch();
        History.get().clear(a);
        Favorites.get().clear(a);
        translated(a, "beta", "бета");
        translated(a, "bravo", "браво");
        translated(a, "alpha", "альфа");
        StartTest.clickDrawer(a, R.string.history_menu_title);
        ListView list = shownList(a);
        assertEquals(Arrays.asList("alpha", "bravo", "beta"), rows(list));
        // star oldest first, so the favourites tab lists alpha, bravo, beta as well
        for (int i = 2; i >= 0; i--)
            row(list, i).findViewById(R.id.favorite).performClick();
        // Starring from row 2 down adds beta, bravo, alpha in that order, so the favourites tab
        // matches the history list.
        ListView favList = openTab(a, 1);
        SearchView search = searchBox(a);
        search.setQuery("b", false);
        idle();
        // The search hides alpha, so bravo is row 0 here but the second favourite added.
        assertEquals(Arrays.asList("bravo", "beta"), rows(favList));

        // unstar "bravo", the first row shown: it alone leaves the favourites
        row(favList, 0).findViewById(R.id.favorite).performClick();
        yes();
        // Only bravo left the favourites; beta and alpha keep the order they were added in.
        assertEquals(Arrays.asList("beta", "alpha"), keys(Favorites.get(), a));
        assertFalse(rows(favList).contains("bravo"));
        assertTrue(rows(favList).contains("beta"));
    }
}

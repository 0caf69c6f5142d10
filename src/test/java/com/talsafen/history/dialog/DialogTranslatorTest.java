/*
 * Robolectric tests drive the dialog translator screen, reached through the drawer. They choose
 * languages, type turns on either side, and check the translated rows, the spoken text, the
 * history and favourites stores, and the file the dialog is kept in. The turn helper types one
 * turn and idles the main looper until the list gains a row. The waitFor helper polls the cache
 * file, which is written off the main thread. The last test writes a cache directly with a size
 * limit and reads it back, without using the screen.
 */
package com.talsafen.history.dialog;

import com.talsafen.start.StartTest;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.history.HistoryTest;
import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.dialog_translator.DTItem;
import com.talsafen.offlinelib.dialog_translator.DTItemType;
import com.talsafen.offlinelib.dialog_translator.DialogTranslatorCache;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.Slid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialog translator from the drawer: languages, typed turns, translation, speech, star, clear. */
@RunWith(RobolectricTestRunner.class)
public class DialogTranslatorTest {

    /** Types a turn on one side, as a user does, and waits for its row. */
    static View turn(AppCompatActivity a, int keyboard, String text) throws Exception {
        ListView list = (ListView) a.findViewById(R.id.listContent);
        // The row count before the click is the baseline. The new row sits at index before, so the
        // first turn on an empty list is read at position 0.
        int before = list.getAdapter().getCount();
        // Clicking a side's keyboard button first decides which side the typed text belongs to.
        // The tests expect typeFirst rows from keyboardSrc and typeSecond rows from keyboardTrg.
        a.findViewById(keyboard).performClick();
        ((EditText) a.findViewById(R.id.editSrc)).setText(text);
        a.findViewById(R.id.ok).performClick();
        // Polls up to 100 times, 50 ms apart (about 5 seconds), and idles the main looper each
        // time so translation results posted back can reach the adapter. It stops as soon as the
        // count changes.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails here instead of returning a row built from stale data.
        assertEquals(before + 1, list.getAdapter().getCount());
        // Builds a fresh view for the new position with a null convertView, so its texts can be
        // read even though the ListView has not laid the row out.
        return list.getAdapter().getView(before, null, list);
    }

    /** The cache file once it holds what, written by the cache's own thread. */
    static String waitFor(File file, String what) throws Exception {
        // Starts empty so a missing file reads as empty. Polls up to 100 times, 20 ms apart (about
        // 2 seconds), and returns the last content read even if it still lacks what, leaving the
        // check to the caller.
        String content = "";
        for (int i = 0; i < 100 && !content.contains(what); i++) {
            Thread.sleep(20);
            // The whole file is reread as UTF-8 each time so non-Latin turn text compares
            // correctly.
            content = file.exists() ? new String(Files.readAllBytes(file.toPath()), "utf-8") : "";
        }
        return content;
    }

    static String text(View row, int block, int id) {
        // The id is looked up inside the given block because typeFirst and typeSecond both hold
        // views with the same ids, such as source and target.
        return ((TextView) row.findViewById(block).findViewById(id)).getText().toString();
    }

    @Test
    public void typedTurnsAreTranslatedSpokenStarredAndCleared() throws Exception {
        // Russian and English are marked as available in the shadow speech engine before the
        // activity starts, since the spoken-text checks below need speech in both.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        AppCompatActivity a = HistoryTest.launch();
        StartTest.clickDrawer(a, R.string.dialog_menu_item);
        TextView src = (TextView) a.findViewById(R.id.langSrc), trg = (TextView) a.findViewById(R.id.langTrg);
        assertEquals("EN", src.getText().toString());
        assertEquals("RU", trg.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.helpView).getVisibility());
        // Clearing after launch leaves history and favourites holding only the two turns typed
        // below, so the exact key list can be asserted.
        History.get().clear(a);
        Favorites.get().clear(a);

        // choosing the current target as the source swaps the sides
        HistoryTest.popupItem(src, "(RU)");
        assertEquals("RU", src.getText().toString());
        assertEquals("EN", trg.getText().toString());

        // Typed on the source side, which is Russian after the swap, so the row uses the first
        // block and its target is English.
        View row = turn(a, R.id.keyboardSrc, "спасибо");
        assertEquals(View.VISIBLE, row.findViewById(R.id.typeFirst).getVisibility());
        assertEquals("спасибо", text(row, R.id.typeFirst, R.id.source));
        assertEquals("thank you", text(row, R.id.typeFirst, R.id.target).toLowerCase());
        // No speak button is clicked here, so this checks that a new translation is read aloud by
        // itself.
        assertEquals("thank you", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().toLowerCase());
        assertEquals(View.GONE, a.findViewById(R.id.helpView).getVisibility());

        row = turn(a, R.id.keyboardTrg, "good morning");
        assertEquals(View.VISIBLE, row.findViewById(R.id.typeSecond).getVisibility());
        String ru = text(row, R.id.typeSecond, R.id.target);
        // Only a word stem is required in the lowercased Russian translation, so exact wording
        // does not matter; the message shows the text if it fails.
        assertTrue(ru, ru.toLowerCase().contains("утро"));

        // both turns went into history; starring the second keeps it in favourites
        List<String> keys = new ArrayList<>();
        for (HistoryElement e : History.get().getElements(a))
            keys.add(e.key);
        // History keys come back oldest first, in the order the turns were typed.
        assertEquals(Arrays.asList("спасибо", "good morning"), keys);
        row.findViewById(R.id.typeSecond).findViewById(R.id.fav).performClick();
        // peek returns the head of the favourites collection, which must be the starred second
        // turn.
        assertEquals("good morning", Favorites.get().getElements(a).peek().key);

        // speak the first turn again
        ListView list = (ListView) a.findViewById(R.id.listContent);
        // A view built from adapter position 0 gives the first turn's speak button. The second
        // turn was spoken last, so this click must switch the spoken text back.
        list.getAdapter().getView(0, null, list).findViewById(R.id.typeFirst).findViewById(R.id.speak).performClick();
        assertEquals("thank you", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().toLowerCase());

        // the dialog is kept: leaving and coming back shows both turns again
        File cache = new File(a.getCacheDir(), "dt.cache");
        // Waits until the stored file holds the second turn, so leaving the screen cannot happen
        // before both turns are written.
        waitFor(cache, "good morning");
        StartTest.clickDrawer(a, R.string.history_menu_title);
        StartTest.clickDrawer(a, R.string.dialog_menu_item);
        list = (ListView) a.findViewById(R.id.listContent);
        // Both turns are shown again after coming back, with the second still in its typeSecond
        // block.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("good morning", text(list.getAdapter().getView(1, null, list), R.id.typeSecond, R.id.source));

        shadowOf(a).clickMenuItem(R.id.menu_clear);
        HistoryTest.yes();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.helpView).getVisibility());
        // An emptied dialog is stored as an empty JSON array. waitFor returns the whole file, so
        // the file must contain exactly that.
        assertEquals("[]", waitFor(cache, "[]"));
    }

    /** A turn still translating when the screen turns, and a microphone request the system cancels. */
    @Test
    public void theScreenTurnsWhileATurnTranslatesThenAMicRequestIsCancelled() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // An ActivityController is kept, not just the activity, so the test can recreate the main
        // screen.
        ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        HistoryTest.idle();
        StartTest.clickDrawer(c.get(), R.string.dialog_menu_item);
        // other background work holds the turn's translation until the screen has turned
        CountDownLatch busy = StartTest.holdBackgroundTasks();
        c.get().findViewById(R.id.keyboardSrc).performClick();
        ((EditText) c.get().findViewById(R.id.editSrc)).setText("good morning");
        c.get().findViewById(R.id.ok).performClick();
        // Recreating while the translation is held back mimics a rotation in the middle of a turn.
        c.recreate();
        // Released only after the recreate, so the held-back result arrives once the first
        // instance is gone.
        busy.countDown();
        // Gives the released work about a second (20 rounds of 50 ms, main looper idled each
        // time), with no condition to wait on. The test only needs the late result to land without
        // breaking the screen.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            HistoryTest.idle();
        }
        // After recreate, c.get() returns the new activity instance, which the rest of the test
        // uses.
        AppCompatActivity a = c.get();
        StartTest.clickDrawer(a, R.string.dialog_menu_item);
        // A fresh turn typed after the rotation still translates, so the screen works in the new
        // instance.
        assertEquals("привет", text(turn(a, R.id.keyboardSrc, "hello"), R.id.typeFirst, R.id.target).toLowerCase());

        // without the permission the mic asks for it; the system cancels the request
        a.findViewById(R.id.micSrc).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Empty permission and result arrays are what Android delivers when a permission request
        // is interrupted, meaning cancelled rather than denied.
        a.onRequestPermissionsResult(req.requestCode, new String[0], new int[0]);
        HistoryTest.idle();
        // Passes when no dialog was ever shown or the latest one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theStoredDialogKeepsTheNewestTurnsUpToTheLimit() throws Exception {
        AppCompatActivity a = HistoryTest.launch();
        // The cache is built in memory and saved directly; the launched activity only supplies a
        // context.
        DialogTranslatorCache cache = new DialogTranslatorCache();
        for (String s : new String[]{"one", "two", "three", "four"})
            cache.add(DTItem.Create(s, s, s, Slid.MakeDirId(Slid.English, Slid.Russian), "General", DTItemType.First));
        // With a limit of 4, all four items are stored.
        DialogTranslatorCache.save(a, cache, 4);
        assertEquals(4, DialogTranslatorCache.load(a).size());
        // With a limit of 3, the oldest item is dropped: one, two, three, four become two, three,
        // four, so index 0 reads two.
        DialogTranslatorCache.save(a, cache, 3);
        DialogTranslatorCache stored = DialogTranslatorCache.load(a);
        assertEquals(3, stored.size());
        assertEquals("two", stored.get(0).toJSON().optString("source"));
        // The turn type survives the round trip as the enum name in the item's JSON.
        assertEquals(DTItemType.First.name(), stored.get(2).toJSON().optString("type"));
    }
}

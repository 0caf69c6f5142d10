package com.talsafen.content;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offline.LicenseActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the store tests do as a user: start the app, open the store from the drawer, click, pull, wait. */
public class StoreScreen {

    /** The launcher activity, started as Android does, with freeMb of free space on the data location. */
    public static Activity launch(long freeMb) throws Exception {
        // a new process: no thread of the last one is left, and the pack list the helper keeps starts empty
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().startsWith("com.talsafen.content"))));
        for (String name : new String[] { "languagePacks", "dictionaryInfo" }) {
            Field f = LanguagePackHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
        Context app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(DataLocationManager.getDataLocationPath(app), 1000000, (int) (freeMb * 256), (int) (freeMb * 256));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Idles the main looper until done holds (background work posts its results there), at most 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Opens the store through the drawer's language packs row and waits until the list shows label. */
    public static ContentActivity openStore(Activity a, final String label) throws Exception {
        ((DrawerLayout) a.findViewById(com.talsafen.drawermenu.R.id.layoutDrawer)).openDrawer(Gravity.START);
        idle();
        ListView list = (ListView) a.findViewById(com.talsafen.drawermenu.R.id.viewDrawer)
                .findViewById(com.talsafen.drawermenu.R.id.listViewDrawerMenu);
        ListAdapter ad = list.getAdapter();
        String title = a.getString(com.talsafen.offlinelib.R.string.offline_title);
        for (int pos = 0; pos < ad.getCount(); pos++) {
            Object item = ad.getItem(pos);
            if (item instanceof Map && title.equals(((Map<?, ?>) item).get("KEY_TITLE")))
                list.performItemClick(ad.getView(pos, null, list), pos, ad.getItemId(pos));
        }
        idle();
        Intent started = null, i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null)
            if (i.getComponent() != null && ContentActivity.class.getName().equals(i.getComponent().getClassName()))
                started = i;
        assertNotNull("the store was not started", started);
        final ContentActivity store = Robolectric.buildActivity(ContentActivity.class, started).setup().get();
        waitFor(() -> row(store, label) != null);
        return store;
    }

    /** The list row that shows the pack title, or null. */
    public static View row(ContentActivity store, String title) {
        ListView lv = (ListView) store.findViewById(R.id.lv_purchase);
        for (int n = 0; n < lv.getChildCount(); n++) {
            TextView name = (TextView) lv.getChildAt(n).findViewById(R.id.labelDirName);
            if (name != null && title.equals(name.getText().toString()))
                return lv.getChildAt(n);
        }
        return null;
    }

    /** The text of the row's action button, or null while the list shows no such row. */
    public static String rowAction(ContentActivity store, String title) {
        View row = row(store, title);
        return row == null ? null : ((TextView) row.findViewById(R.id.btnAction)).getText().toString();
    }

    /** The details pane's view with that id. */
    public static TextView details(ContentActivity store, int id) {
        return (TextView) store.findViewById(R.id.frame_details).findViewById(id);
    }

    /** Clicks the row, then waits until the details pane shows the pack's description. */
    public static void openDetails(final ContentActivity store, String title, final String description) throws Exception {
        row(store, title).performClick();
        waitFor(() -> description.equals(details(store, R.id.labelDirDescr).getText().toString()));
    }

    /** Pulls the list down past its threshold and lets go, as a finger does. */
    public static void pull(ContentActivity store) {
        ListView lv = (ListView) store.findViewById(R.id.lv_purchase);
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 1500, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 1500, 0));
    }

    /** Restarts the content server on a copy of its data whose catalog has from replaced by to, and points the app at it. */
    public static ContentServer republish(ContentServer cs, String from, String to) throws Exception {
        cs.stop();
        File data = Files.createTempDirectory("server-data").toFile();
        PMTUtils.copyDirectory(new File("target/server-data"), data, null);
        File catalog = new File(data, "mobileContent11.xml");
        String xml = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8);
        Files.write(catalog.toPath(), xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
        ContentServer server = new ContentServer(data);
        server.start(0);
        System.setProperty("talsafen.content.url", server.getServerUrl());
        return server;
    }

    /** The message of the dialog now showing. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the dialog's positive button. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the installer service with the intent the app started it with, as Android would. */
    public static void runInstaller(Activity store) {
        Intent svc = null, i;
        while ((i = shadowOf(store).getNextStartedService()) != null)
            if (ContentInstallerService.class.getName().equals(i.getComponent().getClassName()))
                svc = i;
        assertNotNull("the installer was not started", svc);
        Robolectric.buildService(ContentInstallerService.class, svc).create().startCommand(0, 1);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
                View r = find(((ViewGroup) v).getChildAt(n), text);
                if (r != null)
                    return r;
            }
        return null;
    }
}

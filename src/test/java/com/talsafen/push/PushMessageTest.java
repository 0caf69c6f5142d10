/*
 * Tests push handling: payloads fed to the receiver service, the notification and in-app dialog
 * they produce, how the custom field of a payload becomes a screen, market or link action, which
 * channel tags are registered, and the one-time carrying over of older push settings. Because tags
 * last for the whole run, setUp removes any left from earlier tests. Tests that start the main
 * activity keep its controller so tearDown can destroy it. Tags are read back through a callback.
 */
package com.talsafen.push;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.onesignal.NotificationExtenderService;
import com.onesignal.v;
import com.talsafen.offline.LicenseActivity;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.promtservicelib.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private Application app;
    private ActivityController<LicenseActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the push library keeps the device's tags for the whole run: start from none
        JSONArray names = tags().names();
        if (names != null)
            v.a(names.toString());
    }

    @After
    public void tearDown() {
        if (main != null)
            main.pause().stop().destroy();
    }

    private static JSONObject tags() {
        // A one-element array lets the anonymous callback store a value; it is read right after
        // the call, so it holds tags only if the callback ran before the call returned, and is
        // null otherwise.
        final JSONObject[] result = new JSONObject[1];
        v.a(new v.b_2() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                result[0] = tags;
            }
        });
        return result[0];
    }

    private static String payload(String title, String alert, String custom) throws Exception {
        // custom is put as a string, so the JSON carries it as escaped text, for example
        // "{\"a\":{\"page\":\"history\"}}", not as a nested object.
        JSONObject json = new JSONObject().put("title", title).put("alert", alert);
        if (custom != null)
            json.put("custom", custom);
        return json.toString();
    }

    private void arrive(String payload) {
        // The payload rides in the extra the receiver reads; after the service command, the main
        // looper is idled so a dialog it posts shows.
        Intent intent = new Intent(app, PromtOneSignalReceiver.class).putExtra(NotificationExtenderService.EXTRA_PAYLOAD, payload);
        Robolectric.buildService(PromtOneSignalReceiver.class, intent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        // Lists every notification posted through the system NotificationManager in this test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private LicenseActivity startMain(Intent intent) {
        // Kept in the field so tearDown can pause, stop and destroy the activity.
        main = Robolectric.buildActivity(LicenseActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return main.get();
    }

    @Test
    public void arrivingPushIsShownOnTheOpenScreenAndItsButtonGoesToTheScreen() throws Exception {
        LicenseActivity activity = startMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // The custom field names the history page.
        arrive(payload("Sale", "Half price today", "{\"a\":{\"page\":\"history\"}}"));

        // One notification with the status bar icon, and the open screen also shows the alert text
        // in a dialog.
        assertEquals(1, notifications().size());
        assertEquals(R.drawable.statusbaricon, notifications().get(0).getSmallIcon().getResId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Half price today", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.history_title), activity.getTitle().toString());

        // a plain message, title and text only: its dialog has OK
        arrive(payload("News", "Nothing to do", null));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nothing to do", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        // With no action, the positive button reads OK.
        assertEquals(activity.getString(R.string.ok), ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void openingPushWhileAppIsClosedStartsTheAppOnItsScreen() throws Exception {
        // No activity is started before the message arrives, and the title is empty.
        arrive(payload("", "Your history", "{\"a\":{\"page\":\"history\"}}"));
        Notification shown = notifications().get(0);

        // the user taps the notification
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        // The notification's saved intent goes back into the receiver service, with start id 2,
        // which starts the main activity.
        Robolectric.buildService(PromtOneSignalReceiver.class, opened).create().startCommand(0, 2);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
        // Built from that recorded intent, the main activity opens on the history screen.
        LicenseActivity activity = startMain(started);
        assertEquals(activity.getString(R.string.history_title), activity.getTitle().toString());
    }

    @Test
    public void messageActionsNameTheDrawerScreensMarketAndLinks() throws Exception {
        // Page names map to drawer commands; an unknown name such as "nowhere" maps to SPACE.
        Object[][] pages = {
                {"translation", DRAWER_MENU_CMD.TRANSLATOR}, {"phrasebook", DRAWER_MENU_CMD.PHRASEBOOK},
                {"history", DRAWER_MENU_CMD.HISTORY}, {"download", DRAWER_MENU_CMD.PURCHASE},
                {"settings", DRAWER_MENU_CMD.SETTINGS}, {"help", DRAWER_MENU_CMD.HELP_FEEDBACK},
                {"about", DRAWER_MENU_CMD.ABOUT}, {"nowhere", DRAWER_MENU_CMD.SPACE}};
        for (Object[] page : pages) {
            // Each page becomes an action whose id is "screen" and whose url resolves to the
            // expected command; the page name is the assertion message.
            JSONObject msg = PromtPush.parseMessage(app, payload("T", "A", "{\"a\":{\"page\":\"" + page[0] + "\"}}"));
            String action = msg.getJSONObject("action").toString();
            assertEquals("screen", PromtPush.getActionId(action));
            assertEquals(page[0].toString(), page[1], DRAWER_MENU_CMD.findCommand(PromtPush.getActionUrl(action)));
        }

        // With both a market entry and a link, the market action is chosen, its value is the
        // package and its button text is "OK".
        JSONObject market = PromtPush.parseMessage(app, payload("T", "A", "{\"a\":{\"market\":\"com.example.app\"},\"u\":\"http://127.0.0.1/\"}"));
        assertEquals("T", market.getString("title"));
        assertEquals("A", market.getString("text"));
        assertEquals("market", market.getJSONObject("action").getString("type"));
        assertEquals("com.example.app", market.getJSONObject("action").getString("value"));
        assertEquals("OK", market.getJSONObject("action").getString("text"));

        // A link alone gives a url action with that link as its value.
        JSONObject link = PromtPush.parseMessage(app, payload("T", "A", "{\"u\":\"http://127.0.0.1/news\"}"));
        assertEquals("url", link.getJSONObject("action").getString("type"));
        assertEquals("http://127.0.0.1/news", link.getJSONObject("action").getString("value"));

        // No custom field gives no action key, while a payload that is not JSON or a broken custom
        // field makes parseMessage return null.
        assertFalse(PromtPush.parseMessage(app, payload("T", "A", null)).has("action"));
        assertNull(PromtPush.parseMessage(app, "not json"));
        assertNull(PromtPush.parseMessage(app, payload("T", "A", "{broken")));
    }

    @Test
    public void channelsFollowTheAppStateAndTheNewsAndSalesSettings() throws Exception {
        // The id is built as "installed_" + language pair + "_main" for the main translator
        // component.
        String main = PromtPush.getChannelId("enru", PromtPush.ComponentType.Translator, true);
        assertEquals("installed_enru_main", main);

        // in the background nothing is registered
        PromtPush.registersChannels(app, new String[] { main });
        assertEquals(0, tags().length());

        // With the main activity running, registration takes effect.
        LicenseActivity activity = startMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        PromtPush.registersChannels(activity, new String[] { "installed_old_pb" });
        // The second call replaces the first: installed_old_pb is gone, and subscribe_sales is
        // added though not named, while the sales setting is on.
        PromtPush.registersChannels(activity, new String[] { main, "subscribe_news" });
        JSONObject tags = tags();
        assertTrue(tags.has(main));
        assertTrue(tags.has("subscribe_news"));
        assertTrue(tags.has("subscribe_sales"));
        assertFalse(tags.has("installed_old_pb"));

        // Turning news off both stores the setting and removes its tag, leaving the others.
        PromtPush.setNewsChannel(activity, false, true);
        tags = tags();
        assertFalse(PromtPush.getNewsChannelEnabled(activity));
        assertFalse(tags.has("subscribe_news"));
        assertTrue(tags.has("subscribe_sales"));
        assertTrue(tags.has(main));

        // a channel list that names news does not bring it back while the setting is off
        PromtPush.registersChannels(activity, new String[] { main, "subscribe_news" });
        assertFalse(tags().has("subscribe_news"));

        // Sales off and news back on flip those two tags, and the main channel stays.
        PromtPush.setSalesChannel(activity, false, true);
        PromtPush.setNewsChannel(activity, true, true);
        tags = tags();
        assertFalse(tags.has("subscribe_sales"));
        assertTrue(tags.has("subscribe_news"));
        assertTrue(tags.has(main));
    }

    @Test
    public void settingsOfTheOlderVersionAreCarriedOverOnce() {
        // Clearing the other store leaves only the older store's values to carry over on first
        // initialize.
        app.getSharedPreferences("push_settings_1", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("push_settings_2.0.52", Context.MODE_PRIVATE).edit()
                .putBoolean("subscribe_news", false).putBoolean("subscribe_sales", true).commit();

        PromtPush.initialize(app);

        assertFalse(PromtPush.getNewsChannelEnabled(app));
        assertTrue(PromtPush.getSalesChannelEnabled(app));
        // Once carried over, the older store is emptied.
        assertTrue(app.getSharedPreferences("push_settings_2.0.52", Context.MODE_PRIVATE).getAll().isEmpty());

        // a later start leaves the current settings alone
        app.getSharedPreferences("push_settings_2.0.52", Context.MODE_PRIVATE).edit().putBoolean("subscribe_news", true).commit();
        PromtPush.initialize(app);
        assertFalse(PromtPush.getNewsChannelEnabled(app));
    }
}


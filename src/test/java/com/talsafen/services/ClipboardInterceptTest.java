/*
 * Checks the clipboard interception path end to end. Launching LicenseActivity makes the app start
 * InterceptClipboardServiceOffline, and the test builds that service from the very intent that was
 * started. It then writes to the clipboard and polls the shadow NotificationManager for the
 * translation notification. The notification's tap intent and close action are read back through
 * shadows of their PendingIntents. The close intent is fed to the same service controller.
 */
package com.talsafen.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talsafen.offline.LicenseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text copied in another application is translated offline (the built-in English-Russian
 * direction) and shown in a notification by InterceptClipboardServiceOffline.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardInterceptTest {
    /**
     * Application of the current test.
     */
    Application app;
    /**
     * The system clipboard the service watches; tests write to it as another app would.
     */
    ClipboardManager clipboard;
    /**
     * Shadow that records every notification the service posts or cancels.
     */
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app starts; the system runs the clipboard service the app asked for. */
    ServiceController<InterceptClipboardServiceOffline> startAppAndService() {
        // Starting the launcher activity is what makes the app start its services, so no service
        // is started by hand here.
        Robolectric.buildActivity(LicenseActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        Intent svc = shadowOf(app).getNextStartedService();
        // Skips any other service intents queued before the clipboard one; the loop ends with null
        // if the app never started it.
        while (svc != null && !InterceptClipboardServiceOffline.class.getName().equals(svc.getComponent().getClassName()))
            svc = shadowOf(app).getNextStartedService();
        assertNotNull("the app starts the clipboard service", svc);
        // create() and then startCommand with flags 0 and startId 1 run the service with the app's
        // own intent, so it gets the same extras the app sent.
        return Robolectric.buildService(InterceptClipboardServiceOffline.class, svc).create().startCommand(0, 1);
    }

    /** Waits (bounded) for the translation notification. */
    Notification waitNotification() throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, each idling the main looper before
        // sleeping; returns null if nothing was posted by then.
        for (int i = 0; i < 400 && notifications.getAllNotifications().isEmpty(); i++) {
            idle();
            Thread.sleep(25);
        }
        // Only the first posted notification is returned; the second test separately asserts that
        // exactly one exists.
        return notifications.getAllNotifications().isEmpty() ? null : notifications.getAllNotifications().get(0);
    }

    void copyInOtherApp(String text) {
        // The clip label "other" differs from the package name; the second test uses the package
        // name as the label to copy the app's own text.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", text));
    }

    @Test
    public void copiedTextIsShownTranslatedInANotification() throws Exception {
        startAppAndService();
        copyInOtherApp("good morning");
        Notification n = waitNotification();
        assertNotNull(n);
        assertEquals("good morning", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Compared after trim(), so only the words of the translation are checked, not any
        // surrounding whitespace.
        assertEquals("хороший утро", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());

        // tapping it opens the app with the original text to translate
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, tap.getAction());
        assertEquals("good morning", tap.getStringExtra(Intent.EXTRA_TEXT));
        // Resolved through intent filters, so the ACTION_SEND intent must actually reach
        // LicenseActivity.
        assertEquals(LicenseActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void urlsNumbersOwnTextAndCloseAction() throws Exception {
        ServiceController<InterceptClipboardServiceOffline> svc = startAppAndService();
        copyInOtherApp("http://example.com/page");
        // Copies spaced just over a second apart: a URL, a number and the app's own text come
        // before an ordinary word. The checks after the last copy expect a single notification
        // titled with that word, so none of the first three may have produced one.
        Thread.sleep(1100);
        copyInOtherApp("12345");
        Thread.sleep(1100);
        // text this app put on the clipboard itself
        clipboard.setPrimaryClip(ClipData.newPlainText(app.getPackageName(), "house"));
        Thread.sleep(1100);
        copyInOtherApp("house");
        Notification n = waitNotification();
        assertNotNull(n);
        // size() counts the notifications currently posted, not all ever posted.
        assertEquals(1, notifications.size());
        assertEquals("house", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the notification's close action removes it
        Intent close = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        svc.withIntent(close).startCommand(0, 2);
        // After the close command, nothing is posted under the id 4096 any more.
        assertNull(notifications.getNotification(4096));
    }
}

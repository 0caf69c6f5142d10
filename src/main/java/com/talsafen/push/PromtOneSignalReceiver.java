/*
 * Handles each incoming OneSignal notification. It shows the notification with its small icon
 * replaced by the library's status-bar drawable. It then broadcasts the parsed push data as a
 * string extra to receivers registered for BROADCAST_PUSH_MSG.
 */
package com.talsafen.push;

import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.t;
import com.talsafen.promtservicelib.R;

public class  PromtOneSignalReceiver extends NotificationExtenderService {
    public final static String KEY_PUSH_DATA = "PushData";
    public final static String PROMT_KEY_PUSH_DATA = "Promt.PushData";
    /**
     * Built from PromtParseReceiver's class name, so it equals
     * PromtParseReceiver.BROADCAST_PUSH_MSG and both name one broadcast action.
     */
    public static final String BROADCAST_PUSH_MSG = PromtParseReceiver.class.getName() + "_push_msg";

    @Override
    protected boolean onNotificationProcessing(t notification)
    {
        // Stays false if any step throws, so only a run that both displays and broadcasts returns
        // true.
        boolean completed=false;
        try {
            // Override settings that replace the small icon of the displayed notification.
            final NotificationExtenderService.a_2 overrideSettings = new NotificationExtenderService.a_2();

            overrideSettings.a= new NotificationCompat.Extender() {
                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                    return builder.setSmallIcon(R.drawable.statusbaricon);
                }
            };

            // Displays the notification.
            displayNotification(overrideSettings);
            // Runs only after displayNotification returns. The extra is keyed by
            // PROMT_KEY_PUSH_DATA, not KEY_PUSH_DATA.
            sendBroadcast(new android.content.Intent(BROADCAST_PUSH_MSG).putExtra(PROMT_KEY_PUSH_DATA, com.talsafen.push.PromtPush.parseMessage(this, notification.c.t).toString()));
            completed=true;
        } catch (Exception e) {
            Log.d("PromtParseReceiver", e.toString());;
        }
        return completed;
    }

}

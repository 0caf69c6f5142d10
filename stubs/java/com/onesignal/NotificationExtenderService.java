// Stand-in for the push library's notification extender service: a message arrives as an intent (raw JSON payload under EXTRA_PAYLOAD); the subclass processes it and may show it; opening a shown message goes to v's opened handler.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationExtenderService extends Service
{
	public static final String EXTRA_PAYLOAD = "com.onesignal.payload";
	private static final String ACTION_OPENED = "com.onesignal.OPENED";
	private static final String CHANNEL_ID = "push";
	private static final AtomicInteger sNextId = new AtomicInteger(1);

	// override settings for a shown message
	public static class a_2
	{
		public NotificationCompat.Extender a;
	}

	private t mCurrent;
	private boolean mDisplayed;

	// true: the message is handled; false: it is shown as is, unless already shown
	protected abstract boolean onNotificationProcessing(t notification);

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String raw = intent != null ? intent.getStringExtra(EXTRA_PAYLOAD) : null;
		if (raw != null) {
			if (ACTION_OPENED.equals(intent.getAction())) {
				v.notificationOpened(raw);
			} else {
				mCurrent = new t(new s(raw));
				mDisplayed = false;
				if (!onNotificationProcessing(mCurrent) && !mDisplayed)
					displayNotification(null);
				mCurrent = null;
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	// shows the message being processed, changed by overrides (may be null)
	protected void displayNotification(a_2 overrides)
	{
		if (mCurrent == null)
			return;
		String raw = mCurrent.c.t;
		JSONObject json;
		try {
			json = new JSONObject(raw);
		} catch (Exception e) {
			json = new JSONObject();
		}

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));

		int id = sNextId.getAndIncrement();
		Intent opened = new Intent(this, getClass()).setAction(ACTION_OPENED).putExtra(EXTRA_PAYLOAD, raw);
		PendingIntent contentIntent = PendingIntent.getService(this, id, opened, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String title = json.optString("title");
		if (title.isEmpty())
			title = getApplicationInfo().loadLabel(getPackageManager()).toString();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(json.optString("alert"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (overrides != null && overrides.a != null)
			builder = overrides.a.extend(builder);

		manager.notify(id, builder.build());
		mDisplayed = true;
	}
}

// Stand-in for the AppMetrica SDK's entry point (the served mobmetricalib with these methods, 2.62, crashes under Robolectric): keeps the key, session settings and activity events in memory and sends nothing.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class YandexMetrica
{
	static String sApiKey;
	static int sSessionTimeout;
	static boolean sAutoTracking;
	// "resume ActivityName" / "pause ActivityName", in order
	static final List<String> sEvents = new ArrayList<String>();

	private YandexMetrica()
	{
	}

	public static synchronized void activate(Context context, String apiKey)
	{
		sApiKey = apiKey;
	}

	// seconds
	public static synchronized void setSessionTimeout(int sessionTimeout)
	{
		sSessionTimeout = sessionTimeout;
	}

	public static synchronized void enableActivityAutoTracking(Application application)
	{
		if (sAutoTracking)
			return;
		sAutoTracking = true;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {}
			@Override public void onActivityStarted(Activity activity) {}
			@Override public void onActivityResumed(Activity activity) { onResumeActivity(activity); }
			@Override public void onActivityPaused(Activity activity) { onPauseActivity(activity); }
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}

	public static synchronized void onResumeActivity(Activity activity)
	{
		sEvents.add("resume " + activity.getClass().getName());
	}

	public static synchronized void onPauseActivity(Activity activity)
	{
		sEvents.add("pause " + activity.getClass().getName());
	}
}

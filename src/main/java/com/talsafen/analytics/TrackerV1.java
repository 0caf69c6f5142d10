/*
 * Forwards ITracker calls to the h instance from h.a(), which the constructor sets up with the
 * tracking id and context. Custom variables are passed to it before each event, and a positive
 * dispatch period first calls b().
 */
package com.talsafen.analytics;

import android.content.Context;

import com.google.android.apps.analytics.h;

import java.util.ArrayList;

public class TrackerV1 implements ITracker
{
	private h tracker = null;

	public TrackerV1(String trackingId, Context context)
	{
		tracker = h.a();
		tracker.a(trackingId, context);
	}
	
	public TrackerV1(String trackingId, Context context, boolean dryRun)
	{
		this(trackingId, context);
		tracker.a(dryRun);
	}
	
	@Override
	public void setDispatchPeriod(int dispatchPeriod)
	{
		if (dispatchPeriod > 0) tracker.b();
		tracker.a(dispatchPeriod);
	}

	@Override
	public void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar)
	{
		// Screen events from Tracker.eventShowScreen, marked by action "&cd", go to sendScreen and
		// send nothing here.
		if ("&cd" == action)
			sendScreen(label);
		else
		{
			for (CustomVar var : listCustomVar) tracker.a(var.arg0, var.arg1, var.arg2, var.arg3);
			
			tracker.a(category, action, label, (int)value);
		}
	}

	private void sendScreen(String screenName)
	{
		// В этой версии экраны не отправляются.
	}

	@Override
	public void close()
	{
		if (tracker != null) tracker.d();
	}
}

/*
 * Forwards ITracker calls to an l instance from l.a(context), setting "&sc" to "start" on
 * construction and to "end" on close. Events are built with aa.a, each custom variable is attached
 * through o.a of its arg0 together with arg2, and the result is passed to tracker.a. Screen events
 * instead set "&cd" to the screen name and send aa.b().a().
 */
package com.talsafen.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.aa;
import com.google.analytics.tracking.android.l;
import com.google.analytics.tracking.android.o;
import com.google.analytics.tracking.android.r;
import com.google.analytics.tracking.android.v;
import com.google.analytics.tracking.android.z;

import java.util.ArrayList;

public class TrackerV3 implements ITracker
{
	/**
	 * Static, so each new TrackerV3 replaces the instance that every existing one uses.
	 */
	private static l tracker = null;
	
	// ========================================================================
	
	public TrackerV3(Context context)
	{
		tracker = l.a(context);
		tracker.a("&sc", "start");
	}
	
	public TrackerV3(Context context, boolean verbose)
	{
		this(context);
		
		if (verbose)
		{
			v gai = v.a(context);
			gai.a(true);
			gai.d().a(z.a_2.VERBOSE);
		}
	}
	
	@Override
	public void setDispatchPeriod(int dispatchPeriod)
	{
		if (dispatchPeriod > 0) tracker.a();
		r.a().a(dispatchPeriod);
	}
	
	@Override
	public void send(String category, String action, String label, long value, ArrayList<CustomVar> listCustomVar)
	{
		if ("&cd" == action)
			sendScreen(label);
		else
		{
			aa evt = aa.a(category, action, label, value);
	
			for (CustomVar var : listCustomVar) evt.a(o.a(var.arg0), var.arg2);
			
			tracker.a(evt.a());
		}
	}

	private void sendScreen(String screenName)
	{
		tracker.a("&cd", screenName);
		tracker.a(aa.b().a());
	}

	@Override
	public void close()
	{
		tracker.a("&sc", "end");
	}

}

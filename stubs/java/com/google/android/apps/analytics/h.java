// Stand-in for the old analytics library's tracker (renamed "h"): keeps what it is given in memory and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class h
{
	private static final h sInstance = new h();

	String mTrackingId;
	boolean mDryRun;
	int mDispatchPeriod;
	boolean mStarted;
	final Map<Integer, String[]> mCustomVars = new HashMap<Integer, String[]>();
	// hits waiting for dispatch, and those dispatched (kept here: nothing leaves the device)
	final List<String> mQueued = new ArrayList<String>();
	final List<String> mDispatched = new ArrayList<String>();

	// instance
	public static h a()
	{
		return sInstance;
	}

	// start session
	public synchronized void a(String trackingId, Context context)
	{
		mTrackingId = trackingId;
		mStarted = true;
	}

	// dry run
	public synchronized void a(boolean dryRun)
	{
		mDryRun = dryRun;
	}

	// dispatch
	public synchronized boolean b()
	{
		mDispatched.addAll(mQueued);
		mQueued.clear();
		return true;
	}

	// dispatch period, seconds
	public synchronized void a(int dispatchPeriod)
	{
		mDispatchPeriod = dispatchPeriod;
	}

	// custom variable for the following events
	public synchronized boolean a(int index, String name, String value, int scope)
	{
		mCustomVars.put(index, new String[] { name, value, String.valueOf(scope) });
		return true;
	}

	// event
	public synchronized void a(String category, String action, String label, int value)
	{
		StringBuilder hit = new StringBuilder("event:" + category + "/" + action + "/" + label + "/" + value);
		for (Map.Entry<Integer, String[]> var : mCustomVars.entrySet())
			hit.append(" cv").append(var.getKey()).append("=").append(var.getValue()[0]).append(":").append(var.getValue()[1]);
		mQueued.add(hit.toString());
	}

	// stop session
	public synchronized void d()
	{
		mStarted = false;
	}
}

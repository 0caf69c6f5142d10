// Stand-in for the analytics library's easy tracker (renamed "l"): keeps the fields set and the hits sent in memory, and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class l
{
	private static l sInstance;

	final Map<String, String> mFields = new HashMap<String, String>();
	// hits waiting for dispatch, and those dispatched (kept here: nothing leaves the device)
	final List<Map<String, String>> mQueued = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> mDispatched = new ArrayList<Map<String, String>>();

	// instance
	public static synchronized l a(Context context)
	{
		if (sInstance == null)
			sInstance = new l();
		return sInstance;
	}

	// set a field for the following hits
	public synchronized void a(String key, String value)
	{
		mFields.put(key, value);
	}

	// send a hit: the set fields, then the hit's own
	public synchronized void a(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		mQueued.add(hit);
	}

	// dispatch
	public synchronized void a()
	{
		mDispatched.addAll(mQueued);
		mQueued.clear();
	}
}

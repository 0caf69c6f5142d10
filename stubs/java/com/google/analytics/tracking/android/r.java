// Stand-in for the analytics library's service manager (renamed "r"): holds the local dispatch period.
package com.google.analytics.tracking.android;

public class r
{
	private static final r sInstance = new r();

	int mDispatchPeriod;

	// instance
	public static r a()
	{
		return sInstance;
	}

	// local dispatch period, seconds
	public synchronized void a(int dispatchPeriod)
	{
		mDispatchPeriod = dispatchPeriod;
	}
}

// Stand-in for the analytics library's entry point (renamed "v"): keeps the debug flag and the log level in memory.
package com.google.analytics.tracking.android;

import android.content.Context;

public class v
{
	private static v sInstance;

	boolean mDebug;
	z.a_2 mLogLevel = z.a_2.WARNING;

	private final z mLogger = new z() {
		@Override
		public void a(z.a_2 level) {
			mLogLevel = level;
		}
	};

	// instance
	public static synchronized v a(Context context)
	{
		if (sInstance == null)
			sInstance = new v();
		return sInstance;
	}

	// debug
	public void a(boolean debug)
	{
		mDebug = debug;
	}

	// logger
	public z d()
	{
		return mLogger;
	}
}

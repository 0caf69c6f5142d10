// Stand-in for the Play licensing library's licence checker (renamed "d"): there is no licence server, so every check is refused as "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class d
{
	// the "not licensed" answer: the policy's response code and the callback's code (0x231)
	private static final int NOT_LICENSED = 561;

	private final Context mContext;
	private final i mPolicy;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mPending;

	public d(Context context, i policy, String publicKey)
	{
		mContext = context;
		mPolicy = policy;
	}

	// starts a check; the answer comes to callback on the main thread
	public synchronized void a(final f callback)
	{
		final String packageName = mContext.getPackageName();
		mPending = new Runnable() {
			@Override
			public void run() {
				synchronized (d.this) {
					if (mPending != this)
						return;
					mPending = null;
				}
				mPolicy.processServerResponse(NOT_LICENSED, new k(NOT_LICENSED, packageName, System.currentTimeMillis()));
				callback.licenseInvalid(NOT_LICENSED, "not licensed: " + packageName);
			}
		};
		mHandler.post(mPending);
	}

	// drops a check still under way; its callback is not called
	public synchronized void a()
	{
		if (mPending != null)
			mHandler.removeCallbacks(mPending);
		mPending = null;
	}
}

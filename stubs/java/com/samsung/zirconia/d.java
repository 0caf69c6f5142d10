// Stand-in for the Samsung licence library's checker (renamed "d"): there is no licence server, so every check is refused.
package com.samsung.zirconia;

import android.app.Activity;

public class d
{
	private final Activity mActivity;
	private b_2 mListener;
	private int mStoreId;

	public d(Activity activity)
	{
		mActivity = activity;
	}

	// set listener
	public void a(b_2 listener)
	{
		mListener = listener;
	}

	public void a(int storeId)
	{
		mStoreId = storeId;
	}

	// start check; the listener hears on the activity's UI thread
	public void a(boolean useCache, boolean background)
	{
		final b_2 listener = mListener;
		if (listener == null)
			return;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.licenseCheckedAsInvalid();
			}
		});
	}
}

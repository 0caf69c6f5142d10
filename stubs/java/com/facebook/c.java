// Stand-in for the social SDK's app-event settings (renamed "c"): records app activations in memory and sends nothing.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class c
{
	// application ids activated, in order
	static final List<String> sActivations = new ArrayList<String>();

	// activate app
	public static void a(Context context, String applicationId)
	{
		synchronized (sActivations) {
			sActivations.add(applicationId);
		}
	}
}

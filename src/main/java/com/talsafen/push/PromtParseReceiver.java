/*
 * Provides a broadcast action name and two empty push hooks for subclasses to override. Its
 * small-icon lookup returns the status-bar drawable whatever context or intent it gets.
 */
package com.talsafen.push;

import android.content.Context;
import android.content.Intent;

import com.talsafen.promtservicelib.R;

public class PromtParseReceiver{
	public static final String BROADCAST_PUSH_MSG = PromtParseReceiver.class.getName() + "_push_msg";
	protected void onPushReceive(Context context, Intent intent) {
	}
	
	protected void onPushOpen(Context context, Intent intent) {
	}
	
	protected int getSmallIconId(Context context, Intent intent)
	{
	    return R.drawable.statusbaricon; 
	}

}

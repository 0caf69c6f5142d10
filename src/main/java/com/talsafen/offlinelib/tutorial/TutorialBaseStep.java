/*
 * Base for tutorial steps; onChangePermission is an empty hook for subclasses.
 */
package com.talsafen.offlinelib.tutorial;

import android.support.v4.app.DialogFragment;

public class TutorialBaseStep extends DialogFragment
{
	public void onChangePermission ()
	{
	}
}

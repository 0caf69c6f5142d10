/*
 * Shows the static tutorial_step_4 layout with no logic or saved state; it is not part of the
 * activity's step list.
 */
package com.talsafen.offlinelib.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;

public class TutorialStep_4 extends TutorialBaseStep
{
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate (R.layout.tutorial_step_4, container, false);
	}

	public static TutorialStep_4 newInstance () {
		return new TutorialStep_4 ();
	}
}

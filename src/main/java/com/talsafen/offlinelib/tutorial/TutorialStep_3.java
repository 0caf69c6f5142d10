/*
 * Shows the static tutorial_step_3 layout with no logic or saved state; the tutorial activity
 * creates it through newInstance.
 */
package com.talsafen.offlinelib.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;

public class TutorialStep_3 extends TutorialBaseStep
{
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate (R.layout.tutorial_step_3, container, false);
	}

	public static TutorialStep_3 newInstance () {
		return new TutorialStep_3 ();
	}
}

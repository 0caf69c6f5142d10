/*
 * Shows one checkbox for traffic saving, bound to PREF_SAVINGS_TRAFFIC in the
 * PMT_FREE_SHARED_PREF_NAME preferences. The box starts from the saved value, which defaults to
 * true, and that value is written back at once, so the key exists after the step is shown. Later
 * toggles are saved as they happen.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talsafen.offlinelib.R;

public class TutorialStep_5 extends TutorialBaseStep
{
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tutorial_step_5, container, false);

		final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
				"PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

		CheckBox cbSaveTraffic = (CheckBox) view.findViewById(R.id.cbSaveTraffic);
		cbSaveTraffic.setChecked(pref.getBoolean("PREF_SAVINGS_TRAFFIC", true));
		pref.edit().putBoolean("PREF_SAVINGS_TRAFFIC", cbSaveTraffic.isChecked()).commit();

		cbSaveTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.edit().putBoolean("PREF_SAVINGS_TRAFFIC", isChecked).commit();
			}
		});

		return view;
	}

	public static TutorialStep_5 newInstance () {
		return new TutorialStep_5 ();
	}
}

/*
 * Binds two push-notification checkboxes, news and sales, to PREF_PUSH_NEWS and PREF_PUSH_SALES in
 * the shared PMT_FREE_SHARED_PREF_NAME preferences. Each box starts from its saved value, which
 * defaults to true, and that value is saved back at once, so both keys exist after the step is
 * shown. A toggle saves the new value and then passes it to PromtPush for the matching channel.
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
import com.talsafen.push.PromtPush;

public class TutorialStep_6 extends TutorialBaseStep
{
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tutorial_step_6, container, false);

		final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
				"PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

		CheckBox cbNews = (CheckBox) view.findViewById(R.id.cbNews);
		cbNews.setChecked(pref.getBoolean("PREF_PUSH_NEWS", true));
		pref.edit().putBoolean("PREF_PUSH_NEWS", cbNews.isChecked()).commit();

		cbNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.edit().putBoolean("PREF_PUSH_NEWS", isChecked).commit();

				// Only user toggles reach PromtPush: the initial setChecked runs before the
				// listener is attached, so showing the step makes no channel call.
				PromtPush.setNewsChannel (getActivity(), isChecked, true);
			}
		});

		CheckBox cbDiscounts = (CheckBox) view.findViewById(R.id.cbDiscounts);
		cbDiscounts.setChecked(pref.getBoolean("PREF_PUSH_SALES", true));
		pref.edit().putBoolean("PREF_PUSH_SALES", cbDiscounts.isChecked()).commit();

		cbDiscounts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.edit().putBoolean("PREF_PUSH_SALES", isChecked).commit();

				PromtPush.setSalesChannel (getActivity(), isChecked, true);
			}
		});

		return view;
	}

	public static TutorialStep_6 newInstance () {
		return new TutorialStep_6 ();
	}
}

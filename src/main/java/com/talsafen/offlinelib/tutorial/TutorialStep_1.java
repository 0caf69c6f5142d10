/*
 * Builds the clipboard step: a radio group of auto-paste choices and a checkbox for clipboard
 * interception, both bound to the PMT_FREE_SHARED_PREF_NAME preferences. Labels and stored values
 * come from two parallel string arrays, and each radio button's id is its index, so the change
 * listener maps the checked id straight back to a value. Opening the view writes the current or
 * default choices back at once, so both keys exist after the step has been shown. Toggling the
 * checkbox calls StartClipboardService or StopClipboardService, which are empty here for
 * subclasses to fill in.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.talsafen.offlinelib.R;

/**
 * Tutorial step with the clipboard settings.
 * Use the {@link TutorialStep_1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutorialStep_1 extends TutorialBaseStep
{
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Hold the arguments from the two-argument newInstance; the tutorial uses the no-argument
	 * form, so they stay null.
	 */
	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	public TutorialStep_1 ()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment TutorialStep_1.
	 */
	public static TutorialStep_1 newInstance (String param1, String param2)
	{
		TutorialStep_1 fragment = new TutorialStep_1 ();
		Bundle args = new Bundle ();
		args.putString (ARG_PARAM1, param1);
		args.putString (ARG_PARAM2, param2);
		fragment.setArguments (args);
		return fragment;
	}

	/**
	 * Sets no arguments bundle, so onCreate leaves mParam1 and mParam2 unset.
	 */
	public static TutorialStep_1 newInstance ()
	{
		return new TutorialStep_1 ();
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (getArguments () != null)
		{
			mParam1 = getArguments ().getString (ARG_PARAM1);
			mParam2 = getArguments ().getString (ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.tutorial_step_1, container, false);

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioClipboard);

		final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
				"PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);

		// The labels and values arrays are read in parallel, so the values array must be at least
		// as long as the labels array.
		String [] arr = getResources ().getStringArray (R.array.pref_auto_paste_strings);
		final String [] arrValues = getResources ().getStringArray (R.array.pref_auto_paste_values);

		// Falls back to index 1 when the saved value, which defaults to "2", matches no entry; a
		// saved value equal to arrValues[0], ignoring case, selects index 0.
		int iSel = 1;
		String strDefVal = pref.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2");
		for (int nI = 0; nI < arr.length; ++nI)
			if (strDefVal.equalsIgnoreCase(arrValues [nI]))
			{
				iSel = nI;
				break;
			}

		for (int nI = 0; nI < arr.length; ++nI)
		{
			// Inflated without a parent and added to the group at the end of the loop.
			AppCompatRadioButton btn = (AppCompatRadioButton)inflater.inflate(R.layout.tutorial_rbutton, null);

			// Unchecked buttons are tinted dark gray and checked ones the accent color.
			ColorStateList csl = new ColorStateList (
					new int [][] {{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
					new int [] {Color.DKGRAY, Color.rgb(0xf2, 0x51, 0x70)});

			// the button id is the index into the values array
			btn.setId(nI);
			btn.setText (arr[nI]);
			// Saving here stores the chosen value even if the user never touches the group.
			if (nI == iSel)
			{
				btn.setChecked (true);

				pref.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", arrValues [nI]).commit();
			}

			radioGroup.addView(btn);
		}

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// checkedId works as an array index only because each button's id was set to its
				// position above.
				pref.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", arrValues [checkedId]).commit();
			}
		});

		CheckBox cbClipboard = (CheckBox) view.findViewById(R.id.cbClipboard);
		// Defaults to true, and the following write stores that value so the key exists.
		cbClipboard.setChecked(pref.getBoolean("PREF_INTERCEPT_CLIPBOARD", true));
		pref.edit().putBoolean("PREF_INTERCEPT_CLIPBOARD", cbClipboard.isChecked()).commit();

		cbClipboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pref.edit().putBoolean("PREF_INTERCEPT_CLIPBOARD", isChecked).commit();

				if (isChecked)
					StartClipboardService ();
				else
					StopClipboardService ();
			}
		});

		return view;
	}

	/**
	 * Empty hooks that run when the checkbox changes; subclasses supply the service control.
	 */
	protected void StartClipboardService () {
	}

	protected void StopClipboardService () {
	}

	public void onButtonPressed (Uri uri)
	{
		if (mListener != null)
		{
			mListener.onFragmentInteraction (uri);
		}
	}

	@Override
	public void onDetach ()
	{
		super.onDetach ();
		mListener = null;
	}

	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction (Uri uri);
	}
}

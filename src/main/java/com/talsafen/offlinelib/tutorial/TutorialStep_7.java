/*
 * Final step: its download button marks the tutorial as shown, finishes the tutorial activity and
 * opens ContentActivity.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talsafen.content.ContentActivity;
import com.talsafen.offlinelib.R;

public class TutorialStep_7 extends TutorialBaseStep
{
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tutorial_step_7, container, false);

		Button btnDownload = (Button)view.findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(new View.OnClickListener ()
		{
			@Override public void onClick (View v)
			{
				// The marker is saved first so isNeedTutorial is false, even though the tutorial
				// ends here rather than through Close.
				TutorialActivity.setTutorialShown (getActivity ());

				getActivity ().finish ();

				startOfflinePreferences();
			}
		});

		return view;
	}

	public static TutorialStep_7 newInstance () {
		return new TutorialStep_7 ();
	}

	protected void startOfflinePreferences()
	{
		Intent contentActivity = new Intent(getActivity(), ContentActivity.class);
		// If a ContentActivity is already in the task, the activities above it are cleared.
		contentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(contentActivity);
	}
}

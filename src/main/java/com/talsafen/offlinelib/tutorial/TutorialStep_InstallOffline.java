/*
 * First tutorial step, showing the state of the offline data setup. When OfflineConnector reports
 * that initialisation is still needed, the step shows a loading picture, message and spinner and
 * disables the activity's Next button. A receiver on the activity, registered when the view is
 * created and unregistered in onDestroy, listens for the load start and stop broadcasts; it
 * restores the finished picture and message and enables Next again. Creating the view also stores
 * 1 under PREF_INSTALL_ALL_DIALOG.
 */
package com.talsafen.offlinelib.tutorial;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTActivityHelper;

public class TutorialStep_InstallOffline extends TutorialBaseStep
{
	SharedPreferences _prefsUser;
	public static TutorialStep_InstallOffline newInstance () {
		return new TutorialStep_InstallOffline ();
	}

	ImageView _image;
	ProgressBar _pbarSearch;
	TextView _textMsg;
	Button _btnNext;

	@Override
	public void onResume () {
		super.onResume ();
	}

	@Override
	public void onPause () {
		super.onPause ();
	}

	@Override
	public void onDestroy () {
		super.onDestroy ();

		stopReceiver ();
	}

	@Override
	public void onStart () {
		super.onStart ();

		Dialog dlg = getDialog ();
		if (null == dlg)
		{
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate (R.layout.tutorial_step_install_offline, container, false);

		_image = (ImageView)view.findViewById (R.id.image);
		_pbarSearch = (ProgressBar)view.findViewById(R.id.pbarSearch);
		_textMsg = (TextView)view.findViewById (R.id.textMsg);
		// Next belongs to the activity layout, not this fragment's view, so it is looked up
		// through getActivity().
		_btnNext = (Button)getActivity ().findViewById (R.id.btnNext);

		_prefsUser = getActivity ().getSharedPreferences (
				"PMT_FREE_SHARED_PREF_NAME",
				Context.MODE_PRIVATE);

		_prefsUser.edit().putInt ("PREF_INSTALL_ALL_DIALOG", 1).commit ();

		if (OfflineConnector.isNeedInitDlg (getActivity ()))
		{
			_image.setImageDrawable (getActivity ().getResources ().getDrawable (R.drawable.tutorial_offline1));
			_textMsg.setText (getActivity ().getResources ().getText (R.string.loading_alert));
			_pbarSearch.setVisibility (View.VISIBLE);
			_pbarSearch.bringToFront ();
			_btnNext.setEnabled (false);
		}

		startReceiver ();

		return view;
	}

	private void startReceiver () {
		IntentFilter filter = new IntentFilter ();
		filter.addAction (PMTActivityHelper.LOAD_DATA_START);
		filter.addAction (PMTActivityHelper.LOAD_DATA_STOP);

		// Registered on the host activity, so the broadcasts reach this step while its view
		// exists.
		getActivity ().registerReceiver (_br, filter);
	}

	private void stopReceiver () {
		getActivity ().unregisterReceiver (_br);
	}

	/**
	 * LOAD_DATA_START and LOAD_DATA_STOP run the same handler, so either one ends the waiting
	 * state and enables Next.
	 */
	BroadcastReceiver _br = new BroadcastReceiver () {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			_image.setImageDrawable (getActivity ().getResources ().getDrawable (R.drawable.tutorial_offline));
			_pbarSearch.setVisibility (View.GONE);
			_textMsg.setText (getActivity ().getResources ().getText (R.string.tutorial_step_offline_1));
			_btnNext.setEnabled (true);
		}
	};

	@Override
	public void onChangePermission ()
	{
	}
}

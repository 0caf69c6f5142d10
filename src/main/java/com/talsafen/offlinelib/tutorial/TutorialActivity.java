/*
 * Runs a paged setup tutorial that shows a fixed array of step fragments one at a time in the
 * content frame, with Back, Next and Close buttons and a "step of total" label. Every step change
 * saves the index to shared preferences under a key equal to the app version string, and onCreate
 * resumes from that index. Closing or finishing writes a marker value to the same key, and
 * isNeedTutorial checks for it. On creation the activity asks for storage write permission; the
 * permission callbacks either notify the visible step or finish with
 * TUTORIAL_CHECK_PERMISSION_FAILED as the result.
 */
package com.talsafen.offlinelib.tutorial;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTUtils;

public class TutorialActivity extends AppCompatActivity
{
	public static int TUTORIAL_CHECK_PERMISSION = 9199;
	/**
	 * Set as the activity result whenever the tutorial ends because storage write permission was
	 * not obtained.
	 */
	public static int TUTORIAL_CHECK_PERMISSION_FAILED = 9198;

	public static int TUTORIAL_CHECK_PERMISSION_RESULT = 1;

	/**
	 * Written in place of a step index to mark the tutorial as done, so it must stay outside the
	 * step range, which is 0 to 5 with six fragments.
	 */
	private static int TUTORIAL_SHOWN_VAL = 1000;
	/**
	 * Name of the preferences file, built from the class name and shared by the step getter, the
	 * step setter and isNeedTutorial.
	 */
	private static String TUTORIAL_SHOWN = TutorialActivity.class.getCanonicalName().concat ("TUTORIAL_SHOWN");
	/**
	 * Broadcast action that finishes the tutorial; the receiver only listens between onResume and
	 * onPause.
	 */
	public static String ACTION_CLOSE = TutorialActivity.class.getName ().concat (".ACTION_CLOSE");

	/**
	 * Step fragments in display order, filled by initFragments before the saved step is applied.
	 */
	protected TutorialBaseStep[] _arrFragments = null;
	/**
	 * Index of the visible step, kept equal to the value setStep saves to preferences.
	 */
	int _iStep = 0;

	Button btnPrev;
	Button btnNext;
	Button btnClose;
	TextView txtStep;

	@Override
	protected void onCreate (Bundle savedInstanceState)	{
		super.onCreate (savedInstanceState);

		// Result arrives in onRequestPermissionsResult under the storage request code.
		checkDynamicPermissions(this);

		// Phones are locked to portrait; tablets keep the default orientation handling.
		if (!PMTUtils.isTablet (this)) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView (R.layout.activity_tutorial);

		if (null != getSupportActionBar ())
			getSupportActionBar ().hide();

		((ScrollView)findViewById(R.id.content_frame)).setScrollbarFadingEnabled (false);

		// The fragments must exist before setStep below indexes into them.
		initFragments ();

		// Resumes at the saved step, or at 0 when nothing is saved for this version key.
		_iStep = getTutorialStep(this);

		btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener (new View.OnClickListener ()
		{
			@Override public void onClick (View v)
			{
				onNext ();
			}
		});

		btnPrev = (Button)findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener (new View.OnClickListener ()
		{
			@Override public void onClick (View v)
			{
				onPrev ();
			}
		});

		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener (new View.OnClickListener ()
		{
			@Override public void onClick (View v)
			{
				// Marks the tutorial as shown so isNeedTutorial returns false from now on.
				TutorialActivity.setTutorialShown (TutorialActivity.this);

				finish ();
			}
		});

		txtStep = (TextView)findViewById(R.id.txtStep);

		// Shows the restored step and sets the button visibility and progress label to match it.
		setStep (_iStep);
	}

	private void registerReicever () {
		IntentFilter filter = new IntentFilter ();

		filter.addAction (ACTION_CLOSE);

		registerReceiver (_closeReceiver, filter);
	}

	private void unregisterReicever () {
		unregisterReceiver (_closeReceiver);
	}

	@Override
	public void onPause() {
		super.onPause ();
		// Paired with the registration in onResume, so there is one registration per resume and
		// none while paused.
		unregisterReicever ();
	}

	@Override
	public void onResume() {
		super.onResume ();
		registerReicever ();
	}

	/**
	 * Finishes on ACTION_CLOSE without setting a result or saving the shown marker.
	 */
	private BroadcastReceiver _closeReceiver = new BroadcastReceiver () {
		@Override
		public void onReceive (Context context, Intent intent) {
			finish ();
		}
	};

	/**
	 * Requests storage write permission only when it is not granted. Both branches make the same
	 * request with code MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
	 */
	protected static void checkDynamicPermissions (
			Activity activity)
	{
		ContextCompat.checkSelfPermission (
				activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (ContextCompat.checkSelfPermission (
				activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The permission is requested in both cases; the result arrives in onRequestPermissionsResult
			if (ActivityCompat.shouldShowRequestPermissionRationale (
					activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				ActivityCompat.requestPermissions (activity,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PMTProjActivityBase.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
			else
			{
				ActivityCompat.requestPermissions (activity,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PMTProjActivityBase.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// WES_PERMISSION_REQUEST_CODE is passed to showNoPermissionDialog. Coming back still without
		// the permission ends the tutorial with the failure result.
		if (PMTProjActivityBase.WES_PERMISSION_REQUEST_CODE == requestCode
				&& ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
		{
			setResult (TUTORIAL_CHECK_PERMISSION_FAILED);

			finish ();
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			// Only the storage request code is handled; any other code falls through and is
			// ignored.
			case PMTProjActivityBase.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Bounds check on the index before the visible step is told that permission
					// was granted.
					if (0 <= _iStep && _iStep < _arrFragments.length)
					{
						_arrFragments[_iStep].onChangePermission ();
					}
				} else if (0 < permissions.length) {
					// After a denial, a false rationale flag leads to a dialog that passes
					// WES_PERMISSION_REQUEST_CODE, so the return lands in onActivityResult; the
					// dialog's negative button ends the tutorial with the failure result.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
					{
						PMTProjActivityBase.showNoPermissionDialog (this,
								getString (R.string.no_permission_memory),
								PMTProjActivityBase.WES_PERMISSION_REQUEST_CODE,
								new DialogInterface.OnClickListener () {
									@Override
									public void onClick (DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_NEGATIVE) {
											setResult (TUTORIAL_CHECK_PERMISSION_FAILED);

											finish ();
										}
									}
								});
					}
					else
					{
						// A denial that can still be asked again also ends the tutorial with the
						// failure result.
						setResult (TUTORIAL_CHECK_PERMISSION_FAILED);

						finish ();
					}
				}

				break;
			}
		}
	}

	protected void onNext () {
		// Ignored on the last step, which keeps the index below the array length.
		if (_iStep < _arrFragments.length-1)
			setStep (++_iStep);
	}

	protected void onPrev () {
		// Ignored on the first step, which keeps the index at 0 or above.
		if (_iStep > 0)
			setStep (--_iStep);
	}

	/**
	 * step must be between 0 and _arrFragments.length-1; the method swaps in that fragment, saves
	 * the index and updates the controls.
	 */
	protected void setStep (int step) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		if (null != fragmentManager)
		{
			FragmentTransaction ft = fragmentManager.beginTransaction ();
			ft.replace(R.id.content_frame, _arrFragments [step]);
			ft.commit ();

			_iStep = step;

			setTutorialStep (this, _iStep);

			// On the last step, Close takes the place of Next.
			if (_iStep == _arrFragments.length-1)
			{
				btnNext.setVisibility (View.GONE);
				btnClose.setVisibility (View.VISIBLE);
			}
			else
			{
				btnNext.setVisibility (View.VISIBLE);
				btnClose.setVisibility (View.GONE);
			}

			if (_iStep == 0)
				btnPrev.setVisibility (View.GONE);
			else
				btnPrev.setVisibility (View.VISIBLE);

			// The label is one-based: with six fragments, index 0 is shown as step 1 of 6 through
			// the format string.
			txtStep.setText (
					String.format (
						getResources ().getString (R.string.tutorial_progress_format),
						_iStep+1, _arrFragments.length));
		}
	}

	protected void initFragments () {
		// Six steps at indexes 0 to 5, with the offline install step first; TutorialStep_4 and
		// TutorialStep_5 are not included.
		_arrFragments = new TutorialBaseStep [] {
				TutorialStep_InstallOffline.newInstance (),
				TutorialStep_1.newInstance (),
				TutorialStep_2.newInstance (),
				TutorialStep_3.newInstance (),
				TutorialStep_6.newInstance (),
				TutorialStep_7.newInstance ()
		};
	}

	@Override
	public void onBackPressed () {
		// Back asks for confirmation; only the positive choice marks the tutorial shown and
		// finishes, and cancel leaves the current step in place.
		Dialogs.show (
				this,
				new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							TutorialActivity.setTutorialShown (TutorialActivity.this);

							finish ();
						}
					}
				},
				R.string.tutorial_title,
				R.string.tutorial_cancel,
				new int [] {R.string.yes, R.string.cancel});
	}

	private static String getAppVersion (Context context)
	{
		return "2.1.30";
	}

	/**
	 * True until the marker is stored under the current version key; a different version string
	 * gives a new key, so the tutorial is needed again.
	 */
	public static boolean isNeedTutorial (Context context)
	{
		return context.getSharedPreferences (TUTORIAL_SHOWN, Context.MODE_PRIVATE)
				.getInt (getAppVersion (context), 0) != TUTORIAL_SHOWN_VAL;
	}

	public static void setTutorialShown (Context context)
	{
		setTutorialStep (context, TUTORIAL_SHOWN_VAL);
	}

	/**
	 * The marker and the step share one key, so setTutorialShown replaces the saved step; commit
	 * writes synchronously, before any following finish.
	 */
	public static void setTutorialStep (Context context, int iStep)
	{
		context.getSharedPreferences (TUTORIAL_SHOWN, Context.MODE_PRIVATE)
				.edit ().putInt (getAppVersion (context), iStep).commit ();
	}

	public static int getTutorialStep (Context context)
	{
		// Returns 0 when nothing has been saved under this version key.
		return context.getSharedPreferences (TUTORIAL_SHOWN, Context.MODE_PRIVATE)
				.getInt (getAppVersion (context), 0);
	}
}

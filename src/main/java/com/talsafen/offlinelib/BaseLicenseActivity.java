/*
 * Runs the license check before the app proceeds. onCreate builds a PMTLicensePolicy. If the
 * policy already allows access, the app continues at once; otherwise a progress dialog is shown
 * and a checker is started, and it reports back through the licenseValid, licenseInvalid and
 * applicationError callbacks. Each outcome closes the progress dialog and then either continues
 * through licenseAllow or shows a modal error dialog. That dialog can finish the activity, open
 * the store page, or restart the check.
 */
package com.talsafen.offlinelib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.google.android.vending.licensing.a_2;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.f;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BaseLicenseActivity extends PMTProjActivity implements f {

	/**
	 * Shown by startCheckLicense and closed by licenseAllow or showErrorDialog.
	 */
	private 		ProgressDialog 					mDlgLicense			= null;
	/**
	 * Replaced on each check; destroyLicenseChecker releases the previous one first.
	 */
	private     d						mLicenseChecker		= null;
	/**
	 * Created in initLicense; subclasses use it to report server response codes.
	 */
	protected 		PMTLicensePolicy				mPMTPolicy;

	/**
	 * Chooses the second button in the error dialog. OK adds none, OK_BUY adds Buy and OK_RETRY
	 * adds Retry.
	 */
	enum EButtonType {
		OK,
		OK_BUY,
		OK_RETRY
	}

    /**
     * When non-empty, this text is written to a log file each time an error dialog is shown.
     */
    protected String	mLicError = "";

	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate (savedInstanceState);
        initLicense( savedInstanceState );


    }

    protected void initLicense(final Bundle savedInstanceState ) {
		// The policy is built from the salt, the package name and a hash of the device id.
		mPMTPolicy = new PMTLicensePolicy (this, new a_2( PMTUtils.SALT, getPackageName(), PMTUtils.getAndroidIdHash(this) ));

		// If the policy already allows access, no network check runs and the app continues with
		// the saved state.
		if ( !mPMTPolicy.allowAccess() )
			startCheckLicense();
		else
			licenseAllow( savedInstanceState );

	}

	public void startCheckLicense(){

		mDlgLicense	= Dialogs.showProgress(this, R.string.app_name,R.string.license_wait);

		// Releases any checker left from an earlier attempt, for example when Retry is pressed.
		destroyLicenseChecker();

		mLicenseChecker	= new d(this,  mPMTPolicy, getString(R.string.google_play_key) );
		mLicenseChecker.a(this);

	}

	@Override
	public void licenseAllow( final Bundle savedInstanceState ) {
		// The progress dialog is closed before the finishing check, so it does not outlive a
		// finishing activity.
		Dialogs.closeProgress(mDlgLicense);
		if(isFinishing())
			return;
		destroyLicenseChecker();
		// runOnUiThread runs at once when already on the UI thread; otherwise it queues the
		// parent's licenseAllow there.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				BaseLicenseActivity.super.licenseAllow(savedInstanceState);
			}
		});
	}

	@Override
	public void licenseValid(int code) {
		// временная недоступность лицензионного сервиса
		if ( code == 0x123 )
			showErrorDialog(R.string.license_check_inaccessible, EButtonType.OK_RETRY);
		else
			licenseAllow(null);

	}

	@Override
	public void licenseInvalid(int code, String err) {
		mLicError	= err;
		// Example: code 0x231 gives the not-found text with Buy, and code 0x123 gives the
		// inaccessible text with Retry. Every other code shows the generic failure with OK only.
		if ( code == 0x231 )
			showErrorDialog(R.string.license_not_found, EButtonType.OK_BUY);
		else if ( code == 0x123 )
			showErrorDialog(R.string.license_check_inaccessible, EButtonType.OK_RETRY);
		else
			showErrorDialog(R.string.license_check_failed);
	}

	@Override
	public void applicationError(int errorCode) {
		// Only error code 3 offers Buy; every other error shows the generic failure.
		if ( errorCode == 0x003 )
			showErrorDialog(R.string.license_not_found, EButtonType.OK_BUY);
		else
			showErrorDialog(R.string.license_check_failed);
	}


	protected void showErrorDialog(int res) {
		showErrorDialog( getString(res), EButtonType.OK );
	}

	protected void showErrorDialog(int res, EButtonType buttonType ) {
		showErrorDialog( getString(res), buttonType );
	}

	protected void showErrorDialog(final String text, final EButtonType buttonType) {
		Dialogs.closeProgress(mDlgLicense);
		if(isFinishing())
			return;

		// The log is overwritten on each call, not appended. Write failures are ignored, so the
		// dialog still appears.
		if ( mLicError != null && !mLicError.isEmpty() ) {
			try {
				String state = Environment.getExternalStorageState();
				File root = new File(PMTUtils.getExternalFilesDir(this));
				File file = getFilesDir();
				File f = new File(PMTUtils.getExternalFilesDir(this),"promt.log");

				FileOutputStream stream = new FileOutputStream(f, false);

				stream.write(mLicError.getBytes());
				stream.flush();
				stream.close();

			} catch ( Exception e ) {

			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog cannot be cancelled, so the user must press a button, and OK always
				// finishes the activity.
				AlertDialog.Builder dgBuilder = new AlertDialog.Builder(BaseLicenseActivity.this)
						.setTitle(R.string.app_name)
						.setMessage( text )
						.setIcon( R.drawable.main_icon )
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								});

				if ( buttonType == EButtonType.OK_BUY ) {
					dgBuilder.setNegativeButton( R.string.buy,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									try {

										// Opens the market details page for this package. The
										// activity finishes whether or not the launch succeeds.
										String uriStr	= "market://details?id=" + getPackageName();
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
										startActivity(intent);
									} catch ( RuntimeException e ) {
									} finally {
										finish();
									}
								}
							});
				} else if ( buttonType == EButtonType.OK_RETRY ) {
					dgBuilder.setNegativeButton( R.string.retry,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Retry closes the dialog and restarts the check, which shows
									// the progress dialog again.
									dialog.dismiss();
									startCheckLicense();
								}
							});

				}

				dgBuilder.show();

			}
		});
	}

	/**
	 * Calls a() on the checker and clears the field. If a() throws, the exception is swallowed and
	 * the field keeps its old value.
	 */
	public void destroyLicenseChecker (){
		try {
			if (mLicenseChecker != null) {
				mLicenseChecker.a();
                mLicenseChecker = null;
            }
		}catch(Exception e){

		}
	}
}

/*
 * Specializes the shared license screen by replacing its failure handling: an application error is
 * rerouted into licenseInvalid with code 0x231, and licenseInvalid stores the error text and hands
 * control to a separately built checker instead of showing a base dialog. The two checked-as
 * callbacks report a result code to the policy, when one exists, and then either continue into the
 * app or show the failure dialog.
 */
package com.talsafen.offline;

import com.talsafen.offlinelib.BaseLicenseActivity;
import com.samsung.zirconia.b_2;
import com.samsung.zirconia.d;

public class LicenseActivity extends BaseLicenseActivity implements b_2 {

	@Override
	public void applicationError(int errorCode) {
		licenseInvalid(0x231, String.format("applicationError - %d", errorCode));
	}

	@Override
	public void licenseInvalid(int code, String err) {
		mLicError = err;
		d checker = new d(this);
		checker.a(this);
		checker.a(1);
		checker.a(false, false);
	}

	@Override
	public void licenseCheckedAsValid() {
		if (mPMTPolicy != null)
			mPMTPolicy.processServerResponse(256, null);
		licenseAllow(null);

	}

	@Override
	public void licenseCheckedAsInvalid() {
		if (mPMTPolicy != null)
			mPMTPolicy.processServerResponse(561, null);
		showErrorDialog(R.string.license_check_failed);
	}

	@Override
	protected boolean isDeveloperVersion(){
		return false;

	}


}

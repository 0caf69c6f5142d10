/*
 * License policy that keeps the license state under a "licensed" key, as "yes" or "no", in two
 * stores. The current store is wrapped with the helper passed to the constructor. An older file is
 * wrapped with one keyed by the salt, the package name and the device ID. Server responses update
 * only the current store, and reads fall back to the older one when the current store has no
 * value.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.h;
import com.google.android.vending.licensing.i;
import com.google.android.vending.licensing.j;
import com.google.android.vending.licensing.k;
import com.talsafen.promtservicelib.PMTUtils;

public class PMTLicensePolicy implements i
{
	private static final String PREFS_FILE = "com.talsafen.offline.PMTLicensePolicy2";
	private static final String PREFS_FILE_OBSOLETE = "com.talsafen.offline.PMTLicensePolicy";
	private static final String PREF_LICENSED = "licensed";

	private j preferences;
	private j preferencesObsolete;

	public PMTLicensePolicy(Context context,h obfuscator)
	{
		SharedPreferences p=context.getSharedPreferences(PREFS_FILE,Context.MODE_PRIVATE);
		preferences=new j(p,obfuscator);

		SharedPreferences p2=context.getSharedPreferences(PREFS_FILE_OBSOLETE,Context.MODE_PRIVATE);
		// The older file gets its own helper built from fixed inputs, so values saved there can
		// still be read.
		preferencesObsolete=new j(p2,new AESObfuscatorRev1(PMTUtils.SALT,context.getPackageName(),PMTUtils.getUniqueDeviceID(context)));
	}

	@Override
	public void processServerResponse(int response,k rawData)
	{
		// 256: licensed, 561: not licensed
		if(response==256)
		{
			setLicensed(true);
		}
		else if(response==561)
		{
			setLicensed(false);
		}
	}

	@Override
	public boolean allowAccess()
	{
		// Returns true regardless of the stored license state.
		return true;
	}

	private boolean getLicensed()
	{
		// "undef" marks that the current store has no value yet. Only in that case is the older
		// file consulted, and a missing value there defaults to "no".
		String licensed=preferences.b(PREF_LICENSED,"undef");

		if(licensed.equals("undef"))
		{
			licensed=preferencesObsolete.b(PREF_LICENSED,"no");

			return licensed.equals("yes");
		}

		return licensed.equals("yes");
	}

	private void setLicensed(boolean value)
	{
		// Only the current store is updated; the older file is never written.
		String licensed=value?"yes":"no";
		preferences.a(PREF_LICENSED,licensed);
		preferences.a();
	}
}

/*
 * Settings screen built from the offline_preferences XML. The phrasebook-update checkbox is
 * mirrored into PhraseBookHelper. The optional phrasebook entry opens PhraseBookActivity unless
 * traffic-saving mode is on, in which case an alert is shown. The buy entry starts the purchase
 * flow, and the home button closes the screen.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MenuItem;

import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

public class PMTOfflinePreferences extends PMTAppCompatPreferencesActivity implements Preference.OnPreferenceChangeListener
{
	static final String PREF_BUY_FULL_VER		  = "PREF_BUY_FULL_VER";
	static final String PREF_PHRASE_BOOK_UPDATE   = "PREF_PHRASE_BOOK_UPDATE";
	static final String PREF_PHRASE_BOOK   		  = "PREF_PHRASE_BOOK";

	SharedPreferences pref;

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Same preferences file that PMTApplication checks on startup to detect a first run.
		pref=getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",MODE_PRIVATE);

		addPreferencesFromResource(R.xml.offline_preferences);

		// The cast assumes the XML defines this key as a checkbox. A missing key would throw here,
		// unlike the null-checked phrasebook entry below.
		CheckBoxPreference checkPreference=(CheckBoxPreference)findPreference(PREF_PHRASE_BOOK_UPDATE);

		// The initial state comes from PhraseBookHelper, not from the checkbox's own stored value.
		checkPreference.setChecked(PhraseBookHelper.isShowUpdate(this));
		findPreference(PREF_PHRASE_BOOK_UPDATE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue)
				{
					// Returning true also lets the checkbox keep the new value.
					PhraseBookHelper.setShowUpdate(PMTOfflinePreferences.this, (Boolean)newValue);
		            return true;
		        }
			}
		);

		// setting OnPreferenceClickListener

		if (findPreference(PREF_PHRASE_BOOK) != null)
		findPreference(PREF_PHRASE_BOOK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
		        @Override
		        public boolean onPreferenceClick(Preference preference) {

		        	try {
		        		
		        		if (MainActivity.isMinimizeTrafficMode(PMTOfflinePreferences.this)) {
		        			MainActivity.alertEconomyTrafficDialog(PMTOfflinePreferences.this);

		        		} else {
				        	// The result for request code 9998 is ignored, because
				        	// onActivityResult does nothing.
				        	startActivityForResult(
				        			new Intent(PMTOfflinePreferences.this, 
				        						PhraseBookActivity.class)
				        						.putExtra("extraTabIndex", 0),
		        					9998);
		        		}

		        	} catch (RuntimeException e) {
		        		// Runtime errors are only printed, and the click is still reported as
		        		// handled.
		        		e.printStackTrace();
		        	}

		        	return true;
		        }
		    });

		findPreference(PREF_BUY_FULL_VER).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
	        @Override
	        public boolean onPreferenceClick(Preference preference)
	        {
	        	PMTProjActivityBase.buySaleApp(PMTOfflinePreferences.this, 1);

	            return true;
	        }

		});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				// The home button finishes this screen instead of going through the parent menu
				// handling.
				finish();
				return true;
			default:
				break;
			}
		} catch (Exception e) {
			;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference,Object newValue)
	{
		// Returning false makes Android keep the old value for any preference that uses this
		// activity as its change listener.
		return false;
	}
}

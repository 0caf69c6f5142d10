/*
 * Lets the user choose whether the app's data lives in internal storage or on the SD card, showing
 * free space for each and disabling a choice when there is no card or not enough room for the
 * current data folder. Picking the other radio button runs a background availability check. On
 * success it hands off to DataLocationManager.dialogChangeLocation, whose callbacks close the
 * connector before the move, then save the new offline path and restart the connector afterwards.
 * _curLocation is the shared state that remembers the confirmed radio id, so a rejected choice can
 * be rolled back. Steps that need _app are skipped until setApplication is called.
 */
package com.talsafen.offlinelib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.FeedBackSysInfo;

import java.io.File;

public class LocationDialogPreferences extends DialogPreference {
	/**
	 * Holds a radio button id (R.id.locationDevice or R.id.locationCard), not a DataLocation. It
	 * is set when the view is built and changed only in onBeforeChangeLocation, so it is the id a
	 * rejected pick reverts to.
	 */
	int _curLocation = 0;
    /**
     * Every use is null-checked, so without setApplication the connector close/restart and the
     * data-location-changing flag are silently skipped.
     */
    PMTApplication _app = null;

    public LocationDialogPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.location_dialog_preferences);
	}
	
	public void setApplication(PMTApplication app) {
		_app = app;
	}
	
    @Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);    
		
		// With no positive button, the dialog closes through getDialog().dismiss() after a
		// successful move, or when the user cancels it.
		builder.setPositiveButton(null, null);
	}

	@Override
    public View onCreateDialogView() {
    	View view = super.onCreateDialogView();
    	RadioGroup grpLoc = (RadioGroup)view.findViewById(R.id.locationGroup);
    	
    	// Any stored location other than internal is shown as the card choice.
    	if (DataLocationManager.getDataLocation(getContext()) == DataLocationManager.DataLocation.LocationInternal) {
    		_curLocation = R.id.locationDevice;
    		grpLoc.check(R.id.locationDevice);
    	}
    	else {
    		_curLocation = R.id.locationCard;
    		grpLoc.check(R.id.locationCard);    		
    	}
    	
    	TextView txtDevice = (TextView)view.findViewById(R.id.txtDevice);
		String txtValue = getContext().getString(R.string.copy_data_internal_subtitle) + "\n";
		txtValue += getFreeSpaceStr(DataLocationManager.DataLocation.LocationInternal);
		txtDevice.setText(txtValue);
		
		TextView txtCard = (TextView)view.findViewById(R.id.txtCard);
		// The card label starts with the volume root that getExternalSDCardPath trims out of the
		// app data path.
		txtValue = getExternalSDCardPath() + "\n";
		txtValue += getFreeSpaceStr(DataLocationManager.DataLocation.LocationExternal);
		txtCard.setText(txtValue);
		
		// Without a card, the free-space text set just above is replaced and the card button is
		// disabled.
		boolean extexist = DataLocationManager.isExternalSDCardExist(getContext());
		if (!extexist) {
			RadioButton locCard = (RadioButton)view.findViewById(R.id.locationCard);
			locCard.setEnabled(false);
			txtCard.setText(getContext().getString(R.string.copy_data_nosd));
		} else {
			// Only the location not in use is checked for room, by comparing the size of the
			// current data folder with that location's free space.
			DataLocationManager.DataLocation oppositeLoc = (DataLocationManager.getDataLocation(getContext()) == DataLocationManager.DataLocation.LocationInternal)? 
					DataLocationManager.DataLocation.LocationExternal : DataLocationManager.DataLocation.LocationInternal;
			if (!checkFreeSpace(oppositeLoc)) {
				RadioButton locWithoutFreeSpace = (RadioButton)view.findViewById(oppositeLoc == DataLocationManager.DataLocation.LocationExternal?
								   R.id.locationCard : R.id.locationDevice);
				locWithoutFreeSpace.setEnabled(false);
				
				TextView txtWithoutFreeSpace = (TextView)view.findViewById(oppositeLoc == DataLocationManager.DataLocation.LocationExternal?
						   R.id.txtCard : R.id.txtDevice);				
				// The required size is the current data folder in MB as a double, e.g. 157286400
				// bytes gives 150.0.
				String txt = String.format(getContext().getString(R.string.copy_data_nomem), getNeedSpace(oppositeLoc));
				txtWithoutFreeSpace.setText(txt);
			}
		}
		
		
		grpLoc.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Set while the code itself calls group.check to undo a pick, because that call fires
			// this listener again and would otherwise start another check.
			private boolean _lockEvent = false;
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				
				final DataLocationManager.DataLocation loc = getLocation(checkedId);
				
				if (_lockEvent)
					return;
				
				// Re-selecting the remembered button, or the location already stored, starts
				// nothing.
				if (_curLocation != checkedId && loc != DataLocationManager.getDataLocation(getContext())) {
					new AsyncTask<Void, Void, Boolean>() {
						private ProgressDialog _progress = null;
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							_progress = Dialogs.showProgress(getContext());
						}
						@Override
						protected Boolean doInBackground(Void... arg0) {
				
							
							try {
								// Any exception counts as "not available", so the selection is
								// reverted.
								return checkAvailableLocation(loc);
							} catch (Exception e) {
								return false;
							}
						}
						
						@Override
						protected void onPostExecute(Boolean b) {
							super.onPostExecute(b);
							if (_progress != null)
								Dialogs.closeProgress(_progress);
							_progress = null;
							
							if (!b) {
								_lockEvent = true;
								// Restores the last confirmed button while _lockEvent keeps this
								// from re-entering the listener.
								group.check(_curLocation);
								_lockEvent = false;
							}
							else if (b) {
								DataLocationManager.dialogChangeLocation(getContext(), 
										loc, 
										new DataLocationManager.IChangeLocationCB() {
											@Override
											public boolean onBeforeChangeLocation() {
												// The connector is closed and the cached dictionary
												// released before files move. _curLocation only
												// becomes the new id once the move is about to run.
												beforeChangeLocation();
												_curLocation = checkedId;
												if (_app != null)
													_app.setDataLocationChanging(true);
												return true;
											}
											
											@Override
											public void onAfterChangeLocation(boolean success) {
												// The changing flag is cleared whether or not the
												// move succeeded.
												if (_app != null)
													_app.setDataLocationChanging(false);
												
												if (success) {
													// The offline directions root is the new data path
													// plus "/offline".
													OfflineDirectionsController.saveInstalledPath(getContext(),  
																												DataLocationManager.getDataLocationPath(getContext()) + "/offline");
													callChangeListener(DataLocationManager.getDataLocation(getContext()));
													onClick();
													
													getDialog().dismiss();
													// Runs after the dismiss: it restarts the connector
													// and recomputes the dictionary paths for the new
													// location.
													afterChangeLocation();
												}
											}
										},
										new DialogInterface.OnDismissListener() {
											
											@Override
											public void onDismiss(DialogInterface dialog) {
											}
										} );
							}
						}
					}.execute();
					
				}
			}
		});   	
		
		
    	return view;
    }
    
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	/**
	 * Any id other than the two buttons falls back to internal.
	 */
	DataLocationManager.DataLocation getLocation(int checkedId) {
    	if (R.id.locationCard == checkedId)
			return DataLocationManager.DataLocation.LocationExternal;
		else if (R.id.locationDevice == checkedId) 
			return DataLocationManager.DataLocation.LocationInternal;
		else
			return DataLocationManager.DataLocation.LocationInternal;
    }
    
    /**
     * Cuts the path at "Android/data", e.g. "/mnt/sdcard/Android/data/app/files" becomes
     * "/mnt/sdcard/". A path without that segment is returned whole.
     */
    private String getExternalSDCardPath() {
		String path = DataLocationManager.getDataLocationPath(getContext(), DataLocationManager.DataLocation.LocationExternal);
		int pos = path.indexOf("Android/data");
		if (-1 != pos) 
			return path.substring(0, pos);
		
		return path;
    }
    
    /**
     * Divides by 1024 while the value is at least 1024, stopping at GB. For example, 1536 bytes
     * gives "1.50" with the KB string and 3221225472 bytes gives "3.00" with the GB string. The
     * result is placed into copy_data_space.
     */
    private String getFreeSpaceStr(DataLocationManager.DataLocation location) {
		long space =  location == DataLocationManager.DataLocation.LocationExternal? 
				FeedBackSysInfo.getExternalSDFreeSpace(getContext(), DataLocationManager.getDataLocationPath(getContext(), DataLocationManager.DataLocation.LocationExternal)) :
				FeedBackSysInfo.getInternalFreeSpace(getContext());
     
		double dval = space;
		String unit =  null;
		if (dval >= 1024) {
			unit = getContext().getString(R.string.copy_data_kb); 
			dval = dval / 1024;
			if (dval >= 1024) {
				unit = getContext().getString(R.string.copy_data_mb);
				dval = dval / 1024;
				if (dval >= 1024) {
					unit = getContext().getString(R.string.copy_data_gb); 
					dval = dval / 1024;
				}
			}
		}

		String text = getContext().getResources().getString(R.string.copy_data_space);
		// %.2f uses the default locale, so the decimal separator may be a comma.
		String strUnit = String.format("%.2f %s", dval, unit);
		return  String.format(text, strUnit);
	}	
	
	/**
	 * Returns false when a language pack helper action is running. When the target is external, it
	 * also returns false if directions updates are pending. Failures while loading pack details or
	 * checking for updates are only logged, so the move is still allowed. An internal target is
	 * blocked only by a running helper action.
	 */
	protected boolean checkAvailableLocation(DataLocationManager.DataLocation location) {
	    boolean bResult = false;
		
		if (LanguagePackHelper.isHelperStateRunAction()) {
			Dialogs.show(getContext(), null, "", R.string.copy_data_warn_setup,
					new int[]{R.string.cancel});
			
		} else {
	
			if (location == DataLocationManager.DataLocation.LocationExternal) {
				LanguagePackHelper.EContentResult canInstall = LanguagePackHelper.EContentResult.None;
				try {
					LanguagePackHelper.loadDetailsLangPack(getContext(), false, true, true);
				}
	    		catch (Exception e) {
					Log.d(LocationDialogPreferences.class.getCanonicalName(), e.toString());
	    		}
	    			
	    		try {
					canInstall = 
						LanguagePackHelper.checkNeedDirectionsUpdate(getContext());
					Log.d(LocationDialogPreferences.class.getCanonicalName(), "LanguagePackHelper.checkNewLangPack:" + canInstall.toString());
					if (canInstall == LanguagePackHelper.EContentResult.HasUpdates) {
					    Dialogs.show(getContext(), null, "", R.string.copy_data_warn,
					    										new int[]{R.string.cancel});
					    return bResult;
					}
				}
				catch (Exception e) {
					Log.d(LocationDialogPreferences.class.getCanonicalName(), e.toString());
				}
			}
	    		
			bResult = true;
		}
	    return bResult;
	}
	
	/**
	 * Closes the connector, then releases the offline dictionary. Exceptions are swallowed so the
	 * move still goes ahead.
	 */
	protected void beforeChangeLocation() {
		if (_app != null) {
			try {
				_app.getConnector(getContext()).close();
				_app.beforeChangeDataPath();
			}
			catch (Exception e) {
			} 
		}
	}
	
	/**
	 * Restarts the connector and recomputes the dictionary paths from the new external files
	 * directory.
	 */
	protected void afterChangeLocation() {
		if (_app != null) {
			try {
				_app.getConnector(getContext()).restart();
				_app.updateDataLocation();
			}
			catch (Exception e) {
			} 
		}
	}
	
	/**
	 * Size of the current data folder in MB, e.g. 52428800 bytes gives 50.0. It is 0 if reading
	 * the folder throws.
	 */
	private double getNeedSpace(DataLocationManager.DataLocation location) {
		double dval = 0;
		try {
			long size = getFolderSize(new File(DataLocationManager.getDataLocationPath(getContext())));
			dval = ((double)size)/(1024*1024);
		}
		catch (Exception e) {
		}
		
		return dval;
	}
	
	/**
	 * Enough room unless the folder is strictly larger than the free space. An equal size passes,
	 * and a failure while measuring counts as enough room.
	 */
	private boolean checkFreeSpace(DataLocationManager.DataLocation location) {
		long space =  location == DataLocationManager.DataLocation.LocationExternal? 
				FeedBackSysInfo.getExternalSDFreeSpace(getContext(), DataLocationManager.getDataLocationPath(getContext(), DataLocationManager.DataLocation.LocationExternal)) :
				FeedBackSysInfo.getInternalFreeSpace(getContext());
				
		try {
			long size = getFolderSize(new File(DataLocationManager.getDataLocationPath(getContext())));
			if (size > space) 
				return false;
		}
		catch (Exception e) {
		}
		
		return true;
	}
	
	/**
	 * Recursive byte total that returns 0 for a null or missing directory. listFiles returns null
	 * on an I/O error, which makes the loop throw, and both callers catch that.
	 */
	private long getFolderSize(File dir) {
	    long size = 0;
	    
	    if (dir == null || !dir.exists())
	    	return size;
	    
	    for (File file : dir.listFiles()) {
	        if (file != null) {
	            if (file.isFile()) {
	                size += file.length();
	            }
	            else
	                size += getFolderSize(file);
	        }
	    }
	    return size;
	}	
}

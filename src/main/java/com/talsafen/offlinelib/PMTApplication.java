/*
 * Application class that starts analytics and push at startup and owns process-wide static state
 * for the offline dictionary: its two candidate paths, the cached installation and the cached
 * dictionary. The paths come from the external files directory in onCreate and are recomputed by
 * updateDataLocation after a data move. closeOfflineDictionary drops the cached objects so the
 * next getOfflineDictionary rebuilds them from the current paths. It also lazily creates one
 * shared connector and keeps a flag the location dialog sets while data is being moved.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.OfflineDictionary1;
import com.talsafen.promtservicelib.OfflineDictionary1Installation;
import com.talsafen.promtservicelib.OfflineDictionary2;
import com.talsafen.promtservicelib.OfflineDictionary2Installation;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.push.PromtPush;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.util.Map;

public class PMTApplication extends MultiDexApplication
{
	/**
	 * Set in onCreate. getExternalFilesDir reads it, so the static path helpers give nothing
	 * useful before then.
	 */
	private static Context context;

	public boolean isDeveloperVersion()					{ return false; }
	public boolean isNeedAppMetrica()					{ return true; }
	
	/**
	 * Analytics starts only when this is not a developer build and isNeedAppMetrica is true. Any
	 * failure is ignored so startup continues.
	 */
	protected void initAppMetrica() {
		 try {
			 	if(!isDeveloperVersion()) {
			 		
			 		if (isNeedAppMetrica()) {
			 			String meticaId = getResources().getString(R.string.appmetrica_id);
			 			
			 			YandexMetrica.activate(getApplicationContext(), meticaId);
			 			// half an hour, in seconds
			 			YandexMetrica.setSessionTimeout(1800);
		 				// Automatic activity tracking is enabled only on API 14 and above.
		 				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	 						YandexMetrica.enableActivityAutoTracking(this);
			 		}
			 	}
				
		}
		catch (Exception ex) {
		};		
	}
	
	public void EnableStrictMode() {
	}
	
	
	/**
	 * Lock object handed out to callers. This class never synchronizes on it itself.
	 */
	private static Object offlineDictionarySync=new Object();
	
	private static IOfflineDictionaryInstallation offlineDictionaryInstallation;

	private static IOfflineDictionary offlineDictionary;

	// --- Paths ---
	
	private static String externalFilesDir=null;
	private static String offlineDictionary1Path;
	private static String offlineDictionary2Path;
	
	
	@Override
	public void onCreate()
	{	
		// Called both before super.onCreate and again from the posted runnable. It is empty in
		// this class.
		EnableStrictMode();

		super.onCreate();
		
		
		initAppMetrica();
		
		// Must be assigned before the paths below, because getExternalFilesDir reads this field.
		context=getApplicationContext();

		offlineDictionary1Path=getExternalFilesDir()+"/offlineDict.bin";
		offlineDictionary2Path=getExternalFilesDir()+"/offlineDict";
		
		SharedPreferences freePref = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",
    											Context.MODE_PRIVATE);
		Map<String,?> keys = freePref.getAll();
		//Если нет настроек, значит первый запуск приложения и надо удалить все файлы с предыдущей версии
		if (keys.isEmpty()) {
			//файлы удаляем только из внешней памяти
			PMTUtils.deleteDirectory(offlineDictionary2Path);
		}		
		
		// On API 16 and above, this posts to the front of the main queue so the hook runs again
		// before other queued work.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			(new Handler()).postAtFrontOfQueue(new Runnable()
			{
				@Override
				public void run()
				{
					EnableStrictMode();
				}
			});
		}
		initPush();
	}

	protected void initPush() {
		PromtPush.initialize(this);
	}

	public static String getExternalFilesDir()
	{
		return PMTUtils.getExternalFilesDir(context);
	}

	public static IOfflineDictionary getOfflineDictionary()
	{
		// Built lazily from the installation type. If there is no installation or an exception
		// occurs, the field stays null and the next call tries again.
		if(offlineDictionary==null)
		{
			try
			{
				IOfflineDictionaryInstallation offlineDictionaryInstallation=getOfflineDictionaryInstallation();
				
				if(offlineDictionaryInstallation==null)
					return null;
				
				if(offlineDictionaryInstallation instanceof OfflineDictionary1Installation)
				{
					offlineDictionary=new OfflineDictionary1((OfflineDictionary1Installation)offlineDictionaryInstallation);
				}
				else if(offlineDictionaryInstallation instanceof OfflineDictionary2Installation)
				{
					offlineDictionary=new OfflineDictionary2((OfflineDictionary2Installation)offlineDictionaryInstallation);
				}
			}
			catch(Exception e)
			{
			}
		}

		if (offlineDictionary != null) {
			// Applied on every call, not only when the dictionary is created.
			offlineDictionary.enableForvo(PMTActivityHelper.FORVO_ENABLE);
		}
		
		return offlineDictionary;
	}

	/**
	 * The directory format (with config.xml) is preferred over the single .bin file. The result is
	 * cached until closeOfflineDictionary clears it.
	 */
	public static IOfflineDictionaryInstallation getOfflineDictionaryInstallation()
	{
		if(offlineDictionaryInstallation!=null)
			return offlineDictionaryInstallation;
		
		File dir=new File(offlineDictionary2Path);
		
		if(new File(offlineDictionary2Path+"/config.xml").exists())
			offlineDictionaryInstallation=new OfflineDictionary2Installation(dir,context,false);
		
		if(offlineDictionaryInstallation==null)
		{
			File file=new File(offlineDictionary1Path);
			
			if(file.exists())
				offlineDictionaryInstallation=new OfflineDictionary1Installation(file);
		}
		
		// An invalid installation is closed and its files are deleted. The method then returns
		// null, because closeOfflineDictionary clears the field.
		if(offlineDictionaryInstallation!=null && !offlineDictionaryInstallation.isValid())
		{
			closeOfflineDictionary();
			uninstallOfflineDictionary();
		}
		
		return offlineDictionaryInstallation;
	}

	public static void closeOfflineDictionary()
	{
		if(offlineDictionaryInstallation!=null)
		{
			offlineDictionaryInstallation.close();
			offlineDictionaryInstallation=null;
		}
		
		offlineDictionary=null;
	}

	public static String getOfflineDictionary1Path()
	{
		return offlineDictionary1Path;
	}

	public static String getOfflineDictionary2Path()
	{
		return offlineDictionary2Path;
	}

	public static Object getOfflineDictionarySync()
	{
		return offlineDictionarySync;
	}
	
	public static void uninstallOfflineDictionary()
	{
		PMTUtils.deleteDirectory(offlineDictionary1Path);
		PMTUtils.deleteDirectory(offlineDictionary2Path);
	}



	/**
	 * volatile makes the double-checked creation below publish a fully built connector to other
	 * threads.
	 */
	protected volatile IPromtConnector _connector = null;
	protected Object _connLocker = new Object();
	
	public IPromtConnector getConnector(Context context) throws PromtServiceException {
		if (_connector != null)
			return _connector;
		
		synchronized (_connLocker) {
		if (_connector != null)
			return _connector;
		
		if (_connector == null)
    		_connector = new OfflineConnector(context, getString(R.string.app_id), getString(R.string.app_key));
		return _connector;
		}
	}
	
	/**
	 * Recomputes the paths only. Cached dictionary objects must already be released, which
	 * beforeChangeDataPath does before a move.
	 */
	public void updateDataLocation() {
		offlineDictionary1Path = getExternalFilesDir() + "/offlineDict.bin";
		offlineDictionary2Path = getExternalFilesDir() + "/offlineDict";
	}
	
	public void beforeChangeDataPath() {
		closeOfflineDictionary();
	}
	
	boolean _dlc = false;
	public void setDataLocationChanging(boolean val) {
		_dlc = val;
	}
	public boolean isDataLocationChanging() {
		return _dlc;
	}
}

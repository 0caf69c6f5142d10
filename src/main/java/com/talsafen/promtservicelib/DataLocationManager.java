package com.talsafen.promtservicelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Where the application keeps its data (offline directions, dictionaries, phrase book databases
 * and audio, OCR data): in the device memory or on the external storage. The choice is kept in
 * the preferences "PMT_FREE_SHARED_PREF_NAME" under PREF_DATA_LOCATION (the DataLocation name);
 * without it the data is in the device memory.
 *
 * Layout under the root of a location: offline/ (directions), databases/, audio/, ocr/.
 */
public class DataLocationManager {

	private static final String LOG_TAG = DataLocationManager.class.getSimpleName();

	public static final String PREFS_NAME = "PMT_FREE_SHARED_PREF_NAME";
	public static final String PREF_DATA_LOCATION = "PREF_DATA_LOCATION";

	private static final String DIR_INTERNAL = "data";
	private static final String DIR_DATABASES = "/databases";
	private static final String DIR_AUDIO = "/audio";
	private static final String DIR_OCR = "/ocr";

	public enum DataLocation {
		LocationInternal,
		LocationExternal
	}

	public interface IChangeLocationCB {
		/** Called before the move; false cancels it. */
		boolean onBeforeChangeLocation();
		/** Called after the move; on success the new location is already in effect. */
		void onAfterChangeLocation(boolean success);
	}

	private static volatile boolean _inProcess = false;

	/** True while the data is being moved. */
	public static boolean isInProcess() {
		return _inProcess;
	}

	public static DataLocation getDataLocation(Context ctx) {
		String name = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(PREF_DATA_LOCATION, DataLocation.LocationInternal.name());
		try {
			return DataLocation.valueOf(name);
		} catch (IllegalArgumentException e) {
			return DataLocation.LocationInternal;
		}
	}

	private static void setDataLocation(Context ctx, DataLocation location) {
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREF_DATA_LOCATION, location.name()).commit();
	}

	/** The external storage is mounted and gives the application a folder. */
	public static boolean isExternalSDCardExist(Context ctx) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& ctx.getExternalFilesDir(null) != null;
	}

	/** Root folder of the current location. */
	public static String getDataLocationPath(Context ctx) {
		return getDataLocationPath(ctx, getDataLocation(ctx));
	}

	/**
	 * Root folder of a location: a private folder of the device memory, or the application's
	 * files folder on the external storage (named even while the storage is missing).
	 */
	public static String getDataLocationPath(Context ctx, DataLocation location) {
		if (location == DataLocation.LocationExternal) {
			File dir = ctx.getExternalFilesDir(null);
			if (dir == null)
				dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + ctx.getPackageName() + "/files");
			return dir.getAbsolutePath();
		}
		return ctx.getDir(DIR_INTERNAL, Context.MODE_PRIVATE).getAbsolutePath();
	}

	/** Databases folder of the current location (created when missing). */
	public static String getDataBasesDir(Context ctx) {
		File dir = new File(getDataLocationPath(ctx) + DIR_DATABASES);
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static File getDatabasePath(Context ctx, String name) {
		return new File(getDataBasesDir(ctx), name);
	}

	/** Names of the files in the databases folder. */
	public static String[] databaseList(Context ctx) {
		String[] names = new File(getDataBasesDir(ctx)).list();
		return names != null ? names : new String[0];
	}

	/** Deletes a database with its journal files; true when it is gone. */
	public static boolean deleteDatabase(Context ctx, String name) {
		File db = getDatabasePath(ctx, name);
		for (String suffix : new String[] { "-journal", "-wal", "-shm" })
			new File(db.getPath() + suffix).delete();
		db.delete();
		return !db.exists();
	}

	/** Folder of the phrase book audio (pbaudio_<src>_<tgt> folders). */
	public static String getAudioDirectory(Context ctx) {
		return getDataLocationPath(ctx) + DIR_AUDIO;
	}

	public static String getOcrDir(Context ctx) {
		return getDataLocationPath(ctx) + DIR_OCR;
	}

	/**
	 * Moves all data to location behind a progress dialog. cb.onBeforeChangeLocation runs first
	 * (false cancels); the data is copied, the new location stored and the old copy deleted; then
	 * cb.onAfterChangeLocation(success) runs. onDismiss is called when the progress dialog closes.
	 * A failed copy leaves the old location in effect and removes what was copied.
	 */
	public static void dialogChangeLocation(final Context ctx, final DataLocation location,
			final IChangeLocationCB cb, final DialogInterface.OnDismissListener onDismiss) {
		if (_inProcess || location == getDataLocation(ctx))
			return;
		if (cb != null && !cb.onBeforeChangeLocation())
			return;
		_inProcess = true;
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog _progress;

			@Override
			protected void onPreExecute() {
				_progress = Dialogs.showProgress(ctx);
				if (onDismiss != null)
					_progress.setOnDismissListener(onDismiss);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return moveData(ctx, location);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				Dialogs.closeProgress(_progress);
				_inProcess = false;
				if (cb != null)
					cb.onAfterChangeLocation(success);
			}
		}.execute();
	}

	private static boolean moveData(Context ctx, DataLocation location) {
		File from = new File(getDataLocationPath(ctx));
		File to = new File(getDataLocationPath(ctx, location));
		try {
			if (!to.exists() && !to.mkdirs())
				return false;
			String[] names = from.list();
			if (names == null)
				names = new String[0];
			if (!PMTUtils.copyDirectory(from, to, null)) {
				for (String name : names)
					PMTUtils.deleteDirectory(new File(to, name));
				return false;
			}
			setDataLocation(ctx, location);
			for (String name : names)
				PMTUtils.deleteDirectory(new File(from, name));
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "moveData: " + e);
			return false;
		}
	}
}

/*
 * Installs, records and removes offline dictionary files under an offlineDict folder in external
 * storage, and keeps the installed list and dictionary version in the "PromtContent" shared
 * preferences. Installing runs in a fixed order: files are unpacked or downloaded into a temporary
 * folder, bind() stamps each .bin file there, the files are moved or copied into the dictionary
 * folder, and only then are the list and version saved. The stored list holds entries of the form
 * "source_target", the key built by OfflineDirectionInfo.toString. Delete and the file-list
 * filters match those keys, or DictFileInfo names, against the file names in the dictionary
 * folder.
 */
package com.talsafen.content.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.content.R;
import com.talsafen.content.engine.OfflineDictionaryConfigHandler.DictFileInfo;
import com.talsafen.promtservicelib.PMTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineDictionaryController {
	private static final String LOG_TAG = OfflineDictionaryController.class.getSimpleName();
	private static void log(String message) {
		Log.d(LOG_TAG, message);
	}

	/**
	 * Appends the exception text, or a fixed marker when the exception is null, so each failure is
	 * logged as one debug line.
	 */
	private static void log(String msg, Exception e) {
		if(e != null) {
			log(msg.concat(": ").concat(e.toString()));
		} else {
			log(msg.concat(": ").concat("Exception = null"));
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	private static File getFolderDict(Context context) {
		// Every install, delete and lookup in this class goes through this one folder under the
		// path PMTUtils reports.
		String folder_dirs_ext = PMTUtils.getExternalFilesDir(context);
		return new File(folder_dirs_ext.concat("/offlineDict"));
	}

	public static List<String> loadInstalledList(Context context) {
		log("loadInstalledList()");
		List<String> list = null;
		SharedPreferences sPrefs = null;
		String ed_list = null;
		// Returns null both when nothing is stored and on any failure, and callers treat null as a
		// fresh install. Example: the stored value "en_ru|de_ru" is split on the escaped pipe into
		// [en_ru, de_ru].
		try {
			sPrefs = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
			ed_list = sPrefs.getString("PREF_LIST_INSTALLED_DICTS", null);

			if (ed_list != null && !ed_list.isEmpty()) {
				list = new ArrayList<String>();
				list.addAll(Arrays.asList(TextUtils.split(ed_list, "\\|")));
			}
		} catch (Exception e) {
			log("loadInstalledList()", e);
			return null;
		}

		return list;
	}

	public static void saveInstalledList(Context context, List<String> ed_list) {
		log("saveInstalledList()");
		SharedPreferences sPrefs = null;
		try {
			sPrefs = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
			// A null or empty list removes the key instead of storing an empty string, so
			// loadInstalledList then returns null; commit writes synchronously.
			if(ed_list != null && ed_list.size() > 0) {
				sPrefs.edit().putString("PREF_LIST_INSTALLED_DICTS", TextUtils.join("|", ed_list)).commit();
			} else {
				sPrefs.edit().remove("PREF_LIST_INSTALLED_DICTS").commit();
			}
		} catch (Exception e) {
			log("saveInstalledList()", e);
		}
	}

	public static String loadInstalledVersion(Context context) {
		log("loadInstalledVersion()");
		String installedVer = null;
		try {
			SharedPreferences sPrefs = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
			// Gives null when no version is stored or when reading fails.
			installedVer = sPrefs.getString("PREF_DICTS_VERSION", null);
		} catch (Exception e) {
			log("getInstalledVersion()", e);
		}
		return installedVer;
	}

	public static void saveInstalledVersion(Context context, String version) {
		log("saveInstalledVersion(" + version + ")");
		SharedPreferences sPrefs = context.getSharedPreferences("PromtContent", Context.MODE_PRIVATE);
		// A null version removes the key, which delete() uses when the whole folder is wiped.
		if(version != null) {
			sPrefs.edit().putString("PREF_DICTS_VERSION", version).commit();
		} else {
			sPrefs.edit().remove("PREF_DICTS_VERSION").commit();
		}
	}

	public static boolean checkNewVersion(Context context, String currentVersion) {
		boolean hasUpdate = false;
		String installedVersion = loadInstalledVersion(context);
		// An update is reported only when both versions are known, by plain String.compareTo.
		// Example: installed "1.2" against current "1.3" compares negative, so the result is true.
		if(installedVersion != null) {
			if(currentVersion != null) {
				hasUpdate = installedVersion.compareTo(currentVersion) < 0;
			}
		}
		return hasUpdate;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean installInternalDicts(Context context) {
		// Installs the dictionaries bundled in assets and returns false only if a step after
		// unzipping throws; an unzip failure is logged and the install goes on with whatever the
		// temporary folder holds.
		boolean result = true;
		List<String> installedList = null;
		log("installInternalDicts");
		
		File tmp_folder = new File(Const.getFolderDownload(context, 3));
		// The temporary folder must exist before unZip writes into it.
		if(!tmp_folder.exists())
			tmp_folder.mkdirs();
		
		try {
			PMTUtils.unZip(context.getAssets().open("offlineDict2.zip"), tmp_folder.getAbsolutePath());
		} catch (Exception e1) {
			log("installInternalDicts: " + e1.toString());
		}

		// The dictionary info is read before the install so that its version can be stored at the
		// end.
		OfflineDictionaryInfo currentInstalledInfo = LanguagePackHelper.getDictionaryInfo();
		
		try {
			// устанавливаем паролб
			bind(context, tmp_folder);

			File dest_folder = OfflineDictionaryController.getFolderDict(context);
			installedList = OfflineDictionaryController.loadInstalledList(context);

			// With no stored list this is a fresh install, so the whole temporary folder is moved
			// in. Otherwise each file is copied over the existing folder, which keeps the files of
			// dictionaries already installed.
			if(installedList == null) {
				PMTUtils.moveDirectory(tmp_folder, dest_folder);
				installedList = new ArrayList<String>();
			} else {
				File[] files = tmp_folder.listFiles();
				for (File file : files) {
					PMTUtils.copyFile(file, new File(dest_folder, file.getName()));
				}
			}

			List<String> internalDicts = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.ed_internal)));
			String interDir = null;
			for(int i = 0; i < internalDicts.size(); i++) {
				interDir = internalDicts.get(i);
				// Each resource entry is cut to its first two underscore parts so that it matches
				// the "source_target" keys. Example: "en_ru_x" becomes "en_ru". An entry with
				// fewer than two parts throws, and the method then returns false.
				String[] parts = interDir.split("_");
				interDir = String.format("%s_%s", parts[0], parts[1]);
				installedList.add(interDir);
			}
			saveInstalledList(context, installedList);	

			if (currentInstalledInfo != null)
				saveInstalledVersion(context, currentInstalledInfo.getVersionAndURL().getVersion());

		} catch (Exception e) {
			result = false;
			log("install()", e);
		}
		return result;
	}


	public static boolean install(Context context, File tmp_folder, LanguagePackInfo languageItem) {
		// Installs a downloaded pack from tmp_folder and returns false if any step throws. It
		// either replaces the folder when an online update is flagged, or merges the new files
		// into the folder.
		boolean result = true;
		List<String> installedList = null;
		log("install(" + languageItem.toString() + ")");

		try {
			//находим обновление словаря онлайн
			OfflineDictionaryInfo currentInstalledInfo = LanguagePackHelper.getDictionaryInfo();

			boolean hasUpdate = false;
			if (currentInstalledInfo != null)
				hasUpdate = currentInstalledInfo.hasUpdate();

			// устанавливаем паролб
			bind(context, tmp_folder);

			File dest_folder = OfflineDictionaryController.getFolderDict(context);
			installedList = OfflineDictionaryController.loadInstalledList(context);

			// если есть обновление просто заменяем пакет
			if(hasUpdate) {
				// On an update the old folder is wiped and replaced by the new download. The list
				// is then rebuilt from this pack's directions only, so entries for other packs are
				// dropped from it.
				PMTUtils.deleteDirectory(dest_folder);
				PMTUtils.moveDirectory(tmp_folder, dest_folder);
				installedList = null;
				// Clearing the flag stops a later install from wiping the folder again.
				currentInstalledInfo.setUpdate(false);

				List<OfflineDirectionInfo> listODInfo = languageItem.getOfflineDirs();
				for (OfflineDirectionInfo offd : listODInfo) {
					if(offd.hasDictionary()) {
						// The list was reset to null above, so it is created on the first
						// direction that has a dictionary.
						if(installedList == null || !installedList.contains(offd.toString())) {
							if (installedList == null)
								installedList = new ArrayList<String>();	// список установленных словарей
							installedList.add(offd.toString());
						}
					}
				}

				saveInstalledList(context, installedList);

				// иначе необходимо добавить файлы в пакет
			} else {
				// The merge works like installInternalDicts: move everything in on a fresh
				// install, otherwise copy file by file.
				if(installedList == null) {
					PMTUtils.moveDirectory(tmp_folder, dest_folder);					
					installedList = new ArrayList<String>();
				} else {
					File[] files = tmp_folder.listFiles();
					for (File file : files) {
						PMTUtils.copyFile(file, new File(dest_folder, file.getName()));
					}
				}

				List<OfflineDirectionInfo> listODirectionInfo = languageItem.getOfflineDirs();
				for (OfflineDirectionInfo offd : listODirectionInfo) {
					if(offd.hasDictionary()) {
						// The contains check keeps a reinstall from adding the same key twice.
						if(!installedList.contains(offd.toString())) {
							installedList.add(offd.toString());
						}
					}
				}
				saveInstalledList(context, installedList);
			}

			if (currentInstalledInfo != null)
				saveInstalledVersion(context, currentInstalledInfo.getVersionAndURL().getVersion());

		} catch (Exception e) {
			result = false;
			log("install()", e);
		}
		return result;
	}

	public static void delete(Context context, LanguagePackInfo languageItem) {
		// Removes the pack's directions from the stored list. If every stored entry belonged to
		// this pack, the whole folder and the stored version go; otherwise only the files whose
		// names contain one of the pack's keys are deleted. Example: stored [en_ru, de_ru] and a
		// pack holding en_ru give total 2 and deleted 1, so only files whose names contain "en_ru"
		// are deleted.
		if(languageItem == null) 
			return;

		log("delete(" + languageItem.toString() + ")");
		List<String> installedList = loadInstalledList(context);
		// With no stored list, no file is touched.
		if(installedList != null) {
			int count_total = installedList.size();
			int count_deleted = 0;
			boolean isDeleted = false;

			List<OfflineDirectionInfo> listODirectionInfo = languageItem.getOfflineDirs();
			for (OfflineDirectionInfo offd : listODirectionInfo) {
				if(installedList.contains(offd.toString())) {
					isDeleted = installedList.remove(offd.toString());					
					if(isDeleted)
						count_deleted += 1;
				}
			}

			File folder_dict = OfflineDictionaryController.getFolderDict(context);

			// если совпадает количество, то удаляем всю папку словарей
			if(count_total == count_deleted) {
				PMTUtils.deleteDirectory(folder_dict);
				saveInstalledVersion(context, null);
			} else {
				if (folder_dict.exists()) {
					File[] files_list = folder_dict.listFiles();
					for (File f : files_list) {
						for (OfflineDirectionInfo offd : listODirectionInfo) {
							if (f.getName().contains(offd.toString())) {
								f.delete();
								break;
							}
						}
					}
				}
			}
			saveInstalledList(context, installedList);
		}
	}

	// удаляет с исходного список тот для которого уже установлен Offline dict.bin
	public static List<DictFileInfo> getActualListFileInfo(Context context, List<DictFileInfo> listSource) {
		// Removes from listSource, in place, each entry whose file name occurs inside some name in
		// the dictionary folder, and returns the same list. Breaking right after the remove stops
		// the loop over the list it just changed. A missing folder leaves the list as it was.
		if(listSource == null)
			return null;

		File folder_dict = OfflineDictionaryController.getFolderDict(context);
		if(folder_dict.exists()) {
			for(String fName : folder_dict.list()) {
				for(DictFileInfo dfi : listSource) {
					if(fName.contains(dfi.getFileName())) {
						listSource.remove(dfi);
						break;
					}
				}
			}
		}
		return listSource;
	}

	// возвращает список тех файлов для которых у нас уже установлен Offline dict.bin
	public static List<DictFileInfo> getCurrentListFileInfo(Context context, List<DictFileInfo> listSource) {
		if(listSource == null)
			return null;

		// Unlike getActualListFileInfo, this matches whole names ignoring case and collects the
		// matches into a new list, leaving listSource unchanged. A missing folder yields an empty
		// list, while null input yields null.
		List<DictFileInfo> result = new ArrayList<DictFileInfo>();
		File folder_dict = OfflineDictionaryController.getFolderDict(context);
		if(folder_dict.exists()) {
			String[] strListFiles = folder_dict.list();

			for(String fName : strListFiles) {
				for(DictFileInfo dfi : listSource) {
					if(fName.equalsIgnoreCase(dfi.getFileName())) {
						result.add(dfi);
						break;
					}
				}
			} 
		}
		return result;
	}

	@Deprecated
	public static List<String> loadInstalledListOld(Context context, LanguagePackInfo languageItem) {
		log("loadInstalledListOld()");
		// Rebuilds the list from the file names in the folder. The list is saved and returned only
		// once every direction of the pack has a matching file; otherwise the result is null, as
		// it is on failure.
		List<String> cacheList = new ArrayList<String>();
		try {
			File folder_dict = OfflineDictionaryController.getFolderDict(context);
			if(folder_dict.exists()) {
				String[] files_list = folder_dict.list();
				for(String filePath : files_list) {
					for(OfflineDirectionInfo offd : languageItem.getOfflineDirs()) {
						if (filePath.contains(offd.toString())) {
							if (!cacheList.contains(offd.toString()))
								cacheList.add(offd.toString());
							if(cacheList.size() == languageItem.getOfflineDirs().size()) {
								saveInstalledList(context, cacheList);
								return cacheList;
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			log("loadInstalledListOld()", e);
			return null;			
		}

		return null;
	}


	/////////////////////////////////////////////////////////////////////////////////////////	
	// Эмуляция привязки
	private static void bind(Context context, File folder) {
		log("bind()");
		for (File file : folder.listFiles()) {
			SQLiteDatabase db = null;
			try {
				Pattern pt = Pattern.compile(".*\\.bin");
				Matcher match = pt.matcher(file.getName());
				if(match.matches()) {
					db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					if(db != null) {
						db.beginTransaction();
						db.execSQL("CREATE TABLE OPTIONS (name TEXT, value TEXT);");
						ContentValues cv = new ContentValues();
						cv.put("name", "BINDING");
						String text = "This is offline dictionary file " + file.getName();
						String text_enc = PMTUtils.obfuscate(text, context);
						cv.put("value", text_enc);
						db.insert("OPTIONS", null, cv);
						db.setTransactionSuccessful();
						db.endTransaction();
					}
				}
			} catch (Exception e) {
				// файл пропускается
			} finally {
				if (db != null) {
					if (db.inTransaction())
						db.endTransaction();
					db.close();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * проверка является диктом
	 * @param langID
	 * @param dirID
	 */
	public static boolean checkDictByDir(Context context, int langID,  int dirID) {
		// True when the first stored language pack matching langID and dirID has a dictionary
		// state other than None. No match, no stored packs or any exception gives false.
		try {
			List<LanguagePackInfo> list = ContentStore.readLanguagePacks(context, null);
			if(list != null) {
				for (LanguagePackInfo info : list) {
					if(info.isThis(langID, dirID)) {
						return info.getDictionaryState() != ILanguagePack.EContentState.None;
					}
				}
			}
		} catch (Exception e) { }

		return false;
	}
}

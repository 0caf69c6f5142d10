/*
 * Manages offline translation directions kept as one folder per direction under a root path stored
 * in SharedPreferences, which defaults to the external files dir plus "/offline". Installing
 * unpacks the bundled dirs.zip or copies folders from an external pack. installDirection then
 * writes each folder's marker and index files, updateFileDirs rewrites the root "dirs" index, and
 * saveListInstalledDirs stores the same list as one "|"-joined preference. Deleting removes list
 * entries, stored versions and files, and getInstalledDirections merges resource-declared
 * directions with the stored list. Two XML readers localize topic names and language-pack texts
 * for the app language.
 */
package com.talsafen.content.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talsafen.content.R;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.BaseConnector.Template;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static; the only state is the PREF_NAME preferences file and the files under the
 * installed root, so every method reads them fresh.
 */
public class OfflineDirectionsController {
	private static final String LOG_TAG = OfflineDirectionsController.class.getSimpleName();

	private static final String PREF_NAME = "PREF_OFFLINE_DIRECTIONS";
	private static final String PREF_PATH_INSTALLED = "path";
	private static final String PREF_IS_CACHE_DELETE = "isCacheDelete";
	private static final String PREF_INSTALL_DIRECTIONS = "installed";
	/**
	 * Prefix of per-direction version keys: "ver_" + code in the two-argument overloads, "ver_" +
	 * code + "_" + type in the typed ones.
	 */
	private static final String PREF_DIRECTION_VERSION = "ver_";

	/**
	 * The root index and the .sec marker are written as UTF-8, while dicts.inf and topics.ini are
	 * written as Windows-1251.
	 */
	private static final String ENCODING_FILE_DIRS = "UTF-8";
	private static final String ENCODING_FILE_DICTS = "Windows-1251";
	private static final String ENCODING_FILE_TOPICS = "Windows-1251";
	private static final String ENCODING_FILE_SEC = "UTF-8";

	/**
	 * dirs.zip is opened from the app assets; the slash-prefixed names below are appended directly
	 * to a root or direction path, so they must keep their leading slash.
	 */
	private static final String FILE_DIRS_INTERNAL = "dirs.zip";
	private static final String FILE_DIRS = "/dirs";
	public static final String FILE_SEC = "/.sec";
	public static final String FOLDER_DICTS = "/dicts";
	public static final String FOLDER_TOPICS = "/topics";
	/**
	 * deleteDirection's filter returns false for names containing this, and for the dicts and
	 * topics folder names.
	 */
	private static final String FILTER_MAIN = "main.so";
	private static final String FILTER_FILE_DICTS = ".sdc";
	private static final String FILTER_FILE_TOPICS = ".tpi";
	private static final String FILE_DICTS = FOLDER_DICTS + "/dicts.inf";
	private static final String FILE_TOPICS = FOLDER_TOPICS + "/topics.ini";

	/**
	 * Values of the type attribute on child elements of an lp node; updateLangPackDescr maps each
	 * one to a LanguagePackInfo setter.
	 */
	private static final String TYPE_DIR_NAME = "translator.name";
	private static final String TYPE_DIR_DESCR = "translator.desc";
	private static final String TYPE_PB_NAME = "phrasebook.name";
	private static final String TYPE_PB_DESCR = "phrasebook.desc";
	private static final String TYPE_ED_NAME = "dictionary.name";
	private static final String TYPE_ED_DESCR = "dictionary.desc";
	private static final String TYPE_OCR1_NAME = "ocr1.name";
	private static final String TYPE_OCR1_DESCR = "ocr1.desc";
	private static final String TYPE_OCR2_NAME = "ocr2.name";
	private static final String TYPE_OCR2_DESCR = "ocr2.desc";

	private static final String TYPE_LP_NAME = "name";
	private static final String TYPE_LP_DESCR = "desc";

	/**
	 * Element and attribute names read from the two localization XML files.
	 */
	private static final String TAG_LP = "lp";
	private static final String ATTR_LANG = "lang";
	private static final String ATTR_ID = "id";
	private static final String TAG_DIR = "Direction";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NAME = "name";

	/**
	 * Every diagnostic message in the class passes through this method, including those built by
	 * the two-argument overload.
	 */
	private static void log(String message) {
	}

	/**
	 * Appends the exception's toString, or a fixed marker when ex is null, to the message.
	 */
	private static void log(String message, Exception ex) {
		if (ex != null) {
			log(message + ": " + ex.toString());
		} else {
			log(message + ": " + "Exception = null");
		}
	}

	/**
	 * Passing null makes the three-argument overload clear the whole folder before unpacking.
	 */
	public static List<String> installInternalDirections(Context context, File folder) {
		return installInternalDirections(context, folder, null);
	}

	/**
	 * Rebuilds the root index and the stored list from the names currently in folder, renaming ri,
	 * pr and rp to their cross form and dropping duplicates. Deleting /dirs first keeps that
	 * file's own name out of the listing, as long as the delete succeeds.
	 */
	public static void updateDirectionsPatch_V2_0_17(Context context, File folder, List<String> internalDirs) {
		List<String> listDirs = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.dir_internal)));
		for (int i = 0; i < listDirs.size(); i++) {
			String[] dir = listDirs.get(i).split("_");
			listDirs.set(i, String.format("%s%s", Slid.FromRFCPrefix(dir[0]).Prefix(), Slid.FromRFCPrefix(dir[1]).Prefix()));
		}

		// Удаляем старый файл /dirs
		try {
			File file = new File(folder + FILE_DIRS);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception ignored) {

		}

		// Создаем новый массив с перечнем каталогов, исправляя названия функциональных каталогов
		List<String> arrayList = new ArrayList<String>();
		// Every entry name, file or directory, becomes a candidate code.
		String[] files = folder.list();
		for (String item : files) {
			// Same renames as correctDirName: the match ignores case, so "RI" also becomes
			// "ri=re,ei".
			if (item.compareToIgnoreCase("ri") == 0) {
				item = "ri=re,ei";
			} else if (item.compareToIgnoreCase("pr") == 0) {
				item = "pr=pe,er";
			} else if (item.compareToIgnoreCase("rp") == 0) {
				item = "rp=re,ep";
			}

			// The duplicate check is exact and case-sensitive, and runs after the rename.
			int index = arrayList.indexOf(item);
			if (-1 == index) {
				arrayList.add(item);
			}
		}

		// Failures are swallowed; if updateFileDirs throws, the preference list is left as it was.
		try {
			updateFileDirs(folder.getPath(), arrayList);
			saveListInstalledDirs(context, arrayList);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Deletes the folders of the resource-listed directions, unpacks dirs.zip again and rewrites
	 * their marker and index files. It then stores internalDirs as the installed list. Returns
	 * internalDirs, or null if any step outside the per-folder deletes throws.
	 */
	public static List<String> updateInstalledDirections(Context context, File folder, List<String> internalDirs) {
		List<String> listDirs = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.dir_internal)));

		// Entries such as "xx_yy" are split on "_" and each half is mapped through
		// Slid.FromRFCPrefix(...).Prefix(); the two prefixes are concatenated into the folder
		// name.
		for (int i = 0; i < listDirs.size(); i++) {
			String[] dir = listDirs.get(i).split("_");
			listDirs.set(i, String.format("%s%s", Slid.FromRFCPrefix(dir[0]).Prefix(), Slid.FromRFCPrefix(dir[1]).Prefix()));
		}

		// A failed deletion is ignored so that the remaining folders are still removed.
		for (int i = 0; i < listDirs.size(); i++) {
			try {
				PMTUtils.deleteDirectory(folder + "//" + listDirs.get(i));
			} catch (Exception ignored) {
			}
		}

		try {
			PMTUtils.unZip(context.getAssets().open(FILE_DIRS_INTERNAL), folder.getPath());
			for (String item : listDirs) {
				// installDirection resolves paths through loadInstalledPath, not through the
				// folder argument, so both must name the same root for the markers to land in the
				// unpacked folders.
				installDirection(context, item);
			}
			// saveListInstalledDirs rewrites names in the passed list itself, so the returned
			// internalDirs carries those renames.
			saveListInstalledDirs(context, internalDirs);
		} catch (Exception ex) {
			log("updateInternalDirections()", ex);
			internalDirs = null;
		}

		return internalDirs;
	}

	/**
	 * With null internalDirs the whole root is wiped and rebuilt from the archive. Otherwise only
	 * the folders named like bundled directions are replaced, and other folders survive. Returns
	 * the resulting installed list, or null if anything throws.
	 */
	public static List<String> installInternalDirections(Context context, File folder, List<String> internalDirs) {
		List<String> result;
		try {
			// Если список каталогов не передан - заранее очищаем корневую папку
			if (internalDirs == null) {
				PMTUtils.deleteDirectory(folder);
			} else {
				List<String> listDirs = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.dir_internal)));

				for (int i = 0; i < listDirs.size(); i++) {
					String[] dir = listDirs.get(i).split("_");
					listDirs.set(i, String.format("%s%s", Slid.FromRFCPrefix(dir[0]).Prefix(), Slid.FromRFCPrefix(dir[1]).Prefix()));
				}

				// An entry found on disk is removed from internalDirs, so internalDirs ends up
				// holding only codes without a folder; those still lead the result list built
				// below.
				String[] files = folder.list();
				for (String item : files) {
					int index = internalDirs.indexOf(item);
					if (-1 != index) {
						// remove(Object) drops only the first equal element.
						internalDirs.remove(item);
					}

					index = listDirs.indexOf(item);
					if (-1 != index) {
						// A folder named like a bundled direction is deleted so that the archive's
						// copy replaces it.
						PMTUtils.deleteDirectory(folder + "//" + item);
					}
				}

				// The old index is removed so it is not listed as a direction after unpacking.
				File file = new File(folder + FILE_DIRS);
				if (file.exists()) {
					file.delete();
				}
			}

			PMTUtils.unZip(context.getAssets().open(FILE_DIRS_INTERNAL), folder.getPath());

			// Result order: the remaining internalDirs entries first, then each folder entry not
			// yet present.
			result = new ArrayList<String>();
			if (internalDirs != null) {
				result.addAll(internalDirs);
			}
			String[] files = folder.list();
			for (String item : files) {
				int index = result.indexOf(item);
				if (-1 == index)
					result.add(item);
				// Runs for every entry in the folder, not only the new ones, so each of them gets
				// a freshly written .sec marker.
				installDirection(context, item);
			}
			// Any exception in this sequence yields null instead of a partial list.
			updateFileDirs(folder.getPath(), result);
			saveListInstalledDirs(context, result);
		} catch (Exception ex) {
			log("installInternalDirections()", ex);
			result = null;
		}
		return result;
	}

	/**
	 * Copies each of the pack's offline directions from sourceFolder into the installed root,
	 * prepares it and records its version. It then updates the index, the stored list and the
	 * one-shot cache flag, and returns false if anything throws.
	 */
	public static boolean installExternalDirection(Context context, File sourceFolder, LanguagePackInfo lpi) {
		log("installExternalDirection(" + lpi + ")");
		boolean result = false;

		try {
			String pathRoot = loadInstalledPath(context);
			List<String> listDirsInstalled = loadListInstalledDirs(context, false);
			if (listDirsInstalled == null) {
				listDirsInstalled = new ArrayList<String>();
			}

			for (OfflineDirectionInfo odi : lpi.getOfflineDirs()) {
				String code = odi.getDirCode();
				// A direction whose folder is missing under sourceFolder is skipped and is not
				// added to the list.
				File sourceDir = new File(sourceFolder.getPath().concat(File.separator).concat(code));
				if (sourceDir.exists()) {
					File destDir = new File(pathRoot.concat(File.separator).concat(code));

					// An existing destination is wiped first so that no files from an earlier copy
					// remain.
					if (destDir.exists()) {
						PMTUtils.deleteDirectory(destDir, null);
					}

					// mkdirs runs only if the folder is gone, which covers both a fresh install
					// and a completed delete.
					if (!destDir.exists()) {
						destDir.mkdirs();
					}

					// A failed copy is only logged; the marker, index files and version are still
					// written for this direction.
					if (!PMTUtils.copyDirectory(sourceDir, destDir, null)) {
						log("copyDirectory(" + destDir.getName() + ") = false");
					}

					installDirection(context, code);

					// The version is stored under "ver_" + the bare code, before any cross suffix
					// is appended.
					saveVersionDir(context, code, odi.getVersion());

					// For cross packs the list entry becomes "code=cross", the same form that
					// correctDirName gives ri, pr and rp.
					if (lpi.isCross() && odi.getCross() != null) {
						code = code.concat("=").concat(odi.getCross());
					}

					if (!listDirsInstalled.contains(code)) {
						listDirsInstalled.add(code);
					}
				}
			}

			// These three updates run only after every direction has been processed; an exception
			// earlier skips them all.
			updateFileDirs(pathRoot, listDirsInstalled);

			saveListInstalledDirs(context, listDirsInstalled);

			saveIsCacheDelete(context, true);

			result = true;
		} catch (Exception ex) {
			log("installExternalDirection()", ex);
		}

		return result;
	}

	/**
	 * A null context makes this a no-op.
	 */
	private static void saveIsCacheDelete(Context context, boolean isDelete) {
		log("saveIsCacheDelete(" + isDelete + ")");
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			sp.edit().putBoolean(PREF_IS_CACHE_DELETE, isDelete).commit();
		}
	}

	/**
	 * Read-and-clear: a stored true is reset to false here, so only the first caller after an
	 * install or delete sees true.
	 */
	public static boolean loadIsCacheDelete(Context context) {
		log("loadIsCacheDelete()");
		boolean result = false;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			result = sp.getBoolean(PREF_IS_CACHE_DELETE, false);
			if (result) {
				sp.edit().putBoolean(PREF_IS_CACHE_DELETE, false).commit();
			}
		}

		return result;
	}

	/**
	 * Prepares one direction folder under the stored root. It writes a .sec marker built by a
	 * PMTUtils helper from the code and the context. It then generates dicts.inf and topics.ini
	 * where their folders exist, but only when those files are absent, so existing index files are
	 * never overwritten.
	 */
	public static void installDirection(Context context, String code) throws UnsupportedEncodingException {
		log("installDirection(" + code + ")");

		// If loadInstalledPath returns null, concat throws a NullPointerException here.
		String path = loadInstalledPath(context).concat(File.separator).concat(code);

		File descoredPathfile = new File(path + FILE_SEC);
		byte[] byteArray;
		byteArray = PMTUtils.obfuscate(code, context).getBytes(ENCODING_FILE_SEC);
		PMTUtils.writeBytesToFile(descoredPathfile, byteArray);

		File dicts = new File(path + FOLDER_DICTS);
		if (dicts.exists() && dicts.isDirectory()) {
			File dictsFile = new File(path + FILE_DICTS);
			if (!dictsFile.exists()) {
				// Each file whose name contains ".sdc" anywhere gets the next key; for example
				// a.sdc, readme, b.sdc give Dict0=a.sdc and Dict1=b.sdc, in the order File.list
				// returns them.
				String content = "[Dicts]" + "\n";
				int index = 0;
				String[] files = dicts.list();
				for (String item : files) {
					if (item.contains(FILTER_FILE_DICTS)) {
						content += "Dict" + String.valueOf(index) + "=" + item + "\n";
						index++;
					}
				}
				PMTUtils.writeBytesToFile(dictsFile, content.getBytes(ENCODING_FILE_DICTS));
			}
		}

		File topics = new File(path + FOLDER_TOPICS);
		if (topics.exists() && topics.isDirectory()) {
			File topicsFile = new File(path + FILE_TOPICS);
			if (!topicsFile.exists()) {
				// Same scheme for names containing ".tpi": the first gets Topic0, the next Topic1,
				// and so on.
				String content = "[Topics]" + "\n";
				int index = 0;

				String[] files = topics.list();
				for (String item : files) {
					if (item.contains(FILTER_FILE_TOPICS)) {
						content += "Topic" + String.valueOf(index) + "=" + item + "\n";
						index++;
					}
				}
				PMTUtils.writeBytesToFile(topicsFile, content.getBytes(ENCODING_FILE_TOPICS));
			}
		}
	}

	/**
	 * Removes each of the pack's directions from the stored list, deletes its version key and its
	 * files through a filter, then rewrites the index and sets the cache flag. Returns false only
	 * if something outside the per-direction file delete throws.
	 */
	public static boolean deleteDirection(Context context, LanguagePackInfo lpi) {
		log("deleteDirection(" + lpi.getCode() + ")");
		boolean result = false;

		try {
			String pathRoot = loadInstalledPath(context);
			List<String> listDirsInstalled = loadListInstalledDirs(context, false);
			if (listDirsInstalled == null) {
				listDirsInstalled = new ArrayList<String>();
			}

			for (OfflineDirectionInfo odi : lpi.getOfflineDirs()) {
				String code = odi.getDirCode();

				// indexOf(code) == 0 is a prefix test, so a cross entry such as "code=..." also
				// matches; only the first match is removed.
				for (int i = 0; i < listDirsInstalled.size(); i++) {
					if (listDirsInstalled.get(i).indexOf(code) == 0) {
						listDirsInstalled.remove(i);
						break;
					}
				}

				// A null version removes the "ver_" key.
				saveVersionDir(context, code, null);

				try {
					// FOLDER_DICTS.contains(filename) tests whether the name is a substring of
					// "/dicts", so "dicts" matches; the same test applies to topics.
					PMTUtils.deleteDirectory(new File(pathRoot.concat(File.separator).concat(code)), new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return !FOLDER_DICTS.contains(filename) && !FOLDER_TOPICS.contains(filename) && !filename.contains(FILTER_MAIN);
						}
					});
				} catch (Exception ex) {
					log("deleteDirectory()", ex);
				}
			}

			updateFileDirs(pathRoot, listDirsInstalled);

			saveListInstalledDirs(context, listDirsInstalled);

			saveIsCacheDelete(context, true);

			result = true;
		} catch (Exception ex) {
			log("deleteOfflineDirection()", ex);
		}

		return result;
	}

	/**
	 * Корректирует название функционального каталога.
	 */
	private static String correctDirName(String name) {
		// The match ignores case, but the replacement is always lower case; any other name is
		// returned unchanged.
		if (name.compareToIgnoreCase("ri") == 0) {
			name = "ri=re,ei";
		} else if (name.compareToIgnoreCase("pr") == 0) {
			name = "pr=pe,er";
		} else if (name.compareToIgnoreCase("rp") == 0) {
			name = "rp=re,ep";
		}

		return name;
	}

	/**
	 * Writes one "DirN=" line per code after a "[Directions]" header to pathRoot + "/dirs". For
	 * example ["ab","ri"] gives "[Directions]\nDir0=ab\nDir1=ri=re,ei\n".
	 */
	public static void updateFileDirs(String pathRoot, List<String> listDirsInstalled) throws UnsupportedEncodingException {
		String content = "[Directions]" + "\n";
		int index = 0;
		for (String item : listDirsInstalled) {
			content += "Dir" + String.valueOf(index) + "=" + correctDirName(item) + "\n";
			index++;
		}
		PMTUtils.writeBytesToFile(new File(pathRoot.concat(FILE_DIRS)), content.getBytes(ENCODING_FILE_DIRS));
	}

	/**
	 * True when the preferences file has no keys at all, or when reading it throws.
	 */
	public static boolean isPrefEmpty(Context context) {
		boolean result = true;
		try {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			result = sp.getAll().isEmpty();
		} catch (Exception ignored) {
		}

		return result;
	}

	/**
	 * Builds the list in three passes: non-online resource directions first, then stored codes not
	 * already covered, and online resource directions last.
	 */
	public static List<OfflineDirectionInfo> getInstalledDirections(Context context) {
		List<OfflineDirectionInfo> result = new ArrayList<OfflineDirectionInfo>();
		String pathRoot = loadInstalledPath(context);

		String[] directions = context.getResources().getStringArray(R.array.dir_internal);
		String[] versions = context.getResources().getStringArray(R.array.dir_version);

		for (int i = 0; i < directions.length; i++) {
			String from, to;
			// Resource entries have the form "from_to" or "from_to_type"; when the third part is
			// missing, the type is empty.
			String[] dir = directions[i].split("_");
			from = dir[0];
			to = dir[1];
			String type = "";
			if (dir.length > 2)
				type = dir[2];
			if (!type.equalsIgnoreCase("online")) {
				OfflineDirectionInfo odi = new OfflineDirectionInfo(from, to);
				odi.setInternal(true);
				// Internal codes come from the language codes through BaseConnector, not from the
				// Slid prefixes used by the install methods.
				int dir_id = BaseConnector.make_dir_id(PMTUtils.getLangCode(from), PMTUtils.getLangCode(to));
				odi.setDirCode(BaseConnector.getStringDirId(dir_id));
				// versions is indexed in parallel with dir_internal, so both arrays must have the
				// same length and order.
				odi.setVersion(versions[i]);
				// The folder size is divided by 1024 twice, for example 3145728 becomes 3.0.
				odi.setFilesSize((float) FileSystemInfo.getFolderSize(new File(pathRoot.concat(File.separator).concat(odi.getDirCode()))) / 1024 / 1024);
				result.add(odi);
			}
		}

		// true cuts each stored entry to its first two characters, so "ri=re,ei" is compared as
		// "ri".
		List<String> listDirectionCodes = loadListInstalledDirs(context, true);
		if (listDirectionCodes != null) {
			for (String code : listDirectionCodes) {
				boolean isFound = false;

				for (OfflineDirectionInfo odi : result) {
					// A stored code is skipped if an entry above has the same code ignoring case;
					// otherwise it becomes an external direction with its saved version, which is
					// null when none was stored.
					if (odi.getDirCode().equalsIgnoreCase(code)) {
						isFound = true;
						break;
					}
				}

				if (!isFound) {
					int from = Slid.GetSource(code).Id();
					int to = Slid.GetTarget(code).Id();
					OfflineDirectionInfo odi = new OfflineDirectionInfo(PMTUtils.getLangMarker(from), PMTUtils.getLangMarker(to));
					odi.setInternal(false);
					odi.setDirCode(code);
					odi.setVersion(loadVersionDir(context, code));
					odi.setFilesSize((float) FileSystemInfo.getFolderSize(new File(pathRoot.concat(File.separator).concat(odi.getDirCode()))) / 1024 / 1024);
					result.add(odi);
				}
			}
		}

		for (int i = 0; i < directions.length; i++) {
			String from, to;
			String[] dir = directions[i].split("_");
			from = dir[0];
			to = dir[1];
			String type = "";
			if (dir.length > 2)
				type = dir[2];

			// Online entries get a fixed version of "1.0", and their size is still measured from
			// the root folder.
			if (type.equalsIgnoreCase("online")) {
				OfflineDirectionInfo odi = new OfflineDirectionInfo(from, to);
				odi.setInternal(true);
				odi.setOnline(true);
				int dir_id = BaseConnector.make_dir_id(PMTUtils.getLangCode(from), PMTUtils.getLangCode(to));
				odi.setDirCode(BaseConnector.getStringDirId(dir_id));
				odi.setVersion("1.0");
				odi.setFilesSize((float) FileSystemInfo.getFolderSize(new File(pathRoot.concat(File.separator).concat(odi.getDirCode()))) / 1024 / 1024);
				result.add(odi);
			}
		}

		return result;
	}

	/**
	 * Typed variant: the key is "ver_" + code + "_" + type, and any failure is swallowed.
	 */
	public static void saveVersionDir(Context context, String codeDir, String type, String version) {
		try {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			sp.edit().putString(PREF_DIRECTION_VERSION + codeDir + "_" + type, version).commit();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns "" when the key is absent or reading throws.
	 */
	public static String loadVersionDir(Context context, String codeDir, String type) {
		String result = "";
		try {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			result = sp.getString(PREF_DIRECTION_VERSION + codeDir + "_" + type, "");
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Returns false, without touching the preferences, for a null or empty code; a null version
	 * removes the key.
	 */
	public static boolean saveVersionDir(Context context, String codeDir, String version) {
		boolean result = false;
		try {
			if ((codeDir != null) && (!codeDir.equalsIgnoreCase(""))) {
				SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

				if (version != null) {
					sp.edit().putString(PREF_DIRECTION_VERSION + codeDir, version).commit();
				} else {
					sp.edit().remove(PREF_DIRECTION_VERSION + codeDir).commit();
				}

				result = true;
			}

		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Returns null when the code is empty, the key is absent or reading throws.
	 */
	public static String loadVersionDir(Context context, String codeDir) {
		String result = null;
		try {
			if ((codeDir != null) && (!codeDir.equalsIgnoreCase(""))) {
				SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				result = sp.getString(PREF_DIRECTION_VERSION + codeDir, null);
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Rewrites each element of listCodes in place through correctDirName before joining them with
	 * "|", so callers' lists change too; for example ["ab","ri"] is stored as "ab|ri=re,ei". A
	 * null list throws inside the try and is only logged.
	 */
	public static void saveListInstalledDirs(Context context, List<String> listCodes) {
		try {
			// An empty list removes the stored list from preferences.
			if (listCodes.size() > 0) {
				SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				for (int i = 0; i < listCodes.size(); i++) {
					listCodes.set(i, correctDirName(listCodes.get(i)));
				}

				sp.edit().putString(PREF_INSTALL_DIRECTIONS, TextUtils.join("|", listCodes)).commit();
			} else {
				SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				sp.edit().remove(PREF_INSTALL_DIRECTIONS).commit();
			}
		} catch (Exception ex) {
			log("saveListDirs()", ex);
		}
	}

	/**
	 * The split pattern is an escaped regex for a literal "|". An absent or empty value gives null
	 * rather than an empty list, and callers check for that.
	 */
	public static List<String> loadListInstalledDirs(Context context, boolean isLanguageCode) {
		List<String> listResult = null;
		try {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			String languageCodes = sp.getString(PREF_INSTALL_DIRECTIONS, "");
			if (!languageCodes.equalsIgnoreCase("")) {
				listResult = new ArrayList<String>();
				listResult.addAll(Arrays.asList(TextUtils.split(languageCodes, "\\|")));
				if (isLanguageCode) {
					for (int i = 0; i < listResult.size(); i++) {
						listResult.set(i, listResult.get(i).substring(0, 2));
					}
				}
			}
		} catch (Exception ex) {
			log("loadListDirs()", ex);
			listResult = null;
		}
		return listResult;
	}

	/**
	 * Default root used whenever no installed path has been saved.
	 */
	public static String getFolderRoot(Context context) {
		String path = PMTUtils.getExternalFilesDir(context) + "/offline";
		return path;
	}

	public static boolean saveInstalledPath(Context context, String path) {
		boolean result = false;
		try {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			sp.edit().putString(PREF_PATH_INSTALLED, path).commit();
			result = true;
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * An empty stored path falls back to getFolderRoot; the result is null only when reading the
	 * preferences throws.
	 */
	public static String loadInstalledPath(Context context) {
		String result = null;
		try {
			SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			result = sp.getString(PREF_PATH_INSTALLED, "");
			if (result.equalsIgnoreCase("")) {
				result = getFolderRoot(context);
			}
		} catch (Exception ignored) {
			result = null;
		}
		return result;
	}

	/**
	 * The result depends only on whether url is null.
	 */
	public static boolean downloadLocTmplFile(String url) {
		return url != null;
	}

	/**
	 * A local copy of the topic localization; when it exists, updateTopicName reads it instead of
	 * the raw resource.
	 */
	public static File getFileTopicsLoc(Context context) {
		return new File(context.getFilesDir(), "topics_loc.xml");
	}

	/**
	 * Uses the id_loc string resource, falling back to the default locale's language when that is
	 * empty.
	 */
	private static String getAppLang(Context context) {
		String lang;
		lang = context.getResources().getString(R.string.id_loc);
		if (lang.isEmpty())
			lang = Locale.getDefault().getLanguage();
		return lang;
	}

	/**
	 * Parses Direction elements, each with an id and topic children. Each topic has child elements
	 * whose name attribute is a language and whose text is the title. It renames the matching
	 * templates in map to the title in the app language, or in English if there is none, then
	 * sorts every list. Errors are logged and the map is returned as far as it was updated.
	 */
	public static Map<String, ArrayList<BaseConnector.Template>> updateTopicName(Context context, Map<String, ArrayList<BaseConnector.Template>> map,
			int resId) {

		log("updateTopicName()");
		DocumentBuilder db;
		Document dom;
		InputStream is = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded during parsing.
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();

			File file = getFileTopicsLoc(context);
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				is = context.getResources().openRawResource(resId);
			}

			dom = db.parse(is);

			if (dom != null) {
				String language = getAppLang(context);

				NodeList directions = dom.getElementsByTagName(TAG_DIR);
				for (int i = 0; i < directions.getLength(); i++) {
					// Пропускаем узлы, не являющиеся элементами
					Node direction = directions.item(i);
					// Skips non-element nodes, such as whitespace text between elements.
					if (direction != null && direction.getNodeType() != Node.ELEMENT_NODE)
						continue;

					String id_dir = direction.getAttributes().getNamedItem(ATTR_ID).getNodeValue();
					// A Direction absent from map is skipped; Map.get matches the id attribute
					// exactly, including case.
					ArrayList<Template> templates = map.get(id_dir);

					if (templates != null) {
						NodeList topics = direction.getChildNodes();
						for (int j = 0; j < topics.getLength(); j++) {
							Node topic = topics.item(j);
							if (topic != null && topic.getNodeType() != Node.ELEMENT_NODE)
								continue;

							String id_topic = topic.getAttributes().getNamedItem(ATTR_ID).getNodeValue();
							boolean isFind = false;
							String name_en = "";

							NodeList langname = topic.getChildNodes();
							// Entries are scanned in order, remembering any English text as a
							// fallback; the first entry in the app language sets the name and ends
							// the scan, so English entries after it are not read.
							for (int k = 0; k < langname.getLength(); k++) {
								Node item = langname.item(k);
								if (item != null && item.getNodeType() != Node.ELEMENT_NODE)
									continue;

								String lang = item.getAttributes().getNamedItem(ATTR_NAME).getNodeValue();
								String name = item.getTextContent();

								if (lang.equalsIgnoreCase(Slid.English.RFCPrefix()))
									name_en = name;

								if (!language.equalsIgnoreCase(lang))
									continue;

								// Only the first template whose id matches ignoring case is
								// renamed.
								for (Template template : templates) {
									if (template.id.equalsIgnoreCase(id_topic)) {
										template.name = name;
										break;
									}
								}
								isFind = true;
								break;

							}

							// The English fallback applies only when no entry in the app language
							// was found and an English entry appeared before the scan ended.
							if (!isFind && !name_en.isEmpty()) {
								for (Template template : templates) {
									if (template.id.equalsIgnoreCase(id_topic)) {
										template.name = name_en;
										break;
									}
								}
							}
						}
					}
				}
			}

			// Puts templates with id "General" first and orders the rest by name ignoring case; an
			// exception during parsing skips this sort.
			for (ArrayList<Template> templates : map.values()) {
				Collections.sort(templates, new Comparator<BaseConnector.Template>() {
					@Override
					public int compare(Template lhs, Template rhs) {
						if (lhs.id.equalsIgnoreCase("General"))
							return -1;
						else if (rhs.id.equalsIgnoreCase("General"))
							return 1;
						else
							return lhs.name.compareToIgnoreCase(rhs.name);
					}
				});
			}

		} catch (Exception ex) {
			log("updateTopicName()", ex);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ignored) {
			}
		}
		// The same map instance is returned, updated in place.
		return map;
	}

	/**
	 * A local copy of the pack descriptions; when it exists, updateLangPackDescr reads it instead
	 * of R.raw.lp_descr_loc.
	 */
	public static File getFileLpDescrLoc(Context context) {
		return new File(context.getFilesDir(), "lp_descr_loc.xml");
	}

	/**
	 * Applies localized titles and descriptions from lp elements to the matching packs in the
	 * list, in place; parse errors are only logged.
	 */
	public static void updateLangPackDescr(Context context, List<LanguagePackInfo> listLanguagePackInfo) {
		log("updateLangPackDescr()");

		DocumentBuilder db;
		Document dom;
		InputStream is = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();

			File file = getFileLpDescrLoc(context);
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				is = context.getResources().openRawResource(R.raw.lp_descr_loc);
			}

			dom = db.parse(is);

			if (dom != null) {
				String language = getAppLang(context);
				NodeList languagePacks = dom.getElementsByTagName(TAG_LP);

				for (int i = 0; i < languagePacks.getLength(); i++) {
					Node lp = languagePacks.item(i);
					if (lp != null && lp.getNodeType() != Node.ELEMENT_NODE)
						continue;

					// Only lp elements whose lang attribute equals the app language ignoring case
					// are applied, and their id selects the pack.
					String lang = lp.getAttributes().getNamedItem(ATTR_LANG).getNodeValue();
					if (language.equalsIgnoreCase(lang)) {
						String id = lp.getAttributes().getNamedItem(ATTR_ID).getNodeValue();
						LanguagePackInfo lpInfo = getLanguagePackInfo(listLanguagePackInfo, id);
						if (lpInfo != null) {
							NodeList infoLP = lp.getChildNodes();
							for (int j = 0; j < infoLP.getLength(); j++) {
								Node item = infoLP.item(j);
								if (item != null && item.getNodeType() != Node.ELEMENT_NODE)
									continue;

								String type = item.getAttributes().getNamedItem(ATTR_TYPE).getNodeValue();
								String text = item.getTextContent();

								// Each child's type attribute picks the setter; a type that is not
								// recognised is ignored.
								if (type.equalsIgnoreCase(TYPE_LP_NAME))
									lpInfo.setTitle(text);
								else if (type.equalsIgnoreCase(TYPE_LP_DESCR))
									lpInfo.setDescr(text);
								else if (type.equalsIgnoreCase(TYPE_DIR_NAME))
									lpInfo.setDirName(text);
								else if (type.equalsIgnoreCase(TYPE_DIR_DESCR))
									lpInfo.setDirDescr(text);
								else if (type.equalsIgnoreCase(TYPE_PB_NAME))
									lpInfo.setPbName(text);
								else if (type.equalsIgnoreCase(TYPE_PB_DESCR))
									lpInfo.setPbDescr(text);
								else if (type.equalsIgnoreCase(TYPE_ED_NAME))
									lpInfo.setEdName(text);
								else if (type.equalsIgnoreCase(TYPE_ED_DESCR))
									lpInfo.setEdDescr(text);
								else if (type.equalsIgnoreCase(TYPE_OCR1_NAME))
									lpInfo.setOcr1Name(text);
								else if (type.equalsIgnoreCase(TYPE_OCR1_DESCR))
									lpInfo.setOcr1Descr(text);

								if (type.equalsIgnoreCase(TYPE_OCR2_NAME))
									lpInfo.setOcr2Name(text);
								else if (type.equalsIgnoreCase(TYPE_OCR2_DESCR))
									lpInfo.setOcr2Descr(text);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			log("updateLangPackDescr()", ex);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * A case-insensitive linear search by code where the first match wins; returns null for null
	 * inputs or when nothing matches.
	 */
	public static LanguagePackInfo getLanguagePackInfo(List<LanguagePackInfo> listLpis, String code) {
		if (code != null && listLpis != null) {
			for (LanguagePackInfo lpi : listLpis) {
				if (code.equalsIgnoreCase(lpi.getCode())) {
					return lpi;
				}
			}
		}

		return null;
	}
}

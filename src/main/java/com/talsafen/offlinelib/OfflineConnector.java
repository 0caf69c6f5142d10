/*
 * Connects the app's translation layer to a native offline Translator engine, and hands some
 * requests (single words, online-only directions, URLs, pronunciations) to a TranslateRuConnector.
 * The constructor installs or updates language data on first run or after an app version change,
 * checks each installed direction against its ".sec" file, then calls start. start fills the
 * direction and topic lists either from an XML cache in app storage or by querying the engine, and
 * in the second case writes that cache. One static Translator is shared by all instances, engine
 * calls are made under mTransLock, close drops it and getTranslator recreates it on demand. Text
 * goes through _translate, which checks TranslationCache first and stores new offline results
 * there.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.talsafen.promtservicelib.TranslateTextResult;
import com.talsafen.promtservicelib.TranslationCache;
import com.talsafen.services.ClipboardTranslatorOffline;
import com.talsafen.services.InterceptClipboardServiceOffline;
import com.talsafen.translator.Translator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.FormatterClosedException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements IForvoConnector by passing pronunciation lookups to translateRu.
 */
public class OfflineConnector  extends BaseConnector implements IForvoConnector {
		
	/**
	 * Auto-detect direction names. getRealDirName swaps between these two according to whether the
	 * text is mostly Cyrillic.
	 */
	public static final String DIR_AUTO_LANG_RU_EN = "re";
	public static final String DIR_AUTO_LANG_EN_RU = "er";
	
	/**
	 * getCacheFileName prefixes this with the app version name, so a cache written by another app
	 * version is never found and the lists are rebuilt.
	 */
	public static final String CACHE_FILE_NAME = "cacheOM.xml";
	
	protected static final String LOG_TAG = OfflineConnector.class.getSimpleName();
	
	/**
	 * Element and attribute names shared by saveToCache and loadFromCache; renaming any of them
	 * makes existing cache files unreadable, which only forces a rebuild from the engine.
	 */
	private static final String TAG_DIRS = "Directions";
	private static final String TAG_DIR = "Direction";
	private static final String TAG_NAME = "Name";
	private static final String TAG_ID = "id";
	private static final String TAG_TPL = "Template";
	private static final String TAG_FLAGS = "flags";
	
	/**
	 * Process-wide engine instance, created lazily by getTranslator and released by close; read
	 * and replaced only while holding mTransLock.
	 */
	private static Translator mTranslator = null;
	private static final Object mTransLock = new Object();
	
	/**
	 * Online connector, created in the constructor after start. setActiveDirection keeps its
	 * direction in step with this connector's.
	 */
	TranslateRuConnector translateRu;
	
	/**
	 * True only after a word was sent to translateRu; it makes isTranslateOffline return false and
	 * getActiveDirection report translateRu's direction. setActiveDirection and every non-word
	 * translation reset it.
	 */
	private boolean isUseTranslateRu = false;
	
	
	/**
	 * Removes whitespace, then counts Cyrillic characters and returns true once the count reaches
	 * half the remaining length (integer division). Example: "да ok" becomes "даok", length 4,
	 * half 2; the second letter brings the count to 2, so true. Empty text yields false, and a
	 * null input fails inside the try and also yields false.
	 */
	private static boolean isCyrillic(String str) {
		try {
			String string2 = str.replaceAll("\\s*","");
			StringCharacterIterator it = new StringCharacterIterator(string2);
			char ch = it.current();
			int count = 0;
			while (ch != CharacterIterator.DONE) {
				Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
				
				if (Character.UnicodeBlock.CYRILLIC.equals(block)) {
					count++;
					if (count >= string2.length() / 2) {
						return true;
					}
				}
				ch = it.next();
			}
			
		} catch (Exception e) {}
		
		return false;
		
	}
	 
	/**
	 * Appends the error's toString, or a fixed placeholder when the error is null.
	 */
	private void log(String message, Exception error) {
         if (error != null) {
             log(message + ": " + error.toString());
         } else {
             log(message + ": " + "Exception = null");
         }
    }
	 
	/**
	 * Same as the four-argument constructor with push channel registration turned on.
	 */
	public OfflineConnector(Context context, String url, String apikey)  throws PromtServiceException {
		 this(context, url, apikey, true);
	 }

	 public OfflineConnector(Context context, String url, String apikey, boolean isRegisterPush)  throws PromtServiceException {
		 super(context);
		 try {
			 
			 // Existence is read before any mkdirs, so isVersionUpdate below can tell an existing
			 // install from a fresh one.
			 File dirs = new File(OfflineDirectionsController.loadInstalledPath(appContext));
			 boolean isDirExists = dirs.exists();
			 List<String> installedDirs = OfflineDirectionsController.loadListInstalledDirs(appContext, true);
			 
			 // If the package lookup fails these stay empty, and the empty string becomes the
			 // preference key.
			 String versionName = "";
			 String packageName = "";
			 try {
				 PackageManager packageManager = context.getPackageManager();
				 versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
				 packageName = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.packageName;
			 } catch (Exception e) {}
			 
			 // Preferences hold one boolean per app version name; true means data was installed
			 // for that version.
			 SharedPreferences sharedPref = context.getSharedPreferences(DIRS_INSTALLED, Context.MODE_PRIVATE);
			 // The install step runs when no installed list exists, the data folder is missing, or
			 // this version is not yet marked.
			 if ( (installedDirs == null) || !isDirExists || !sharedPref.getBoolean(versionName, false)) {
				 if (!isDirExists) 
					 dirs.mkdirs();

				 // Error 1003 is thrown only when the folder still does not exist after mkdirs and
				 // external storage reports a failure.
				 if (!dirs.exists() && PMTUtils.isExternalStrorageFailed()) {
					 throw new PromtServiceException(1003);					 
				 }
				 
				 
				 // With an installed list, an existing folder and an unmarked version, existing
				 // directions are updated in place; otherwise directions are installed from
				 // internal resources.
				 boolean isVersionUpdate = installedDirs != null && isDirExists && !sharedPref.getBoolean(versionName, false);
				 if (isVersionUpdate) {
					 // A one-time patch gated by the "2.0.17" preference flag and the package
					 // name; the flag is set to false afterwards, so later updates skip it.
					 if (sharedPref.getBoolean(String.valueOf("2.0.17"), false) 
							 && packageName.compareToIgnoreCase("com.talsafen.offline") == 0 ) {
						 OfflineDirectionsController.updateDirectionsPatch_V2_0_17(appContext, dirs, installedDirs);
						 sharedPref.edit().putBoolean("2.0.17", false).commit();
					 }
					 installedDirs = OfflineDirectionsController.updateInstalledDirections(appContext, dirs, installedDirs);
				 }
				 else {
					 installedDirs = OfflineDirectionsController.installInternalDirections(appContext, dirs);
				 }
				 OfflineDictionaryController.installInternalDicts(appContext);
				 PhraseBookHelper.installInternalPhraseBooks(appContext);

				 
				 // Saved so that getTranslator and isNeedInitDlg later read the same path.
				 OfflineDirectionsController.saveInstalledPath(appContext, dirs.getPath());
			 }
			 
			 // Marks this version done, so the next construction skips the install step.
			 if (!sharedPref.getBoolean(versionName, false)) {
				 sharedPref.edit().putBoolean(versionName, true).commit();
			 }
			 
			 
			 // Each installed entry is checked. Only the part before the first "=" names the
			 // folder, e.g. "xx_yy=extra" becomes "xx_yy".
			 for (String dirName1 : installedDirs) {
				 String dirName = dirName1;
				 // check security
				 if (dirName.contains("="))
				 	dirName = dirName.split("=")[0];
				 
				 // Reads the ".sec" file inside that direction's folder.
				 String secuirityXML = PMTUtils.readBytesToFile(new File(dirs.getPath().concat(File.separator)
						 												.concat(dirName).concat(File.separator).concat("/.sec")));
				 String availableXML = PMTUtils.obfuscate(dirName, appContext).toString();
				 if (!availableXML.equals(secuirityXML.toString())) {
					 throw new PromtServiceException(1002, appContext.getString(R.string.offline_module_security_alert));
				 }
			 }
			 
			 // Fills dirs and tpls, from the cache when it loads.
			 start(false);
			 translateRu = new TranslateRuConnector(appContext, url, apikey, false);
			 translateRu.setIsSendRoamingParam(false);
			 
			 // Starts the clipboard interception service with an offline clipboard translator.
			 InterceptClipboardServiceOffline.start(appContext, new ClipboardTranslatorOffline());
			 
			 if (isRegisterPush)
				 LanguagePackHelper.registerPushChannels(appContext);
			 
		 } catch(PromtServiceException e) {
			 // A PromtServiceException is rewrapped; any other failure is logged and mapped to
			 // error 1004 with the init alert text.
			 throw new PromtServiceException(e);
		 } catch (Exception e) {
			 log("this()", e);
			 throw new PromtServiceException(1004, appContext.getString(R.string.offline_module_init_alert));
		 }
	 }

	 
	 @Override
	 public boolean isTranslateOffline() {
		 // False only while the last word translation went through translateRu.
		 return !isUseTranslateRu;
	 }
	 
	 @Override
	 public boolean checkDirVersion(int source, int target) {
		 // Builds the combined direction id from the two language ids and checks it as below.
		 return checkDirVersion(Slid.MakeDirId(Slid.FromId(source), Slid.FromId(target)));
	 }
	 
	 /**
	  * Looks up entries of the form "src_tgt-minVersion" and compares them part by part as numbers,
	  * a missing part counting as zero. Min "2.1" against current "2.1.0" passes, because they are
	  * equal. Only the first matching entry counts. A direction with no entry always passes.
	  */
	 public boolean checkDirVersion(int dirKey) {
		 boolean rez = false;
		 String dirId = Slid.PrefixFromDirId(dirKey); 
		 // Code like "src_tgt" built from the RFC prefixes, matched case-insensitively against the
		 // part of each entry before "-".
		 String strCodeDir = String.format("%s_%s", Slid.GetSource(dirId).RFCPrefix(), Slid.GetTarget(dirId).RFCPrefix());
		 // Version string saved by start through saveVersionDir.
		 String curVersion = OfflineDirectionsController.loadVersionDir(appContext, dirId);
		 String[] versions = appContext.getResources().getStringArray(com.talsafen.content.R.array.min_dir_version);
		 for (String version : versions) {
			 String[] verInfo = version.split("-");
			 if (verInfo[0].equalsIgnoreCase(strCodeDir)) {
				 if ( compareVersions(verInfo[1], curVersion) <= 0) {
					 rez = true;
				 } else {
					 rez = false;
				 } 
				 return rez;
			 }
		 }
		 
		 return true;
	 }
	 
	 /**
	  * Returns -1, 0 or 1 from a part-by-part numeric comparison, counting missing parts as zero.
	  * Example: "1.10" against "1.9" gives 1, because 10 > 9, where a plain string comparison
	  * would rank it lower. If any part is not an integer, it falls back to String.compareTo,
	  * whose result may be any sign and size.
	  */
	 private static int compareVersions(String a, String b) {
		 String[] pa = a.split("\\.");
		 String[] pb = b.split("\\.");
		 try {
			 for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
				 int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
				 int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
				 if (va != vb)
					 return va < vb ? -1 : 1;
			 }
		 } catch (NumberFormatException e) {
			 return a.compareTo(b);
		 }
		 return 0;
	 }
	 
	 @Override
	 public void restart() {
		 log("restart()");
		 start(true);
	 }
	 
	 /**
	  * Creates and initialises the engine with the saved install path on first use. Returns null
	  * only when no engine exists yet and context is null.
	  */
	 private static Translator getTranslator(Context context)
	 {
		 log("getTranslator()");
		 synchronized(mTransLock) {
			 if (null==mTranslator) {
				 if(null==context)
					 return null;

				 mTranslator = new Translator();
				 mTranslator.Initialize(context, OfflineDirectionsController.loadInstalledPath(context));
			 }
			 return mTranslator;
		 }
	 }

	 /**
	  * forceupdate is true from restart and false from the constructor; it decides whether the
	  * cache is used and how version strings are formed.
	  */
	 private void start(boolean forceupdate) {
		 if (!forceupdate)
		 	log("start()");
		 // When the cache-delete flag is set, the cache file is removed and close releases the
		 // engine, so it is initialised again below.
		 if (OfflineDirectionsController.loadIsCacheDelete(appContext)) {
			 File f = new File(appContext.getFilesDir(), getCacheFileName(appContext));
			 if (f.exists())
				 f.delete();
			 
			 // release
			 getTranslator(appContext);
			 close();
		 }
		 
		 // Deletes .so files from the files directory before the engine is fetched.
		 clearMains();
		 Translator translator = getTranslator(appContext);
		 // Fresh containers on every start, so a reload never adds to stale entries.
		 dirs = new ArrayList<BaseConnector.Direction>();
		 tpls = new HashMap<String, ArrayList<BaseConnector.Template>>();
		 // The engine is queried only when forced or when the cache cannot be loaded.
		 if (forceupdate || !loadFromCache(appContext)) {			 
			 
			 List<String> dirs1 = OfflineDirectionsController.loadListInstalledDirs(appContext, true);
				 
			 synchronized(mTransLock) { 
				 for (String dirId : translator.getDirections()) {
					 log("dirName = "+dirId);
					  // Only directions reported by the engine that are also in the installed list
					  // are kept.
					  if (dirs1.contains(dirId)) {
						  int id = -1;
						  // Defaults to "1.0" if the engine call fails. Otherwise BinVersion 2 and
						  // LingVersion 3 give "2.3", plus ".0" on a non-forced start, giving
						  // "2.3.0". compareVersions treats both forms as equal.
						  String version = "1.0";
						  try {
							  Translator.DirVersion dVersion = translator.getDirVersion(dirId); 
							  
							  version = dVersion.BinVersion + "." + dVersion.LingVersion;
						  } catch(Exception e) {
							  log("getDirVersion()", e);
						  }
						  if (!forceupdate)
							  version += ".0";
						  // A topic whose name lookup fails keeps an empty name. If listing topics
						  // fails, a single "general" template is added.
						  ArrayList<Template> tpls1 = new ArrayList<Template>();
						  try {
							  for (String tpl : translator.getTopics(dirId)) {
								  String topicName = "";
								  try {
									  topicName = translator.getTopicName(dirId, tpl);
								  } catch (Exception e) {log("getTopicName()", e);}
								  
								  tpls1.add(new Template(topicName, tpl));
							  }
						  } catch (Exception e) {
							  log("getTopics()", e);
							  tpls1.add(new Template("general", "general"));
						  }
						  
						  // Only positive ids are stored: the version is saved per language pair,
						  // and the direction and its templates are keyed by the id as text.
						  id = getIntDirId(dirId);
						  if (id > 0) {
							  String strSrc = PMTUtils.getLangMarker(getSourceCode(id));
							  String strTar = PMTUtils.getLangMarker(getTargetCode(id));
							  log(id + ": " + strSrc + "_" + strTar + " (" + version + ")");
							  OfflineDirectionsController.saveVersionDir(appContext, strSrc, strTar, version);
							  dirs.add(new BaseConnector.Direction(dirId, Integer.toString(id)));
							  tpls.put(Integer.toString(id), tpls1);
						  }
					  }
				 }
			 }
			 
			 // Online-only directions are added after the offline ones, so both kinds go into the
			 // cache.
			 addOnlineDirs();
			 
			 saveToCache(appContext);

			 // Localised topic and description files are deleted after a rebuild. updateTopicName
			 // below runs on every start, whether the lists were rebuilt or loaded from the cache.
			 try {
				 File f = OfflineDirectionsController.getFileTopicsLoc(appContext);
				 if (f.exists())
					 f.delete();
				 
				 f = OfflineDirectionsController.getFileLpDescrLoc(appContext);
				 if (f.exists())
					 f.delete();
			 
			 } catch (Exception e) {}
			 
		 }
		 try {
			 tpls = OfflineDirectionsController.updateTopicName(appContext, tpls, R.raw.topics_loc);
		 } catch(Exception e) {
			 log("start()", e);
		 }
	}
	
	
	/**
	 * Entries are read as "src_tar" with an optional third part. Only entries whose third part is
	 * "online" (any case) are used; they get FlagOnline and one "general" template.
	 */
	private void addOnlineDirs() {
		String[] onlineDirs = appContext.getResources().getStringArray(com.talsafen.content.R.array.dir_internal);
		for (int i=0; i<onlineDirs.length; i++) {
			String[] parts = onlineDirs[i].split("_");
			String src = parts[0];
			String tar = parts[1];
			String attr = "";
			if (parts.length > 2) 
				attr = parts[2];
			
			if (attr.equalsIgnoreCase("online")) {
				int id = Slid.MakeDirId(Slid.FromRFCPrefix(src), Slid.FromRFCPrefix(tar));
				if (id > 0) {
					Direction dir = new BaseConnector.Direction(Slid.PrefixFromDirId(id), Integer.toString(id));
					dir.setFlags(DirectionFlags.FlagOnline);
					dirs.add(dir);
				}
				
				ArrayList<Template> tpl  = new ArrayList<Template>();
				tpl.add(new Template("general", "general"));
				tpls.put(Integer.toString(id), tpl);
			}
			
		}
		
	}

	@Override
	public void setActiveDirection(int source, int target, boolean isSyncDir) {
		super.setActiveDirection(source, target, isSyncDir);
		isUseTranslateRu = false;
		translateRu.setActiveDirection(source, target, false);
	}

	@Override
	public void setListner(IPromtServiceListener listner) {
		super.setListner(listner);
		// Listener errors from translateRu are ignored.
		try {
			translateRu.setListner(listner);
		} catch (Exception e) {}
	}


	
	@Override
	public Pair<String, Boolean> translateText(String text)  throws PromtServiceException {
		return _translate(text, false);
	}


	@Override
	public Pair<String, Boolean> translateSimple(String text)  throws PromtServiceException {
		return _translate(text, true);
	}
	 
	/**
	 * Clears the cancel flag, then checks the cache, the direction version and the online word
	 * route, and falls back to the engine or an online-only direction.
	 */
	private Pair<String, Boolean> _translate(String text, boolean isSimple)  throws PromtServiceException {
		log("translateText(" + text + ")");
		
		isCanceled = false;
		
		
		try {
			// File requests (@file:, @mst:) skip the cache because their results are output paths.
			// Cache errors are ignored.
			if (text.indexOf("@file:") != 0 && text.indexOf("@mst:") != 0) {
				TranslateTextResult cacheRes = TranslationCache.get(_getActiveDirection(), _getActiveTpl(), text);
				if (cacheRes != null) {
					return new Pair<String, Boolean>(cacheRes.translation, cacheRes.isWord);		 
				}
			}
		} catch (Exception e1) { }
		
		 Pair<Integer, Integer> activeDirection = getActiveDirection();
		 // Fails with 4001 when the installed data is older than the minimum listed for the
		 // direction.
		 if (!checkDirVersion(activeDirection.left, activeDirection.right))
			 throw new PromtServiceException(4001, appContext.getString(R.string.err_need_update_langdata));
		
		 try {
			// real translate
			 String strResLocal = "";
			 // Not for simple requests. A single word goes online when the preference allows it
			 // (it defaults to true) and the service is available. The result is returned without
			 // caching, and any failure falls through to the offline path.
			 if (!isSimple) {
			 	try {
			 		translateRu.setActiveTpl(getActiveTpl());
			 		if (PMTUtils.isWord(text) 
			 				 && Boolean.valueOf(appContext.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
			 				.getBoolean("PREF_NOT_USE_OFFLINE_DICTIONARY", true))
			 				&& translateRu.isServiceAvailable())  {
			 			isUseTranslateRu = true;
			 			return translateRu.translate(normalizeForXML(text), "word");
			 		}
			 	} catch (Exception e) { log("translateText()", e); }
			 }
			 
			 isUseTranslateRu = false;
			 Pair<String, String> res = null;
			 // Polls every 200 ms until an active direction is set; interruptions are ignored.
			 while (_getActiveDirection() == null) {
				 try { Thread.sleep(200); } catch (InterruptedException e) {}
			 }
			 String dirID = getStringDirId(Integer.parseInt(_getActiveDirection()));
			 // Directions with FlagOnline go to translateRu; all others go to the engine.
			 if (getDirection(dirID).flags == DirectionFlags.FlagOnline) {
				Pair<String, Boolean> onlineRes = translateRu.translateText(text);
				res = new Pair<String, String>(onlineRes.left, dirID); 
			 } else {
				 res = translateMultiline(appContext, dirID, text, getActiveTpl(), isSimple);
			 }
			 // A cancelled run returns an empty, uncached result.
			 if (isCanceled)
				 return new Pair<String, Boolean>("", false);
			 strResLocal = res.left;
			 String direction = res.right;
	 		
			 // An empty translation becomes error 1000.
			 if (strResLocal.equalsIgnoreCase("")) {
				 throw new PromtServiceException(1000);
			 }

			 // Passed the resolved direction, which can differ from the requested one for
			 // auto-detect directions.
			 checkDirectionChanged(direction);
			 
			 TranslateTextResult newRes = new TranslateTextResult();
			 newRes.translation = strResLocal; 
			 newRes.isWord = false;
			 newRes.translationDate = new Date();
			 // Stored with isWord false under the active direction and topic.
			 TranslationCache.put(_getActiveDirection(), _getActiveTpl(), text, newRes);
			 
			 return new Pair<String, Boolean>(strResLocal, false);
		} catch (Exception e) {
			log("translateText()", e);
			// Every failure, including PromtServiceException, is logged and wrapped.
			throw new PromtServiceException(e);
		}
	}
	 
	/**
	 * Only the two auto-detect names are resolved; any other value, including null, is returned
	 * unchanged.
	 */
	public static String getRealDirName(String direction, String text) {
		if (direction != null &&
				(direction.equalsIgnoreCase(DIR_AUTO_LANG_EN_RU) 
						|| direction.equalsIgnoreCase(DIR_AUTO_LANG_RU_EN) ))
		 {
			boolean isRu = isCyrillic(text);
			 
			if (isRu)
				direction = DIR_AUTO_LANG_RU_EN;  
			else 
				direction = DIR_AUTO_LANG_EN_RU;
		 }
		 
		 return direction;
	}
	
	/**
	 * Linear search matching the name case-insensitively; returns null when nothing matches.
	 */
	private Direction getDirection(String strDirectionID) {
		for (int i=0; i< dirs.size() ; i++) {
			if (dirs.get(i).name.equalsIgnoreCase(strDirectionID))
				return dirs.get(i);
		}
		
		return null;
	}

	/**
	 * Returns the result text or output path, paired with the direction actually used. Simple
	 * requests keep the given direction without auto-detection.
	 */
	public Pair<String, String> translateMultiline(Context context, String direction, String text, String topic, boolean isSimple) {
		log("translate(" + direction +", \"" + text + "\", " + topic + ")");
		
		String resultDirection = direction;
		
		if (!isSimple) {
			resultDirection = getRealDirName(direction, text);
			 if (resultDirection == null)
				 return null;
		}

		Translator translator = getTranslator(context);

		//  translate file
		if (text != null && (text.indexOf("@file:")==0)) {
			// Output goes beside the input, e.g. "/d/a.txt" in direction "xx" becomes
			// "/d/xx_trans_a.txt".
			String fileUrl = text.substring("@file:".length(), text.length());
			File fin = new File(fileUrl);
			if(fin.exists()) {
				String filePath = String.format("%s/%s_%s_%s", fin.getParentFile().getPath(),
					resultDirection, "trans", fin.getName());
				synchronized(mTransLock) {
					translator.TranslateFile(resultDirection, fileUrl, filePath, null==topic ? "" : topic);
				}
				return new Pair<String, String>(filePath, resultDirection);
			}
		} else if (text != null && (text.indexOf("@mst:")==0)) {
			// Reads the file as UTF-16 line by line and writes "source[{)translation" with CRLF
			// for each line to a sibling ".mst" file. IO errors are logged and the path is still
			// returned.
			String fileUrl = text.substring("@mst:".length(), text.length());
			File fin = new File(fileUrl);
			if(fin.exists()) {
				String filePath = String.format("%s/%s_%s_%s.mst", fin.getParentFile().getPath(),
					resultDirection, "trans", fin.getName());
				OutputStreamWriter out = null;
				BufferedReader input = null;
				try {
					out = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-16");
					input =  new BufferedReader(new InputStreamReader(new FileInputStream(fileUrl), "UTF-16"));
					
					String str;
					synchronized(mTransLock) {
						while ((str = input.readLine()) != null) {
							out.write(String.format("%s[{)%s\r\n", str, translator.TranslateText(resultDirection, str, null==topic ? "" : topic)));					
						}
						
						input.close();
						out.flush();
						out.close();
					}
				}catch (IOException e) {
					Log.d(OfflineConnector.class.getCanonicalName(), "Translate mst error:" + e.getMessage());
				} finally {
					try {
						if (input != null)
							input.close();
					} catch (IOException e) {}
					try {
						if (out != null)
							out.close();
					} catch (IOException e) {}
				}
				return new Pair<String, String>(filePath, resultDirection);
			}
		}
		
		
		// When the named file does not exist, the marker text itself is translated as ordinary
		// lines here.
		StringBuilder builder = new StringBuilder();
		// Lines are translated one by one and rejoined with "\n". Empty lines stay blank, but
		// split drops trailing empty strings. Cancelling mid-way returns an empty string.
		String[] lines = text.split("\n");
		for(int i = 0; i < lines.length; i++) {

			if (isCanceled) {
				builder = new StringBuilder("");
				break;
			}
			
			String sourceSegment = lines[i];
			if(null!=sourceSegment && !sourceSegment.isEmpty()) {
				synchronized(mTransLock) {
					builder.append(translator.TranslateText(resultDirection, sourceSegment, null==topic ? "" : topic));
				}
			}
			if( i<lines.length-1 )
				builder.append("\n");
		}
		return new Pair<String, String>(builder.toString(), resultDirection);
	}
	
	/**
	 * Static single-call variant: always resolves auto-detect directions and translates the whole
	 * text without splitting lines.
	 */
	public static Pair<String, String> translate(Context context, String direction, String text, String topic) {
		log("translate(" + direction +", \"" + text + "\", " + topic + ")");
		String resultDirection = getRealDirName(direction, text);
		 if (resultDirection == null)
			 return null;
		Translator translator = getTranslator(context);
		Pair<String, String> rez = null;
		synchronized(mTransLock) {
			rez = new Pair<String, String>(translator.TranslateText(resultDirection, text, null==topic ? "" : topic), resultDirection);
		}
		
		return rez;
	}

	@Override
	public String tarnslateUrl(String url) throws PromtServiceException {
		log("tarnslateUrl(" + url + ")");
		
		// The URL is XML-normalised and sent online as type "url"; only the result text is
		// returned.
		Pair<String, Boolean> res = translateRu.translate(normalizeForXML(url), "url");
		url = res.left;
		
		return url;
	}

	@Override
	public String getForvo(String word, boolean woman) {
		String strForvo = translateRu.getForvo(word, woman);
		// An empty result or the literal text "null" (any case) becomes "".
		if (strForvo.equalsIgnoreCase("") || strForvo.equalsIgnoreCase("null")) 
			strForvo = "";
		return strForvo;
		
	}
	
	

	@Override
	public Pair<Integer, Integer> getActiveDirection() {
		// Reports the direction of whichever connector served the last request.
		return isUseTranslateRu ? translateRu.getActiveDirection() : super.getActiveDirection();
	}
	

	@Override
	public void close() {
		// Clears and drops the shared engine, then deletes .so files, all under the engine lock.
		synchronized(mTransLock) {
			if(null!=mTranslator) { 
				mTranslator.Clear();
				mTranslator = null;
			}
			
			clearMains();
		}
	}
	
	// delete the .so files from the app files directory
	private void clearMains() {
		File path = appContext.getFilesDir();
		File[] list = path.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathFile) {
				// Accepts names whose last extension is ".so" in any case; names without a dot are
				// rejected.
				String name = pathFile.getName();
				int pos = name.lastIndexOf('.');
				String extMain = ".so";
				if (pos != -1) {
					extMain = name.substring(pos, name.length());
					if (extMain.equalsIgnoreCase(".so"))
						return true;
				}
				
				return false;
			}
		});
		
		// listFiles returns null if the directory cannot be read; individual delete failures are
		// ignored.
		if (list != null) {
			for (File file : list) {
				 try {
					 file.delete();
				 } catch (Exception e) {}
			 }
		}

		
	}

	
	@Override
	public void syncService() {
	}

	/**
	 * Writes one Direction element per direction, with id, name and flags, holding its Template
	 * elements. No whitespace is written between elements, which loadFromCache relies on. Any
	 * failure is swallowed, and a missing cache only makes the next start query the engine.
	 */
	private void saveToCache(Context context) {  
		FileOutputStream outputStream = null;
		log("saveToCache()");
		try {
			StringBuilder sb = new StringBuilder();
			// add xml header
		    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append(String.format("<%s>", TAG_DIRS)); // open <Directions>   								
			for (int i=0; i<dirs.size(); i++) {
				Direction dir = dirs.get(i);
				sb.append(String.format("<%s %s=\"%s\" %s=\"%s\" %s=\"%s\">", TAG_DIR, TAG_ID, dir.id, TAG_NAME, dir.name, TAG_FLAGS, dir.flags)); 
	
				if (tpls.containsKey(dir.id)) {									
					ArrayList<Template> templates = tpls.get(dir.id);
					for (int j=0; j<templates.size(); j++) {
						Template tpl = templates.get(j);
						sb.append(String.format("<%s %s=\"%s\" %s=\"%s\"/>", TAG_TPL, TAG_ID, tpl.id, TAG_NAME, tpl.name));
					}
				}
				sb.append(String.format("</%s>", TAG_DIR));  //close <Direction>   																
			}
			sb.append(String.format("</%s>", TAG_DIRS)); // close <Directions>   								
			
			outputStream = context.openFileOutput(getCacheFileName(context), Context.MODE_PRIVATE);
			outputStream.write(sb.toString().getBytes("utf-8"));
			outputStream.flush();
		} catch (IOException e) { 
		} catch (IllegalFormatException e) {
		} catch (FormatterClosedException e) { 
		} catch (RuntimeException e) { 
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Example: version name "2.1" gives "2.1_cacheOM.xml2"; if the lookup fails the name starts
	 * with "_".
	 */
	private static String getCacheFileName(Context context) {
		String appVersion = "";
		
		try {
			appVersion = context.getPackageManager()
				    .getPackageInfo(context.getPackageName(), 0)
				    .versionName;
		} catch (Exception e1) {}
		
		return String.format("%s_%s2", appVersion, CACHE_FILE_NAME); 
	}
	
	/**
	 * Appends to dirs and tpls and returns true once the file parses, even if it holds no
	 * Direction elements. Flags are read back with DirectionFlags.valueOf from the text
	 * saveToCache wrote. Every child node is taken as a Template.
	 */
	private boolean loadFromCache(Context context) {
		log("loadFromCache()");
		FileInputStream inStream = null;
		boolean r = false;
		try {
			inStream = context.openFileInput(getCacheFileName(context));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			 DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			 Document doc = dBuilder.parse(inStream);
			 if (null != doc) {
				 NodeList nList = doc.getElementsByTagName(TAG_DIR);
				 for (int i=0; i< nList.getLength(); i++) {
					 Node node = nList.item(i);
					 final NamedNodeMap attributes = node.getAttributes();
					 String dirId = attributes.getNamedItem(TAG_ID).getNodeValue();
					 Direction dir = new BaseConnector.Direction(attributes.getNamedItem(TAG_NAME).getNodeValue(), dirId);
					 if (node.getAttributes().getNamedItem(TAG_FLAGS) != null) {
						 dir.setFlags(DirectionFlags.valueOf(node.getAttributes().getNamedItem(TAG_FLAGS).getNodeValue()));
					 }
					 dirs.add(dir);
					 
					 ArrayList<BaseConnector.Template> tplItems = new ArrayList<BaseConnector.Template>();
					 for (int j=0; j<node.getChildNodes().getLength(); j++) {
						 Node tpl = node.getChildNodes().item(j);
						 tplItems.add(new BaseConnector.Template(tpl.getAttributes().getNamedItem(TAG_NAME).getNodeValue(), tpl.getAttributes().getNamedItem(TAG_ID).getNodeValue()));
					 }
					 tpls.put(dirId, tplItems);
				 }
				 r = true;
			 }
		} catch (FileNotFoundException e) {
			r = false;
		} catch (ParserConfigurationException e) {
			r = false;
		} catch (SAXException e) {
			r = false;
		} catch (IOException e) {
			r = false;
		} catch (RuntimeException e) {
			r = false;
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {}
		}
		
		return r;
	}


	/**
	 * Returns true when the cache file is missing, the install folder is missing, or this app
	 * version is not marked as installed. The first two checks are skipped if they throw other
	 * errors.
	 */
	public static boolean isNeedInitDlg(Context context) {
		try {
			FileInputStream inputStream = context.openFileInput(getCacheFileName(context));
			inputStream.close();
		} catch (FileNotFoundException e) {
			return true;
		} catch (IOException e) {
			
		}
		
		try {
			String strDir = OfflineDirectionsController.loadInstalledPath(context);
			File dir = new File(strDir);
			
			if (!dir.exists())
				return true;
		} catch (Exception e) {}
		
		String versionName = "";
		String packageName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
			packageName = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.packageName;
		} catch (Exception e) {}
		 
		SharedPreferences sharedPref = context.getSharedPreferences(DIRS_INSTALLED, Context.MODE_PRIVATE);
		return !sharedPref.getBoolean(versionName, false);
	}
	
	/**
	 * Preferences file shared by the constructor and isNeedInitDlg for the per-version installed
	 * flags.
	 */
	private static final String DIRS_INSTALLED = "dirsInstalled";
	
}

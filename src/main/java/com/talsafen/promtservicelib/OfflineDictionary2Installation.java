/*
 * Represents an offline dictionary installed in a directory. It reads that directory's config.xml
 * once into an OfflineDictionary2Config, wraps each listed file in a FileInfo whose installed flag
 * says whether the file exists on disk, and opens installed databases read-only on demand. Opened
 * databases are cached by file name until close(), which also drops the cached config so the next
 * call rereads config.xml. The higher-level queries (directions, size, files to install or delete)
 * are built on the per-kind lookups, and each lookup checks the disk again.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OfflineDictionary2Installation implements IOfflineDictionaryInstallation {
	File mDirectory;
	Context mContext;
	OfflineDictionary2Config mConfig;
	/**
	 * Holds open databases keyed by file name; this class owns them and only close() closes them.
	 */
	HashMap<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	/**
	 * When true, getDirections restricts its result to the directions named in a resource array.
	 */
	boolean mFilter;
	
	public OfflineDictionary2Installation(File directory, Context context, boolean filter){
		this.mDirectory = directory;
		mContext = context;
		mFilter = filter;
	}
	
	public String getDate() throws Exception{
		return getConfig().getDate();
	}
	
	public String getVersion() throws Exception{
		return getConfig().getVersion();
	}
	
	public String getURL() throws Exception{
		return getConfig().getURL();
	}
	
	/**
	 * Sums the uncompressed sizes of the installed direction files, language files and dictionary
	 * file; files not on disk add nothing.
	 */
	public long getSize() throws Exception{
		long size  = 0;
		for (FileInfo info: listDirectionDBInfo()){
			if (info.installed){
				size += info.size;
			}
		}
		for (FileInfo info: listLanguageDBInfo()){
			if (info.installed){
				size += info.size;
			}
		}
		FileInfo dictInfo = getDictDBInfo();
		if (dictInfo.installed){
			size += dictInfo.size;
		}
		return size;
	}
	
	public ArrayList<DirectionInfo> getDirections() throws Exception {
		ArrayList<DirectionInfo> result = new ArrayList<IOfflineDictionaryInstallation.DirectionInfo>();

		try {
			if (mFilter) {

				// Each entry is split at its first underscore into source and target names. An
				// entry with no underscore makes substring throw, which falls through to the
				// unfiltered listing below.
				String[] availableDirections = mContext.getResources()
					.getStringArray(R.array.dir_internal);
				for (String dirName : availableDirections) {

					String srcLang = dirName.substring(0, dirName.indexOf("_"));
					String tgtLang = dirName.substring(dirName.indexOf("_") + 1);

					for (FileInfo dir : listDirectionDBInfo()) {

						// Resource names are converted with PMTUtils.getLangCode and compared with
						// the manifest's codes. The first matching direction is taken, and
						// resource order sets the order of the result.
						if (PMTUtils.getLangCode(srcLang) == dir.srcLid
							&& PMTUtils.getLangCode(tgtLang) == dir.tgtLid) {
							result.add(new DirectionInfo(dir.srcLid, dir.tgtLid, dir.installed));
							break;
						}

					}

				}

				// Returns here even when nothing matched, which gives an empty list.
				return result;

			}	
		}
		catch(Exception e) {
			e.printStackTrace();
			// On failure the partial filtered list is discarded and every direction in the
			// manifest is returned instead.
			result.clear();
		}
		
		
		for (FileInfo dir : listDirectionDBInfo()) {
			result.add(new DirectionInfo(dir.srcLid, dir.tgtLid, dir.installed));
		}	
		
		return result;
	}
	
	/**
	 * Works like OfflineDictionary2Config.getFiles but keeps only files missing from disk,
	 * deduplicated by name. The dictionary file is appended whether or not it is installed.
	 */
	public ArrayList<IOfflineDictionaryInstallation.FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> directions) 
																throws Exception {
		HashMap<String, FileInfo> infomap = new HashMap<String, FileInfo>();
		ArrayList<IOfflineDictionaryInstallation.FileInfo> infovalues; 
		for (PMTUtils.Direction dir: directions){
			FileInfo info;
			info = getLanguageDBInfo(dir.srcLid);
			if (!info.installed){
				infomap.put(info.fileName, info);
			}
			info = getLanguageDBInfo(dir.tgtLid);
			if (!info.installed){
				infomap.put(info.fileName, info);
			}
			info = getDirectionDBInfo(dir.srcLid, dir.tgtLid);
			if (!info.installed){
				infomap.put(info.fileName, info);
			}
		}
		infovalues = new ArrayList<IOfflineDictionaryInstallation.FileInfo>();
		for (FileInfo info: infomap.values()){
			infovalues.add(info);
		}
		infovalues.add(getDictDBInfo());
		return infovalues;
	}
	
	/**
	 * Always lists the direction file. A language file is added only if no other installed
	 * direction uses that language on either side: deleting en-fr while en-de is installed keeps
	 * en but removes fr.
	 */
	public ArrayList<IOfflineDictionaryInstallation.FileInfo> getFilesToDelete(PMTUtils.Direction direction) 
																throws Exception {

		ArrayList<IOfflineDictionaryInstallation.FileInfo> infos = new ArrayList<IOfflineDictionaryInstallation.FileInfo>();		
		FileInfo dirFile = getDirectionDBInfo(direction.srcLid, direction.tgtLid);

		 boolean deleteSrcLang = true; 
		 boolean deleteTgtLang = true;
		 for(FileInfo dirInfo : listDirectionDBInfo()) {
			 // Other directions are told apart by file name, and only installed ones keep their
			 // languages from deletion.
			 if(dirInfo.installed && !dirInfo.fileName.equals(dirFile.fileName)) {
				 // check if source or target language is in other direction
				 if (dirInfo.srcLid == direction.srcLid || dirInfo.tgtLid == direction.srcLid)
					 deleteSrcLang = false;

				 if (dirInfo.srcLid == direction.tgtLid || dirInfo.tgtLid == direction.tgtLid)
					 deleteTgtLang = false;
			 }
		}

		infos.add(dirFile);
		if(deleteSrcLang)
			infos.add(getLanguageDBInfo(direction.srcLid));
		
		if(deleteTgtLang)
			infos.add(getLanguageDBInfo(direction.tgtLid));

		return infos;
	}
	
	public void close(){
		Iterator<SQLiteDatabase> iterator = databases.values().iterator();
		
		while(iterator.hasNext())
		{
			SQLiteDatabase sqLiteDatabase = iterator.next();
			sqLiteDatabase.close();
		}
		
		databases.clear();
		mConfig = null;
	}
	
	/**
	 * Lazily parses config.xml from the installation directory and caches the result. Any open or
	 * parse error becomes one exception naming the file, and the cache stays empty so the next
	 * call tries again.
	 */
	public OfflineDictionary2Config getConfig() throws Exception{
		if (mConfig == null){
			InputStream is = null;
			try
			{
				File f = new File(mDirectory.getPath().concat("/config.xml"));
				is = new FileInputStream(f);
				mConfig = new OfflineDictionary2Config(is);
			}
			catch (Exception e)
			{
				throw new Exception("Invalid file format: config.xml");
			}
			finally
			{
					if (is != null ){
						is.close();
					}
			}
		}	
		return mConfig;
	}
	
	/**
	 * Returns null when the manifest lists no such language, when its file is absent, or when the
	 * file fails checkBinding.
	 */
	public SQLiteDatabase getLanguageDB(int lid ) throws Exception{
		SQLiteDatabase db = null;
		FileInfo fi = getLanguageDBInfo(lid);
		if (fi != null && fi.installed){
			String fileName = fi.fileName;
			db = getDatabase(fileName);
		}
		
		return db;
	}
	
	public SQLiteDatabase getDirectionDB(int srcLang,int tgtLang ) throws Exception{
		SQLiteDatabase db = null;
		FileInfo fi = getDirectionDBInfo(srcLang, tgtLang);
		if (fi != null && fi.installed){
			String fileName = fi.fileName;
			db = getDatabase(fileName);
		}
		return db;
	}
	
	public SQLiteDatabase getDictDB() throws Exception{
		SQLiteDatabase db = null;
		FileInfo fi = getDictDBInfo();
		if (fi != null && fi.installed){
			String fileName = fi.fileName;
			db = getDatabase(fileName);
		}
		return db;
	}
	
	public FileInfo getDictDBInfo() throws Exception{
		FileInfo fi = null;
		OfflineDictionary2Config.FileInfo fic;
		
		fic = getConfig().getDictDBInfo();
		if (fic != null){
			fi = getFileInfo(fic);
		}
		return fi;
	}
	
	public FileInfo getLanguageDBInfo(int lid) throws Exception{
		FileInfo fi = null;
		OfflineDictionary2Config.FileInfo fic;
		
		fic = getConfig().getLanguageDBInfo(lid);
		if (fic != null){
			fi = getFileInfo(fic);
		}
		return fi;
	}
	
	public ArrayList<FileInfo> listLanguageDBInfo() throws Exception{
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		ArrayList<OfflineDictionary2Config.FileInfo> infos;
		
		infos = getConfig().listLanguageDBInfo();
		for (OfflineDictionary2Config.FileInfo fic: infos){
			result.add(getFileInfo(fic));
		}
		return result;
	}
	
	public FileInfo getDirectionDBInfo(int srcLid, int tgtLid) throws Exception{
		FileInfo fi = null;
		OfflineDictionary2Config.FileInfo fic;
		
		fic = getConfig().getDirectionDBInfo(srcLid, tgtLid);
		if (fic != null){
			fi = getFileInfo(fic);
		}
		return fi;
	}
	
	public ArrayList<FileInfo> listDirectionDBInfo() throws Exception{
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		ArrayList<OfflineDictionary2Config.FileInfo> infos;
		
		infos = getConfig().listDirectionDBInfo();
		for (OfflineDictionary2Config.FileInfo fic: infos){
			result.add(getFileInfo(fic));
		}
		return result;
	}
	
	
	/**
	 * Copies the config record and sets installed from whether the file exists at call time.
	 */
	private FileInfo getFileInfo(OfflineDictionary2Config.FileInfo configFile){
		FileInfo fi = new FileInfo(configFile);
		fi.installed = new File(mDirectory + "//" + fi.fileName).exists();
		
		return fi;
	}
	
	/**
	 * Returns the cached handle if there is one. Otherwise it opens the file read-only without
	 * localized collators and caches it only if it passes checkBinding. Missing or rejected files
	 * give null and are not cached, so they are tried again on the next call.
	 */
	private SQLiteDatabase getDatabase(String fileName){
		SQLiteDatabase db = databases.get(fileName);
			if (db == null){
				File f = new File(mDirectory + "//" + fileName); 
				if (!f.exists()){
					db = null;
				}
				else{
					db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
					if (db != null && !checkBinding(db, f.getName())){
						db.close();
						db = null;
					}
					else if (db != null){
						databases.put(fileName, db);	
					}					
				}
			}
		return db;
	}
	
	/**
	 * Only the directions that getDirections returns are checked, so with the filter on, other
	 * directions don't count; an empty list gives true.
	 */
	public boolean hasAllDirectionsInstalled() throws Exception{
		
		for (DirectionInfo info : getDirections()){
			if (!info.installed){
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the BINDING row of the OPTIONS table and compares its value with a string built from
	 * the file's name and passed through a PMTUtils helper. Because the name is part of that
	 * string, a file stored under a different name fails the check, and a missing row returns
	 * false.
	 */
	private boolean checkBinding(SQLiteDatabase db, String fileName){
		Cursor cursor = db.rawQuery ("SELECT OPTIONS.name, OPTIONS.value FROM OPTIONS WHERE OPTIONS.name = 'BINDING';", new String[0]);
		try {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()){
				String searched = "This is offline dictionary file " + fileName;
				searched = PMTUtils.obfuscate(searched, mContext);
				return searched.equals(cursor.getString(1));
			}
			return false;
		}
		finally {
			cursor.close();
		}
	}

	public boolean isEmpty() throws Exception {
		for (DirectionInfo info : getDirections()){
			if (info.installed){
				return false;
			}
		}
		return true;
	}

	/**
	 * Valid means config.xml can be read and parsed; the parsed config then stays cached.
	 */
	@Override
	public boolean isValid() {
		try{
			getConfig();
		}
		catch (Exception e){
			return false;
		}
		return true;
	}	
	
	/**
	 * Adds an on-disk installed flag to a config record; it stays false until getFileInfo sets it.
	 */
	public static class FileInfo extends OfflineDictionary2Config.FileInfo{
		public boolean installed = false;
		FileInfo(OfflineDictionary2Config.FileInfo src){
			super(src);
		}
		FileInfo(){
		}
	}
	
}

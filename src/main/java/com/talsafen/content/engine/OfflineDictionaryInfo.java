/*
 * Holds the offline dictionary package version and URL, its list of DictFileInfo entries and an
 * update flag that install() reads and clears. Given a language pack, it selects the files that
 * apply to that pack's directions and sums their sizes into the pack.
 */
package com.talsafen.content.engine;

import com.talsafen.content.engine.OfflineDictionaryConfigHandler.DictFileInfo;

import java.util.ArrayList;
import java.util.List;

public class OfflineDictionaryInfo {
	public final static String TYPE_DICTIONARY = "DICTIONARY";
	public final static String TYPE_DIRECTION = "DIRECTION";
	public final static String TYPE_LANGUAGE = "LANGUAGE";

	private VersionAndURL info;
	private List<DictFileInfo> files; 
	private boolean hasUpdate;
	
	public OfflineDictionaryInfo(VersionAndURL info) {
		this.info = info;
	}
	
	public OfflineDictionaryInfo(String ver, String url) {
		info = new VersionAndURL();
		info.setVersion(ver);
		info.setUrl(url);
	}
	
	public boolean hasUpdate() {
		return hasUpdate;
	}
	public void setUpdate(boolean val ) {
		hasUpdate = val;
	}
	public String getURL() {
		// Gives an empty string rather than null when no version info was supplied.
		return info != null ? info.getUrl() : "";
	}

	public VersionAndURL getVersionAndURL() {
		return info;
	}
	
	public void setFiles(List<DictFileInfo> listFiles) {
		files = listFiles;
	}
	
	public List<DictFileInfo> getFiles() {
		return files;
	}
	
	public List<DictFileInfo> getFiles(LanguagePackInfo packitem) {
		// DICTIONARY files are added once for any pack. A DIRECTION file is added for each
		// direction with the same source and target. A LANGUAGE file is added once per direction
		// whose source is the file's language, so it can appear more than once. The result is null
		// when the pack, its directions or the files are missing.
		if(packitem == null)
			return null;
		
		List<DictFileInfo> lines = null;
		List<OfflineDirectionInfo> listOfflineDir = packitem.getOfflineDirs();
		if(listOfflineDir != null && files != null) {	
			lines = new ArrayList<DictFileInfo>();
			for(DictFileInfo dfi :  files) {
				if(dfi.getFileType().equalsIgnoreCase(OfflineDictionaryInfo.TYPE_DICTIONARY)) {
					lines.add(dfi);
					continue;
				}
				for(OfflineDirectionInfo offd : listOfflineDir) {
					if(dfi.getFileType().equalsIgnoreCase(OfflineDictionaryInfo.TYPE_DIRECTION)) {
						if(offd.getSource().equalsIgnoreCase(dfi.getLangSrc()) &&
								offd.getTarget().equalsIgnoreCase(dfi.getLangTgt())) {
							lines.add(dfi);
						}
						continue;
					} else if (dfi.getFileType().equalsIgnoreCase(OfflineDictionaryInfo.TYPE_LANGUAGE)) {
						if(offd.getSource().equalsIgnoreCase(dfi.getLang())) {
							lines.add(dfi);
						}
					}
				}
			}
		}
		return lines;
	}

	/**
	 * заполняет словари размером
	 */
	public boolean loadInfo(LanguagePackInfo packitem) {
		// Returns false and leaves the pack untouched unless at least one DIRECTION file matches a
		// direction. It also marks each matching direction as having a dictionary.
		if(files == null || packitem == null)
			return false;
			
		List<OfflineDirectionInfo> listOfflineDir = packitem.getOfflineDirs();
		if(listOfflineDir == null)
			return false;

		boolean hasDictionary = false;
		float fTotalSize   = 0;
		float fTotalZipped = 0;
		int iSizeOfDirs    = listOfflineDir.size();
		for(DictFileInfo dfi :  files) {
			if(dfi.getFileType().equalsIgnoreCase(OfflineDictionaryInfo.TYPE_DICTIONARY)) {
				// Shared DICTIONARY files are split evenly across directions. Example: size 30
				// across 3 directions adds 10. Zipped sizes are divided by 1048576 (1024×1024),
				// while raw sizes are summed as they are.
				fTotalSize += (dfi.getFileSize() / iSizeOfDirs);
				fTotalZipped += ((dfi.getZipFileSize() / 1048576f) / iSizeOfDirs);
				continue;
			}
			for(OfflineDirectionInfo offd : listOfflineDir) {
				if(dfi.getFileType().equalsIgnoreCase(OfflineDictionaryInfo.TYPE_DIRECTION)) {
					if(offd.getSource().equalsIgnoreCase(dfi.getLangSrc()) &&
							offd.getTarget().equalsIgnoreCase(dfi.getLangTgt())) {
						fTotalSize += (dfi.getFileSize());
						fTotalZipped += ((dfi.getZipFileSize() / 1048576f));
						// The assignment sets both the local flag and the direction's flag.
						offd.setDictionary(hasDictionary = true);
					}
					continue;
				} else if (dfi.getFileType().equalsIgnoreCase(OfflineDictionaryInfo.TYPE_LANGUAGE)) {
					if(offd.getSource().equalsIgnoreCase(dfi.getLang())) {
						fTotalSize += dfi.getFileSize();
						fTotalZipped += ((dfi.getZipFileSize() / 1048576f));
					}
				}
			}
		}
		if (hasDictionary) {
			packitem.setEdFilesSize(fTotalSize);
			packitem.setEdZipFilesSize(fTotalZipped);
			return true;
		}
		
		return false;
	}
}

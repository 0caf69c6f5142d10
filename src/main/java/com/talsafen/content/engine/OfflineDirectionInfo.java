/*
 * Describes one offline translation direction, a source and target language pair, with flags for
 * internal, online, dictionary and update state, plus version, URL, code and attached file,
 * phrasebook and OCR data. Sizes come from the attached file list when one is set, otherwise from
 * the stored values. toString gives the "source_target" key that the controller stores and looks
 * for in file names. equals also copies the other object's internal flag and derives hasUpdates
 * from the versions.
 */
package com.talsafen.content.engine;

import android.content.res.Resources;

import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.PMTUtils.Direction;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.ArrayList;
import java.util.List;

public class OfflineDirectionInfo implements IOfflineDirection {
	private boolean isInternal      = false;	
	private boolean hasUpdates      = false;
	private boolean hasDictionary   = false;
	private boolean isOnline        = false;
	private String  source;
	private String  target;
	private String 	cross;
	private String 	version;
	private String 	url;
	private String dirCode;
	
	private float filesSize   = 0;
	private long filesZipSize = 0; 
	private List<FileInfo> files;
	private Direction dir;
	private PhraseBookInfo phrasebook = null;
	private OcrLanguageData ocrData   = null;

	//////////////////////////////////////////////////////////
	public OfflineDirectionInfo(String src, String trg) {
		this.dir = new Direction(src, trg);
		this.source = src;
		this.target = trg;
	}

	public String getUrl() { return this.url; }
	public void setUrl(String value) { this.url = value; }	
	
	public List<FileInfo> getFilesByType(String fileType) {
		// Types are matched exactly, case included, and null is returned instead of an empty list
		// when nothing matches.
		List<FileInfo> files = new ArrayList<FileInfo>();
		if (this.files != null)
			for(FileInfo file : this.files) {
				if (file.getFileType().equals(fileType)) { 
					files.add(file);
				}
			}
			
		if (files.size() == 0){
			return null;
		} else {
			return files;
		}
	}
	
	public void setFilesSize(float value) {
		this.filesSize = value;	
	}
	
	public void setFilesZipSize(long value) {
		this.filesZipSize = value;
	}
	
	public float getFilesSize() {
		// Once a file list is set, it overrides the value from setFilesSize.
		if(files != null) {
			float size = 0;
			for (FileInfo file : files) {
				size += file.getFileSize();
			}
			return size;
		}		
		return filesSize;
	}
	
	public long getZipFilesSize() {
		if(files != null) {
			long size = 0;
			for (FileInfo file : files) {
				size += file.getZipFileSize();
			}
			return size;
		}
		return filesZipSize; 
	}
	
	/////////////////////////////////////////////////////////////////
	public void setFiles(List<FileInfo> files) {
		this.files = files;
	} 
	
	public List<FileInfo> getFiles() {
		return files;
	}
	
	public OcrLanguageData getOcrData() {
		return ocrData;
	}

	public void setOcrData(OcrLanguageData ocrData) {
		this.ocrData = ocrData;
	}
	
	public PhraseBookInfo getPhraseBook() {
		return phrasebook;
	}
	
	public void setPhraseBook(PhraseBookInfo phrasebook) {
		this.phrasebook = phrasebook;
	}
	
	public boolean hasUpdates() {
		return hasUpdates;
	}
	
	public Direction getDir() {
		return dir;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	public String getTitle(Resources res) {
		String langName = dir.getTitle(res);
		// Puts an arrow between the two language names. Example: a title "English-Russian" becomes
		// "English → Russian".
		return langName.replace("-", " " + '\u2192' + " ");
	}

	public String getTitleSource(Resources res) {
		return dir.getTitleSource(res);
	}	

	public String getTitleTarget(Resources res) {
		return dir.getTitleTarget(res);
	}
	
	@Override
	public boolean isInternal() {
		return isInternal;
	}

	@Override
	public void setInternal(boolean value) {
		isInternal = value;
	}

	@Override
	public void setOnline(boolean value) { 
		isOnline = value;
	}

	@Override
	public boolean isOnline() {
		return isOnline;
	}

	public boolean hasDictionary() { 
		return hasDictionary; 
	}

	public void setDictionary(boolean value) { 
		hasDictionary = value; 
	}

	
	//////////////////////////////////////////////////
	public String getCross() {
		return cross;
	}

	public void setCross(String cross) {
		this.cross = cross;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public String getTarget() {
		return target;
	}
	
	@Override
	public String getDirCode() {
		return dirCode;
	}

	@Override
	public void setDirCode(String dirCode) {
		this.dirCode = dirCode;
	}

	@Override
	public String toString() {
		// Example: source "en" and target "ru" give "en_ru".
		return String.format("%s_%s", this.source, this.target);
	}
	
	@Override
	public boolean equals(Object src) {
		// A match on source and target also copies the other object's internal flag and sets
		// hasUpdates when the other's version sorts before this one. So lookups such as
		// List.contains can change this object's state.
		if (src instanceof IOfflineDirection) {
			final IOfflineDirection dir = (IOfflineDirection) src;
			if (dir.getSource().equals(getSource()) &&
					dir.getTarget().equals(getTarget())) {
				setInternal(dir.isInternal());
				int cmp = dir.getVersion().compareTo(getVersion());
				hasUpdates = cmp < 0;
				return true;
			}
		}
		
		// Objects of any other type, and directions that differ, fall back to Object identity.
		return super.equals(src);
	}
}

package com.talsafen.ocr.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.List;

/**
 * One OCR language: lang is the Tesseract code ("eng", also the name of its .traineddata file),
 * id the RFC prefix of the language ("en"). Installed data is kept in the PREF_OCR_DATA
 * preferences: lang+LANG_PREF = id, lang+VER_SUFF = version, lang+FILES_SUFF = file names joined
 * by ";", lang+LANG_PREF+file name = file size in MB, and the .traineddata file name itself.
 */
public class OcrLanguageData {
	public static final String LANG_PREF = "_id";
	public static final String VER_SUFF = "_ver";
	public static final String FILES_SUFF = "_files";
	private static final String OCR_FILE_EXT = ".traineddata";

	private String lang;
	private String id;
	private String version;
	private String url;
	private OcrState state = OcrState.NotInstalled;
	private List<FileInfo> files;

	/**
	 * One file of the language's config.xml. It is downloaded as &lt;url&gt;/&lt;name&gt;.zip.
	 */
	public class FileInfo extends com.talsafen.content.engine.FileInfo {
		public String getFileUrl() {
			return getFileUrl(url);
		}
	}

	/**
	 * Reads installed data from the preferences by the name of its .traineddata file. Returns null
	 * for a file that no install recorded.
	 */
	public static OcrLanguageData fromName(String fileName, SharedPreferences prefs) {
		int i = fileName.indexOf(OCR_FILE_EXT);
		if (i <= 0)
			return null;
		String lang = fileName.substring(0, i);
		String id = prefs.getString(lang + LANG_PREF, null);
		if (TextUtils.isEmpty(id))
			return null;

		OcrLanguageData data = new OcrLanguageData();
		data.setLang(lang);
		data.setId(id);
		data.setVersion(prefs.getString(lang + VER_SUFF, null));
		List<FileInfo> files = new ArrayList<FileInfo>();
		for (String name : prefs.getString(lang + FILES_SUFF, "").split(";")) {
			if (name.isEmpty())
				continue;
			FileInfo f = data.new FileInfo();
			f.setFileName(name);
			f.setFileSize(prefs.getFloat(lang + LANG_PREF + name, 0));
			files.add(f);
		}
		data.setFiles(files);
		data.setState(OcrState.Installed);
		return data;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public OcrState getState() {
		return state;
	}

	public void setState(OcrState state) {
		this.state = state;
	}

	public List<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}

	public String getTitle(Context ctx) {
		return Slid.FromRFCPrefix(id).getLangName(ctx);
	}

	/** unpacked size of all files, in MB */
	public float getFileSize() {
		return FileInfo.totalFileSize(files);
	}

	/** zipped size of all files, in bytes */
	public long getZipFileSize() {
		return FileInfo.totalZipFileSize(files);
	}

	/** One language is one entry, whatever its version or state. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof OcrLanguageData))
			return false;
		return lang != null && lang.equals(((OcrLanguageData) o).lang);
	}

	@Override
	public int hashCode() {
		return lang != null ? lang.hashCode() : 0;
	}

	@Override
	public String toString() {
		return lang + "_" + id + "_" + version;
	}
}

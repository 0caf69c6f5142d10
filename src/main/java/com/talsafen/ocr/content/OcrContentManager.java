/*
 * Manages OCR language data. It finds installed trained-data files in the tessdata folder,
 * downloads a server catalog and per-language config XML, and queues languages for
 * OcrInstallerService. Installed state comes from file names under tessdata together with values
 * in the PREF_OCR_DATA preferences. Server state lives in a static list that checkForNewOcrData
 * fills, so it must run before getServerOcrData returns anything. The static install queue is
 * shared: install calls start the service only when the queue is empty, and otherwise just append
 * to it.
 */
package com.talsafen.ocr.content;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class OcrContentManager 
{
	/**
	 * Server catalog from the last successful checkForNewOcrData; it stays null until that call
	 * succeeds.
	 */
	private static List<OcrLanguageData> _ocrData;
    public static final String BASE_URL = "https://download.ocr-vendor.example";
	public static final String URL_FOLDER = "/offlinedict/android";
	public static final String BASE_URL_FOLDER = BASE_URL+URL_FOLDER; 

	public static final String OCR_DIR = "ocr";
	private static final String TESSDATA_DIR = "tessdata";
	private static final String OCR_FILE_EXT = ".traineddata";//ocr file ext

	public static String DISCR_FILE = "/mobileContent11.xml";
	public static final String CONFIG_FILE = "/config.xml";
	/**
	 * Thread-safe queue exposed through getInstallingOcr; whether it is empty when an install call
	 * arrives decides if the service gets started.
	 */
	private static final BlockingQueue<OcrLanguageData> _installingOcrData = new LinkedBlockingQueue<OcrLanguageData>();
	public static final String PREF_OCR_DATA = "PREF_OCR_DATA";

	/**
	 * One factory serves every parser; getParser synchronizes on it because factory configuration
	 * and newSAXParser are not guaranteed to be thread-safe.
	 */
	private static final SAXParserFactory _parserFactory = SAXParserFactory.newInstance();

	public static BlockingQueue<OcrLanguageData> getInstallingOcr(){
		return _installingOcrData;
	}
	
	/**
	 * Matches on id, ignoring case, rather than on lang, and returns the state of the first match
	 * in the sorted installed list.
	 */
	public static OcrState getOcrDataState(Context ctx,String lang)
	{
		List<OcrLanguageData> data=getInstalledOcrData(ctx);
    	for (OcrLanguageData d : data) 
    		if(d.getId().equalsIgnoreCase(lang))
    			return d.getState();	
    		
    	return OcrState.NotInstalled;
	}
	/**
	 * Emptiness is checked before adding, so only the first batch into an empty queue starts the
	 * service; the result is always true.
	 */
	public static boolean installOcrData(Context ctx,List<OcrLanguageData> langData)
	{	
		if (_installingOcrData.isEmpty()) {
			_installingOcrData.addAll(langData);
			ctx.startService(new Intent(ctx, OcrInstallerService.class));
		}else{
			_installingOcrData.addAll(langData);
		}
 		return true;	
	}
	public static boolean installInternalOcrData(Context ctx)
 	{
		List<OcrLanguageData> langData=new ArrayList<OcrLanguageData>();
		// Each ocr_internal entry is split on underscores as lang_id_version, so "a_b_c" gives
		// lang a, id b, version c; an entry with fewer than three parts throws here.
		List<String> lang = new ArrayList<String>(Arrays.asList(ctx.getResources().getStringArray(R.array.ocr_internal)));
		for(int i=0;i<lang.size();i++)
		{
			String[] l = lang.get(i).split("_");
			OcrLanguageData p=new OcrLanguageData();
			p.setLang(l[0]);
			p.setId(l[1]);
			p.setVersion(l[2]);
			langData.add(p);
		}

		// An empty resource array queues nothing and returns false.
		if(langData.size()!=0) {
			if (_installingOcrData.isEmpty()) {
				_installingOcrData.addAll(langData);
				Intent service = new Intent(ctx, OcrInstallerService.class);
				// Only this path sets EXTRA_LOCAL_INSTALL; installOcrData starts the service
				// without it.
				service.putExtra("EXTRA_LOCAL_INSTALL", true);
				ctx.startService(service);
			}else{
				_installingOcrData.addAll(langData);
			}
			return true;
		} else
		    return false;
	}
	public static boolean hasInstallingOcr(){
		try
		{
			return !_installingOcrData.isEmpty();
		}catch (Exception ignored){}
		return false;
	}

	public static List<OcrLanguageData> getInstalledOcrData(final Context ctx) {

		OcrLanguageData[] ret;

		SharedPreferences prefs = ctx.getSharedPreferences(PREF_OCR_DATA, Context.MODE_PRIVATE);
		List<OcrLanguageData> lst = new ArrayList<OcrLanguageData>();

		// The folder is created first, so listFiles gets an existing directory to scan.
		File f = new File(getTessDataDir(ctx));
		if (!f.exists())
			f.mkdirs();

		File[] files = f.listFiles(new FileFilter() {

			@Override
			public boolean accept(File path) {
				// indexOf accepts the extension anywhere in the name, so "x.traineddata.tmp" also
				// matches.
				return path.getName().indexOf(OCR_FILE_EXT) != -1;
			}
		});

		for (File f2 : files) {
			OcrLanguageData data = OcrLanguageData.fromName(f2.getName(),prefs);
			if (data != null) {
				// Only entries with a recorded version count as installed; fromName may also
				// return null and drop the file.
				if (!TextUtils.isEmpty(data.getVersion())) {
					lst.add(data);
				}
			}
		}
		ret = lst.toArray(new OcrLanguageData[lst.size()]);
		// Sorts by the display language name derived from each id, ignoring case.
		Arrays.sort(ret, new Comparator<OcrLanguageData>() {
			@Override
			public int compare(OcrLanguageData source1, OcrLanguageData source2) {
				return Slid.FromRFCPrefix(source1.getId()).getLangName(ctx)
						.compareToIgnoreCase(
								Slid.FromRFCPrefix(source2.getId()).getLangName(ctx));
			}
		});
		// Copied into an ArrayList, so callers get a resizable list, unlike
		// getServerOcrData(Context, String[]).
		return new ArrayList<OcrLanguageData>(Arrays.asList(ret));
	}

	public static String getTessDataDir(Context ctx) {
		return getOcrDir(ctx)+"/"+TESSDATA_DIR;
	}

	public static String getOcrDir(Context ctx)
	{
		return DataLocationManager.getOcrDir(ctx);
	}
	public static boolean isInstalledOcrData(Context ctx,String lang)
	{
		return getOcrDataState(ctx, lang)!=OcrState.NotInstalled;
	}

	public static void checkForNewOcrData(final Context activity,String[] ocrLang) {

		OcrLanguageInfoHandler handler=new OcrLanguageInfoHandler(activity);
		// The system property talsafen.content.url can replace BASE_URL; URL_FOLDER and DISCR_FILE
		// are always appended.
		PMTUtils.executeContent(System.getProperty("talsafen.content.url", BASE_URL) + URL_FOLDER + DISCR_FILE, "GET", getParser(), handler);

		if(handler.isOk())
		{
			_ocrData=handler.getOcrData();

			try {
				// For each requested language, only the first catalog entry whose lang matches is
				// kept: with ocrLang {"a"} and catalog entries a and b, only a survives. A null or
				// empty ocrLang keeps the whole catalog.
				if ((_ocrData != null) && (ocrLang != null) && (ocrLang.length > 0)) {
					List<OcrLanguageData> new_ocrData = new ArrayList<OcrLanguageData>();

					for (String s : ocrLang) {
						for (OcrLanguageData d : _ocrData) {
							if (d.getLang().equalsIgnoreCase(s)) {
								new_ocrData.add(d);
								break;
							}
						}
					}
					_ocrData.retainAll(new_ocrData);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			//sort
			Collections.sort(_ocrData, new Comparator<OcrLanguageData>() {
				@Override
				public int compare(OcrLanguageData source1, OcrLanguageData source2) {
					return source1.getTitle(activity).compareToIgnoreCase(
							source2.getTitle(activity));
				}
			});

			// A queued entry with the same lang replaces the catalog entry, so callers get the
			// same object the queue holds; other entries fetch their own config for the file list.
			for(int i=0;i<_ocrData.size();i++)
			{
				OcrLanguageData d=getInstallingOcrData(_ocrData.get(i));
				if(d!=null)
				{
					_ocrData.set(i, d);
				}
				else
				{
					d=_ocrData.get(i);
					OcrLanguageDataHandler h=new OcrLanguageDataHandler(d);
					// One request per entry to its url plus CONFIG_FILE; if it fails, the entry
					// keeps its previous file list.
					PMTUtils.executeContent(d.getUrl()+CONFIG_FILE, "GET", getParser(), h);
					if(h.isOk())
					{
						d.setFiles(h.getFiles());
					}

				}
			}
		}
	}


	private static OcrLanguageData getInstallingOcrData(OcrLanguageData ocr)
	{
		if (!_installingOcrData.isEmpty()) {
			// Scans a snapshot array rather than the live queue; lang is compared case-sensitively
			// here, unlike the other lookups.
			OcrLanguageData[] ocrData = _installingOcrData.toArray(new OcrLanguageData[_installingOcrData.size()]);
			for (OcrLanguageData d : ocrData)
				if(d!=null && d.getLang().equals(ocr.getLang()))
					return d;
		}
		return null;
	}
	public static List<OcrLanguageData> getServerOcrData() {
		return _ocrData;
	}



	/**
	 * An entry is added once for each matching string, so a repeated code in ocrLang duplicates
	 * it. The result is a fixed-size list backed by the sorted array.
	 */
	public static List<OcrLanguageData> getServerOcrData(final Context ctx,String[] ocrLang) {
		List<OcrLanguageData> tmpOcr=new ArrayList<OcrLanguageData>();
		for (OcrLanguageData data : _ocrData) {
			for (String s : ocrLang) {
				if(data.getLang().equalsIgnoreCase(s))
				{
					tmpOcr.add(data);
				}
			}
		}
		OcrLanguageData[] ret = tmpOcr.toArray(new OcrLanguageData[tmpOcr.size()]);
		Arrays.sort(ret, new Comparator<OcrLanguageData>() {
			@Override
			public int compare(OcrLanguageData source1, OcrLanguageData source2) {
				return Slid.FromRFCPrefix(source1.getId()).getLangName(ctx)
						.compareToIgnoreCase(
								Slid.FromRFCPrefix(source2.getId()).getLangName(ctx));
			}
		});

		return Arrays.asList(ret);
	}


	private static SAXParser getParser(){
		try {
			synchronized(_parserFactory) {
				_parserFactory.setNamespaceAware(true);
				SAXParser parser = _parserFactory.newSAXParser();
				// do not resolve external entities in downloaded content
				try {
					parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
					parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {}
				return parser;
			}
		} catch (Exception e) {
			// Any failure to create a parser is rethrown unchecked; parseConfig catches it, while
			// checkForNewOcrData lets it propagate.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Deletes only direct children and then the folder itself. The return value is the folder
	 * deletion, which fails if a child was a non-empty subfolder; a null or missing path returns
	 * true.
	 */
	private static boolean deleteDirectory(File path) {
		if (path == null || !path.exists())
			return true;
		File[] files = path.listFiles();
		for (File file : files)
			file.delete();
		return path.delete();
	}
	public static boolean uninstallingOcrData(Context ctx, List<OcrLanguageData> uninstallOcr) 
	{
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_OCR_DATA, Context.MODE_PRIVATE);
		for(OcrLanguageData d:uninstallOcr)
		{
			// Entries without a file list only get their state reset. Otherwise each listed file
			// is deleted from tessdata, and every preference key built from lang plus a suffix is
			// removed: lang "a" removes "a.traineddata", the LANG_PREF, VER_SUFF and FILES_SUFF
			// keys, and one LANG_PREF key per file name.
			if(d.getFiles()!=null){
				for(OcrLanguageData.FileInfo file:d.getFiles()){
					try {
						File f = new File(getTessDataDir(ctx) + "/" + file.getFileName());
						if (f.exists())
							f.delete();
					}catch (Exception ignored){}
				}
				prefs.edit().remove(d.getLang()+OCR_FILE_EXT).commit();
				prefs.edit().remove(d.getLang()+OcrLanguageData.LANG_PREF).commit();
				prefs.edit().remove(d.getLang()+OcrLanguageData.VER_SUFF).commit();
				prefs.edit().remove(d.getLang()+OcrLanguageData.FILES_SUFF).commit();
				for(OcrLanguageData.FileInfo file:d.getFiles()){
					prefs.edit().remove(d.getLang()+OcrLanguageData.LANG_PREF+file.getFileName()).commit();
				}
			}
			d.setState(OcrState.NotInstalled);
		}

		// Empties the caller's list, so it must be mutable; the result is always true.
		uninstallOcr.clear();
		return true;
	}
	public static void installOcrDataActivity(final Context ctx,boolean isShowAlert)
	{
		// With the alert, confirmation sits on the negative button and opens OcrDataActivity with
		// DEF_TAB 1. Without it, the activity opens directly and carries no extra.
		if(isShowAlert)
		new AlertDialog.Builder(ctx)
		.setMessage(R.string.ocr_install_data_msg)
		.setCancelable(true)
		.setNeutralButton(R.string.cancel, null)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();

				Intent intent=new Intent(ctx,OcrDataActivity.class);
				Bundle bundle=new Bundle();
				intent.putExtra("DEF_TAB", 1);
				ctx.startActivity(intent);
			}
		})
		.show();
		else
			ctx.startActivity(new Intent(ctx,OcrDataActivity.class));
	}
	public static void installOcrDataActivity(final Context ctx)
	{
		installOcrDataActivity(ctx,true);
	}
	
	
	/**
	 * Parses a config file from local storage into data's file list; any parse or IO failure is
	 * only logged at debug level and leaves the list unchanged.
	 */
	public static void parseConfig(String path,OcrLanguageData data){
		OcrLanguageDataHandler h=new OcrLanguageDataHandler(data);
		try {
			FileInputStream fin=new FileInputStream(path);
			getParser().parse(fin, h);
			data.setFiles(h.getFiles());
		} catch (Exception e) {

			Log.d(OcrContentManager.class.getCanonicalName(), e.toString());
		}
	}
	public static enum OcrState
	{
		Installed,
		Installing,
		HasUpdate,
		Updating,
		NotInstalled,
		Uninstalling
	}
}

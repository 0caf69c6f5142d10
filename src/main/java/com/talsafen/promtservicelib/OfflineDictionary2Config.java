/*
 * Parses an XML manifest that describes offline dictionary files into a version, a date, a base
 * URL and a list of FileInfo records, then answers lookups over that list by file kind and
 * language code. The constructor, or Download, which streams the manifest over HTTP, runs the
 * inner ConfigXMLParser. That parser writes straight into the outer instance's fields as it walks
 * the document, and any parse failure surfaces as one generic exception. Lookups scan fileInfoList
 * in document order, so the first matching entry wins when a manifest repeats one.
 */
package com.talsafen.promtservicelib;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineDictionary2Config {
	/**
	 * Element names are matched exactly and case-sensitively with String.equals.
	 */
	private static final String TAG_ROOT = "OfflineDictionary";
	private static final String TAG_VERSION = "Version";
	private static final String TAG_DATE = "Date";
	private static final String TAG_BASE_URL = "BaseURL";
	private static final String TAG_FILE = "File";
	private static final String TAG_NAME = "Name";
	private static final String TAG_SIZE = "Size";
	private static final String TAG_ZIPPED = "Zipped";
	private static final String TAG_TYPE = "Type";
	private static final String TAG_LANG = "Lang";
	private static final String TAG_LANG_SRC = "LangSrc";
	private static final String TAG_LANG_TGT = "LangTgt";
	/**
	 * These are the accepted Type values; any other value leaves a file UNDEFINED, so no
	 * kind-based lookup below will find it.
	 */
	private static final String FILE_TYPE_LANGUAGE = "LANGUAGE";
	private static final String FILE_TYPE_DIRECTION = "DIRECTION";
	private static final String FILE_TYPE_DICTIONARY = "DICTIONARY";
	
	private String version;
	private String date;
	private String url;
	/**
	 * One entry is added per File element, in document order, with duplicates kept.
	 */
	private ArrayList<FileInfo> fileInfoList;
	
	/**
	 * The fields are reset before parsing so that elements missing from the manifest read back as
	 * empty strings rather than null. Any failure, whether I/O, malformed XML or a non-numeric
	 * size, is replaced by the same exception and its cause is lost.
	 */
	public OfflineDictionary2Config(InputStream is) throws Exception {
		version = new String("");
		date = new String("");
		url = new String("");
		fileInfoList = new ArrayList<FileInfo>();
		try
		{
			ConfigXMLParser parser = new ConfigXMLParser();
			parser.parse(is);			
		}
		catch (Exception e)
		{
			throw new Exception("Invalid XML file.");
		}
	}
	
	/**
	 * This is a non-static inner class, so its read methods assign the enclosing instance's fields
	 * directly.
	 */
	private class ConfigXMLParser {

	    public void parse(InputStream is) throws IOException, XmlPullParserException {
	        XmlPullParser parser=Xml.newPullParser();
	        // With namespaces off, element names are compared as written, prefix included.
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        // A null encoding lets the parser detect the encoding from the stream.
	        parser.setInput(is, null);    
	        // This skips the prolog to the first start tag, which readData requires to be the root
	        // element.
	        parser.nextTag();
	        readData(parser);
	    }
	    
	    private void readData (XmlPullParser parser) throws IOException, XmlPullParserException {
	    	parser.require(XmlPullParser.START_TAG, null, TAG_ROOT);
	    	// Each child handler consumes its element through its end tag, so the next END_TAG
	    	// this loop sees is the root's own.
	    	while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String name = parser.getName();
	            if (name.equals(TAG_VERSION)){
	            	version = readText(parser);
	            }
	            else if (name.equals(TAG_DATE)){
	            	date = readText(parser);
	            }
	            else if (name.equals(TAG_BASE_URL)){
	            	url = readText(parser);
	            }
	            else if (name.equals(TAG_FILE)){
	            	readFileNode(parser);
	            }
	            else {
	                skip(parser);
	            }
	    	}
	    }
	    
	    private void readFileNode (XmlPullParser parser) throws IOException, XmlPullParserException {
	    	// A fresh record starts with an empty name, zero sizes, type UNDEFINED and language
	    	// codes of zero.
	    	FileInfo fi = new FileInfo(); 
	    	parser.require(XmlPullParser.START_TAG, null, TAG_FILE);
	        while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String name = parser.getName();
	            if (name.equals(TAG_NAME)){
	            	fi.fileName = readText(parser);
	            }
	            else if (name.equals(TAG_SIZE)){
	            	// Integer.valueOf throws on empty or non-numeric text, and the constructor
	            	// turns that into the invalid-XML exception.
	            	fi.size = Integer.valueOf(readText(parser));
	            }
	            else if (name.equals(TAG_ZIPPED)){
	            	fi.zippedSize = Integer.valueOf(readText(parser));
	            }
	            else if (name.equals(TAG_TYPE)){
	            	String value = readText(parser);
	            	if (value.equals(FILE_TYPE_LANGUAGE)){
	            		fi.fileType = FileInfo.FileType.LANGUAGE_DATABASE;
	            	}
	            	else if (value.equals(FILE_TYPE_DIRECTION)){
	            		fi.fileType = FileInfo.FileType.DIRECTION_DATABASE;
	            	}
	            	else if (value.equals(FILE_TYPE_DICTIONARY)){
	            		fi.fileType = FileInfo.FileType.DICTIONARY_DATABASE;
	            	}
	            }
	            else if (name.equals(TAG_LANG)){
	            	String lid = readText(parser);
	            	// Languages are stored as the integer codes from PMTUtils.getLangCode, and
	            	// every later lookup compares those integers.
	            	fi.lid = PMTUtils.getLangCode(lid);
	            }
	            else if (name.equals(TAG_LANG_SRC)){
	            	String lid = readText(parser);
	            	fi.srcLid = PMTUtils.getLangCode(lid);
	            }
	            else if (name.equals(TAG_LANG_TGT)){
	            	String lid = readText(parser);
	            	fi.tgtLid = PMTUtils.getLangCode(lid);
	            }
	            else {
	                skip(parser);
	            }
    	}
        	// The record is added even when some of its child elements were absent.
        	fileInfoList.add(fi);
	    }
	    
	    /**
	     * Consumes the current element and its whole subtree by tracking nesting depth. For
	     * <a><b/></a>, depth goes 1, then 2 at b, 1 at b's end and 0 at a's end, leaving the
	     * parser on a's end tag.
	     */
	    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        int depth = 1;
	        while (depth != 0) {
	            switch (parser.next()) {
	            case XmlPullParser.END_TAG:
	                depth--;
	                break;
	            case XmlPullParser.START_TAG:
	                depth++;
	                break;
	            }
	        }
	     }
	    
		/**
		 * Returns the trimmed text of a simple element. For an empty element the first next() is
		 * already the end tag, so the result is an empty string.
		 */
		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    	String result = "";
	    	
	    	if (parser.next() == XmlPullParser.TEXT) {
		        result = trimSpaces(parser.getText());
		        // This moves to the element's end tag, so the caller's next() continues with the
		        // following sibling.
		        parser.nextTag();
		    }
		    return result;
		}
		
		/**
		 * Strips leading and trailing characters that are Unicode space characters or Java
		 * whitespace, which includes no-break spaces that String.trim keeps. For example, "  12 "
		 * gives beg 2 and end 4 and returns "12"; input made only of spaces returns an empty
		 * string.
		 */
		private String trimSpaces(String str){
			int beg = -1;
			int end = -1;
			for (int i = 0; i < str.length(); i++){
				if (!Character.isSpaceChar(str.charAt(i)) && !Character.isWhitespace(str.charAt(i))){
					if (beg == -1){
						beg = i;
					}
					end = i + 1;
				}
			}
			if (beg != -1){
				str = str.substring(beg, end);
			}
			else {
				str = "";
			}
			return str;
		}
	    
	}

	public String getVersion(){
		return version;
	}
	
	public String getDate(){
		return date;
	}
	
	public String getURL(){
		return url;
	}
	
	/**
	 * Uses 10-second connect and read timeouts and parses the response body directly. The stream
	 * and the connection are released in finally whether parsing succeeds or throws.
	 */
	public static OfflineDictionary2Config Download(URL url) throws Exception{
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			// Asks the server not to keep the connection alive, since it is disconnected right
			// after this single read.
			urlConnection.setRequestProperty("Connection", "close");
			is = new BufferedInputStream(urlConnection.getInputStream());
			return new OfflineDictionary2Config(is);
		
		}
		finally
		{
			if (is != null ){
				is.close();
			}
			if (urlConnection !=null){
				urlConnection.disconnect();
			}
		}
	}
	
	public FileInfo getDictDBInfo() {
		for (FileInfo info: fileInfoList){
			if (info.fileType == FileInfo.FileType.DICTIONARY_DATABASE){
				return info;
			}
		}
		return null;
	}
	
	public ArrayList<FileInfo> listLanguageDBInfo() {
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		for (FileInfo info: fileInfoList){
			if (info.fileType == FileInfo.FileType.LANGUAGE_DATABASE){
				result.add(info);
			}
		}
		return result;
	}
	
	/**
	 * Entries without a Lang element keep code 0, so they match a lookup for 0.
	 */
	public FileInfo getLanguageDBInfo(int lid){
		for (FileInfo info: fileInfoList){
			if (info.fileType == FileInfo.FileType.LANGUAGE_DATABASE && info.lid == lid){
				return info;
			}
		}
		return null;
	}
	
	public ArrayList<FileInfo> listDirectionDBInfo() {
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		for (FileInfo info: fileInfoList){
			if (info.fileType == FileInfo.FileType.DIRECTION_DATABASE){
				result.add(info);
			}
		}
		return result;
	}
	
	/**
	 * Directions are ordered pairs, so a lookup for (a, b) does not find an entry listed as (b,
	 * a).
	 */
	public FileInfo getDirectionDBInfo(int srcLid, int tgtLid) {
		for (FileInfo info: fileInfoList){
			if (info.fileType == FileInfo.FileType.DIRECTION_DATABASE && info.srcLid == srcLid && info.tgtLid == tgtLid){
				return info;
			}
		}
		return null;
	}
	
	/**
	 * Gathers the language and direction files for the given directions, keyed by file name so
	 * that a language shared by several directions appears once, then appends the dictionary file.
	 * For example, en-fr plus en-de gives three language files, two direction files and the
	 * dictionary, six entries in all. HashMap iteration means the result is not in document order.
	 */
	public ArrayList<FileInfo> getFiles(ArrayList<PMTUtils.Direction> directionlist){
		HashMap<String, FileInfo> infomap = new HashMap<String, FileInfo>();
		ArrayList<FileInfo> infovalues; 
		for (PMTUtils.Direction dir: directionlist){
			FileInfo info;
			info = getLanguageDBInfo(dir.srcLid);
			infomap.put(info == null ? null : info.fileName, info);
			info = getLanguageDBInfo(dir.tgtLid);
			infomap.put(info == null ? null : info.fileName, info);
			info = getDirectionDBInfo(dir.srcLid, dir.tgtLid);
			infomap.put(info == null ? null : info.fileName, info);
		}
		infovalues = new ArrayList<FileInfo>();
		for (FileInfo info: infomap.values()){
			infovalues.add(info);
		}
		infovalues.add(getDictDBInfo());
		return infovalues;
	}

	public static class FileInfo extends IOfflineDictionaryInstallation.FileInfo{
		/**
		 * Copies the name and sizes through the superclass constructor, then copies the type and
		 * the three language codes.
		 */
		public FileInfo(FileInfo src){
			super(src.fileName, src.size, src.zippedSize);
			fileType = src.fileType;
			lid = src.lid;
			srcLid = src.srcLid;
			tgtLid = src.tgtLid;
		}
		
		public FileInfo(){
			super("", 0, 0);
		}
		/**
		 * UNDEFINED stays in place when Type is missing or unrecognised.
		 */
		enum FileType{
			UNDEFINED,
			DICTIONARY_DATABASE,
			LANGUAGE_DATABASE,
			DIRECTION_DATABASE;
		}
		public FileType fileType = FileType.UNDEFINED;
		public int lid = 0;
		public int srcLid = 0;
		public int tgtLid = 0;
	}
}

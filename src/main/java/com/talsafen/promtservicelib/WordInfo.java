/*
 * Collects one word-lookup result: the word, its transcription and part of speech, a list of
 * translations, and per-key dictionary and gender labels. Source and target languages are stored
 * as numeric id strings and turned into markers only when read.
 */
package com.talsafen.promtservicelib;

import java.util.ArrayList;
import java.util.HashMap;

public class WordInfo
{
	private String wordTranscription = "";
	private String namePartSpeech = "";
	private String word = "";
	private String wordLocale = "";
	private String wordTranslateLocale = "";
	private boolean isInForvo = false;
	private boolean isOffline = false;
	private String srcInfo="";
	private ArrayList<String> trResults = new ArrayList<String>();
	private HashMap<String, String> trDictionarys= new HashMap<String, String>();
	private HashMap<String, String> trGenders= new HashMap<String, String>();
	
	public void putForvo(boolean isForvo)
	{
		this.isInForvo = isForvo;
	}
	public void putOffline(boolean isOffline)
	{
		this.isOffline = isOffline;
	}

	public void putSrcInfo(String srcInfo)
	{
		this.srcInfo = srcInfo;
	}
	public String getSrcInfo(){return srcInfo;}
	
	public void putWord(String word)
	{
		this.word = word;
	}
	
	public void putWordLocale(String wordLocale)
	{
		this.wordLocale = wordLocale;
	}
	
	public void putWordTranslateLocale(String wordTranslateLocale)
	{
		this.wordTranslateLocale = wordTranslateLocale;
	}
	
	public void putPS(String namePartSpeech)
	{
		this.namePartSpeech = namePartSpeech;
	}
	
	public void putTranscription(String wordTranscription)
	{
		this.wordTranscription = wordTranscription;
	}
	
	public void putTranslation(String trResults)
	{
		// Appends, so duplicates and order are kept.
		this.trResults.add(trResults);
	}
	
	public void putTrWordDict(String Script, String trWordDict)
	{
		// Null or empty values are ignored, so getTrWordDict returns "" for them.
		if(trWordDict != null && trWordDict.length()>0)
			this.trDictionarys.put(Script, trWordDict);
	}
	
	public void putTrWordGender(String Script, String trWordGender)
	{
		if(trWordGender != null && trWordGender.length()>0)
			this.trGenders.put(Script, trWordGender);
	}
	
	public ArrayList<String> getTranslations()
	{
		// Returns the internal list itself, so changes to it affect this object.
		return this.trResults;
	}

	public String getTrWordDict(String Script)
	{
		return this.trDictionarys.containsKey(Script) ? trDictionarys.get(Script) : "";
	}
	
	public String getTrWordGender(String Script)
	{
		return this.trGenders.containsKey(Script) ? trGenders.get(Script) : "";
	}

	public String getWord()
	{
		return this.word;
	}
	
	public boolean getForvo()
	{
		return this.isInForvo;
	}
	
	public boolean getOffline()
	{
		return this.isOffline;
	}
	
	public String getWordLocale()
	{
		// The default "" makes Integer.valueOf throw NumberFormatException, so putWordLocale must
		// have set a numeric id first; getWordTranslateLocale has the same rule.
		return PMTUtils.getLangMarker(Integer.valueOf(wordLocale));
	}
	
	public String getWordTranslateLocale()
	{
		return PMTUtils.getLangMarker(Integer.valueOf(wordTranslateLocale));
	}
	
	public String getPS()
	{
		return this.namePartSpeech;
	}
	
	public String getTranscription()
	{
		return this.wordTranscription;
	}
}//WordInfo

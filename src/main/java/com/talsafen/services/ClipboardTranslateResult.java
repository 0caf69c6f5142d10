/*
 * Holds one clipboard translation: the text to show, the direction prefix it used, whether it was
 * a word result, and the unparsed text.
 */
package com.talsafen.services;

public class ClipboardTranslateResult {
	public String translation = "";
	public String prefix = "";
	public Boolean isWord = false;
	public String raw_translation = "";
	
	public ClipboardTranslateResult(String t, String p, Boolean w)
	{
		translation = t;
		prefix = p;
		isWord = w;
	}
	
	public ClipboardTranslateResult(String t, String p, Boolean w, String rt)
	{
		this(t, p, w);
		raw_translation = rt;
	}
}

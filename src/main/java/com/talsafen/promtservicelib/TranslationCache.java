/*
 * Caches translation results per source, target and text in a shared map guarded by its own lock,
 * and hides entries over 24 hours old on lookup.
 */
package com.talsafen.promtservicelib;

import java.util.Date;

public class TranslationCache
{
	static Cache _cache = new Cache();
	
	public static TranslateTextResult get(String src, String tar, String text)
	{
		synchronized (_cache) 
		{
			String key = getKey(src, tar, text);
			TranslateTextResult res = null;
			if(_cache.containsKey(key))
			{
				res = _cache.get(key);
				double hours = (double)(new Date().getTime() - res.translationDate.getTime())/3600000;	//msec to hours
				// Truncation keeps 24.9 hours as 24, so an entry expires only from 25 hours.
				if((long)hours > 24)
				{
					_cache.remove(res);//limit old translations
					res = null;
				}
			}
			return res;
		}
	}
	
	public static void put(String src, String tar, String text, TranslateTextResult trRes)
	{
		synchronized (_cache) {
			String key = getKey(src, tar, text);
			_cache.put(key, trRes);
		}
	}
	
	private static String getKey(String src, String tar, String text)
	{
		return String.format("%s_%s_%s_%d", src,tar,text.substring(0,text.length() <= 10 ? text.length() : 10), text.hashCode());
	}
}

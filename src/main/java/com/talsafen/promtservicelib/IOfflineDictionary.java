/*
 * Offline dictionary lookup by language direction, returning word entries, with a switch for
 * pronunciation lookups.
 */
package com.talsafen.promtservicelib;

import java.util.ArrayList;

public interface IOfflineDictionary
{
	/**
	 * A source and target language code pair.
	 */
	public class Direction
	{
		public int srcLang, tgtLang;

		public Direction(int s, int t)
		{
			srcLang = s;
			tgtLang = t;
		}
	}

	public ArrayList<WordInfo> translate(String query, Direction dd) throws Exception;
	public void enableForvo(boolean enable);
}

/*
 * Holds one history or favorites entry, where identity is defined by a composite string id rather
 * than equals.
 */
package com.talsafen.promtservicelib;

public class HistoryElement
{
	public String key;

	public String translation;

	public String short_translation;
	public String url;

	public int src;
	public int trg;

	public int srcId;
	public int trgId;

	public String template;
	public Boolean favorite;
	public String provider;

	public HistoryElement()
	{

	}

	public boolean compare(HistoryElement e)
	{
		return getId().compareTo(e.getId())==0;
	}

	public String getId()
	{
		// For example, key "hello", short_translation "hola", srcId 1 and trgId 2 give
		// "hello_hola_1_2".
		return String.format("%s_%s_%d_%d",key,short_translation,srcId,trgId);
	}
}

// Stand-in for the analytics library's hit builder (renamed "aa"): the parameters of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class aa
{
	private final Map<String, String> mParams = new HashMap<String, String>();

	// event hit
	public static aa a(String category, String action, String label, Long value)
	{
		aa builder = new aa();
		builder.a("&t", "event");
		builder.a("&ec", category);
		builder.a("&ea", action);
		builder.a("&el", label);
		builder.a("&ev", value != null ? value.toString() : null);
		return builder;
	}

	// screen view hit
	public static aa b()
	{
		aa builder = new aa();
		builder.a("&t", "appview");
		return builder;
	}

	// set
	public aa a(String key, String value)
	{
		if (value != null)
			mParams.put(key, value);
		else
			mParams.remove(key);
		return this;
	}

	// build
	public Map<String, String> a()
	{
		return new HashMap<String, String>(mParams);
	}
}

// Stand-in for the analytics library's field names (renamed "o").
package com.google.analytics.tracking.android;

public class o
{
	// key of custom dimension index
	public static String a(int index)
	{
		return "&cd" + index;
	}
}

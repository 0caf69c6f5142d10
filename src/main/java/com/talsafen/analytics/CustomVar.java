package com.talsafen.analytics;

/**
 * One custom variable of an event: index (slot), name, value and scope, in that order.
 */
public class CustomVar
{
	public final int arg0;
	public final String arg1;
	public final String arg2;
	public final int arg3;

	public CustomVar(int index, String name, String value, int scope)
	{
		arg0 = index;
		arg1 = name;
		arg2 = value;
		arg3 = scope;
	}
}

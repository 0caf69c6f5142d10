// Stand-in for the in-app billing helper's exception (renamed "c").
package com.a.a;

public class c extends Exception
{
	c(String message)
	{
		super(message);
	}
}

// Stand-in for the push library's received result (renamed "t"): a message as it arrives.
package com.onesignal;

public class t
{
	// payload
	public s c;

	t(s payload)
	{
		c = payload;
	}
}

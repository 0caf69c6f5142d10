// Stand-in for the push library's notification (renamed "p"): one shown message.
package com.onesignal;

public class p
{
	// payload
	public s d;

	p(s payload)
	{
		d = payload;
	}
}

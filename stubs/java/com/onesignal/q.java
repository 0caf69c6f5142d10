// Stand-in for the push library's opened result (renamed "q"): the notification the user opened.
package com.onesignal;

public class q
{
	// notification
	public p a;

	q(p notification)
	{
		a = notification;
	}
}

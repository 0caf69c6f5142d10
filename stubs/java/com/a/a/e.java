// Stand-in for the in-app billing helper's result (renamed "e"): a response code and its message.
package com.a.a;

public class e
{
	static final int OK = 0;
	static final int USER_CANCELED = 1;

	final int mResponse;
	final String mMessage;

	e(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	// success
	public boolean b()
	{
		return mResponse == OK;
	}
}

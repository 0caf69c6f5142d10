// Stand-in for the Play licensing library's policy interface (renamed "i"): decides on access from the server's responses.
package com.google.android.vending.licensing;

public interface i
{
	// response: 256 licensed, 561 not licensed; rawData: what the check answered, or null
	void processServerResponse(int response, k rawData);

	boolean allowAccess();
}

// Stand-in for the Play licensing library's checker callback (renamed "f").
package com.google.android.vending.licensing;

public interface f
{
	void licenseValid(int code);

	void licenseInvalid(int code, String err);

	void applicationError(int errorCode);
}

// Stand-in for the Play licensing library's response data (renamed "k"): what one licence check answered.
package com.google.android.vending.licensing;

public class k
{
	public final int responseCode;
	public final String packageName;
	public final long timestamp;

	public k(int responseCode, String packageName, long timestamp)
	{
		this.responseCode = responseCode;
		this.packageName = packageName;
		this.timestamp = timestamp;
	}
}

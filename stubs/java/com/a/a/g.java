// Stand-in for the in-app billing helper's purchase (renamed "g"): the bought SKU and the developer payload given with it.
package com.a.a;

public class g
{
	final String mSku;
	final String mPayload;

	g(String sku, String payload)
	{
		mSku = sku;
		mPayload = payload;
	}

	// sku
	public String b()
	{
		return mSku;
	}

	// developer payload
	public String c()
	{
		return mPayload;
	}
}

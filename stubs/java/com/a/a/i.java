// Stand-in for the in-app billing helper's SKU details (renamed "i"): price and description as the store shows them.
package com.a.a;

public class i
{
	final String mPrice;
	final String mDescription;

	i(String price, String description)
	{
		mPrice = price;
		mDescription = description;
	}

	// price
	public String b()
	{
		return mPrice;
	}

	// description
	public String c()
	{
		return mDescription;
	}
}

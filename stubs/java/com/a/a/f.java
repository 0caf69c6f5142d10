// Stand-in for the in-app billing helper's inventory (renamed "f"): purchases and SKU details by SKU.
package com.a.a;

import java.util.HashMap;
import java.util.Map;

public class f
{
	final Map<String, g> mPurchases = new HashMap<String, g>();
	final Map<String, i> mDetails = new HashMap<String, i>();

	// purchase of sku, or null
	public g b(String sku)
	{
		return mPurchases.get(sku);
	}

	// details of sku, or null
	public i a(String sku)
	{
		return mDetails.get(sku);
	}
}

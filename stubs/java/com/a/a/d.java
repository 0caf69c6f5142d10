// Stand-in for the in-app billing helper (renamed "d"): there is no store, so the account owns nothing and every purchase ends unpaid.
package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class d
{
	public interface b_2
	{
		void onIabSetupFinished(e result);
	}

	public interface a_2
	{
		void onIabPurchaseFinished(e result, g purchase);
	}

	// what the store holds for this account: owned purchases and offered SKU details; nothing in
	// the app fills it, so it stays empty (a test in this package may fill it)
	static final f sStore = new f();

	private boolean mSetupDone = false;

	public d(Context context, String publicKey)
	{
	}

	// setup
	public void a(b_2 listener)
	{
		mSetupDone = true;
		if (listener != null)
			listener.onIabSetupFinished(new e(e.OK, "Setup successful."));
	}

	// query inventory of the given SKUs
	public f a(boolean querySkuDetails, List<String> skus) throws c
	{
		if (!mSetupDone)
			throw new c("Billing helper is not set up.");
		f inventory = new f();
		synchronized (sStore) {
			inventory.mPurchases.putAll(sStore.mPurchases);
			if (querySkuDetails && skus != null) {
				for (String sku : skus) {
					if (sStore.mDetails.containsKey(sku))
						inventory.mDetails.put(sku, sStore.mDetails.get(sku));
				}
			}
		}
		return inventory;
	}

	// purchase flow: no store to pay in, so it ends cancelled at once
	public void a(Activity activity, String sku, int requestCode, a_2 listener, String payload)
	{
		if (!mSetupDone)
			throw new IllegalStateException("Billing helper is not set up.");
		if (listener != null)
			listener.onIabPurchaseFinished(new e(e.USER_CANCELED, "Purchase of " + sku + " cancelled: no store."), null);
	}

	// activity result of a purchase flow; none is ever pending
	public boolean a(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	// dispose
	public void a()
	{
		mSetupDone = false;
	}
}

/*
 * Wraps a purchase helper held in static state. init builds the helper from a key string resource,
 * and its setup callback records success in mInitSuccess. getPurchaseDetails builds one
 * PurchaseDetails per requested id from the object the helper returns, marking an item purchased
 * only when its payload equals the MD5 of its id. buyPurchase sends that MD5 as the payload and
 * reports the outcome to a Handler; resultPurchase forwards activity results to the helper. close
 * releases the helper and resets both fields, so init must run before the other calls.
 */
package com.talsafen.content.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.a.a.c;
import com.a.a.d;
import com.a.a.e;
import com.a.a.f;
import com.a.a.g;
import com.a.a.i;
import com.talsafen.content.R;
import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Descr.:  интерфейс к google play
 */
public class InAppBilling {

    /**
     * RC_REQUEST is the request code passed when starting a purchase. ITEM_PURCHASED and
     * ITEM_CANCELED are the Handler message codes sent back.
     */
    public static final int RC_REQUEST = 10001;
    public static final int ITEM_PURCHASED = 0;
    private static final int ITEM_CANCELED = 1;

    /**
     * Set only inside the setup callback and by close.
     */
    private static boolean mInitSuccess = false;
    private static d mHelper = null;

    public static boolean isInitSuccess() {
        return mInitSuccess;
    }

    /**
     * Does nothing when a helper exists and setup succeeded; otherwise it closes any previous
     * helper first so only one is held.
     */
    public static void init(Context context) {
        if (mHelper == null || !mInitSuccess) {
            close();
            String key = context.getString(R.string.google_play_key);
            mHelper = new d(context, key);
            d.b_2 mGotInventoryListener = new d.b_2() {
                @Override
                public void onIabSetupFinished(e result) {
                    mInitSuccess = result.b();
                }
            };
            mHelper.a(mGotInventoryListener);
        }
    }

    /**
     * Requires mHelper to have been created by init. A failure in the helper call becomes
     * InAppBillingException. A null id list returns an empty list, but only after the helper has
     * been called.
     */
    public static List<PurchaseDetails> getPurchaseDetails(Context context, List<String> purchaseIDs) throws InAppBillingException {
        List<PurchaseDetails> purchaseDetails = new ArrayList<InAppBilling.PurchaseDetails>();
        f inventory;
        try {
            inventory = mHelper.a(true, purchaseIDs);
        }
        catch (c e) {
            throw new InAppBillingException();
        }
        if (purchaseIDs == null) {
            return purchaseDetails;
        }
        g purchase;
        i skuDetails;
        String description;
        String price;
        for (String id : purchaseIDs) {
            if (inventory != null) {
                purchase = inventory.b(id);
                skuDetails = inventory.a(id);
            }
            else {
                purchase = null;
                skuDetails = null;
            }

            // Description and price stay null when there are no details for the id;
            // PurchaseDetails treats null as "not described".
            if (skuDetails != null) {
                description = skuDetails.c();
                price = skuDetails.b();
            }
            else {
                description = null;
                price = null;
            }
            purchaseDetails.add(
                    new PurchaseDetails(
                            id, description, price,
                            verifyDeveloperPayload(context, purchase)
                            )
            );
        }
        return purchaseDetails;
    }

    /**
     * The MD5 of the id is sent as the payload, which verifyDeveloperPayload later checks. Any
     * exception while launching the purchase is reported to the handler as ITEM_CANCELED.
     */
    public static void buyPurchase(final Activity activity, final String purchaseID, final Handler handler) {
        String simpleID = PMTUtils.md5(purchaseID);
        try {
            mHelper.a(activity, purchaseID, RC_REQUEST,
                    new d.a_2() {
                        @Override
                        public void onIabPurchaseFinished(e result, g purchase) {
                            if (handler != null) {
                                int msg;
                                // ITEM_PURCHASED requires both a successful result and a matching
                                // payload; anything else is reported as canceled.
                                if (result.b() && verifyDeveloperPayload(activity, purchase)) {
                                    msg = ITEM_PURCHASED;
                                }
                                else {
                                    msg = ITEM_CANCELED;
                                }
                                handler.sendEmptyMessage(msg);
                            }
                        }
                    }, simpleID);
        }
        catch (Exception e) {
            if (handler != null) {
                handler.sendEmptyMessage(ITEM_CANCELED);
            }
        }
    }

    /**
     * Returns false on any exception, including when init has not created a helper.
     */
    public static boolean resultPurchase(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        try {
            if (data != null) {
                data.getExtras();
            }
            result = mHelper.a(requestCode, resultCode, data);
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns false for a null purchase or a null payload. Otherwise the payload must equal md5 of
     * the purchase's id string, the same value buyPurchase sent.
     */
    static boolean verifyDeveloperPayload(Context context, g p) {
        if (p == null) {
            return false;
        }
        String payload = p.c();
        if (payload != null) {
            String sku = p.b();
            String simpleSku = PMTUtils.md5(sku);
            return payload.equals(simpleSku);
        }
        return false;
    }

    /**
     * Can be called when no helper exists. Release errors are ignored, and both fields are reset
     * either way.
     */
    public static void close() {
        if (mHelper != null) {
            try {
                mHelper.a();
            }
            catch (Exception e) {
            }
        }
        mHelper = null;
        mInitSuccess = false;
    }

    /**
     * Fields are package-private so that other classes in this package can read them directly.
     */
    public static class PurchaseDetails {
        String id;

        /** описание контента из Google Play. Null - контент не описан */
        String descr;

        /** цена контента из Google Play. Null - контент не описан */
        String price;

        boolean isPurchase;

        /**
         * Only the description is trimmed; the price is stored as given.
         */
        public PurchaseDetails(String id, String descr, String price, boolean isPurchase) {
            this.id = id;
            if (null != descr) {
                this.descr = descr.trim();
            }
            this.price = price;
            this.isPurchase = isPurchase;
        }
    }
}

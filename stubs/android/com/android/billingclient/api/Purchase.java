// Stand-in for the Play Billing Purchase: a bought product id. Only a test's own call
// (BillingClient.setTestPurchases) makes any.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Only the product id is given here; the library returns the whole purchase JSON from Google
     * Play.
     */
    public String getOriginalJson() {
        return "{\"productId\":\"" + mSku + "\"}";
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            mResponseCode = responseCode;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}

// Stand-in for the Play Billing SkuDetails: a product id and its price text.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    /**
     * The library builds this from JSON.
     */
    public SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}

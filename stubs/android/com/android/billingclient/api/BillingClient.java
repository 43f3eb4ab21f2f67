// Stand-in for the Play Billing BillingClient: connects at once and answers unpaid. There are no
// purchases and no purchase history, every product asked for is known but has no price, and a
// purchase flow answers "user cancelled". Only a test's own call to setTestPurchases adds purchases (to both the owned
// purchases and the history). Answers come on the main thread, after the current message.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        /**
         * Only INAPP is defined here; the library's SkuType also has SUBS.
         */
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponse {
        /**
         * Only these two codes exist here; the library defines more, for errors such as an
         * unavailable service.
         */
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static final List<Purchase> sTestPurchases = new ArrayList<Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** For tests only: the products bought from now on; none clears them. */
    public static void setTestPurchases(String... skus) {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
            for (String sku : skus) {
                sTestPurchases.add(new Purchase(sku));
            }
        }
    }

    private static List<Purchase> purchases() {
        synchronized (sTestPurchases) {
            return new ArrayList<Purchase>(sTestPurchases);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * This returns nothing and ignores the activity; the library's call opens the Play purchase
     * screen and returns a response code.
     */
    public void launchBillingFlow(Activity activity, final BillingFlowParams params) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> bought = new ArrayList<Purchase>();
                for (Purchase purchase : purchases()) {
                    if (purchase.getSku().equals(params.getSku())) {
                        bought.add(purchase);
                    }
                }
                if (mListener != null) {
                    mListener.onPurchasesUpdated(bought.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK,
                            bought.isEmpty() ? null : bought);
                }
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases());
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.mSkus) {
            details.add(new SkuDetails(sku, ""));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * No listener is needed here, so mListener may be null; the library's build() throws
         * without one.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}

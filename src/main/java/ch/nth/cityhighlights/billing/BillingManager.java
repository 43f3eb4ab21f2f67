/*
 * Wraps the Play Billing client for one premium SKU and for group purchases that are mirrored to
 * the app's server. A single static client is created and connected when the class loads. Setup
 * success triggers a purchase-history query that decides the premium flag, and completed purchase
 * flows come back through onPurchasesUpdated. The static helpers query the local purchase cache,
 * send SKUs or a token to the store URL from settings, or fetch the server's purchase list, and
 * each reports through its own callback. Most static methods use the client directly, so the class
 * must already be loaded and the client connected before they are called.
 */
package ch.nth.cityhighlights.billing;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.highlight.favorites.FavoritesPurchase;
import ch.nth.cityhighlights.models.highlight.favorites.FavoritesPurchasesResponse;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Created eagerly, so the first use of any static member builds the client and starts
     * connecting.
     */
    private static BillingManager sINSTANCE = new BillingManager();
    /**
     * The one client that all static methods and the reconnect logic use.
     */
    private static BillingClient mBillingClient;
    private static final String TAG = "BillingManager";

    private BillingManager() {
        mBillingClient = BillingClient.newBuilder(AppContext.get()).setListener(this).build();
        mBillingClient.startConnection(this);
    }

    /**
     * Only rebuilds after destroy has cleared the instance; otherwise the existing client is kept.
     */
    public static void init() {
        if (sINSTANCE == null) {
            sINSTANCE = new BillingManager();
        }
    }

    /**
     * The purchase result is not returned here; it arrives later through onPurchasesUpdated.
     */
    public static void startBuyPremiumFlow(@NonNull Activity activity) {
        String sku = AppContext.get().getString(R.string.remove_ads_sku);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSku(sku)
                .build();
        mBillingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Ends the connection and clears the instance so init can build a fresh client; until then
     * mBillingClient still points at the ended client.
     */
    public static void destroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            sINSTANCE = null;
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Cancelled or failed flows and empty lists leave the premium flag as it was.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null && !purchases.isEmpty()) {
            checkForPremiumPurchase(purchases);
        }
    }

    /**
     * Only ever sets the premium flag to true; a list without the premium SKU changes nothing.
     */
    private void checkForPremiumPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            Log.d(TAG, "checkForPremiumPurchase: " + purchase.toString());
            // Matches on the SKU from the remove_ads_sku string resource, re-read for each
            // purchase.
            if (purchase.getSku().equals(AppContext.get().getString(R.string.remove_ads_sku))) {
                Log.d(TAG, "checkForPremiumPurchase: " + purchase.getOriginalJson());
                Utils.setIsPremiumUser(true);
            }
        }
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        Log.d(TAG, "onBillingSetupFinished() called with: responseCode = [" + responseCode + "]");
        // Runs on every successful connection, including after onBillingServiceDisconnected
        // reconnects, so the premium flag is re-evaluated each time.
        if (responseCode == BillingClient.BillingResponse.OK) {
            // The billing client is ready. You can query purchases here.
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        // The cached-purchase query only gates the update; the history list passed
                        // to this callback is what gets evaluated.
                        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                            handleQueriedPurchases(purchases);
                        }
                    }
                }
            });
        }
    }

    /**
     * The flag ends true exactly when some purchase has the premium SKU: non-matching entries set
     * false until a match sets true and stops the loop. For example, [other, premium] sets false
     * and then true, [other] leaves false, and an empty list sets false.
     */
    private void handleQueriedPurchases(@NonNull List<Purchase> purchases) {
        if (purchases.isEmpty()) {
            Utils.setIsPremiumUser(false);
        } else {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "handleQueriedPurchases() called with: purchases = [" + purchase.toString() + "]");
                if (purchase.getSku().equals(AppContext.get().getString(R.string.remove_ads_sku))) {
                    Utils.setIsPremiumUser(true);
                    break;
                } else {
                    Utils.setIsPremiumUser(false);
                }
            }
        }
    }

    /**
     * Asynchronous; details or an error code reach the given listener, not the caller.
     */
    public static void getSkuDetails(List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    /**
     * Synchronous read of the client's current in-app purchases, unlike the history queries, which
     * report through callbacks.
     */
    public static Purchase.PurchasesResult getPurchases() {
        return mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
    }

    /**
     * Checks only local purchases, by SKU; a null result, a null list or a blank SKU counts as not
     * purchased.
     */
    public static boolean isGroupPurchased(String sku) {
        Purchase.PurchasesResult result = BillingManager.getPurchases();
        if (result != null && result.getPurchasesList() != null) {
            List<Purchase> list = result.getPurchasesList();
            if (list != null) {
                for (Purchase purchase : list) {
                    if (purchase != null && !TextUtils.isEmpty(purchase.getSku()) && purchase.getSku().equals(sku)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the server's list instead of the device, matching by purchase token. An empty list or
     * no match reports false, and any fetch or parse failure reports onError.
     */
    public static void isGroupPurchasedAllPlatforms(@NonNull Context context, String purchaseToken, PurchasedStatusCallback purchasedStatusCallback) {
        BillingManager.getPurchases(context, new PurchasesResponseListener() {
            @Override
            public void onPurchasesReceived(List<FavoritesPurchase> purchases) {
                boolean result = false;
                for (FavoritesPurchase purchase : purchases) {
                    if (purchase != null && !TextUtils.isEmpty(purchase.getToken()) && purchase.getToken().equals(purchaseToken)) {
                        result = true;
                        break;
                    }
                }
                purchasedStatusCallback.onPurchasedStatusCallback(result);
            }

            @Override
            public void onError() {
                purchasedStatusCallback.onError();
            }
        });
    }

    /**
     * Every branch calls onRefreshFinish once, whether or not the server update succeeded, so
     * callers cannot tell the outcome from the callback. On success all current local purchases
     * are sent with deleteOther set to true.
     */
    public static void refreshPurchases(@NonNull final Context context, final RefreshPurchaseCallback refreshPurchaseCallback) {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                        BillingManager.updatePurchases(context, result.getPurchasesList(), true, new FetchStringContentListener() {
                            @Override
                            public void onStringContentAvailable(String content) {
                                refreshPurchaseCallback.onRefreshFinish();
                            }

                            @Override
                            public void onStringContentNotAvailable(int errorCode) {
                                refreshPurchaseCallback.onRefreshFinish();
                            }
                        });
                    } else {
                        refreshPurchaseCallback.onRefreshFinish();
                    }
                } else {
                    refreshPurchaseCallback.onRefreshFinish();
                }
            }
        });
    }

    /**
     * Works like refreshPurchases, except that a failed history query still reaches the server
     * with the given token, sent alone with deleteOther false. A failed cached-purchase query
     * finishes without any server call.
     */
    public static void refreshPurchasesWithFailureProof(@NonNull final Context context,
                                                        String lastPurchasedToken,
                                                        final RefreshPurchaseCallback refreshPurchaseCallback) {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                        BillingManager.updatePurchases(context, result.getPurchasesList(), true, new FetchStringContentListener() {
                            @Override
                            public void onStringContentAvailable(String content) {
                                refreshPurchaseCallback.onRefreshFinish();
                            }

                            @Override
                            public void onStringContentNotAvailable(int errorCode) {
                                refreshPurchaseCallback.onRefreshFinish();
                            }
                        });
                    } else {
                        refreshPurchaseCallback.onRefreshFinish();
                    }
                } else {
                    BillingManager.updateSinglePurchase(context, lastPurchasedToken, false, new FetchStringContentListener() {
                        @Override
                        public void onStringContentAvailable(String content) {
                            refreshPurchaseCallback.onRefreshFinish();
                        }

                        @Override
                        public void onStringContentNotAvailable(int errorCode) {
                            refreshPurchaseCallback.onRefreshFinish();
                        }
                    });
                }
            }
        });
    }

    /**
     * The outcome comes back through onPurchasesUpdated, which only checks for the premium SKU and
     * does not contact the server.
     */
    public static void requestGroupPurchase(@NonNull final Activity activity, final String sku) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected() called");
        // Reconnects at once, with no delay or retry limit; a successful reconnect runs
        // onBillingSetupFinished again.
        mBillingClient.startConnection(this);
    }

    /**
     * The tokens parameter is filled with each purchase's SKU, joined by commas: SKUs a, b and c
     * give a,b,c, and a single purchase gives just its SKU with no comma.
     */
    public static void updatePurchases(@NonNull final Context context, List<Purchase> purchases, boolean deleteOthers, final FetchStringContentListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        StringBuilder tokens = new StringBuilder();
        for (int i = 0; i < purchases.size(); i++) {
            tokens.append(purchases.get(i).getSku());
            if (i != purchases.size() - 1) {
                tokens.append(",");
            }
        }
        params.put("platform", "ANDROID");
        params.put("deleteOther", deleteOthers);
        // Compares two fixed literals, so the condition is always true and the selected city id
        // from preferences is always sent.
        if (!"barcelona".equalsIgnoreCase("original")) {
            params.put("purchasedCityId", Integer.toString(PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "selected.city.id")));
        }
        params.put("tokens", tokens.toString());
        // Posts to the store URL from the favoritesGroups settings; the server reply or error code
        // goes straight to the listener.
        new AsyncMobilePostRequestor(context, SettingsLoader.getInstance(context).getSettingsValue("favoritesGroups", "store"), params, listener).run();
    }

    /**
     * Sends the same request as updatePurchases, except that tokens holds the one given token
     * rather than SKUs.
     */
    public static void updateSinglePurchase(@NonNull final Context context, String token, boolean deleteOthers, final FetchStringContentListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("platform", "ANDROID");
        params.put("deleteOther", deleteOthers);
        if (!"barcelona".equalsIgnoreCase("original")) {
            params.put("purchasedCityId", Integer.toString(PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "selected.city.id")));
        }
        params.put("tokens",token);
        new AsyncMobilePostRequestor(context, SettingsLoader.getInstance(context).getSettingsValue("favoritesGroups", "store"), params, listener).run();
    }

    /**
     * Fetches the server's purchases from the same store URL that the update methods post to.
     */
    public static void getPurchases(@NonNull Context context, final PurchasesResponseListener listener) {
        new AsyncGetISRequestor(context,
                SettingsLoader.getInstance(context).getSettingsValue("favoritesGroups", "store"),
                new FetchInputStreamListener() {
                    @Override
                    public void onInputStreamAvailable(InputStream in) {
                        try {
                            // Parses the XML non-strictly, so elements without a mapped field are
                            // ignored; missing data becomes an empty list, so callers can always
                            // iterate.
                            FavoritesPurchasesResponse purchasesResponse = new Persister().read(FavoritesPurchasesResponse.class, in, false);
                            if (purchasesResponse.getData() != null)
                                listener.onPurchasesReceived(purchasesResponse.getData());
                            else {
                                listener.onPurchasesReceived(new ArrayList<FavoritesPurchase>());
                            }
                        } catch (Exception x) {
                            x.printStackTrace();
                            listener.onError();
                        }
                    }

                    @Override
                    public void onInputStreamNotAvailable(int statusCode) {
                        // A missing stream and a parse failure both end in onError, so callers
                        // cannot tell them apart.
                        listener.onError();
                    }
                }).run();
    }
}

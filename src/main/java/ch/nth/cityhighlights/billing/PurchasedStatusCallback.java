/*
 * Receives the result of a server-side token check, or an error.
 */
package ch.nth.cityhighlights.billing;

public interface PurchasedStatusCallback {
    void onPurchasedStatusCallback(boolean isPurchased);
    void onError();
}

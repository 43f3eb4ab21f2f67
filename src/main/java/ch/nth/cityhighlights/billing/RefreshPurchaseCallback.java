/*
 * Called once a purchase refresh ends, whether or not the server update worked.
 */
package ch.nth.cityhighlights.billing;

public interface RefreshPurchaseCallback {
    void onRefreshFinish();
}

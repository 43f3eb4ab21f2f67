/*
 * Receives the server's purchase list, empty when the reply had no data, or an error.
 */
package ch.nth.cityhighlights.billing;

import ch.nth.cityhighlights.models.highlight.favorites.FavoritesPurchase;

import java.util.List;

public interface PurchasesResponseListener {
    void onPurchasesReceived(List<FavoritesPurchase> purchaseList);
    void onError();
}

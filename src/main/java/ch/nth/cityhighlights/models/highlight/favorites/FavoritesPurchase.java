/*
 * Holds one purchase of a favorites group as read by Simple XML from a favorites element: the
 * purchase id comes from an attribute, and the group id, purchase time and token come from child
 * elements.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "favorites")
public class FavoritesPurchase {

    /**
     * Optional, so a missing attribute leaves it at 0, while missing elements below leave their
     * strings null.
     */
    @Attribute(name = "favoritesGroupPurchaseId", required = false)
    private int favoritesGroupPurchaseId;

    @Element(name = "favoritesGroupId", required = false)
    private String favoritesGroupId;

    /**
     * Kept as the raw text of purchased_on; nothing here parses it.
     */
    @Element(name = "purchased_on", required = false)
    private String purchasedOn;

    @Element(name = "token", required = false)
    private String token;

    public int getFavoritesGroupPurchaseId() {
        return favoritesGroupPurchaseId;
    }

    public void setFavoritesGroupPurchaseId(int favoritesGroupPurchaseId) {
        this.favoritesGroupPurchaseId = favoritesGroupPurchaseId;
    }


    public String getFavoritesGroupId() {
        return favoritesGroupId;
    }

    public void setFavoritesGroupId(String favoritesGroupId) {
        this.favoritesGroupId = favoritesGroupId;
    }

    public String getPurchasedOn() {
        return purchasedOn;
    }

    public void setPurchasedOn(String purchasedOn) {
        this.purchasedOn = purchasedOn;
    }


    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

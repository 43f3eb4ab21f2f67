/*
 * Maps a favoritesPurchases XML root whose repeated favorites children become FavoritesPurchase
 * objects.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "favoritesPurchases")
public class FavoritesPurchasesResponse {

    /**
     * Inline, so the children sit directly under the root; with none present the list stays null.
     */
    @ElementList(name = "favorites", inline = true, required = false)
    public List<FavoritesPurchase> data;

    public List<FavoritesPurchase> getData() {
        return data;
    }

    public void setData(List<FavoritesPurchase> data) {
        this.data = data;
    }
}

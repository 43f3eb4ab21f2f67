/*
 * Maps a favorites XML root whose repeated favorites children become HFavoritesGroup objects.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "favorites")
public class HFavoritesGroups {

    /**
     * Inline and optional; the list stays null when no group is present.
     */
    @ElementList(name = "favorites", inline = true, required = false)
    public List<HFavoritesGroup> data;

    public List<HFavoritesGroup> getData() {
        return data;
    }

    public void setData(List<HFavoritesGroup> data) {
        this.data = data;
    }
}

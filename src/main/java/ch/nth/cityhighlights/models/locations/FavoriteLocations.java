/*
 * Wraps a list of favorite locations, read inline under a userLocations XML root or built by
 * sortFavoriteLocations, where each instance holds one group sharing identical coordinates.
 */
package ch.nth.cityhighlights.models.locations;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "userLocations", strict = false)
public class FavoriteLocations {

    @ElementList(inline = true, required = false, name = "userLocations")
    private List<FavoriteLocation> locations;

    private void Location() {
        locations = new ArrayList<>();

    }

    public List<FavoriteLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<FavoriteLocation> locations) {
        this.locations = locations;
    }
}

/*
 * Wraps the TourDirection entries read from the list element of a tour_directions root. A new
 * instance starts with an empty list.
 */
package ch.nth.cityhighlights.models.tours.direction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "tour_directions", strict = false)
public class TourDirections implements Serializable {

    /**
     * Default serial id
     */
    private static final long serialVersionUID = 8013219559267520107L;
    @ElementList(name = "list", required = false)
    private List<TourDirection> mDirections;

    public TourDirections() {
        this.mDirections = new ArrayList<TourDirection>();
    }

    public List<TourDirection> getDirections() {
        return mDirections;
    }

    /**
     * Replaces the list reference itself, so it may set null and bypass the empty list made by the
     * constructor.
     */
    public void setmDirections(List<TourDirection> mDirections) {
        this.mDirections = mDirections;
    }
}

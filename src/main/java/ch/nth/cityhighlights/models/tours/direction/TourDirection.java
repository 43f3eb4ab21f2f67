/*
 * Holds route directions for one tour, read from a tour_direction element: a tour id, a route
 * identifier, and separate lists of driving and walking direction strings. Every element is
 * optional, and a Java object built without XML starts with two empty lists and no route
 * identifier.
 */
package ch.nth.cityhighlights.models.tours.direction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "tour_direction", strict = false)
public class TourDirection implements Serializable {

    /**
     * Default serial id
     */
    private static final long serialVersionUID = -371261668223013744L;

    /**
     * An int, so it stays 0 when no tourId value has been set.
     */
    @Element(name = "tourId" , required = false)
    private int tourId;

    @Element(name = "routeIdentifier", required = false)
    private String routeIdentifier;

    @ElementList(name = "tourDrivingDirections", required = false)
    private List<String> tourDrivingDirection;

    @ElementList(name = "tourWalkingDirections", required = false)
    private List<String> tourWalkingDirection;

    /**
     * Starts both lists empty rather than null, so callers can iterate them without checks when no
     * data was set.
     */
    public TourDirection() {
        this.tourDrivingDirection = new ArrayList<String>();
        this.tourWalkingDirection = new ArrayList<String>();
    }

    /**
     * Stores the given lists by reference, not as copies, so later changes to the caller's lists
     * show here. Null lists are kept as null.
     */
    public TourDirection(int tourId, String RouteIdentifier, List<String> tourDrivingDirection, List<String> tourWalkingDirection) {
        super();
        this.tourId = tourId;
        this.routeIdentifier = RouteIdentifier;
        this.tourDrivingDirection = tourDrivingDirection;
        this.tourWalkingDirection = tourWalkingDirection;

    }

    public int getTourId() {
        return tourId;
    }

    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    public String getRouteIdentifier() {
        return routeIdentifier;
    }

    public void setRouteIdentifier(String RouteIdentifier) {
        this.routeIdentifier = RouteIdentifier;
    }

    public List<String> getTourDrivingDirection() {
        return tourDrivingDirection;
    }

    public void setTourDrivingDirection(List<String> tourDrivingDirection) {
        this.tourDrivingDirection = tourDrivingDirection;
    }

    public List<String> getTourWalkingDirection() {
        return tourWalkingDirection;
    }

    public void setTourWalkingDirection(List<String> tourWalkingDirection) {
        this.tourWalkingDirection = tourWalkingDirection;
    }

    /**
     * Returns the class's serialization constant.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

}

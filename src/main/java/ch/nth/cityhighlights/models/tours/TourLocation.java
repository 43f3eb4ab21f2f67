/*
 * Holds a tour end point as the raw coordinate strings, read by Simple XML or set directly. It
 * turns them into a maps LatLng only when asked. Because it is Serializable, it can be serialized
 * together with the object that holds it.
 */
package ch.nth.cityhighlights.models.tours;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Start or end point of a tour, kept as the lat/lon strings of the XML and the tours table. "0","0"
 * (or a missing or unreadable value) means the point is not set.
 */
@Root(strict = false)
public class TourLocation implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 5166328466254123577L;

	@Element(name = "lat", required = false)
	private String lat;

	@Element(name = "lon", required = false)
	private String lon;

	public TourLocation() {
	}

	public TourLocation(String lat, String lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	/**
	 * @return the point, or null when it is not set
	 */
	public LatLng getLatLng() {
		try {
			double latitude = Double.parseDouble(lat);
			double longitude = Double.parseDouble(lon);
			// Example: "0" and "0" parse to 0.0 and 0.0 and give null, while "0" and "8.5" count
			// as a real point.
			if (latitude == 0 && longitude == 0) {
				return null;
			}
			return new LatLng(latitude, longitude);
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Holds one directions result: the PolylineOptions to draw, a distance, and an unparsed data
 * string, each replaceable through its setter.
 */
package ch.nth.cityhighlights.async.directions.helper;

import com.google.android.gms.maps.model.PolylineOptions;

public class DirectionsData {

	/**
	 * The constructor always overwrites these defaults, so the empty PolylineOptions and zero
	 * distance apply only if a caller passes them in.
	 */
	private PolylineOptions lineOptions=new PolylineOptions();
	private double distance=0;
	private String unparsedData;
	
	public DirectionsData(PolylineOptions lineOptions, String unparsedData, double distance) {
		super();
		this.lineOptions = lineOptions;
		this.distance = distance;
		this.unparsedData=unparsedData;
	}
	public PolylineOptions getLineOptions() {
		return lineOptions;
	}
	public void setLineOptions(PolylineOptions lineOptions) {
		this.lineOptions = lineOptions;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public String getUnparsedData() {
		return unparsedData;
	}
	public void setUnparsedData(String unparsedData) {
		this.unparsedData = unparsedData;
	}
	
	
	
}

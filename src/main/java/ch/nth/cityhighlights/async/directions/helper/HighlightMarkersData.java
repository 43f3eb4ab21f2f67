/*
 * Pairs a list of map positions with a list of highlight items. Nothing here keeps the two lists
 * the same length or in matching order.
 */
package ch.nth.cityhighlights.async.directions.helper;

import ch.nth.cityhighlights.models.highlight.results.HItem;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class HighlightMarkersData {
	
	private List<LatLng> sortedLocations=new ArrayList<LatLng>();
	private List<HItem> sortedHighlihts=new ArrayList<HItem>();

	/**
	 * Both lists are stored as passed, through the setters, so they replace the empty default
	 * lists and may be null.
	 */
	public HighlightMarkersData(List<LatLng> sortedLocations, List<HItem> sortedHighlihts) {
		super();
		this.setSortedLocations(sortedLocations);
		this.setSortedHighlihts(sortedHighlihts);
	}

	public List<LatLng> getSortedLocations() {
		return sortedLocations;
	}

	public void setSortedLocations(List<LatLng> sortedLocations) {
		this.sortedLocations = sortedLocations;
	}

	public List<HItem> getSortedHighlihts() {
		return sortedHighlihts;
	}

	public void setSortedHighlihts(List<HItem> sortedHighlihts) {
		this.sortedHighlihts = sortedHighlihts;
	}

}

/*
 * One callback delivers a list of PolylineOptions, a list of suggestion strings and a total
 * distance as a double.
 */
package ch.nth.cityhighlights.listeners;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public interface MultiplePolylineResultListener
{
    void onPolylineOptions(List<PolylineOptions> polylineOptionsList, List<String> suggestionList,
                           double totalDistance);
}

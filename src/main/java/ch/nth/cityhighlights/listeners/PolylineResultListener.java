/*
 * Single callback that receives one DirectionsData object once the directions have been fetched.
 */
package ch.nth.cityhighlights.listeners;

import ch.nth.cityhighlights.async.directions.helper.DirectionsData;

public interface PolylineResultListener
{
    void onPolylineOptionsFetched(DirectionsData directionsData);
}

/*
 * Receives an android.location.Address, or a call with no arguments when none was fetched.
 */
package ch.nth.cityhighlights.listeners;

import android.location.Address;

public interface GeocoderResultListener
{
    void onAddressFetched(Address address);

    void onAddressNotFetched();
}

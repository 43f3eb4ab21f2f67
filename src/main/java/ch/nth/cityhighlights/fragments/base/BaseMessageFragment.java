/*
 * Gets a single location fix for a content fragment and hands it to the subclass through
 * onLocationFound. The LocationManager is fetched in onActivityCreated, and
 * initLocationManagerListener later registers one listener with the GPS and network providers when
 * they exist and are enabled. A cached last-known fix, preferring GPS, is delivered at once and
 * ends the updates. Otherwise the first live fix from either provider is delivered and the updates
 * stop. A granted permission result for request code 6 retries the registration.
 */
package ch.nth.cityhighlights.fragments.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ch.nth.cityhighlights.util.Utils;

public abstract class BaseMessageFragment extends BaseContentFragment {

	/**
	 * Minimum movement in metres between network updates; GPS updates are requested with no
	 * distance limit.
	 */
	private static final long MIN_DISTANCE_BW_UPDATES = 10;
	private LocationManager mLocationManager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		mLocationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public abstract void onMessage(String message);

    /**
     * This is called when a location is found, either a GPS or NETWORK location.
     */
	protected abstract void onLocationFound(Location location);

	/**
	 * Does nothing until onActivityCreated has set the manager while attached to an activity.
	 */
	protected void initLocationManagerListener() {
		if(mLocationManager == null){
			return;
		}
		requestLocationUpdate();
	}

	@SuppressLint("MissingPermission")
	private void requestLocationUpdate() {
		// Without permission nothing is registered; a later grant for request code 6 calls this
		// again.
		if (!Utils.hasLocationPermissions()) {
			return;
		}
		Location location = null;
		if (mLocationManager.getAllProviders().contains(
				LocationManager.GPS_PROVIDER)
				&& mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The same listener is registered for both providers, so the first fix from either
			// stops both.
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		}

		if (mLocationManager.getAllProviders().contains(
				LocationManager.NETWORK_PROVIDER)
				&& mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0,
					MIN_DISTANCE_BW_UPDATES, mLocationListener);
		}

		// The cached GPS fix is preferred, and network is only read when GPS has no cached fix.
		if (mLocationManager.getAllProviders().contains(
				LocationManager.GPS_PROVIDER)
				&& mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			location = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (location == null
				&& mLocationManager.getAllProviders().contains(
						LocationManager.NETWORK_PROVIDER)
				&& mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			location = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// When neither provider has a cached fix, the listener stays registered until the first
		// live fix arrives.
		if (location != null) {
			onLocationFound(location);
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean allPermissionsGranted = true;
		if (requestCode == 6) {
			// An empty result array leaves allPermissionsGranted true, and requestLocationUpdate
			// still checks permissions itself.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allPermissionsGranted = false;
					}
				}
			}

			if (allPermissionsGranted) {
				requestLocationUpdate();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mLocationManager != null) {
			// Ensures no updates are delivered to this fragment after it is destroyed.
			mLocationManager.removeUpdates(mLocationListener);
		}
		super.onDestroy();
	}

	/**
	 * Listener for LocationManager updates.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {

			// Updates are removed before the isAdded check, so a fix that arrives while the
			// fragment is detached still ends the listening.
			mLocationManager.removeUpdates(mLocationListener);
			// Ignores fixes delivered after the fragment is detached.
			if (!isAdded()) {
				return;
			}
			onLocationFound(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};
}

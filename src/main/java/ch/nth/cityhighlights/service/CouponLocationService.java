/*
 * Runs a background service that watches the device location and notifies the user when active
 * coupons for the selected city are close by. On the first start command, onStartCommand builds a
 * location request and a Google Play services client and connects. When the connection is up,
 * onConnected registers the listener. Each location fix is stored in mLastLocation and passed to
 * tryDisplayCouponsNearby. That method checks its preconditions, then runs UpdateDistancesTask off
 * the main thread to count nearby coupons. The count reaches sendNotification on the main thread,
 * which posts a localized notification, and onDestroy disconnects the client.
 */
package ch.nth.cityhighlights.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Splash;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.coupon.Coupons;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class CouponLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private GoogleApiClient mGoogleApiClient;
	private Location mLastLocation;
	private LocationRequest mLocationRequest;
	private LocationListener mLocationListener;
	/**
	 * Distance threshold read from a resource in onCreate; it is compared directly with
	 * Utils.getDistance results, so both must use the same unit.
	 */
	private int mMaxLocationDistance = 0;
	
	public CouponLocationService() {
		mMaxLocationDistance = 0;
		// Each update replaces mLastLocation and triggers a new coupon check, so checks can run as
		// often as the 10-second fastest interval allows.
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				Utils.doLog(" location service: onLocationChanged ");
				mLastLocation = location;

				tryDisplayCouponsNearby();
			}
		};
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		Utils.doLog(" location service: onConnected ");
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Utils.doLog(" location service: onConnectionSuspended ");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Utils.doLog(" location service: onConnectionFailed ");
	}

	public class LocationServiceBinder extends Binder {
		public CouponLocationService getService() {
			// Return this service instance so clients can call public methods
			return CouponLocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is created per bind, but getService always hands back this running
		// instance.
		return new LocationServiceBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Resources are read here rather than in the constructor because the service has no
		// attached context until onCreate.
		mMaxLocationDistance = getResources().getInteger(R.integer.coupon_location_service_distance);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.doLog(" location service: onStartCommand ");

		// Init GoogleApiClient and LocationRequest and connect to googleApiClient
		if(mLocationRequest == null && mGoogleApiClient == null) {
			createLocationClient(true);
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
			mGoogleApiClient.connect();
		}

		// Restart behaviour is left to the base Service default.
		return super.onStartCommand(intent, flags, startId);
	}

	private void createLocationClient(boolean start) {
		mLocationRequest = LocationRequest.create();
		// Updates are requested every 60 000 ms at balanced power, but may arrive as fast as every
		// 10 000 ms.
		mLocationRequest.setInterval(1000 * 60); //1 Min
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setFastestInterval(1000 * 10);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		Utils.doLog(" location service: onDestroy ");
		destroyLocationClient();
	}

	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode =
				GooglePlayServicesUtil.
						isGooglePlayServicesAvailable(this);
		return (resultCode == ConnectionResult.SUCCESS);
	}

	private void destroyLocationClient() {
		// Disconnecting is skipped when the client was never built or is not connected.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * A missing location, no selected city (stored as -1) or no unused coupons ends the check
	 * without a notification; the thrown exceptions are only logged.
	 */
	private void tryDisplayCouponsNearby() {
		try {
			if(mLastLocation == null) {
				throw new Exception("Last location is null");
			}

			if(-1 == PreferenceHelper.instance(getApplicationContext()).getIntPreference(
					"city_higlihts_shared_preference", "selected.city.id")) {
				throw new Exception("City ID is null");
			}

			int count = Coupon.getUnusedCount(getApplicationContext());

			if(count > 0) {
				// run async task to calculate the distance for each unused coupon
				new UpdateDistancesTask().execute(mLastLocation);
			}
		} catch (Exception ex) {
			Utils.doLogException(ex);
		}
	}

	/**
	 * foundCouponNum is written on the worker thread in doInBackground and read in onPostExecute
	 * on the main thread, an order that AsyncTask guarantees.
	 */
	private class UpdateDistancesTask extends AsyncTask<Location, Void, Void> {
		int foundCouponNum;

		public UpdateDistancesTask() {
			this.foundCouponNum = 0;
		}

		@Override
		protected Void doInBackground(Location... params) {
			try {
				// An exception anywhere in this block is logged and keeps the count reached so
				// far, so a partial count can still produce a notification.
				City currentCity = City.getCurrentCity(getApplicationContext(), City.PROJECTION_CITY_LIST);

				List<Coupon> coupons = Coupon.getAll(
						getApplicationContext(),
						Coupon.getContentUriByCityId(getApplicationContext(), currentCity.getCityId()),
						Coupon.getQualifiedColumnsForCouponList(true));

				coupons = Coupons.getActiveCoupons(coupons);

				Location currentLocation = params[0];

				for(Coupon singleCoupon: coupons) {
					double distance = Utils.getDistance(singleCoupon.getLat(), singleCoupon.getLon(), currentLocation);

					// The comparison is strict. With a threshold of 500, a coupon at exactly 500
					// is skipped and one at 499.9 is counted.
					if(distance < mMaxLocationDistance) {
						foundCouponNum++;
					}
				}
			} catch (Exception ex) {
				Utils.doLogException(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if(foundCouponNum > 0) {
				sendNotification(foundCouponNum);
			}
		}
	}

	private void sendNotification(int couponNum) {
		// language code according to user's language setting to choose the right resources by division of languages
		String languageCode = Locale.getDefault().getLanguage();
		// The localized template gets couponNum as its only format argument.
		String text = String.format(getStringFromAssets(languageCode), couponNum);
		String title = getResources().getString(R.string.app_name);

		Intent intent = new Intent(this.getApplicationContext(), Splash.class);
		// The task stack builder makes tapping the notification open Splash with a proper back
		// stack.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(intent);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
		// every call.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 makes each new notification replace the previous one instead of
		// stacking.
		mNotificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Prefers localizations already loaded by LocalizationLoader. Otherwise it reads
	 * translations/Translations_<lang>.plist and falls back to the "en" file when that asset is
	 * not found. If no dictionary results, it returns an empty string, so the notification text
	 * ends up empty.
	 */
	private String getStringFromAssets(String languageCode) {

		NSDictionary dict = LocalizationLoader.getInstance(this).getLocalizations();

		if(null == dict) {
			String temp = String.format("Translations_%s.plist", languageCode);
			Utils.doLog("try load localization from assets " + temp);

			// no localizations loaded, try loading the language file from assets
			InputStream in_s = Utils.loadFileFromAssets(this, temp, "translations/");

			if (in_s == null) {
				// if couldn't resolve the language file then we should fallback to the default lang file : en
				String fallBackLanguage = "en";
				String fallback_temp = String.format("Translations_%s.plist", fallBackLanguage);

				in_s = Utils.loadFileFromAssets(this, fallback_temp, "translations/");
			}

			dict = PlistParser.getDictionaryFromInputStream(in_s);
		}

		if(dict != null) {
			return PlistParser.getStringProperty(dict, "Coupon.NewAvailable");
		}
		else {
			return new String();
		}
	}
}

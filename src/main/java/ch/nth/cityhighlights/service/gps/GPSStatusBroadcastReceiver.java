/*
 * Reacts to location-provider change broadcasts. It starts CouponLocationService when the user has
 * enabled coupon notifications and the GPS or network provider is on, and stops the service
 * otherwise.
 */
package ch.nth.cityhighlights.service.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import ch.nth.cityhighlights.service.CouponLocationService;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class GPSStatusBroadcastReceiver extends BroadcastReceiver {
    /**
     * Same string as the platform's LocationManager.PROVIDERS_CHANGED_ACTION.
     */
    public static final String GPS_PROVIDERS_CHANGED_ACTION = "android.location.PROVIDERS_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {

        Utils.doLog("GPS Status onReceive");
        // getExtras() can return null, so extras are logged only when present.
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Utils.doLog(" key " + key);
            }
        }

        String action = intent.getAction();

        // Broadcasts with any other action are ignored.
        if (action.equals(GPS_PROVIDERS_CHANGED_ACTION)) {
            Utils.doLog("GPS Status Changed");

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Utils.doLog("GPS provider enabled ? " + isGPSProviderEnabled);
            Utils.doLog("GPS network provider enabled ? " + isNetworkProviderEnabled);

            // Either provider is enough, since the service requests balanced-power accuracy rather
            // than GPS only.
            boolean shouldStartLocationService = isGPSProviderEnabled || isNetworkProviderEnabled;

            Utils.doLog("GPS shouldStartLocationService ? " + shouldStartLocationService);


            PreferenceHelper pref_instance = PreferenceHelper.instance(context);
            // Defaults to false, so the service stays stopped until the user opts in.
            boolean couponNotificationEnabled = pref_instance.getBooleanPreference(
                    "city_higlihts_shared_preference",
                    "coupon_notification_shared_preference",
                    false);

            Intent start_service_intent = new Intent(context,
                    CouponLocationService.class);

            try {
                // Starting again while running only reaches the service's init guard, and stopping
                // a service that is not running has no effect. Failures such as refused background
                // starts are only logged.
                if(couponNotificationEnabled && shouldStartLocationService) {
                    context.startService(start_service_intent);
                }
                else {
                    context.stopService(start_service_intent);
                }
            }
            catch (Exception ex) {
                Utils.doLogException(ex);
            }
        }
    }
}

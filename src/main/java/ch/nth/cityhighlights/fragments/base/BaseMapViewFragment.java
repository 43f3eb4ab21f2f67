/*
 * Hosts a Google MapView for a subclass and hands it the GoogleMap once the map is ready. A
 * subclass passes its MapView to initMapView, which forwards onCreate, initializes Maps and
 * requests the map asynchronously. onMapReady then stores the map in mMap and calls the subclass's
 * onMapPrepared. The lifecycle overrides forward resume, pause, destroy, low-memory and save-state
 * calls to the MapView once one is set. Helper methods place the camera from a saved location or
 * the selected city, pick pin icons, size an overlay frame, and read or write a map-type flag in
 * shared preferences.
 */
package ch.nth.cityhighlights.fragments.base;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.util.PinImageManager;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public abstract class BaseMapViewFragment extends BaseGPSListenerFragment implements OnMapReadyCallback {

    /**
     * Null until initMapView runs, so each lifecycle forwarder checks it before use.
     */
    public MapView mMapView;
    /**
     * Set only in onMapReady, which arrives asynchronously, so it is null before onMapPrepared is
     * first called.
     */
    public GoogleMap mMap;

    public int mDefaultZoomLevel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zoom level used by zoomMapToCityCenter.
        mDefaultZoomLevel = getResources().getInteger(R.integer.find_my_highlights_zoom_level);

        // The fragment instance is kept across configuration changes, so its fields survive a
        // rotation.
        setRetainInstance(true);

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        // When Play services are not usable, the library's error dialog for resultCode is shown,
        // with 10 passed as its request code.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 10);
            dialog.show();

        }

    }

    /**
     * Passes the MapView from subclass.
     */
    public void initMapView(MapView mapView, Bundle savedInstanceState) {
        mMapView = mapView;
        // The MapView must receive the host's lifecycle calls, starting with onCreate, before the
        // map is requested.
        mMapView.onCreate(savedInstanceState);

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            // getActivity can be null if the fragment is detached, so Maps is only initialized
            // while it is attached.
            if (getActivity() != null) {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            }
        }
        // Registers this fragment as the callback, so onMapReady runs later with the GoogleMap.
        mMapView.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }

    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        // The MapView is paused before the fragment's own pause runs; onDestroy follows the same
        // order.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // mMap is non-null from here on, so subclasses can safely add markers or move the camera.
        onMapPrepared();
    }

    public abstract void onMapPrepared();

    /**
     * @return Bitmap descriptor for single POI pin icons and multi-POI icons.
     */
    public BitmapDescriptor generateBitmapDescriptor(int mPoiID, int listCount) {
        // For example, a count of 3 gives the multi-POI icon built for 3, while a count of 1 or 0
        // gives the single icon for mPoiID.
        if (listCount > 1) {
            return PinImageManager.getInstance(getActivity()).getMultiPOIBitmapDescriptor(listCount);
        } else {
            return PinImageManager.getInstance(getActivity()).getPOIBitmapDescriptor(mPoiID);
        }
    }

    /**
     * Sets the height of a transparent overlay frame to the map's height once the map is laid out.
     */
    public void setTransparentFrameHeight(final FrameLayout frameLayoutToHide) {
        if (mMapView == null) {
            return;
        }

        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mMapView == null || frameLayoutToHide == null) {
                    return;
                }
                int mapHeight = mMapView.getHeight();
                // A height of 0 means the map is not measured yet, so the frame keeps its current
                // layout height.
                if (mapHeight > 0) {
                    frameLayoutToHide.getLayoutParams().height = mapHeight;
                }
                // The listener is removed after its first call, so the height is applied at most
                // once.
                mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

    }

    public void zoomMapToLastSavedLocation(GoogleMap map) {
        try {
            // Expects three strings: latitude, longitude and zoom level. Any other length leaves
            // the camera where it is.
            String[] lastselectedLocation = PreferenceHelper.instance(getActivity()).getCityLocationPreference();
            if(lastselectedLocation.length == 3){
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(lastselectedLocation[0]), Double.valueOf(lastselectedLocation[1])), Integer.valueOf(lastselectedLocation[2])));
                Utils.doLog("move camera: " + lastselectedLocation[0] + ";" + lastselectedLocation[1] + ";" + lastselectedLocation[2]);
            }
        } catch (Exception e) {
            // A parse failure in any of the three values is logged and the camera is not moved.
            Utils.doLogException(e);
        }

    }

    public void zoomMapToCityCenter(GoogleMap map) {
        try {
            // place map to current city:
            int selectedCityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

            Uri currentCityUri = City.getContentUriforCityId(getActivity(), selectedCityId);
            City currentCity = City.get(getActivity(), currentCityUri, City.PROJECTION_ALL_DATA);


            // If no city row matches the stored id, the camera is not moved.
            if (currentCity != null) {

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentCity.getLatLng(), mDefaultZoomLevel));
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }

    }

    public void saveMapTypeInPref(boolean type) {
        saveMapTypeInPref("selected_map_type_pref", type);
    }

    public void saveMapTypeInPref(String preference, boolean type) {
        try {
            PreferenceHelper.instance(getActivity()).writeBooleanPreference("city_higlihts_shared_preference", preference, type);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    public boolean getMapTypeFromPref() { return getMapTypeFromPref("selected_map_type_pref");}

    // returns the inverse of the stored value; false if it cannot be read
    public boolean getMapTypeFromPref(String preference) {
        try {
            // With nothing stored the read gives false, so this returns true.
            return !PreferenceHelper.instance(getActivity()).getBooleanPreference("city_higlihts_shared_preference", preference, false);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return false;
    }
}

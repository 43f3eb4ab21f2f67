/*
 * Shows the active coupons of the city stored in preferences as markers on a MapView, once the
 * base class reports the map ready through onMapPrepared. displayCoupons wraps each coupon in a
 * one-item HItems so that InfoWindowHighlightsAdapter can draw it. It also fills the
 * marker-to-HItems map that both the adapter and the info window click listener read. Clicking an
 * info window opens that coupon's details, and the menu item returns to the coupon list.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.InfoWindowHighlightsAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.coupon.Coupons;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

/**
 * Map of the selected city's active coupons, one marker each; a marker's info window opens the coupon, the menu
 * switches back to the coupon list.
 */
public class CouponMapFragment extends BaseMapViewFragment {

    /**
     * Shared with InfoWindowHighlightsAdapter and the click listener; its keys are the markers
     * added in displayCoupons.
     */
    private HashMap<Marker, HItems> mMarkers = new HashMap<Marker, HItems>();

    private FrameLayout mFrameLayoutBlackRectangleBlocker;

    public static CouponMapFragment newInstance() {
        CouponMapFragment fragment = new CouponMapFragment();
        fragment.backstackRemove();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Utils.sendGAScreenView(getActivity(), "Coupon map");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the highlights map layout and hides its map-type button, which this screen does
        // not offer.
        View view = inflater.inflate(R.layout.fragment_findmyhighlights, container, false);
        MapView mapView = (MapView) view.findViewById(R.id.custom_map);
        initMapView(mapView, savedInstanceState);
        mFrameLayoutBlackRectangleBlocker = (FrameLayout) view.findViewById(R.id.frameLayout_black_rectangle_blocker);
        view.findViewById(R.id.imageButton_change_map_type).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLocationManagerListener();
        setHomeAsUpIcon(R.drawable.ic_menu_2);
        setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map, menu);
        // The list item keeps its default title while the localizations are not loaded.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            setTitleToMenuItem(menu.findItem(R.id.action_list_map), PlistParser.getStringProperty(localizations, "Perspective.List.Title"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_list_map) {
            // Like the list's map button: this entry is replaced, not stacked.
            getActivity().getSupportFragmentManager().popBackStack();
            replaceFragment(CouponListFragment.newInstance(), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadViewTitles() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            // No custom action bar is made while the localizations are missing.
            createCustomActionBar(PlistParser.getStringProperty(localizations, "Menu.Coupons"));
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapPrepared() {
        // Nothing is drawn until the base class has a map.
        if (mMap == null) {
            return;
        }
        // The my-location layer is turned on only with location permission; that check is why the
        // lint warning is suppressed.
        if (Utils.hasLocationPermissions()) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The click listener is set before any marker is added, so every marker responds from the
        // start.
        mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
        zoomMapToCityCenter(mMap);
        displayCoupons();
    }

    private void displayCoupons() {
        try {
            // The preference file and key must match, spelled as they are here, the ones the
            // selected city is saved under.
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
            List<Coupon> coupons = Coupons.getActiveCoupons(Coupon.getAll(getActivity(),
                    Coupon.getContentUriByCityId(getActivity(), cityId), Coupon.getQualifiedColumnsForCouponList(true)));

            mMarkers.clear();
            for (Coupon coupon : coupons) {
                // The info window adapter shows coupons through the highlight they belong to.
                HItem hItem = new HItem();
                hItem.setHighlightId(coupon.getHighlightId());
                hItem.setCategoryRefId(coupon.getHighlightCategoryId());
                hItem.setAddress(coupon.getHighlightAddress());
                hItem.setCoupon(coupon);
                HItems hItems = new HItems();
                hItems.getData().add(hItem);

                // The marker icon is chosen by the category id of the coupon's highlight.
                Marker marker = mMap.addMarker(new MarkerOptions().position(coupon.getLatLng())
                        .icon(generateBitmapDescriptor(coupon.getHighlightCategoryId(), 0)));
                mMarkers.put(marker, hItems);
            }
            // The adapter is set after the loop so it gets the filled map. An exception at any
            // step is logged, and the markers added so far stay without an adapter.
            mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(getActivity(), mMarkers, false));
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                // Markers missing from mMarkers, and clicks after the fragment is detached, do
                // nothing.
                HItems hItems = mMarkers.get(marker);
                if (hItems != null && getActivity() != null) {
                    // Each HItems built in displayCoupons holds exactly one item, so item 0 is
                    // this marker's coupon. The details screen then loads it by its coupon id URI.
                    Coupon coupon = hItems.getData().get(0).getCoupon();
                    replaceFragment(CouponDetailsFragment.newInstance(
                            Coupon.getCouponWithCouponIdUri(getActivity(), coupon.getCouponId())), false);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    /**
     * Location fixes are ignored, so the view stays where zoomMapToCityCenter put it.
     */
    @Override
    protected void onLocationFound(Location location) {
    }

    /**
     * The data service callbacks are empty, so this screen reacts to no service messages.
     */
    @Override
    public void onDataServiceConnected() {
    }

    @Override
    public void onDataServiceDisconnected() {
    }

    @Override
    public void onDataServiceMessageReceived(int serviceCommand, int result) {
    }
}

/*
 * Shows a map centred on one marker, chosen by which newInstance variant built the fragment: a
 * coupon URI, string coordinates with a drawable icon, a highlight id, or an address to geocode.
 * onCreate copies whichever argument keys are present into fields. Once the base class reports the
 * map ready, onMapPrepared sets up the listeners and displayData picks one marker routine. Coupon
 * and highlight markers are stored in mMarkers, which the info window adapter and the info window
 * click handler both read to open the highlight details.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.InfoWindowHighlightsAdapter;
import ch.nth.cityhighlights.async.GeocoderTask;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.GeocoderResultListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class GenericMapFragment extends BaseMapViewFragment {

    private Uri mCouponUri;

    private String mSourvenirGeocodeAddress;

    /**
     * Drawable resource id used as the marker icon by addMarker.
     */
    private int markerId;

    private String address;

    private String mLongitude;

    private String mLatitude;

    /**
     * -1 means no highlight id was passed; displayData tests against it.
     */
    private int mSouvenirHighlightRefId = -1;

    private FrameLayout mFrameLayoutBlackRectangleBlocker;

    protected String mAddressNotFoundStr;

    /**
     * Links each coupon or highlight marker to its items; the adapter and
     * mOnInfoWindowClickListener look markers up here, while markers from addMarker are never
     * stored.
     */
    private HashMap<Marker, HItems> mMarkers = new HashMap<Marker, HItems>();

    public static GenericMapFragment newInstance(Uri couponUri) {
        GenericMapFragment fragment = new GenericMapFragment();

        Bundle args = new Bundle();
        args.putParcelable("uri", couponUri);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Coordinates arrive as strings and are parsed only in addMarker.
     */
    public static GenericMapFragment newInstance(String latitude, String longitude, String address, int markerId) {
        GenericMapFragment fragment = new GenericMapFragment();

        Bundle args = new Bundle();
        args.putString("latitude", latitude);
        args.putString("longitude", longitude);
        args.putString("cupon.address", address);
        args.putInt("marker.id", markerId);

        fragment.setArguments(args);
        return fragment;
    }

    public static GenericMapFragment newInstance(int highlight) {
        GenericMapFragment fragment = new GenericMapFragment();

        Bundle args = new Bundle();
        args.putInt("souvenir.highlight.ref.id", highlight);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The address is stored under both keys: it drives geocoding and also becomes the action bar
     * title in onActivityCreated.
     */
    public static GenericMapFragment newInstance(String address, int markerId) {
        GenericMapFragment fragment = new GenericMapFragment();

        Bundle args = new Bundle();
        args.putString("souvenir.geocode.address", address);
        args.putInt("marker.id", markerId);
        args.putString("cupon.address", address);
        fragment.setArguments(args);

        return fragment;
    }

    public GenericMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Each key is read only when present, so absent ones leave the defaults: null strings,
        // markerId 0 and highlight id -1.
        if (getArguments() != null) {
            if (getArguments().containsKey("uri")) {
                mCouponUri = getArguments().getParcelable("uri");
            }
            if (getArguments().containsKey("latitude")) {
                mLatitude = getArguments().getString("latitude");
            }
            if (getArguments().containsKey("longitude")) {
                mLongitude = getArguments().getString("longitude");
            }
            if (getArguments().containsKey("cupon.address")) {
                address = getArguments().getString("cupon.address");
            }
            if (getArguments().containsKey("marker.id")) {
                markerId = getArguments().getInt("marker.id");
            }
            if (getArguments().containsKey("souvenir.highlight.ref.id")) {
                mSouvenirHighlightRefId = getArguments().getInt("souvenir.highlight.ref.id");
            }
            if (getArguments().containsKey("souvenir.geocode.address")) {
                mSourvenirGeocodeAddress = getArguments().getString("souvenir.geocode.address");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_findmyhighlights, container, false);
        MapView mapView = (MapView) view.findViewById(R.id.custom_map);
        initMapView(mapView, savedInstanceState);
        mFrameLayoutBlackRectangleBlocker = (FrameLayout) view.findViewById(R.id.frameLayout_black_rectangle_blocker);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLocationManagerListener();
        mMapView.setVisibility(View.VISIBLE);
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
        // address is null unless one of the address-taking newInstance variants was used.
        createCustomActionBar(address);
        setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);
    }

    @Override
    public void onMapPrepared() {
        setUpMapIfNeeded();
        // Listeners and map settings are applied before any marker is added.
        displayData();
    }

    @SuppressLint("MissingPermission")
    private void setUpMapIfNeeded() {
        if (mMap != null) {
            if (Utils.hasLocationPermissions()) {
                mMap.setMyLocationEnabled(true);
            }
            mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
            mMap.setOnMarkerClickListener(mOnMarkerClickListener);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    /**
     * Priority order: highlight id, then geocode address, then coupon URI, and otherwise raw
     * coordinates; exactly one marker routine runs.
     */
    private void displayData() {
        if (mSouvenirHighlightRefId != -1) {
            addSouvenirHighlightMarker();
        } else if (!TextUtils.isEmpty(mSourvenirGeocodeAddress)) {
            addSouvenirGeocodeMarker();
        } else if (mCouponUri != null) {
            addCouponMarker();
        } else {
            addMarker();
        }
    }

    /**
     * Left empty so location updates never move the camera away from the shown marker.
     */
    @Override
    protected void onLocationFound(Location location) {
        // do not update location
    }

    @Override
    public void onDataServiceConnected() {
    }

    @Override
    public void onDataServiceMessageReceived(int resultReceiver, int message) {

    }

    @Override
    public void onDataServiceDisconnected() {

    }

    @Override
    public void loadViewTitles() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            // Filled here for the toast shown when geocoding finds no address; it stays null if no
            // localizations are loaded.
            mAddressNotFoundStr = PlistParser.getStringProperty(localizations, "tourDetails.startPositionNotFoundAlertText");
        }
    }

    private void addMarker() {
        try {

            // A missing or malformed coordinate makes parseDouble throw (NullPointerException for
            // null, NumberFormatException otherwise), which the catch below only logs, so no
            // marker appears.
            LatLng from = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            if (mMap == null) {
                Utils.doLog("google map is null, check if google play services are available in phone");
                return;
            }

            MarkerOptions marker = new MarkerOptions().position(from)
                    .icon(BitmapDescriptorFactory.fromResource(markerId));
            mMap.addMarker(marker);

            // The camera jumps without animation, using the base class zoom level.
            mMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            from, mDefaultZoomLevel));

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void addCouponMarker() {
        try {
            // The coupon's highlight id leads to the highlight item, whose category decides the
            // icon and whose location places the marker.
            Coupon coupon = Coupon.get(getActivity(), mCouponUri,
                    Coupon.getQualifiedColumnsForCouponList(true));

            Uri hItemQualifiedUri = HItem.getContentUriForHighlightId(getActivity(), coupon.getHighlightId());
            HItem hItem = HItem.get(getActivity(), hItemQualifiedUri, HItem.getQualifiedColumnsForList(false));

            BitmapDescriptor bitmapDescriptor = generateBitmapDescriptor(hItem.getCategoryRefId(), 0);
            MarkerOptions markerOptions = new MarkerOptions().position(hItem.getLocation()).icon(bitmapDescriptor);
            Marker marker = mMap.addMarker(markerOptions);

            HItems hItems = new HItems();
            // The coupon is attached to the item so the info window adapter receives both through
            // mMarkers.
            hItem.setCoupon(coupon);
            hItems.getData().add(hItem);
            mMarkers.put(marker, hItems);

            // The adapter gets the same map instance, so later additions to mMarkers are visible
            // to it.
            mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(getActivity(), mMarkers, true));

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mDefaultZoomLevel);
            mMap.moveCamera(cameraUpdate);

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void addSouvenirHighlightMarker() {
        try {
            // Same flow as addCouponMarker, but the highlight is fetched directly by id and no
            // coupon is attached.
            HItem hItem = HItem.getHighlightById(getActivity(), mSouvenirHighlightRefId, HItem.getQualifiedColumnsForList(false));

            BitmapDescriptor bitmapDescriptor = generateBitmapDescriptor(hItem.getCategoryRefId(), 0);
            MarkerOptions markerOptions = new MarkerOptions().position(hItem.getLocation()).icon(bitmapDescriptor);
            Marker marker = mMap.addMarker(markerOptions);

            HItems hItems = new HItems();
            hItems.getData().add(hItem);
            mMarkers.put(marker, hItems);

            mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(getActivity(), mMarkers, true));

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mDefaultZoomLevel);
            mMap.moveCamera(cameraUpdate);

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void addSouvenirGeocodeMarker() {
        try {
            // Geocoding runs asynchronously; the result comes back through this listener once the
            // task finishes.
            GeocoderTask task = new GeocoderTask(getActivity(), mSourvenirGeocodeAddress, new GeocoderResultListener() {
                @Override
                public void onAddressNotFetched() {
                    Utils.doToast(getActivity(), mAddressNotFoundStr);
                }

                @Override
                public void onAddressFetched(Address address) {
                    // The fragment may be detached by the time the result arrives, so nothing is
                    // drawn without an activity; a null address shows no toast either.
                    if (address != null && getActivity() != null) {
                        // The fetched coordinates are stored as strings so that addMarker can draw
                        // the marker with markerId as its icon.
                        mLatitude = String.valueOf(address.getLatitude());
                        mLongitude = String.valueOf(address.getLongitude());
                        addMarker();
                    }
                }
            });
            task.execute();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning false keeps the map's default behaviour of showing the info window and
            // centring on the marker.
            return false;
        }
    };

    private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                // Throwing sends a detached fragment straight to the logging catch instead of
                // navigating.
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }

                HItems hItems = mMarkers.get(marker);
                if (hItems != null) {
                    // Each stored HItems holds exactly one item, so the first entry is the
                    // marker's highlight.
                    Uri hItemUri = HItem.getContentUriForHighlightId(getActivity(), hItems.getData().get(0).getHighlightId());
                    replaceFragment(HighlightDetailsFragment.newInstance(hItemUri), false);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };
}

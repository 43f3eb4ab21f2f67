/*
 * Lets the user pick a point on a map and hands the chosen coordinates and address text to a
 * registered listener. A point can come from geocoding a typed address, from the device location
 * reported through onLocationFound, from dragging the marker, or from picking an existing
 * highlight. Arguments from newInstance seed the selection in onCreate. onMapPrepared then
 * configures the map and either pins the seeded point or zooms to the city center. Every path
 * writes the shared mSelectedLatitude/mSelectedLongitude fields, and onPause, unless switched off,
 * packs them with the text field into a Bundle; a zero in either coordinate means nothing was
 * picked.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.GeocoderTask;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GeocoderResultListener;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.UiHelper;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * choose city position on map or enter address and get position from geoCoder
 */
public class PickLocationFragment extends BaseMapViewFragment implements View.OnClickListener{

    /**
     * View passed to setTransparentFrameHeight in onActivityCreated, which runs after onCreateView
     * has looked it up.
     */
    private FrameLayout mFrameLayoutBlackRectangleBlocker;
    /**
     * Localized label for the edit menu item, filled by loadViewTitles and null until then.
     */
    private String mMyHighglightsTitle;
    /**
     * When true, each onPause delivers the current selection to the listener; subclasses switch it
     * off through setReturnResultInPause.
     */
    private boolean mReturnResultInPause = true;
    /**
     * Icon used by addMarker; a subclass changing it with setPinDrawableId affects only markers
     * added afterwards.
     */
    private int mPinDrawableId = R.drawable.img_pin_orange;
    /**
     * Single receiver of the result Bundle; a later addItemSelectedListener call replaces the
     * earlier one.
     */
    private GenericItemSelectionListener mItemSelectedListener;
    private ProgressDialogFragment mProgressFragment;
    private ImageButton mButtonChangeMapType;

    /**
     * Last position passed to onLocationFound; while it is null the find-my-location button does
     * nothing.
     */
    protected Location mMyLocation;

    protected String mAddressNotFoundStr;
    protected Button mButtonFindMyLocation;
    protected EditText mEditTextAddress;

    /**
     * Selection shared by every picking path; 0 in either coordinate is read as no selection by
     * tryDisplayExistingPosition and generateAndReturnResponse.
     */
    private double mSelectedLatitude;
    private double mSelectedLongitude;
    /**
     * Address from the arguments or a chosen highlight, copied into the text field; the returned
     * address is read from the field, not from this value.
     */
    private String mSelectedAddress;

    /**
     * The keys written here must match those read in onCreate and written in
     * generateAndReturnResponse, so the result can seed a new instance.
     */
    public static PickLocationFragment newInstance(double latitude, double longitude,
                                                   String cuponAddress) {
        PickLocationFragment fragment = new PickLocationFragment();
        Bundle arguments = new Bundle();

        arguments.putDouble("latitude", latitude);
        arguments.putDouble("longitude", longitude);
        arguments.putString("cupon.address", cuponAddress);

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Each key is read only when present, so missing values keep the defaults 0 and null, which
     * later code treats as no preset selection.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("latitude")) {
                mSelectedLatitude = getArguments().getDouble("latitude");
            }
            if (getArguments().containsKey("longitude")) {
                mSelectedLongitude = getArguments().getDouble("longitude");
            }
            if (getArguments().containsKey("cupon.address")) {
                mSelectedAddress = getArguments().getString("cupon.address");
            }
        }
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mLayout = inflater.inflate(R.layout.fragment_pick_location, container, false);
        mButtonFindMyLocation = (Button) mLayout.findViewById(R.id.button_pick_location);
        mEditTextAddress = (EditText) mLayout.findViewById(R.id.editText_pick_location);
        // Pressing Done on the keyboard geocodes the typed text.
        mEditTextAddress.setOnEditorActionListener(mOnEditorActionListener);
        mButtonFindMyLocation.setOnClickListener(this);
        MapView mMapView = (MapView) mLayout.findViewById(R.id.mapView_pick_location);
        initMapView(mMapView, savedInstanceState);
        mFrameLayoutBlackRectangleBlocker =
                (FrameLayout) mLayout.findViewById(R.id.frameLayout_black_rectangle_blocker);
        mButtonChangeMapType = (ImageButton) mLayout.findViewById(R.id.imageButton_change_map_type);
        mButtonChangeMapType.setOnClickListener(this);
        return mLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the listener can receive the selection more than once if the
        // fragment is paused and resumed.
        if (mReturnResultInPause) {
            generateAndReturnResponse();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the progress dialog whenever the fragment stops.
        setProgressLayout(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
        // The shared menu resource carries an info action that this screen hides.
        menu.findItem(R.id.action_info).setVisible(false);
        MenuItem itemEdit = menu.findItem(R.id.menu_item_edit);
        // Until loadViewTitles has found the localized text, the title from the menu resource
        // stays.
        if (!TextUtils.isEmpty(mMyHighglightsTitle)) {
            itemEdit.setTitle(mMyHighglightsTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_edit) {
            // Opens a highlight list whose selection is delivered to mOnHighlightSelectedListener.
            doPickLocationFromHighlights();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the blocker view only exists after onCreateView.
        setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);
    }

    @Override
    public void onMapPrepared() {
        // Map settings are applied before displayData asks for the map again.
        setUpMapIfNeeded();
        displayData();
    }

    @SuppressLint("MissingPermission")
    private void setUpMapIfNeeded() {
        if (mMap != null) {
            // Turns the my-location layer off when permissions exist; addMarker turns it back on
            // when a pin is placed.
            if(Utils.hasLocationPermissions())
                mMap.setMyLocationEnabled(false);
        }
    }

    private void displayData() {
        // Posting queues the work on the current thread's looper, so it runs after this method and
        // the call below it have returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if(googleMap!=null && mMap!=null){
                            mMap.setMapType(!getMapTypeFromPref() ? GoogleMap.MAP_TYPE_SATELLITE :
                                    GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setOnMarkerDragListener(mOnMarkerDragListener);
                            mMap.getUiSettings().setZoomControlsEnabled(false);
                            mMap.getUiSettings().setMapToolbarEnabled(false);
                            mMap.getUiSettings().setMyLocationButtonEnabled(false);
                            mButtonChangeMapType.setSelected(getMapTypeFromPref());
                            // Reached only when both the callback's map and mMap are non-null.
                            tryDisplayExistingPosition();
                        }
                    }
                });

                // The preset address is shown whether or not the map callback configured anything.
                if (!TextUtils.isEmpty(mSelectedAddress)) {
                    mEditTextAddress.setText(mSelectedAddress);
                }
            }
        });
        initLocationManagerListener();
    }

    @Override
    protected void onLocationFound(Location location) {
        mMyLocation = location;
    }

    @Override
    public void loadViewTitles() {
        // The texts are set only when localizations are available; otherwise all four stay unset.
        NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (dictionary != null) {
            mAddressNotFoundStr = PlistParser.getStringProperty(dictionary,
                    "tourDetails.startPositionNotFoundAlertText");
            setTitleToView(mEditTextAddress, PlistParser.getStringProperty(dictionary,
                    "AddHighlight.typeInAddress"));
            mMyHighglightsTitle = PlistParser.getStringProperty(dictionary,
                    "highlightPhotoPicker.title");
            setTitleToView(mButtonFindMyLocation,
                    PlistParser.getStringProperty(dictionary, "tourDetails.useActualPosition"));
            // Rebuilds the options menu so onCreateOptionsMenu applies the title just loaded.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void tryDisplayExistingPosition() {
        try {
            if (mMap == null) {
                Utils.doLog("google map is null, check if google play services are available in phone");
                return;
            }

            // For example 47.37/8.54 places a pin, while 0/8.54 falls to the city center, because
            // either zero counts as unset.
            if (mSelectedLatitude != 0 && mSelectedLongitude != 0) {
                addMarker(mSelectedLatitude, mSelectedLongitude);
            } else {
                zoomMapToCityCenter(mMap);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }

    }

    private void geocodeAddress(final String location) {
        // GeocoderTask needs the activity as context, so a detached fragment skips the lookup.
        if (getActivity() == null) {
            return;
        }
        GeocoderTask geocoder = new GeocoderTask(getActivity(), location, new GeocoderResultListener() {

            @Override
            public void onAddressNotFetched() {
                Utils.doToast(getActivity(), mAddressNotFoundStr);
            }

            @Override
            public void onAddressFetched(Address address) {
                // A hit moves the pin and the selection; the field keeps the typed text, which
                // becomes the returned address.
                if (address != null) {
                    addMarker(address.getLatitude(), address.getLongitude());
                    hideSoftKeyboard(mEditTextAddress);
                }
            }
        });
        geocoder.execute();
    }

    private void addMarker(final double lat, final double lon) {
        // getResources below needs an attached fragment, so the call is skipped when detached or
        // when the MapView is gone.
        if(mMapView==null||!isAdded()){
            return;
        }
        try{
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap == null) {
                        return;
                    }
                    // Clears earlier markers so only one pin is on the map.
                    googleMap.clear();
                    LatLng location = new LatLng(lat, lon);
                    // The selection changes only when the map callback runs, not when addMarker is
                    // called.
                    mSelectedLatitude = lat;
                    mSelectedLongitude = lon;
                    if(Utils.hasLocationPermissions())
                        googleMap.setMyLocationEnabled(true);
                    // Draggable so mOnMarkerDragListener can refine the pinned point.
                    googleMap.addMarker(new MarkerOptions().position(location).draggable(true)
                            .icon(BitmapDescriptorFactory.fromResource(mPinDrawableId)));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location,
                            getResources().getInteger(R.integer.add_highlights_map_zoom)));
                }
            });
        }catch(Exception e){
            Utils.doLogException(e);
        }

    }

    GoogleMap.OnMarkerDragListener mOnMarkerDragListener = new GoogleMap.OnMarkerDragListener() {

        @Override
        public void onMarkerDragStart(Marker marker) {

        }

        // Only the drop position is stored; the text field is not updated to match it.
        @Override
        public void onMarkerDragEnd(Marker marker) {
            mSelectedLatitude = marker.getPosition().latitude;
            mSelectedLongitude = marker.getPosition().longitude;
        }

        @Override
        public void onMarkerDrag(Marker marker) {

        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other actions return false so the editor's default handling still happens.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                geocodeAddress(mEditTextAddress.getText().toString());
                return true;
            }
            return false;
        }
    };

    /**
     * Left empty; this screen reacts to none of the data service events.
     */
    @Override
    public void onDataServiceConnected() {

    }

    @Override
    public void onDataServiceDisconnected() {

    }

    @Override
    public void onDataServiceMessageReceived(int messageId, int objectId) {

    }

    private void setProgressLayout(boolean display) {
        if (display) {
            // Keeps the reference UiHelper returns so a later dismiss acts on the same dialog.
            mProgressFragment = UiHelper.showDialog(mProgressFragment, getFragmentManager());
        } else {
            mProgressFragment = UiHelper.dismissDialog(mProgressFragment);
        }

    }

    private void doPickLocationFromHighlights() {
        SearchableHighlightListFragment fragment = SearchableHighlightListFragment.newInstance(false);
        fragment.addItemSelectedListener(mOnHighlightSelectedListener);
        replaceFragment(fragment, false);
    }
    private GenericItemSelectionListener mOnHighlightSelectedListener = new GenericItemSelectionListener() {

        @Override
        public void onSelectedObject(Object object) {
            try {
                // An object that is not an HItem throws ClassCastException, which the catch below
                // logs.
                HItem highlight = (HItem) object;
                if (highlight != null) {
                    // Only the fields and the text change here; no marker is added on the map.
                    mSelectedLatitude = highlight.getLatitude();
                    mSelectedLongitude = highlight.getLongitude();
                    mSelectedAddress = highlight.getAddress();
                    mEditTextAddress.setText(mSelectedAddress);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };
    public void addItemSelectedListener(GenericItemSelectionListener listener) {
        mItemSelectedListener = listener;
    }

    /**
     * With no listener registered the result is only logged and otherwise dropped.
     */
    public void notifyListener(Object object) {
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onSelectedObject(object);
        } else {
            Utils.doLog("listener is null");
        }
    }

    private void changeMapType() {
        try {
            if (mMap != null) {
                // The button's selected state is flipped together with the map type; the stored
                // preference is true for satellite and false for normal.
                mButtonChangeMapType.setSelected(!mButtonChangeMapType.isSelected());
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    saveMapTypeInPref(true);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    saveMapTypeInPref(false);
                }
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    protected void generateAndReturnResponse() {
        // Either coordinate being 0 sends nothing, so a listener never receives a Bundle with a
        // zero coordinate.
        if (mSelectedLatitude == 0 || mSelectedLongitude == 0) {
            // no data was provided;
            return;
        }

        Bundle result = new Bundle();
        result.putDouble("latitude", mSelectedLatitude);
        result.putDouble("longitude", mSelectedLongitude);
        // The address is the field's current text, so edits typed after a geocode or highlight
        // pick are what the listener gets.
        result.putString("cupon.address", mEditTextAddress.getText().toString());
        notifyListener(result);
    }

    protected void setReturnResultInPause(boolean returnResultInPause) {
        this.mReturnResultInPause = returnResultInPause;
    }

    protected void setPinDrawableId(int pinDrawableId) {
        mPinDrawableId = pinDrawableId;
    }

    @Override
    public void onClick(View v) {
        // Matched by view identity against the two buttons wired in onCreateView.
        if (v == mButtonFindMyLocation) {
            if (mMyLocation == null) {
                return;
            }
            addMarker(mMyLocation.getLatitude(), mMyLocation.getLongitude());
        } else if (v == mButtonChangeMapType) {
            changeMapType();
        }
    }
}

/*
 * Shows a saved tour on a map and lets the user change its start and end points and reorder its
 * highlights. The tour is loaded from the content Uri in the arguments, and refreshMarkerPoints
 * rebuilds the numbered highlight markers, markerPoints, mMarkers and the green start and red end
 * markers once onMapPrepared reports the map ready. Start and end come from the current location,
 * from a typed address geocoded with the city name appended, or from dragging a marker, and every
 * change is saved through FragmentUtils and then redrawn. Route polylines from DirectionsExecutor
 * appear only after a car or walking mode is picked in the menu. The sort action orders highlights
 * by nearest neighbour in an AsyncTask, saves the new order and redraws.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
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
import ch.nth.cityhighlights.adapters.InfoWindowHighlightsAdapter;
import ch.nth.cityhighlights.async.GeocoderTask;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.directions.DirectionsExecutor;
import ch.nth.cityhighlights.async.directions.helper.HighlightMarkersData;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.listeners.GeocoderResultListener;
import ch.nth.cityhighlights.listeners.MultiplePolylineResultListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourHighlightID;
import ch.nth.cityhighlights.models.tours.TourLocation;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImageUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Typefaces;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyToursEdit extends BaseMapViewFragment {

    /**
     * Start and end of the route. addMarker and tryUpdateStartOrEndLocation tell them apart by
     * reference, so callers pass these fields themselves, not equal copies.
     */
    private LatLng mLatLngOrigin;
    private LatLng mLatLngDestination;

    /**
     * Start and end markers are kept so each can be removed before it is redrawn; drag and click
     * handlers match markers against them by id.
     */
    protected Marker endMarker;
    protected Marker startMarker;

    private EditText mEditTextStart;
    private EditText mEditTextEnd;

    private Button mButtonStartPosition;
    private Button mButtonEndPosition;
    private Button mButtonCity;
    private ImageButton mButtonChangeMapType;

    /**
     * Polylines now on the map, kept so the next directions result can remove them before drawing
     * its own.
     */
    private List<Polyline> mPolyLineList = new ArrayList<Polyline>();
    /**
     * Maps each numbered highlight marker to a one-item HItems. It feeds the info window adapter,
     * the info window click handler and the sort task. Start and end markers are never put here.
     */
    private HashMap<Marker, HItems> mMarkers = new HashMap<Marker, HItems>();

    /**
     * Passed to newLatLngBounds as its second argument, which is edge padding in pixels, not a
     * zoom level.
     */
    private int mZoomLevel;
    /**
     * Highlight positions in tour order, rebuilt by refreshMarkerPoints. The sort task reorders
     * this same list in place.
     */
    private List<LatLng> markerPoints;
    private Tour mTour;

    /**
     * Last position given by onLocationFound; the "use my position" buttons show mNoNetworkStr
     * while it is null.
     */
    private Location mMyLocation;
    private Uri mUri;

    /**
     * Set only by the car and walking menu items. Until then directions results draw no polylines
     * and leave the city button text alone.
     */
    private boolean mDisplayDirections = false;
    /**
     * Mode of the last directions request; the sort task reuses it for its own directions call.
     */
    private boolean mWalkingDirectionsEnabled = false;

    private FrameLayout mFrameLayoutBlackRectangleBlocker;

    /**
     * Localized messages filled by loadViewTitles; they stay null until the localization
     * dictionary is available.
     */
    private String mStartAddressInvalidStr;
    private String mEndAddressInvalidStr;
    private String mNoNetworkStr;
    private String mNoRoutePointsStr;
    private String mTourUpdatedSuccessStr;
    private String mTourUpdateErrorStr;

    /**
     * Stores the tour Uri under the "uri" key that onCreate reads back.
     */
    public static MyToursEdit newInstance(Uri uri) {
        MyToursEdit details = new MyToursEdit();

        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        details.setArguments(args);

        return details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the tour record at once so later callbacks can read mTour; without a "uri"
        // argument mTour stays null.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        markerPoints = new ArrayList<LatLng>();

        mZoomLevel = getResources().getInteger(R.integer.tour_edit_zoom_level);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("uri")) {
                mUri = bundle.getParcelable("uri");

                mTour = Tour.get(getActivity(), mUri, Tour.getQualifiedColumnsForDetails());
            }
        }

        // Tracking
        Utils.sendGAScreenView(getActivity(), "Tour details");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_tours, container, false);

        mButtonChangeMapType = (ImageButton) view.findViewById(R.id.imageButton_change_map_type);
        mEditTextStart = (EditText) view.findViewById(R.id.editText_my_position_start);
        mEditTextStart.setOnEditorActionListener(mOnEditorActionListener);
        mEditTextEnd = (EditText) view.findViewById(R.id.editText_my_position_end);
        mEditTextEnd.setOnEditorActionListener(mOnEditorActionListener);

        mButtonStartPosition = (Button) view.findViewById(R.id.button_use_my_position_start);
        mButtonEndPosition = (Button) view.findViewById(R.id.button_use_my_position_end);
        mButtonCity = (Button) view.findViewById(R.id.button_my_tour_city);
        // The current city's name labels the city button; a missing city is only logged and the
        // button keeps its layout text.
        try {
            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            mButtonCity.setText(city.getName().toString());
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }


        mButtonStartPosition.setOnClickListener(mOnClickListener);
        mButtonEndPosition.setOnClickListener(mOnClickListener);
        mButtonChangeMapType.setOnClickListener(mOnClickListener);

        mFrameLayoutBlackRectangleBlocker = (FrameLayout) view.findViewById(R.id.frameLayout_black_rectangle_blocker);

        // Map View
        final MapView mapView = (MapView) view.findViewById(R.id.mapView_my_tours);
        initMapView(mapView, savedInstanceState);

        return view;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onActivityCreated(Bundle savedInstanceState) {
        // Turns the my-location layer off here; setUpMapIfNeeded, run from onMapPrepared, turns it
        // on again when permissions allow.
        super.onActivityCreated(savedInstanceState);

        initLocationManagerListener();
        createCustomActionBar(mTour.getName(), false);
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);

        if ((mMap != null) && (Utils.hasLocationPermissions())) {
            mMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the progress overlay so a pending request cannot leave it showing after the
        // fragment leaves the screen.
        setProgressLayout(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Titles come from the localization dictionary when it is loaded; otherwise the titles in
        // the menu resource remain.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tours_menu, menu);

        // Localized menu titles
        final NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (dictionary != null) {
            final MenuItem mapListItem = menu.findItem(R.id.action_list_map);
            setTitleToMenuItem(mapListItem, PlistParser.getStringProperty(dictionary, "Perspective.List.Title"));

            final MenuItem carItem = menu.findItem(R.id.action_car);
            setTitleToMenuItem(carItem, PlistParser.getStringProperty(dictionary, "MyTours.Details.CarTravelMode"));

            final MenuItem footItem = menu.findItem(R.id.action_foot);
            setTitleToMenuItem(footItem, PlistParser.getStringProperty(dictionary, "MyTours.Details.WalkingTravelMode"));
        }

        // The edit item is shown with a sort icon and starts highlight optimization; findItem may
        // return null, so failures are only logged.
        try {
            final MenuItem item = menu.findItem(R.id.action_edit);
            item.setIcon(R.drawable.ic_sort);
            item.setVisible(true);
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sorting takes a snapshot of the current origin, destination, points and markers; the
        // task then works on those references in the background.
        if (item.getItemId() == R.id.action_edit) {
            (new OptimizeMarkerPoints(markerPoints, mLatLngOrigin, mLatLngDestination, mTour.getTourId(),
                    mMarkers, mWalkingDirectionsEnabled)).execute();

            return true;
        } else if (item.getItemId() == R.id.action_car) {
            // Setting mDisplayDirections first lets the coming result draw polylines and the
            // distance label.
            mDisplayDirections = true;

            getDirections(false);

            return true;
        } else if (item.getItemId() == R.id.action_foot) {
            mDisplayDirections = true;

            getDirections(true);

            return true;
        } else if (item.getItemId() == R.id.action_list_map) {
            // Swaps this map for the list view of the same tour.
            displayPreviousFragment();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapPrepared() {
        // Map listeners and settings must be in place before refreshMarkerPoints adds markers.
        setUpMapIfNeeded();
        refreshMarkerPoints();
    }

    private void displayPreviousFragment() {
        try {
            getActivity().getSupportFragmentManager().popBackStack();
            replaceFragment(TourHighlightListFragment.newInstance(mUri), false);
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    @SuppressLint("MissingPermission")
    private void setUpMapIfNeeded() {
        try {
            if (mMap != null) {
                if (Utils.hasLocationPermissions())
                    mMap.setMyLocationEnabled(true);

                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);

                mMap.setOnMarkerDragListener(mOnMarkerDragListener);
                mMap.setOnMarkerClickListener(mOnMarkerClickListener);
                mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);

                // Set map type from preferences
                mMap.setMapType(getMapTypeFromPref() ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);

                mButtonChangeMapType.setSelected(getMapTypeFromPref());
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    @Override
    protected void onLocationFound(Location location) {
        // Only stores the fix; it is used when a "use my position" button is pressed.
        mMyLocation = location;
    }

    @Override
    public void onDataServiceConnected() {
    }

    @Override
    public void onDataServiceDisconnected() {
    }

    @Override
    public void onDataServiceMessageReceived(int what, int arg1) {
    }

    @Override
    public void loadViewTitles() {
        final NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if (dictionary != null) {
            setTitleToView(mButtonStartPosition, PlistParser.getStringProperty(dictionary, "tourDetails.useActualPosition"));
            setTitleToView(mButtonEndPosition, PlistParser.getStringProperty(dictionary, "tourDetails.useActualPosition"));
            setTitleToView(mEditTextStart, PlistParser.getStringProperty(dictionary, "tourDetails.startPosition"));
            setTitleToView(mEditTextEnd, PlistParser.getStringProperty(dictionary, "tourDetails.endPosition"));

            mStartAddressInvalidStr = PlistParser.getStringProperty(dictionary, "Tours.Details.TypeInStartAddress");
            mEndAddressInvalidStr = PlistParser.getStringProperty(dictionary, "Tours.Details.TypeInEndAddress");
            mNoNetworkStr = PlistParser.getStringProperty(dictionary, "tourDetails.startPositionNoNetworkAlertText");
            mNoRoutePointsStr = PlistParser.getStringProperty(dictionary, "tourDetails.unableToFetchRoutePoints");
            mTourUpdatedSuccessStr = PlistParser.getStringProperty(dictionary, "Tours.UpdateHighlight.Success");
            mTourUpdateErrorStr = PlistParser.getStringProperty(dictionary, "Tours.List.errorFetchingTours");

            // Rebuilds the options menu so onCreateOptionsMenu can apply the localized titles just
            // loaded.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each position button builds a new LatLng, stores it in the start or end field and
            // passes that field, so the reference check downstream picks the right end.
            if (v == mButtonStartPosition) {
                if (mMyLocation == null) {
                    Utils.doToast(getActivity(), mNoNetworkStr);

                    return;
                }

                mLatLngOrigin = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
                tryUpdateStartOrEndLocation(mLatLngOrigin);
                addMarker(mLatLngOrigin);
            } else if (v == mButtonEndPosition) {
                if (mMyLocation == null) {
                    Utils.doToast(getActivity(), mNoNetworkStr);

                    return;
                }

                mLatLngDestination = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
                tryUpdateStartOrEndLocation(mLatLngDestination);
                addMarker(mLatLngDestination);
            } else if (v == mButtonChangeMapType) {
            	// The toggle flips the button's selected flag, switches the map between normal and
            	// satellite, and stores the new choice through saveMapTypeInPref.
            	if (mMap == null)
            		return;
            	
            	final boolean selected = ! v.isSelected();
                v.setSelected(selected);

                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    saveMapTypeInPref(true);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    saveMapTypeInPref(false);
                }
            }
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView sendTextView, int id, KeyEvent keyEvent) {
            // Only the IME "done" action starts geocoding; other actions return false so the
            // default editor handling runs.
            if (id == EditorInfo.IME_ACTION_DONE) {
                if (sendTextView == mEditTextStart) {
                    addStartMarkerFromAddress();

                    return true;
                } else if (sendTextView == mEditTextEnd) {
                    addEndMarkerFromAddress();

                    return true;
                }
            }

            return false;
        }
    };

    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning true consumes the click, so start and end markers open no info window and
            // do not move the camera; highlight markers return false and get the default info
            // window.
            if (marker.getId().equals(startMarker.getId())) {
                return true;
            } else {
                return ((endMarker != null) && (marker.getId().equals(endMarker.getId())));
            }
        }
    };

    private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                // Only highlight markers are in mMarkers, so taps on the start or end info window
                // do nothing. The first item's highlight id selects the details screen.
                HItems items = mMarkers.get(marker);

                if (items != null) {
                    Uri mUri = HItem.getContentUriForHighlightId(getActivity(),
                            items.getData().get(0).getHighlightId());
                    replaceFragment(HighlightDetailsFragment.newInstance(mUri), false);
                }
            } catch (Exception ex) {
                Utils.doLogException(ex);
            }
        }
    };

    private GoogleMap.OnMarkerDragListener mOnMarkerDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragEnd(Marker marker) {
            // A dragged end or start marker reuses the address path with its new coordinates,
            // which saves the location and redraws markers.
            if ((endMarker != null) && (marker.getId().equalsIgnoreCase(endMarker.getId()))) {
                setEndMarkerFromGeocoding(marker.getPosition().latitude, marker.getPosition().longitude);
            } else if (marker.getId().equalsIgnoreCase(startMarker.getId())) {
                setStartMarkerFromGeocoding(marker.getPosition().latitude, marker.getPosition().longitude);
            }
        }

        @Override
        public void onMarkerDrag(Marker marker) {
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
        }
    };

    /**
     * Runs through a Handler post, so the rebuild happens after the current message, and it is
     * skipped once the fragment has no activity. Each highlight is numbered by its place in the
     * tour. The counter also counts highlights that failed to load, so numbers can skip. When the
     * tour has no stored end, the last highlight is drawn red and serves as the end marker.
     */
    private void refreshMarkerPoints() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;

                try {
                    // Clears the map and both collections first so repeated refreshes leave no old
                    // markers or points behind.
                    mMap.clear();
                    mMarkers.clear();
                    markerPoints.clear();

                    int i = 0;
                    boolean hasEndMarker = false;

                    for (TourHighlightID id : mTour.getHighlights()) {
                        i++;

                        // Query highlight
                        Uri mUri = HItem.getContentUriForHighlightId(getActivity(), id.getText());
                        HItem highlight = HItem.get(getActivity(), mUri, HItem.getQualifiedColumnsForList(true));

                        if (highlight == null) {
                            Utils.doLog(" highlight null ");

                            continue;
                        }

                        LatLng position = new LatLng(highlight.getLatitude(), highlight.getLongitude());
                        markerPoints.add(position);

                        if (mTour.getHighlights().size() > 0) {
                            Marker marker = null;

                            if (mMap != null) {
                                MarkerOptions markerOptions = generateMarkerOptions(i, position);

                                // Highlights before the last one get black numbered markers; the
                                // last one turns red only when the tour has no stored end.
                                if (i < mTour.getHighlights().size()) {
                                    marker = mMap.addMarker(markerOptions);
                                    addMarkerToHashMap(marker, highlight);
                                } else if (i == mTour.getHighlights().size()) {
                                    if (mTour.getEnd().getLatLng() != null) {
                                        marker = mMap.addMarker(markerOptions);
                                        addMarkerToHashMap(marker, highlight);
                                    } else {
                                        markerOptions = generateMarkerOptions(i, position, R.drawable.img_circle_red);
                                        marker = mMap.addMarker(markerOptions);
                                        addMarkerToHashMap(marker, highlight);

                                        hasEndMarker = true;
                                    }
                                }
                            } else {
                                Utils.doLog("google map is null, check if google play services are available in phone");

                                return;
                            }
                        }
                    }

                    applyInfoWindowAdapter();

                    // A stored start and end take precedence. With no start the current city's
                    // centre is used, and with no end the last highlight position is used.
                    if (mTour.getStart() != null) {
                        mLatLngOrigin = mTour.getStart().getLatLng();
                    }

                    if (mTour.getEnd() != null) {
                        mLatLngDestination = mTour.getEnd().getLatLng();
                    }

                    if (mLatLngOrigin == null) {
                        City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
                        mLatLngOrigin = city.getLatLng();
                    }

                    // addMarker returns without drawing when markerPoints is empty, so a tour with
                    // no loadable highlights shows no start or end marker.
                    addMarker(mLatLngOrigin);

                    if (mLatLngDestination == null) {
                        if (markerPoints.size() > 0) {
                            mLatLngDestination = markerPoints.get(markerPoints.size() - 1);
                        }
                    }

                    // When the last highlight already acts as the red end, a second end marker
                    // would be stacked on it.
                    if (!hasEndMarker) {
                        addMarker(mLatLngDestination);
                    }
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                }
            }
        });
    }

    private MarkerOptions generateMarkerOptions(int number, LatLng position) {
        return generateMarkerOptions(number, position, R.drawable.img_circle_black);
    }

    /**
     * Draws the number in white on a mutable copy of the circle drawable. Adding a quarter of the
     * font spacing to half the height lowers the baseline so the digits sit near the middle: with
     * a 40 px bitmap and 16 px spacing the baseline is at 20 + 4 = 24. On failure the exception is
     * logged and null is returned.
     */
    private MarkerOptions generateMarkerOptions(int number, LatLng position, int idResId) {
        try {
            Bitmap bitmap = ImageUtils.decodeMutableBitmapFromResourceId(getActivity(), idResId);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Utils.calculateDIP(getResources().getInteger(R.integer.tour_map_circle_font_size), getActivity()));
            paint.setTypeface(Typefaces.get(getActivity(), "OpenSans-Bold.ttf"));
            paint.setAntiAlias(true);
            canvas.drawText(Integer.toString(number), bitmap.getWidth() / 2, bitmap.getHeight() / 2 + paint.getFontSpacing() / 4, paint);

            return new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } catch (Exception ex) {
            Utils.doLogException(ex);

            return null;
        }
    }

    /**
     * Builds bounds over the points plus origin and destination. The two ends are inserted at the
     * front of the caller's list only for the loop and removed afterwards, so the list ends
     * unchanged. Example: points (47.1, 8.2) and (47.3, 8.5) with origin (47.0, 8.6) give
     * southwest (47.0, 8.2) and northeast (47.3, 8.6). An empty list throws from get(0), which
     * moveCamera catches.
     */
    private LatLngBounds determineViewBounds(List<LatLng> cityBoundaries) {
        LatLng southwest = cityBoundaries.get(0);
        LatLng northeast = cityBoundaries.get(0);

        if (mLatLngOrigin != null)
            cityBoundaries.add(0, mLatLngOrigin);

        if (mLatLngDestination != null)
            cityBoundaries.add(0, mLatLngDestination);

        for (LatLng point : cityBoundaries) {
            // Southwest
            if (point.latitude < southwest.latitude)
                southwest = new LatLng(point.latitude, southwest.longitude);
            if (point.longitude < southwest.longitude)
                southwest = new LatLng(southwest.latitude, point.longitude);

            // Northeast
            if (point.latitude > northeast.latitude)
                northeast = new LatLng(point.latitude, northeast.longitude);
            if (point.longitude > northeast.longitude)
                northeast = new LatLng(northeast.latitude, point.longitude);
        }

        if (mLatLngOrigin != null)
            cityBoundaries.remove(0);

        if (mLatLngDestination != null)
            cityBoundaries.remove(0);

        return new LatLngBounds(southwest, northeast);
    }

    private void tryUpdateStartOrEndLocation(LatLng location) {
        try {
            if (mTour == null)
                throw new Exception("Tour object is null");

            if (getActivity() == null)
                throw new Exception("Context is null");

            // Update the start or the end location
            if (location == mLatLngOrigin) {
                mTour.setStart(new TourLocation(String.valueOf(location.latitude), String.valueOf(location.longitude)));
            } else {
                mTour.setEnd(new TourLocation(String.valueOf(location.latitude), String.valueOf(location.longitude)));
            }

            // Requests walking and then car directions, which leaves mWalkingDirectionsEnabled
            // false afterwards.
            getDirections(true);
            getDirections(false);

            // After a successful save the tour holds the new start or end, and refreshMarkerPoints
            // redraws from it. A failure shows a toast only when a network connection is active.
            FragmentUtils.updateTourStartEndLocations(getActivity(), mTour, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    Utils.doToast(getActivity(), mTourUpdatedSuccessStr);

                    // Update mark points (the tour object will have the start and end updated now)
                    refreshMarkerPoints();
                }

                @Override
                public void onError() {
                    if (Utils.hasActiveNetworkConnection(getActivity()))
                        Utils.doToast(getActivity(), mTourUpdateErrorStr);
                }
            });

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void getDirections(boolean isWalking) {
        // The mode is recorded even when there are no highlight points and no request is sent.
        mWalkingDirectionsEnabled = isWalking;

        if (markerPoints.size() > 0) {
            getDirectionsAsync(mTour.getTourId(), mLatLngOrigin, mLatLngDestination,
                    markerPoints, isWalking);
        }
    }

    private void getDirectionsAsync(int tourId, LatLng fromPosition, LatLng toPosition, List<LatLng> markerPoints, boolean withWalking) {
        try {
            if (getActivity() == null)
                throw new Exception("Context is null");

            setProgressLayout(true);
            // The callback hides the progress overlay, replaces the polylines and, in display
            // mode, writes the distance in kilometres with one decimal next to the city name:
            // 12345 m gives "name (12.3 km)". An empty polyline list shows the no-route message.
            DirectionsExecutor executor = new DirectionsExecutor(getActivity(), tourId, fromPosition, toPosition, markerPoints, withWalking, new MultiplePolylineResultListener() {
                @Override
                public void onPolylineOptions(List<PolylineOptions> polylineOptions, List<String> addresses, double distance) {
                    try {
                        setProgressLayout(false);

                        refreshPolylines(polylineOptions);

                        if (getActivity() == null)
                            return;

                        City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);

                        String cityName = "";
                        if (currentCity != null)
                            cityName = currentCity.getName();

                        if (mDisplayDirections)
                            mButtonCity.setText(String.format("%s (%.1f %s)", cityName, distance / 1000, "km"));

                        if (polylineOptions.size() == 0) {
                            Utils.doToast(getActivity(), mNoRoutePointsStr);
                        }
                    } catch (Exception ex) {
                        Utils.doLogException(ex);
                    }
                }
            });
            executor.run();
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Reference comparison picks the red end marker for mLatLngDestination and the green start
     * marker for anything else. The old marker of that kind is removed first, and both new markers
     * are draggable. The camera is then fitted to all points and both ends.
     */
    protected void addMarker(LatLng location) {
        if (markerPoints.size() == 0)
            return;

        int idResId;

        if (location == mLatLngDestination) {
            if (endMarker != null)
                endMarker.remove();

            idResId = R.drawable.img_circle_red;
        } else {
            if (startMarker != null)
                startMarker.remove();

            idResId = R.drawable.img_circle_green;
        }

        MarkerOptions markerStart = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(idResId));

        if (location == mLatLngDestination)
            endMarker = mMap.addMarker(markerStart.draggable(true));
        else
            startMarker = mMap.addMarker(markerStart.draggable(true));

        moveCamera(markerPoints, mZoomLevel);
    }

    private void moveCamera(List<LatLng> points, int viewZoom) {
        try {
            if (mMap == null)
                return;

            // The bounds need the map laid out; any failure is only logged and the camera stays
            // where it is.
            final LatLngBounds bounds = determineViewBounds(points);
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, viewZoom));
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    protected void addEndMarkerFromAddress() {
        try {
            if (TextUtils.isEmpty(mEditTextEnd.getText().toString())) {
                Utils.doToast(getActivity(), mEndAddressInvalidStr);

                return;
            }

            if (getActivity() == null)
                throw new Exception("Context is null");

            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            // The city name is appended to the typed text, so "Main Street 5" is geocoded as "Main
            // Street 5" followed by the current city's name.
            String address = mEditTextEnd.getText().toString() + " " + city.getName();

            setProgressLayout(true);
            final GeocoderTask task = new GeocoderTask(getActivity(), address, new GeocoderResultListener() {
                @Override
                public void onAddressNotFetched() {
                    setProgressLayout(false);

                    Utils.doToast(getActivity(), mNoNetworkStr);
                }

                @Override
                public void onAddressFetched(Address location) {
                    setProgressLayout(false);
                    setEndMarkerFromGeocoding(location.getLatitude(), location.getLongitude());
                }
            });
            task.execute();
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * While the tour has no stored end, refreshMarkerPoints drew the last highlight in red as the
     * end. Setting an end therefore adds a black numbered marker for that highlight before the new
     * red end marker. If the last highlight cannot be loaded the method returns early, and no end
     * marker is drawn or saved. Unlike markers from addMarker, this one is not draggable until the
     * next refresh redraws it.
     */
    private void setEndMarkerFromGeocoding(double lat, double lng) {
        mLatLngDestination = new LatLng(lat, lng);
        MarkerOptions markerEnd = new MarkerOptions().position(mLatLngDestination).icon(BitmapDescriptorFactory.fromResource(R.drawable.img_circle_red));

        if (endMarker != null)
            endMarker.remove();

        if (mTour != null) {
            if ((mTour.getEnd().getLatLng() == null) && (mTour.getHighlights().size() > 0)) {
                TourHighlightID highlightId = mTour.getLastHighglight();

                if (highlightId == null)
                    return;

                Uri mUri = HItem.getContentUriForHighlightId(getActivity(), highlightId.getText());
                HItem highlight = HItem.get(getActivity(), mUri, HItem.getQualifiedColumnsForList(false));

                if (highlight == null)
                    return;

                LatLng position = new LatLng(highlight.getLatitude(), highlight.getLongitude());

                MarkerOptions markerOptions = generateMarkerOptions(mTour.getHighlights().size(), position);
                Marker marker = mMap.addMarker(markerOptions);
                addMarkerToHashMap(marker, highlight);

                applyInfoWindowAdapter();
            }

            mTour.setEnd(new TourLocation(String.valueOf(lat), String.valueOf(lng)));
        }

        endMarker = mMap.addMarker(markerEnd);
        moveCamera(markerPoints, mZoomLevel);

        // Passing the field itself makes the reference check in tryUpdateStartOrEndLocation save
        // it as the end.
        tryUpdateStartOrEndLocation(mLatLngDestination);
    }

    /**
     * Each highlight is wrapped in its own one-item HItems, and a new adapter over mMarkers is
     * installed on every call.
     */
    private void addMarkerToHashMap(Marker marker, HItem highlight) {
        HItems item = new HItems();
        item.getData().add(highlight);

        mMarkers.put(marker, item);
        mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(getActivity(), mMarkers, true));
    }

    private void applyInfoWindowAdapter() {
        mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(getActivity(), mMarkers, true));
    }

    protected void addStartMarkerFromAddress() {
        try {
            if (getActivity() == null)
                throw new Exception("Context is null");

            // Unlike the end-address path, the activity is checked before the empty-text check
            // here; both show a toast and return on empty text.
            if (TextUtils.isEmpty(mEditTextStart.getText().toString())) {
                Utils.doToast(getActivity(), mStartAddressInvalidStr);

                return;
            }

            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            String address = mEditTextStart.getText().toString() + " " + city.getName();

            setProgressLayout(true);
            final GeocoderTask task = new GeocoderTask(getActivity(), address, new GeocoderResultListener() {
                @Override
                public void onAddressNotFetched() {
                    setProgressLayout(false);
                    Utils.doToast(getActivity(), mNoNetworkStr);
                }

                @Override
                public void onAddressFetched(Address location) {
                    setProgressLayout(false);
                    setStartMarkerFromGeocoding(location.getLatitude(), location.getLongitude());
                }
            });
            task.execute();
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    private void setStartMarkerFromGeocoding(double lat, double lng) {
        mLatLngOrigin = new LatLng(lat, lng);
        MarkerOptions markerStart = new MarkerOptions().position(mLatLngOrigin).icon(BitmapDescriptorFactory.fromResource(R.drawable.img_circle_green));

        if (startMarker != null)
            startMarker.remove();

        if (mTour != null)
            mTour.setStart(new TourLocation(String.valueOf(lat), String.valueOf(lng)));

        startMarker = mMap.addMarker(markerStart);
        moveCamera(markerPoints, mZoomLevel);

        // Saves the start and requests directions; refreshMarkerPoints redraws from the saved tour
        // once the save succeeds.
        tryUpdateStartOrEndLocation(mLatLngOrigin);
    }

    private void refreshPolylines(List<PolylineOptions> polylineOptionsList) {
        // Polylines are drawn only after the user has chosen a travel mode.
        if (!mDisplayDirections)
            return;

        final List<PolylineOptions> polylinesList = polylineOptionsList;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Remove existing polyline
                    for (Iterator<Polyline> iterator = mPolyLineList.iterator(); iterator.hasNext(); ) {
                        Polyline polyline = iterator.next();
                        polyline.remove();
                    }

                    // Add polylines
                    for (PolylineOptions polylineOptions : polylinesList) {
                        mPolyLineList.add(mMap.addPolyline(polylineOptions));
                    }
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                }
            }
        });
    }

    private void setProgressLayout(boolean showLayout) {
        showProgressLayout(showLayout);
    }

    /**
     * Reorders highlights by greedy nearest neighbour starting at the origin, then matches the
     * sorted positions back to their highlights. The point list and marker map are the caller's
     * own objects, so the swaps also reorder the fragment's markerPoints.
     */
    private class OptimizeMarkerPoints extends
            AsyncTask<Void, Void, HighlightMarkersData> {

        private List<LatLng> mPoints = new ArrayList<LatLng>();
        private HashMap<Marker, HItems> mMarkerHighlights = new HashMap<Marker, HItems>();
        private LatLng mOrigin;
        private LatLng mDestination;
        private int mCurrentTourId;
        private boolean mEnableWalkingDirections = false;

        public OptimizeMarkerPoints(List<LatLng> points, LatLng origin,
                                    LatLng destination, int currentTourId, HashMap<Marker, HItems> markers,
                                    boolean enableWalkingDirections) {
            mPoints = points;
            mOrigin = origin;
            mDestination = destination;
            mCurrentTourId = currentTourId;
            mMarkerHighlights = markers;
            mEnableWalkingDirections = enableWalkingDirections;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay stays up through the save and the follow-up directions request, whose
            // callback hides it.
            showProgressLayout(true);
        }

        @Override
        protected HighlightMarkersData doInBackground(Void... params) {
            HighlightMarkersData data = null;

            try {
                if (mPoints.size() > 0) {
                    int boundPos = -1;

                    LatLng currentPosition = null;
                    LatLng minItem = null;

                    // Each round starts at the origin (boundPos -1) or at the last fixed point,
                    // scans the unfixed tail for the nearest point and swaps it into the next
                    // slot. Example: points 3 km, 1 km and 2 km from the origin along one line end
                    // up ordered 1, 2, 3. The last round finds nothing left to scan and the loop
                    // ends.
                    while (boundPos < mPoints.size()) {
                        // Any real distance is below this start value, so the first scanned point
                        // always becomes the initial candidate.
                        float smallest = 999999999;

                        if (boundPos == -1) {
                            minItem = mOrigin;
                            currentPosition = minItem;
                        } else {
                            minItem = mPoints.get(boundPos);
                            currentPosition = minItem;
                        }

                        Utils.doLog("- min item : " + minItem.toString());
                        boundPos++;

                        int currentIndex = boundPos;
                        int nextItemIndex = 0;

                        for (int j = currentIndex; j < mPoints.size(); j++) {
                            LatLng nextItem = mPoints.get(j);
                            LatLng otherPosition = nextItem;

                            float dist = getDistance(currentPosition, otherPosition);

                            Utils.doLog("---\tdist {" + dist + "}");
                            if (dist < smallest) {
                                smallest = dist;
                                nextItemIndex = j;
                            }
                        }

                        if (boundPos < mPoints.size()) {
                            LatLng nextItem = mPoints.get(nextItemIndex);
                            LatLng nextPosition = nextItem;

                            Utils.doLog("--- next item [" + nextItemIndex
                                    + "]: " + nextPosition.toString());

                            LatLng temLatLng = mPoints.get(boundPos);
                            mPoints.set(boundPos, mPoints.get(nextItemIndex));
                            mPoints.set(nextItemIndex, temLatLng);
                        }
                    }
                }

                final List<HItem> highlightsList = new ArrayList<HItem>();

                // For each sorted position the first marker whose highlight sits exactly there
                // supplies the highlight; positions with no match are skipped.
                for (LatLng point : mPoints) {
                    for (Map.Entry<Marker, HItems> entry : mMarkerHighlights.entrySet()) {
                        boolean finish = false;
                        if (mMarkerHighlights.get(entry.getKey()).getData().get(0).getLatLng().equals(point)) {
                            highlightsList.add(mMarkerHighlights.get(entry.getKey()).getData().get(0));
                            finish = true;
                        }

                        if (finish)
                            break;
                    }
                }

                data = new HighlightMarkersData(mPoints, highlightsList);
            } catch (Exception ex) {
                Utils.doLogException(ex);
            }

            return data;
        }

        @Override
        protected void onPostExecute(final HighlightMarkersData result) {
            super.onPostExecute(result);

            if (result != null) {
                // The tour's highlight list is replaced by the sorted order before saving. On
                // success markers are renumbered and directions are requested along the sorted
                // points with the task's origin, destination and mode.
                mTour.setHighlights(createHighlightsIDsMap(result.getSortedHighlihts()));

                FragmentUtils.updateTour(getActivity(), mTour, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        refreshMarkerPoints();

                        getDirectionsAsync(mCurrentTourId, mOrigin, mDestination, result.getSortedLocations(), mEnableWalkingDirections);
                    }

                    @Override
                    public void onError() {
                        showProgressLayout(false);
                    }
                });
            } else {
                showProgressLayout(false);
            }
        }
    }

    /**
     * Location.distanceBetween puts the distance in metres in result[0]; the second slot takes the
     * initial bearing.
     */
    private float getDistance(LatLng start, LatLng end) {
        final float[] result = new float[2];

        Location.distanceBetween(start.latitude, start.longitude,
                end.latitude, end.longitude, result);

        return result[0];
    }

    /**
     * Builds one TourHighlightID per highlight in list order from its row id and highlight id, so
     * the tour keeps the sorted order.
     */
    protected Collection<TourHighlightID> createHighlightsIDsMap(
            List<HItem> highlights) {
        final Collection<TourHighlightID> temp = new ArrayList<TourHighlightID>();

        for (int i = 0; i < highlights.size(); i++) {
            final HItem highlight = highlights.get(i);

            temp.add(new TourHighlightID(String.valueOf(highlight.getId()), highlight.getHighlightId()));
        }

        return temp;
    }
}

/*
 * Shows the selected city's highlights and the user's active favorite locations as markers on a
 * Google map, backed by a bound data service that downloads city data. onActivityCreated picks one
 * of three routes: start a download with loadHighlights, draw the filtered result already held in
 * DataHolder, or filter again. Download messages from the service lead to sortAndDisplayMarkers,
 * which filters in the background, stores the result in DataHolder and then calls
 * displayMapMarkers to redraw the map. mMarkers links each drawn Marker to its HItems or
 * FavoriteLocations bundle, and the click listeners and the info window adapter read that link. If
 * loadHighlights runs before the service is bound, it sets mPleaseStartDownloadAfterBinding, and
 * onDataServiceConnected then calls it again.
 */
package ch.nth.cityhighlights.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.FavoriteLocationAdapter;
import ch.nth.cityhighlights.adapters.InfoWindowHighlightsFavsAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.FilterUpdatedListener;
import ch.nth.cityhighlights.listeners.HighlightsFilteredListener;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.HighlightResultObject;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.locations.FavoriteLocations;
import ch.nth.cityhighlights.util.CHUIHelper;
import ch.nth.cityhighlights.util.FilterHelper;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.SpinnerActionbarManager;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

public class FindMyHighlightsFragment extends BaseMapViewFragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String EXTRA_FORCE_LOAD_DATA = "force_load_data";
    private static final String EXTRA_ZOOM_AFTER_CITY_LOAD = "zoom_after_city_load";
    /**
     * Starting filter and tab indices handed to FilterHelper in onCreateView.
     */
    public static final int DEFAULT_FILTER_INDEX = 4;
    public static final int DEFAULT_TAB_INDEX = 0;
    private String mFilterTitle;
    /**
     * Latest location from onLocationFound, null until the first fix; passed to the filter task
     * and to the list dialogs so they can measure distances.
     */
    private Location mMyLocation;
    /**
     * Maps each marker on the map to the bundle it stands for, an HItems for highlights or a
     * FavoriteLocations for favorites; cleared and rebuilt on every displayMapMarkers so it never
     * holds markers from an earlier drawing.
     */
    private HashMap<Marker, Object> mMarkers = new HashMap<>();
    /**
     * Taken from the arguments; loadHighlights clears it once the forced download has started, and
     * while it stays set checkForMenuUpdate keeps the partial loading menu.
     */
    private boolean mForceLoadData = false;
    private boolean mZoomAfterCityLoad = false;
    /**
     * True between onStart and onStop; displayHelpScreen only shows help while it is set.
     */
    private boolean mIsFragmentVisible = true;
    /**
     * Records whether a city download was running when the info windows were last built with their
     * progress indicator; onResume uses it to redraw once that download has finished.
     */
    private boolean mDisplayedRightProgressIndicator = false;

    private FilterHelper mFilterHelper;
    private SpinnerActionbarManager mSpinnerActionbarManager;
    private FrameLayout mFilterPlaceholder;
    private FrameLayout mFrameLayoutBlackRectangleBlocker;
    private ImageButton mImageButtonChangeMapType;
    private String mHighlightsTitle;
    private String mMultipleLocationsTitle;

    /**
     * Returns true, consuming the click, only on tablets for bundles of more than one highlight,
     * where it shows a list dialog instead; returning false leaves the map's default handling,
     * which opens the marker's info window.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Favorite location bundles and unknown markers fail this check and get the default
            // behaviour.
            if (mMarkers.get(marker) instanceof ch.nth.cityhighlights.models.highlight.results.HItems) {
                HItems currentHighlightItems = ((HItems) mMarkers.get(marker));
                // if only one highlight is in bundle --> default google behaviour
                // on tablets, multiple highlights in a bundle are shown in a list dialog
                if (currentHighlightItems != null && currentHighlightItems.getData().size() > 1) {
                    if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
                        displayPoiListDialog(currentHighlightItems, true, mMyLocation, mHighlightsTitle, false, isCityDataInProgress());
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Opens the detail of a tapped info window: on tablets the highlight's details screen (skipped
     * while a city download runs), on phones a list of the bundle's highlights, and for favorite
     * bundles the favorite locations dialog. Any exception, including the one thrown without an
     * activity, is only logged.
     */
    private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                if (getActivity() == null) throw new Exception("Context is null");
                if (mMarkers.get(marker) instanceof ch.nth.cityhighlights.models.highlight.results.HItems) {
                    HItems currentHighlightItems = ((HItems) mMarkers.get(marker));
                    if (currentHighlightItems != null) {
                        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
                            if (isCityDataInProgress()) {
                                return;
                            }
                            // choose the first one
                            Uri currentHighlightUri = HItem.getContentUriForHighlightId(getActivity(), currentHighlightItems.getData().get(0).getHighlightId());
                            replaceFragment(HighlightDetailsFragment.newInstance(currentHighlightUri), false);
                        } else {
                            displayPoiListDialog(currentHighlightItems, true, mMyLocation, mHighlightsTitle, false, isCityDataInProgress());
                        }
                    }
                } else if (mMarkers.get(marker) instanceof ch.nth.cityhighlights.models.locations.FavoriteLocations) {
                    FavoriteLocations favorateLocationsBundle = (FavoriteLocations) mMarkers.get(marker);
                    displayFavoriteLocationsListDialog(favorateLocationsBundle, mMyLocation, mMultipleLocationsTitle);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    /**
     * Stores the camera centre and its zoom rounded to an int as the city location preference, for
     * example zoom 14.6 saves 15. It saves nothing when the fragment is detached or not visible,
     * or when the target is exactly 0,0.
     */
    private GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (getActivity() == null) return;
            if (cameraPosition.target.latitude == 0.0f && cameraPosition.target.longitude == 0.0f) return;
            // ensure the user is currently on the fragment
            if (!isVisible()) {
                return;
            }
            PreferenceHelper.instance(getActivity()).writeCityLocationPreference(cameraPosition.target.latitude, cameraPosition.target.longitude, Math.round(cameraPosition.zoom));
        }
    };

    /**
     * Switches the map between normal and satellite, flips the button's selected state and saves
     * the choice; any type other than normal switches back to normal.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mImageButtonChangeMapType) {
                try {
                    if (mMap != null) {
                        v.setSelected(!v.isSelected());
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
        }
    };


    private FrameLayout mFrameAdContainer;


    /**
     * @return A new instance of fragment FindMyHighlightsFragment.
     */
    public static FindMyHighlightsFragment newInstance(boolean forceLoadData) {
        FindMyHighlightsFragment fragment = new FindMyHighlightsFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_FORCE_LOAD_DATA, forceLoadData);
        fragment.setArguments(args);
        fragment.backstackRemove();
        return fragment;
    }

    /**
     * Same as the one-flag factory, and also asks for a single zoom to the city after the next
     * city-loaded message.
     */
    public static FindMyHighlightsFragment newInstance(boolean forceLoadData, boolean zoomAfterCityLoad) {
        FindMyHighlightsFragment fragment = new FindMyHighlightsFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_FORCE_LOAD_DATA, forceLoadData);
        args.putBoolean(EXTRA_ZOOM_AFTER_CITY_LOAD, zoomAfterCityLoad);
        fragment.setArguments(args);
        fragment.backstackRemove();
        return fragment;
    }


    /**
     * Public no-argument constructor, which Android needs to recreate the fragment; configuration
     * travels through the arguments bundle.
     */
    public FindMyHighlightsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example after a direct constructor call, both flags keep their
        // false defaults.
        if (getArguments() != null) {
            mForceLoadData = getArguments().getBoolean(EXTRA_FORCE_LOAD_DATA);
            mZoomAfterCityLoad = getArguments().getBoolean(EXTRA_ZOOM_AFTER_CITY_LOAD);
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        Utils.sendGAScreenView(getActivity(), "Find Highlights");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_findmyhighlights, container, false);

        // important! init map
        MapView mapView = (MapView) v.findViewById(R.id.custom_map);
		// The map itself arrives later through onMapPrepared, which sets it up and draws the
		// markers.
		initMapView(mapView, null);
		mapView.setVisibility(View.VISIBLE);

        mImageButtonChangeMapType = (ImageButton) v.findViewById(R.id.imageButton_change_map_type);
        mImageButtonChangeMapType.setOnClickListener(mOnClickListener);
        mImageButtonChangeMapType.setVisibility(View.VISIBLE);

        mFrameLayoutBlackRectangleBlocker = (FrameLayout) v.findViewById(R.id.frameLayout_black_rectangle_blocker);
        mFilterPlaceholder = (FrameLayout) v.findViewById(R.id.frameLayout_filter_placeholder);
        // Each filter change filters and redraws the markers again; the enabled-filter count
        // appears in the action bar spinner, for example 3 shows as "(3)" and 0 clears the text.
        mFilterHelper = new FilterHelper(getActivity(), DEFAULT_FILTER_INDEX, DEFAULT_TAB_INDEX, mFilterPlaceholder, true, new FilterUpdatedListener() {
            @Override
            public void onFilterUpdated() {
                sortAndDisplayMarkers();
            }

            @Override
            public void onEnabledFilterChanged(int size) {
                // The spinner manager is created only in loadViewTitles when localizations exist,
                // so it may still be null here.
                if (mSpinnerActionbarManager != null)
                    mSpinnerActionbarManager.setTextCount(size > 0 ? "(" + String.valueOf(size) + ")" : "");
            }
        });


        mFrameAdContainer = (FrameLayout) v.findViewById(R.id.frame_ad_container);
        loadAd();
        return v;
    }

    @Override
    public void onPause() {
        // Hides the progress overlay so it does not stay up while the fragment is paused.
        super.onPause();
        // hide progress layout
        doShowProgressLayout(false);
    }

    @Override
    public void onMapPrepared() {
        // Configures the map before drawing; displayMapMarkers returns without drawing while
        // DataHolder has no result yet.
        setUpMapIfNeeded();
        displayMapMarkers();
    }

    /**
     * Turns on the my-location layer only when location permission is held, attaches the three map
     * listeners, hides the zoom controls and map toolbar, applies the saved map type to the map
     * and the button, and moves to the saved city location. Any error is logged.
     */
    @SuppressLint("MissingPermission")
    private void setUpMapIfNeeded() {
        try {
            if (mMap != null) {
                // show my location (blue rounded circle on top of map)
                if (Utils.hasLocationPermissions()) {
                    mMap.setMyLocationEnabled(true);
                }
                mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
                mMap.setOnCameraChangeListener(mOnCameraChangeListener);
                mMap.setOnMarkerClickListener(mOnMarkerClickListener);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.setMapType(!getMapTypeFromPref() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                mImageButtonChangeMapType.setSelected(getMapTypeFromPref());
                zoomMapToLastSavedLocation(mMap);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHomeAsUpIcon(R.drawable.ic_menu_2);
        FragmentActivity activity = getActivity();

        // Asks for both location permissions when they are missing; the my-location layer is only
        // turned on later, in setUpMapIfNeeded.
        if (!Utils.hasLocationPermissions()) {
            if (activity != null)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 6);
        }

        initLocationManagerListener();

        setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);

        // When the city screen is disabled, the current city button is updated here.
        if (!getResources().getBoolean(R.bool.city_screen_enabled)) {
            updateCurrentCityName();
        }

        // A forced load always downloads. Otherwise an existing filtered result is drawn directly,
        // an empty map loads data, and markers that are already there are filtered again.
        if (mForceLoadData) {
            loadHighlights();
        } else {
            if (DataHolder.instance().getHighlightResult() != null) {
                displayMapMarkers();
            } else {
                if (mMarkers.size() == 0) {
                    loadHighlights();
                } else {
                    sortAndDisplayMarkers();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The last drawing showed the download indicator in its info windows, and that download
        // has since finished, so the data is filtered and drawn again to drop the indicator.
        if (mDisplayedRightProgressIndicator && !isCityDataInProgress()) {
            sortAndDisplayMarkers();
        }
        // Brings the progress overlay back if either kind of download is still running after a
        // pause.
        if (mDataService != null) {
            if (mDataService.isDownloadCityDataInProgress() || mDataService.isPeriodicDownloadInProgress()) {
                showProgressLayout(true);
            }
        }
        if (Utils.isDownloadedCityTutorial(getActivity())) {
            displayHelpScreen();
        }
    }

    @Override
    public void onStart() {
        mIsFragmentVisible = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        mIsFragmentVisible = false;
        super.onStop();
    }

    /**
     * A bundle with one location opens the favorites screen directly. Several locations show a
     * cancelable single-choice dialog with row 0 preselected, and tapping any row opens the same
     * favorites screen and closes the dialog. Errors, including a null bundle, are only logged.
     */
    public void displayFavoriteLocationsListDialog(final FavoriteLocations favoriteLocationsBundle, Location location, String titelStr) {
        try {
            if (getActivity() == null) throw new Exception("Context is null");
            if (favoriteLocationsBundle.getLocations().size() == 1) {
                replaceFragment(FavoritesFragment.newInstance(FavoritesFragment.FavoriteDisplayOptions.LOCATIONS, false), false);
            } else {
                FavoriteLocationAdapter adapter = new FavoriteLocationAdapter(getActivity(), location, favoriteLocationsBundle.getLocations(), false);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(titelStr);
                builder.setCancelable(true).setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (getActivity() != null) {
                                replaceFragment(FavoritesFragment.newInstance(FavoritesFragment.FavoriteDisplayOptions.LOCATIONS, false), false);
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            Utils.doLogException(e);
                        }
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    @Override
    public void loadViewTitles() {
        // Without localizations no titles are set and no spinner manager is created, so the dialog
        // titles stay null and the filter toggle is unavailable.
        NSDictionary localeRootDict = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localeRootDict != null) {
            mHighlightsTitle = PlistParser.getStringProperty(localeRootDict, "FindHighlights.multiplePois.chooseHighlights");
            mFilterTitle = PlistParser.getStringProperty(localeRootDict, "FilterResults.Title");
            mMultipleLocationsTitle = PlistParser.getStringProperty(localeRootDict, "FindHighlights.multiplePois.locations.title");
            // dependencies - must be after localizations
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // The spinner manager is built after the titles are read because it needs
            // mFilterTitle; tapping it shows or hides the filter panel.
            mSpinnerActionbarManager = new SpinnerActionbarManager(getActivity(), actionBar, mFilterTitle, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mFilterHelper == null) return;
                    mFilterHelper.toggle();
                }
            });
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.map, menu);
        // localize the specific titles
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        // The list/map switch item keeps its default title when no localizations are loaded.
        if (localizations != null) {
            MenuItem listMapMenuItem = menu.findItem(R.id.action_list_map);
            setTitleToMenuItem(listMapMenuItem, PlistParser.getStringProperty(localizations, "Perspective.List.Title"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle presses on the action bar items
        if (menuItem.getItemId() == R.id.action_list_map) {
            // first remove this fragment from back stack
            getActivity().getSupportFragmentManager().popBackStack();
            replaceFragment(HighlightListFragment.newInstance(), false);

            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reads the selected city id and updates the city button first. Without a bound service it
     * only sets the flag that onDataServiceConnected checks. A forced load clears the download
     * timer, downloads all data for the city, turns off the download-all-pictures flag and clears
     * both flags so it happens once. Otherwise highlights are requested only when no city download
     * is running; when one is, nothing is requested and the pending flag is left unchanged.
     */
    private void loadHighlights() {
        try {
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
            updateCurrentCityName();
            // ensure we have a data service to make use of
            if (!mIsDataServiceBound || mDataService == null) {
                mPleaseStartDownloadAfterBinding = true;
                return;
            }

            if (mForceLoadData) {
                mDataService.clearDownloadTimer();
                doShowProgressLayout(true);
                mDataService.downloadAllByCities(cityId, 2);
                Utils.toggleDownloadAllPicturesFlag(getActivity(), false);
                mForceLoadData = false;
                mPleaseStartDownloadAfterBinding = false;
            } else {
                // if not in progress, call for download
                if (!isCityDataInProgress()) {
                    doShowProgressLayout(true);
                    mDataService.getHighlightsByCityId(cityId, 3);
                    mPleaseStartDownloadAfterBinding = false;
                }
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Filters highlights according to the user selected options, then displays them on the map.
     */
    private void sortAndDisplayMarkers() {
        try {
            // These exceptions only lead to the log in the catch block, so nothing is filtered or
            // drawn.
            if (mMap == null) throw new Exception("google map is null, check if google play services are available in phone");
            if (getActivity() == null) throw new Exception("Context is null");
            // The progress overlay is shown here only when no city download is running.
            if (!isCityDataInProgress()) {
                doShowProgressLayout(true);
            }
            new CHUIHelper.FilterHighlights(getActivity(), mMyLocation, new HighlightsFilteredListener() {
                @Override
                public void onDataFiltered(HighlightResultObject highlightResultObject) {
                    DataHolder.instance().setHighlightResult(highlightResultObject);
                    doShowProgressLayout(false);
                    displayMapMarkers();
                }
            }).execute();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Zooms to the last saved location of the current city and
     * displays the filtered highlight and favorite location markers on the map.
     */
    private void displayMapMarkers() {
        Utils.doLog("filtered");
        try {
            if (getActivity() == null) throw new Exception("Context is null");
            if (DataHolder.instance().getHighlightResult() == null) {
                return;
            }
            if (mMap == null) return;
            // Counts highlight items but only favorite bundles, so highlight bundles of 3 and 1
            // plus 2 favorite bundles log 6.
            int markersSize = 0; // debug count
            // clear map and clear local referenced markers hash map
            mMap.clear();
            mMarkers.clear();
            zoomMapToLastSavedLocation(mMap);
            for (HItems markersList : DataHolder.instance().getHighlightResult().getMap()) {
                // Highlight markers are added by posted runnables and appear after this method
                // returns, while favorite markers are added right away below.
                addMarker(markersList);
                markersSize = markersSize + markersList.getData().size();
            }
            List<FavoriteLocations> favoritLocationsList = FavoriteLocation.sortFavoriteLocations(FavoriteLocation.getAllActive(getActivity(), FavoriteLocation.PROJECTION_LIST));
            for (FavoriteLocations favoriteLocations : favoritLocationsList) {
                addFavoriteLocationMarker(favoriteLocations);
            }
            Utils.doLog("markers count: " + (markersSize + favoritLocationsList.size()));
            InfoWindowHighlightsFavsAdapter infoWindowAdapter = new InfoWindowHighlightsFavsAdapter(getActivity(), mMarkers, true);
            infoWindowAdapter.setDisplayCatSubcat(true);
            // Saved so onResume can tell that these info windows were built while a city download
            // ran.
            mDisplayedRightProgressIndicator = isCityDataInProgress();
            infoWindowAdapter.setDisplayRightProgress(mDisplayedRightProgressIndicator);
            mMap.setInfoWindowAdapter(infoWindowAdapter);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Adds one highlight bundle's marker through a Handler bound to the calling thread's looper,
     * so it runs after the current call finishes. The icon comes from the first item's category
     * and the bundle size, the marker sits at the first item's location, and the marker is stored
     * with its bundle in mMarkers. Empty or null bundles and a detached fragment add nothing.
     */
    private void addMarker(final HItems markersList) {
        // post as runnable to the current thread's looper
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() == null || null == markersList) return;
                    // if markers for a certain location is more than 1 then this is a cluster, display cluster marker
                    final int markerListSize = markersList.getData().size();
                    if (markerListSize > 0) {
                        final HItem singleMarker = markersList.getData().get(0);
                        BitmapDescriptor markerBitmap = generateBitmapDescriptor(singleMarker.getCategoryRefId(), markerListSize);
                        MarkerOptions mapOptions = new MarkerOptions().position(singleMarker.getLocation()).icon(markerBitmap);
                        Marker marker = mMap.addMarker(mapOptions);
                        mMarkers.put(marker, markersList);
                    }
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        });
    }

    /**
     * Besides the base progress layout, it hides the black blocker frame and the map type button
     * while progress shows and brings them back afterwards; the map view stays visible in both
     * cases.
     */
    private void doShowProgressLayout(boolean show) {
        showProgressLayout(show);
        if (mMapView != null) mMapView.setVisibility(View.VISIBLE);
        mFrameLayoutBlackRectangleBlocker.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mImageButtonChangeMapType.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onLocationFound(Location location) {
        mMyLocation = location;
    }


    /**
     * Updates the menu first. It does nothing more while a city download runs, shows progress
     * during a periodic download, and otherwise runs a load that was requested before the service
     * was bound.
     */
    @Override
    public void onDataServiceConnected() {
        checkForMenuUpdate();
        if (mDataService.isDownloadCityDataInProgress()) {
            return;
        } else if (mDataService.isPeriodicDownloadInProgress()) {
            // we are currently downloading highlights data
            showProgressLayout(true);
            return;
        }
        if (mPleaseStartDownloadAfterBinding) {
            loadHighlights();
        }
    }

    @Override
    public void onDataServiceMessageReceived(int command, int extra) {
        Utils.doLog("received command (highlight map): " + command);
        // An extra of 401 hides the progress and opens the login screen, whatever the command.
        if (extra == 401) {
            doShowProgressLayout(false);
            Utils.showLoginActivity(getActivity());
            return;
        }
        // Command 15 updates the city button and performs the one-time zoom; while the city
        // download still runs it drops the full overlay and draws the data available so far. Any
        // other command except -1 refreshes the filter items and menu, redraws and may show help;
        // -1 is ignored.
        if (command == 15) {
            updateCurrentCityName();
            zoomAfterCityLoad();
            if (isCityDataInProgress()) {
                doShowProgressLayout(false);
                // city download in progress, display latest data we have
                sortAndDisplayMarkers();
            }
        } else if (command != -1) {
            // refresh highlights filter items
            if (mFilterHelper != null) mFilterHelper.refreshData();
            checkForMenuUpdate();
            Utils.doLog("Got highlights: ");
            doShowProgressLayout(false);
            sortAndDisplayMarkers();
            if (getActivity() != null && Utils.isDownloadedCityTutorial(getActivity())) {
                displayHelpScreen();
            }
        }
    }

    @SuppressWarnings("unused")
    @Deprecated
    private void tryDisplayARActivity() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The full user-specific menu appears only when no city download is running and no forced load
     * is pending; otherwise the partial loading menu is used.
     */
    private void checkForMenuUpdate() {
        if (getActivity() == null) return;
        boolean updateMenuItems = !isCityDataInProgress() && !mForceLoadData;
        MenuFragment.MenuItemDisplayOptions menuItemsDisplayType = updateMenuItems ? MenuFragment.MenuItemDisplayOptions.DISPLAY_USER_TYPE_SPECIFIC_MENU : MenuFragment.MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU;
        ((Main) getActivity()).setMenuDisplayType(menuItemsDisplayType);
        Utils.doLog("enable menu items? " + updateMenuItems + " in progress ? " + isCityDataInProgress());
    }

    /**
     * False while no data service is bound.
     */
    private boolean isCityDataInProgress() {
        return mDataService != null && mDataService.isDownloadCityDataInProgress();
    }

    private void updateCurrentCityName() {
        if (getActivity() == null) return;
        // The city button is left unchanged when no current city is found.
        City city = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);
        if (city != null) ((Main) getActivity()).setCurrentCityButton(city);
    }

    /**
     * Runs only when the zoom flag is set and the map exists; it initialises the current city's
     * data before zooming to the saved location. If the map is still null the flag stays set, so a
     * later message can still zoom.
     */
    private void zoomAfterCityLoad() {
        if (getActivity() == null) return;
        if (mMap == null) return;
        if (!mZoomAfterCityLoad) return;
        City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);
        Utils.initializeCityData(getActivity(), currentCity);
        zoomMapToLastSavedLocation(mMap);
        // zoom only once
        mZoomAfterCityLoad = false;
    }

    private void displayHelpScreen() {
        if (getActivity() == null) return;
        // Help is only requested from a Main host while the fragment is started.
        if (getActivity() instanceof Main && mIsFragmentVisible) {
            ((Main) getActivity()).tryDisplayHelpScreen();
        }
    }

    /**
     * Adds one favorite bundle's marker synchronously, at the first location's position, with an
     * icon sized by the bundle count and built from the fixed value 55555 instead of a category
     * id; the marker is stored with its bundle in mMarkers.
     */
    private void addFavoriteLocationMarker(FavoriteLocations locationsToDisplay) {
        if (locationsToDisplay == null) return;
        try {
            // if markers for a certain location is more than 1 then this is a cluster, display cluster marker
            final int markerListSize = locationsToDisplay.getLocations().size();
            if (markerListSize > 0) {
                final FavoriteLocation singleFavoriteLocation = locationsToDisplay.getLocations().get(0);
                BitmapDescriptor markerBitmap = generateBitmapDescriptor(55555, markerListSize);
                MarkerOptions mapOptions = new MarkerOptions().position(singleFavoriteLocation.getLocation()).icon(markerBitmap);
                Marker marker = mMap.addMarker(mapOptions);
                mMarkers.put(marker, locationsToDisplay);
            }
            // Also logs bundles with no locations, which get no marker.
            Utils.doLog("put fav marker " + locationsToDisplay.getLocations().size());
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void loadAd() {
        if (getActivity() == null) return;
        // display normal AdView
        if (!Utils.isPremiumUser()) {
            FragmentUtils.setMasAdView(mFrameAdContainer);
        }
    }

    /**
     * Nothing needs undoing on disconnect; isCityDataInProgress already returns false when the
     * service field is null.
     */
    @Override
    public void onDataServiceDisconnected() {
    }

}

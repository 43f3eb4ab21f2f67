/*
 * Shows one favorites highlight group, read from a content URI, either as a drag-sortable list or
 * as clustered map markers, and lets the user edit it, buy it, copy it or turn it into a tour.
 * onCreate loads the group and sets three flags (isGroupPersonal, isGroupFree, isGroupPurchased)
 * from the stored row, the arguments and BillingManager. onCreateView wires the views, and
 * onActivityCreated builds highlightList and calls showData, which renders the list or the map
 * according to shouldDisplayList. refreshChangeableViews turns the three flags into which action
 * strip is visible and how many rows a locked collection shows. Reorders and deletions go through
 * the adapter, are written back with FragmentUtils.updateFavoritesGroup, and are followed by a
 * reload from the provider.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.adapters.InfoWindowHighlightsAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.billing.PurchasedStatusCallback;
import ch.nth.cityhighlights.billing.RefreshPurchaseCallback;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.CreateGroupFavoritesResponseListener;
import ch.nth.cityhighlights.listeners.CreateTourResponseListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.HighlightGroupHolder;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.favorites.FavoritesHighlightID;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourHighlightID;
import ch.nth.cityhighlights.models.tours.TourLocation;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.TypefaceTextView;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Implements View.OnClickListener so that a single onClick serves the map-type button and the buy,
 * add-to-personal and add-to-tours strips.
 */
public class GroupFavoritesFragment extends BaseMapViewFragment implements View.OnClickListener {

    /**
     * Last location reported to onLocationFound, handed to each new list adapter and to the POI
     * chooser dialog; it stays null until a fix arrives.
     */
    private Location mMyLocation;
    /**
     * Filled by loadViewTitles from the localization plist; used as the title of the marker
     * chooser dialog and as the purchase failure toast.
     */
    private String mMultipleHighlightsTitle;
    private String mPurchaseFailedMessage;
    private Uri mUri;
    private HFavoritesGroup favoritesGroup;
    /**
     * The savedInstanceState from onCreate, kept so onCreateView can pass it to initMapView.
     */
    private Bundle mBundle;
    private FrameLayout mContainerMap;
    private LinearLayout mContainerList;
    private ImageButton mImageButtonChangeMapType;
    private DragSortController mDragSortController;
    private DragSortListView mHighlightsList;
    private LinearLayout mBuyLayout;
    private TypefaceTextView mBuyTxt;
    private TypefaceTextView mPriceTxt;
    private LinearLayout mAddToPersonalLayout;
    private TypefaceTextView mAddToPersonalTxt;
    private LinearLayout mAddToToursLayout;
    private TypefaceTextView mAddToToursTxt;
    private TypefaceTextView mMoreHighlightsTxt;
    private HighlightListAdapter adapter;
    /**
     * Highlights in the same order as the group's highlight IDs; rebuilt by createHighlightList
     * and shared by the list adapter, the map markers and the add-to-personal and add-to-tours
     * screens.
     */
    private ArrayList<HItem> highlightList = new ArrayList<HItem>();
    /**
     * Links each marker added in showData to the cluster of highlights it stands for, so the info
     * window adapter and the marker click listeners can find that cluster.
     */
    private HashMap<Marker, HItems> mHighlightMarkers = new HashMap<Marker, HItems>();
    /**
     * Passed to every new adapter; while true, item clicks are ignored and the menu offers "done"
     * instead of "edit".
     */
    private boolean mEditMode = false;

    /**
     * Stays true unless the stored group type is exactly "COLLECTION"; only non-personal groups
     * can be locked behind a purchase.
     */
    private boolean isGroupPersonal = true;
    private boolean isGroupFree = false;
    private boolean isGroupPurchased = false;
    /**
     * True shows the list container and false shows the map container; flipped by the list/map
     * menu item.
     */
    private boolean shouldDisplayList = true;
    /**
     * Price text from the arguments; the price view is set, followed by the VAT label, only when
     * it is non-empty.
     */
    private String mGroupPrice = "";
    /**
     * Rows shown for a collection that is neither purchased nor free; with 8 highlights, 3 rows
     * show and the "more" text reports 5.
     */
    private final static int NOT_PURCHASED_GROUP_HIGHLIGHTS_COUNT = 3;

    /**
     * Stores the three values under the argument keys that onCreate reads back;
     * copyToPersonalGroup uses this with free set to false and an empty price.
     */
    public static GroupFavoritesFragment newInstance( Uri uri, boolean isGroupFree, String groupPrice ) {
        GroupFavoritesFragment fragment = new GroupFavoritesFragment();
        Bundle args = new Bundle();

        args.putParcelable( "uri", uri );
        args.putBoolean( "group.favorites.free", isGroupFree );
        args.putString( "group.favorites.price", groupPrice );
        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Kept for initMapView, since the map view is created later in onCreateView.
        this.mBundle = savedInstanceState;

        setHasOptionsMenu(true);

        // get and load uri and data objs
        if (getArguments() != null) {
            // Without a "uri" argument favoritesGroup stays null, and the title, purchase checks
            // and copy actions are skipped.
            if (getArguments().containsKey("uri")) {
                this.mUri = getArguments().getParcelable("uri");
                this.favoritesGroup = HFavoritesGroup.get(
                        getActivity(),
                        mUri,
                        HFavoritesGroup.getQualifiedColumnsForDetails());
                if (favoritesGroup != null) {
                    this.isGroupPurchased = favoritesGroup.isPurchased();
                    if (!TextUtils.isEmpty(favoritesGroup.getType())) {
                        // An empty or missing type keeps the default, so the group is treated as
                        // personal.
                        this.isGroupPersonal = !favoritesGroup.getType().equals("COLLECTION");
                    }
                }
            }
            if (getArguments().containsKey("group.favorites.free")) {
                this.isGroupFree = getArguments().getBoolean("group.favorites.free", false);
            }
            if (getArguments().containsKey("group.favorites.price")) {
                this.mGroupPrice = getArguments().getString("group.favorites.price", "");
            }
            // BillingManager is asked only for a collection that the stored row marks as neither
            // purchased nor free, so personal and already unlocked groups never reach billing
            // here.
            if ( this.favoritesGroup != null && !this.isGroupPersonal && !this.isGroupPurchased && !this.isGroupFree) {
                this.isGroupPurchased = BillingManager.isGroupPurchased(favoritesGroup.getToken());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checks the purchase status again on every resume for a locked collection, so a purchase
        // finished while the fragment was paused unlocks the rows.
        if ( !this.isGroupPersonal && !this.isGroupPurchased ) {
            refreshIsGroupPurchased();
        }
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
    }


    private void refreshIsGroupPurchased() {
        // Needs a non-empty token; without one the stored flag is left unchanged.
        if ( getActivity() != null && favoritesGroup != null  && !TextUtils.isEmpty(this.favoritesGroup.getToken() ) ) {
            boolean purchased = BillingManager.isGroupPurchased( this.favoritesGroup.getToken() );
            // Only a change in status triggers the refresh; when billing agrees with the flag,
            // nothing visible happens.
            if ( this.isGroupPurchased != purchased ) {
                this.isGroupPurchased = purchased;
                showProgressLayout(true);
                // The progress layout stays up until onRefreshFinish, which then redraws the
                // strips and the row limit with the new flag.
                BillingManager.refreshPurchasesWithFailureProof(getActivity(), this.favoritesGroup.getToken(), new RefreshPurchaseCallback() {
                    @Override
                    public void onRefreshFinish() {
                        showProgressLayout(false);
                        refreshChangeableViews();
                    }
                });
            }
        }
    }

    private void refreshChangeableViews() {
        // Exactly one strip is shown: personal groups get add-to-tours, unlocked collections get
        // add-to-personal, locked collections get buy.
        if ( this.isGroupPersonal ) {
            mAddToToursLayout.setVisibility(View.VISIBLE);
            mAddToPersonalLayout.setVisibility(View.GONE);
            mBuyLayout.setVisibility(View.GONE);
        } else {
            if (this.isGroupPurchased || this.isGroupFree) {
                mAddToPersonalLayout.setVisibility(View.VISIBLE);
                mAddToToursLayout.setVisibility(View.GONE);
                mBuyLayout.setVisibility(View.GONE);
            } else {
                mBuyLayout.setVisibility(View.VISIBLE);
                mAddToToursLayout.setVisibility(View.GONE);
                mAddToPersonalLayout.setVisibility(View.GONE);
            }
        }

        // The first call from onCreateView finds no adapter and only switches strips; later calls
        // from showData also apply the row limit. Personal groups leave the adapter count
        // untouched.
        if ( !this.isGroupPersonal && this.shouldDisplayList && this.adapter != null ) {
            if (this.isGroupPurchased || this.isGroupFree) {
                // An unlocked collection shows all rows with their arrows and hides the "more"
                // text; a locked one is cut to 3 rows without arrows.
                this.adapter.resetCount();
                this.adapter.setArrowVisibility(true);
                mMoreHighlightsTxt.setVisibility(View.GONE);
            }
            else {
                this.adapter.setCount(NOT_PURCHASED_GROUP_HIGHLIGHTS_COUNT);
                this.adapter.setArrowVisibility(false);
                mMoreHighlightsTxt.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Starts location updates on each start; fixes come back through onLocationFound.
        initLocationManagerListener();
    }


    @Override
    public void loadViewTitles()
    {
        NSDictionary localizationsValues = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        // When the localization plist is missing, every view keeps its layout text.
        if ( localizationsValues != null ) {
            this.mMultipleHighlightsTitle = PlistParser.getStringProperty( localizationsValues, "FindHighlights.multiplePois.chooseHighlights");
            this.mPurchaseFailedMessage = PlistParser.getStringProperty( localizationsValues, "HighlightGroupDetails.BuyCityManagerGroupFailAlert.Message");

            setTitleToView(mBuyTxt, PlistParser.getStringProperty(localizationsValues, "HighlightGroupDetails.BuyCityManagerGroup"));

            if ( !TextUtils.isEmpty(mGroupPrice)) {
                setTitleToView(mPriceTxt, this.mGroupPrice + " " + PlistParser.getStringProperty(localizationsValues, "Favorites.HighlightGroupCell.VAT"));
            }

            setTitleToView(mAddToPersonalTxt, PlistParser.getStringProperty(localizationsValues, "HighlightGroupDetails.AddToPersonalGroup"));
            setTitleToView(mAddToToursTxt, PlistParser.getStringProperty(localizationsValues, "HighlightGroupDetails.AddPersonalGroupToTours"));

            // "[COUNT]" is replaced with the highlights beyond the free 3, so a group of 7 reads
            // 4; when the count is 0 the view keeps its current text.
            String moreHighlights = PlistParser.getStringProperty(localizationsValues, "HighlightGroupDetails.MoreHighlightsAvailable");
            int remainingNotPurchasedHighlightsCount = getRemainingNotPurchasedHighlightsCount();
            if ( remainingNotPurchasedHighlightsCount != 0 ) {
                setTitleToView(mMoreHighlightsTxt, moreHighlights.replace("[COUNT]", Integer.toString(remainingNotPurchasedHighlightsCount)));
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_favorites_highlight_list_menu, menu);

        MenuItem editItem = menu.findItem(R.id.action_edit);
        MenuItem actionBarList = menu.findItem(R.id.action_list_map);

        // Personal groups always offer the list/map switch and offer edit only in list mode for a
        // logged-in user; collections offer the switch only once unlocked and never offer edit.
        if ( this.isGroupPersonal ) {
            actionBarList.setVisible(true);
            editItem.setVisible(this.shouldDisplayList && Utils.isUserLoggedIn(getActivity()) ? true : false);
        } else {
            actionBarList.setVisible(this.isGroupPurchased || this.isGroupFree ? true : false);
            editItem.setVisible( false );
        }

        NSDictionary localizationsValues = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if ( localizationsValues != null ) {
            // Edit reads "done" while editing. The switch is labeled with the view it leads to, so
            // list mode shows the map title.
            setTitleToMenuItem(menu.findItem(R.id.action_edit), PlistParser.getStringProperty( localizationsValues, (this.mEditMode ? "tours.done": "tours.edit")));
            setTitleToMenuItem(menu.findItem(R.id.action_list_map), PlistParser.getStringProperty( localizationsValues, (this.shouldDisplayList ? "Perspective.Map.Title": "Perspective.List.Title")));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the spinner and makes the list visible again, so a pending progress state does
        // not persist across a pause.
        doShowProgressLayout(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_list_map) {
            // The menu is invalidated so the switch title flips, then showData shows the other
            // container. This branch falls through to super rather than returning true.
            this.shouldDisplayList = !this.shouldDisplayList;

            if ( getActivity() != null ) {
                getActivity().invalidateOptionsMenu();
            }
            showData();
        } else if (item.getItemId() == R.id.action_edit) {
            toggleEditMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void toggleEditMode()
    {
        // The mode flips before the menu is invalidated, so onCreateOptionsMenu reads the new
        // state for the edit title.
        this.mEditMode = !this.mEditMode;

        getActivity().supportInvalidateOptionsMenu();

        // Entering edit mode rebuilds the adapter with edit controls. Leaving it saves the current
        // row order through doUpdate, whose callbacks reset the flag and reload.
        if ( this.mEditMode ) {
            showData();
        } else {
            doUpdate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_group_favorites_highlight_list, container, false);

            this.mHighlightsList = (DragSortListView) view.findViewById(R.id.TouchListView_highlight_list);
            this.mBuyLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_buy);
            this.mBuyTxt = (TypefaceTextView) view.findViewById(R.id.TypefaceTextView_buy);
            this.mPriceTxt = (TypefaceTextView) view.findViewById(R.id.TypefaceTextView_price);
            this.mAddToPersonalLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_addToPersonal);
            this.mAddToPersonalTxt = (TypefaceTextView) view.findViewById(R.id.TypefaceTextView_addToPersonal);
            this.mAddToToursLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_addToTours);
            this.mAddToToursTxt = (TypefaceTextView) view.findViewById(R.id.TypefaceTextView_addToTours);
            this.mMoreHighlightsTxt = (TypefaceTextView) view.findViewById(R.id.textView_more_highlights);
            // Runs as soon as the strips are found, before any adapter exists, so the correct
            // strip shows from the first frame.
            refreshChangeableViews();

            try {
                City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            } catch (Exception ex) {
                Utils.doLogException(ex);
            }

            // Rows can be reordered by dragging from the drag handle on touch down; fling removal
            // is turned off, and deletion goes through the adapter's delete button instead.
            this.mDragSortController = new DragSortController(this.mHighlightsList);
            this.mDragSortController.setClickRemoveId(R.id.click_remove);
            this.mDragSortController.setRemoveEnabled(false);
            this.mDragSortController.setSortEnabled(true);
            this.mDragSortController.setDragInitMode(DragSortController.ON_DOWN);
            this.mDragSortController.setRemoveMode(DragSortController.FLING_REMOVE);
            this.mDragSortController.setDragHandleId(R.id.drag_handle);
            // onDrop only moves rows inside the adapter; the new order is saved when edit mode
            // ends, through createHighlightsIDsMap.
            this.mHighlightsList.setDropListener(onDrop);
            this.mHighlightsList.setOnItemClickListener(this.mOnItemClickListener); // optional

            // The map is ready asynchronously; onMapPrepared then sets it up and renders the
            // markers.
            initMapView((MapView) view.findViewById(R.id.mapView_favorites), mBundle);

            this.mImageButtonChangeMapType = (ImageButton) view.findViewById(R.id.imageButton_change_map_type);
            // The strips get their listeners in initListeners, called at the end of this method.
            this.mImageButtonChangeMapType.setOnClickListener(this);

            this.mContainerList = (LinearLayout) view.findViewById(R.id.group_favorites_container_list);
            this.mContainerMap = (FrameLayout) view.findViewById(R.id.group_favorites_container_map);


            initListeners();
            return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run after onCreateView, because showData uses the containers and the list view
        // created there.
        super.onActivityCreated(savedInstanceState);
        // init action bar title and highlight data

        if ( this.favoritesGroup != null ) {
            createCustomActionBar(this.favoritesGroup.getName(), false);
        }

        if ( this.favoritesGroup != null ) {
            NSDictionary localizationsValues = LocalizationLoader.getInstance(getActivity()).getLocalizations();
            if ( localizationsValues != null ) {
                // A group whose name is the literal key "FavoritesGroup.Unassigned" gets that
                // key's localized text as its title; any other name is shown as stored.
                if ( !TextUtils.isEmpty(favoritesGroup.getName()) && this.favoritesGroup.getName().equals("FavoritesGroup.Unassigned") ) {
                    createCustomActionBar(PlistParser.getStringProperty(localizationsValues, "FavoritesGroup.Unassigned"), false);
                } else {
                    createCustomActionBar(this.favoritesGroup.getName(), false);
                }
            } else {
                createCustomActionBar(this.favoritesGroup.getName(), false);
            }
        }

        // Builds highlightList first, so showData has rows or markers to render.
        createHighlightList();
        showData();
    }

    @Override
    public void onMapPrepared() {
        // showData runs again so markers are drawn now that mMap exists; in list mode this only
        // rebuilds the adapter.
        setUpMapIfNeeded();
        showData();
    }

    /**
     * Sets up the map listeners and map type if the map is available.
     */
    @SuppressLint("MissingPermission")
    private void setUpMapIfNeeded()
    {
        try {
            if (mMap != null) {

                // The my-location layer is enabled only when location permission is held; the
                // SuppressLint annotation covers this call.
                if (Utils.hasLocationPermissions()) {
                    mMap.setMyLocationEnabled(true);
                }
                // On tablets a tap on the info window opens the details of the first highlight in
                // the cluster; on phones it opens a chooser listing every highlight under that
                // marker.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        HItems highlights = mHighlightMarkers.get(marker);
                        if (highlights != null) {
                            if ( getResources().getBoolean(R.bool.tablet_screen_detected) ) {
                                Uri uri = HItem.getContentUriForHighlightId(getActivity(), highlights.getData().get(0).getHighlightId() );
                                replaceFragment(HighlightDetailsFragment.newInstance( uri ), false);
                            } else {
                                displayPoiListDialog(highlights, true, mMyLocation, mMultipleHighlightsTitle, false);
                            }
                        }
                    }
                });
                // The first tap shows the info window and a second tap on the same marker opens
                // the chooser; returning true stops the map's default marker handling.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (!marker.isInfoWindowShown()) {
                            marker.showInfoWindow();
                        } else {
                            HItems highlights = mHighlightMarkers.get(marker);
                            displayPoiListDialog(highlights, true, mMyLocation, mMultipleHighlightsTitle, false);
                        }
                        return true;
                    }
                });
                mMap.getUiSettings().setZoomControlsEnabled(false);
                // getMapTypeFromPref returns the inverse of the saved value, which the onClick
                // handler sets to true when switching to satellite, so the map opens in the type
                // last chosen.
                mMap.setMapType(!getMapTypeFromPref() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                // The button's selected state follows the same stored preference, so button and
                // map type match.
                mImageButtonChangeMapType.setSelected(getMapTypeFromPref());
            }

        } catch (Exception ex) {
            Utils.doLogException( ex );
        }
    }


    private void setListVisibility(boolean isListDisplayed)
    {
        // Exactly one of the two containers is visible at any time.
        this.mContainerMap.setVisibility( isListDisplayed ? View.GONE : View.VISIBLE );
        this.mContainerList.setVisibility( isListDisplayed ? View.VISIBLE : View.GONE );
    }

    /**
     * Loads the highlights of the current favorites group
     * ArrayList<HItem>
     */
    private void createHighlightList()
    {
        try {
            // Without an activity this throws before the old list is replaced, so highlightList
            // keeps its previous contents.
            if ( getActivity() == null )
                throw new Exception("Context is null");
            // A new list object is made each time, so an existing adapter keeps its old rows until
            // showData builds a new adapter.
            highlightList = new ArrayList<HItem>();

            // Rows follow the order of the group's highlight IDs. Each ID's text is the highlight
            // id used to build the row's content URI. A failure partway through is logged and
            // leaves a partial list.
            for (FavoritesHighlightID highlightID : this.favoritesGroup.getHighlights()) {
                Uri contentUri = HItem.getContentUriForHighlightId(getActivity(), highlightID.getText() );
                HItem highlight = HItem.get(getActivity(),
                        contentUri,
                        HItem.getQualifiedColumnsForList(true));

                highlightList.add(highlight);
            }
        }
        catch (Exception ex) {
            Utils.doLogException( ex );
        }
    }


    private void showData()
    {
        FragmentActivity context = getActivity();
        if ( context != null ) {
            // Both modes first switch the visible container.
            setListVisibility(this.shouldDisplayList);
            if (this.shouldDisplayList) {
                // Each call builds a new adapter from the current location, rows and edit flag;
                // the earlier adapter and its truncation are discarded.
                adapter = new HighlightListAdapter(context, mMyLocation, highlightList, this.mEditMode, false, true, false);
                adapter.setOnDeleteClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ( view.getTag() != null) {
                            // The delete button's tag holds the row position as text, parsed back
                            // to an index into the adapter.
                            int index = Integer.valueOf(view.getTag().toString());
                            tryRemoveHighlightFromGroup(index);
                        }
                    }
                });

                // Applied before setAdapter, so a locked collection never draws more than 3 rows.
                refreshChangeableViews();
                mHighlightsList.setAdapter(adapter);
            } else {
                // sortHighlights groups the rows into HItems clusters, and each non-empty cluster
                // gets one marker.
                for (HItems highlights : HighlightGroupHolder.instance().sortHighlights(highlightList)) {
                    addHighlightMarker(highlights);
                }
                InfoWindowHighlightsAdapter infoWindow = new InfoWindowHighlightsAdapter(context, mHighlightMarkers, true);
                mMap.setInfoWindowAdapter(infoWindow);
                // Markers are added before the info window adapter and camera are set; the adapter
                // receives the whole marker map.
                zoomMapToLastSavedLocation(mMap);
            }
        }
    }


    private void addHighlightMarker(HItems highlights)
    {
        try {
            if ( getActivity() == null ) {
                return;
            }

            if (highlights == null) {
                return;
            }
            // num is the cluster size; the icon shows it, so a cluster of 3 draws a count of 3 on
            // its category icon.
            final int num = highlights.getData().size();
            if (num > 0) {
                HItem highlight = highlights.getData().get(0);
                BitmapDescriptor icon = generateBitmapDescriptor(highlight.getCategoryRefId(), num);
                // The marker sits at the first highlight's location, and its category sets the
                // icon.
                MarkerOptions markerOptions = new MarkerOptions().position(highlight.getLocation()).icon(icon);
                Marker marker = mMap.addMarker(markerOptions);
                // Registered so the click listeners and the info window adapter can map the marker
                // back to its cluster.
                mHighlightMarkers.put(marker, highlights);
            }

        } catch (Exception ex) {
            Utils.doLogException( ex );
        }
    }



    private void tryRemoveHighlightFromGroup(int index)
    {
        try {
            // index comes from the delete button's tag, so it is a position in the adapter, not in
            // highlightList.
            final HItem element = adapter.getItem(index);
            if ( element != null ) {
                // remove highlight from group favorite highlight elements
                FavoritesHighlightID highlightID = new FavoritesHighlightID();
                // The stored ID is parsed as an integer and compared with the row's id; when
                // several match, the last one wins. A non-numeric ID throws and ends up in the
                // outer catch.
                for (FavoritesHighlightID tmp : favoritesGroup.getHighlights()) {
                    if (Integer.valueOf(tmp.getId()).intValue() == element.getId()) {
                        highlightID = tmp;
                    }
                }
                // The group is changed and its local row deleted before the server update, and
                // these steps run whatever the outcome of that update.
                this.favoritesGroup.getHighlights().remove(highlightID);

                // update group last_modified date
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                this.favoritesGroup.setLastModified(calendar.getTime());

                FavoritesHighlightID.deleteFavoritesHighlight(getActivity(), highlightID);

                FragmentUtils.updateFavoritesGroup(getActivity(), favoritesGroup, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        // Rows leave the list and the adapter only after a successful update; when
                        // the last row is gone, the screen closes.
                        GroupFavoritesFragment.this.highlightList.remove(element);
                        adapter.remove(element);
                        if (adapter.isEmpty()) {
                            popFragmentFromBackStack();
                        }
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing highgliht fav");
                    }
                });

            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }


    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Row taps open highlight details only outside edit mode and only for a free or
            // purchased group; locked collections cannot open details.
            if ( !mEditMode && getActivity() != null && (isGroupPurchased || isGroupFree )) {
                HItem feed = (HItem) parent.getItemAtPosition(position);
                Uri uri = HItem.getContentUriForHighlightId(getActivity(), feed.getHighlightId());
                replaceFragment(HighlightDetailsFragment.newInstance(uri), false);
            }
        }
    };


    @Override
    public void onDataServiceConnected()
    {
        // When the service binds while a periodic download is already running, the spinner shows
        // until a status message arrives.
        if (mDataService.isPeriodicDownloadInProgress()) {
            showProgressLayout(true);
        }
    }

    @Override
    public void onDataServiceDisconnected()
    {
    }

    @Override
    public void onDataServiceMessageReceived(int statusCommand, int statusCode)
    {
        Utils.doLog("received command (favoritesGroup highlight) " + statusCommand);
        // A 401 status hides the spinner and sends the user to the login screen instead of
        // reloading.
        if ( statusCode == 401 ) {
            showProgressLayout(false);
            // show login interface again!
            Utils.showLoginActivity(getActivity());
        }
        else {
                // Every command except 15 reloads the group from the provider by its id, rebuilds
                // the rows and re-renders.
                if ( statusCommand != 15 ) {
                    doShowProgressLayout(false);
                    try {
                        this.favoritesGroup = HFavoritesGroup.get(
                                getActivity(),
                                HFavoritesGroup.getDetailsContentUri(getActivity(), this.favoritesGroup.getId()),
                                HFavoritesGroup.getQualifiedColumnsForDetails());
                        createHighlightList();
                        showData();
                    } catch (Exception ex) {
                        Utils.doLogException(ex);
                    }
                }
        }
    }

    /**
     * Update the highlight data of the current edited favoritesGroup object
     */
    private void doUpdate()
    {
        // The group's highlight IDs are replaced with the adapter's current order and the group is
        // stamped with a UTC last-modified time before it is sent.
        if ( this.favoritesGroup != null ) {

            this.favoritesGroup.setHighlights( createHighlightsIDsMap() );

            // update group last_modified date
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            this.favoritesGroup.setLastModified(calendar.getTime());

            // Both callbacks leave edit mode and reload from the group, so the screen shows the
            // same rows whether or not the save succeeded.
            FragmentUtils.updateFavoritesGroup( getActivity(), this.favoritesGroup, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    mEditMode = false;
                    createHighlightList();
                    showData();
                }

                @Override
                public void onError() {
                    mEditMode = false;
                    createHighlightList();
                    showData();
                }
            });
        }
    }


    private void doShowProgressLayout(boolean visible)
    {
        showProgressLayout(visible);
        // INVISIBLE keeps the list's space in the layout while the spinner covers it.
        this.mHighlightsList.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }


    /**
     * Walks the adapter rows in their current, possibly dragged, order. Edit mode is offered only
     * for personal groups, whose adapter count is never truncated.
     */
    protected Collection<FavoritesHighlightID> createHighlightsIDsMap()
    {
        Collection<FavoritesHighlightID> highlights = new ArrayList<FavoritesHighlightID>();

        for (int i = 0; i < adapter.getCount(); i++) {
            HItem fav = adapter.getItem(i);
            if (fav != null) {
                // Each entry pairs the row's id, as text, with its highlight id, the same two
                // fields that tryRemoveHighlightFromGroup and createTour read back.
                FavoritesHighlightID highlightID = new FavoritesHighlightID(String.valueOf(fav.getId()), fav.getHighlightId());
                highlights.add(highlightID);
            }
        }

        return highlights;
    }


    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to)
                {
                    // Moving row 4 to position 1 removes it and then inserts it at index 1,
                    // shifting rows 1 to 3 down; a drop on its own position changes nothing.
                    if (from != to) {
                        HItem item = adapter.getItem(from);
                        adapter.remove(item);
                        adapter.insert(item, to);
                    }
                }
            };


    @Override
    protected void onLocationFound(Location myLocation)
    {
        // The location is kept for later adapters and pushed into the current one so its rows can
        // refresh their distances.
        this.mMyLocation = myLocation;
        if ( this.adapter != null ) {
            this.adapter.setLocation(this.mMyLocation);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButton_change_map_type:
                if (mMap != null) {
                    // The button's selected state flips with the map type, and true is stored when
                    // switching to satellite, the value setUpMapIfNeeded reads back.
                    mImageButtonChangeMapType.setSelected(!mImageButtonChangeMapType.isSelected());
                    if (mMap.getMapType() == com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        saveMapTypeInPref(true);
                    } else {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        saveMapTypeInPref(false);
                    }
                }
                break;
            case R.id.LinearLayout_buy:
                if (this.favoritesGroup != null && getActivity() != null) {
                    // Logged-in users go through the purchase check, and everyone else goes
                    // through the login prompt.
                    if (Utils.isUserLoggedIn(getActivity())) {
                        checkIsGroupPurchased(this.favoritesGroup.getToken());
                    } else {
                        tryDisplayLoginRequiredDialog();
                    }
                }
                break;
            case R.id.LinearLayout_addToPersonal:
                if ( Utils.isUserLoggedIn(getActivity()) ) {
                    showAddToPersonalDialog();
                } else {
                    tryDisplayLoginRequiredDialog();
                }
                break;
            case R.id.LinearLayout_addToTours:
                if ( Utils.isUserLoggedIn(getActivity()) ) {
                    showAddToTourDialog();
                } else {
                    tryDisplayLoginRequiredDialog();
                }
                break;
        }
    }

    private void checkIsGroupPurchased( String token ) {
        // if the group is still not purchased, start the purchase flow
        showProgressLayout(true);
        // Asks billing for the status of the token; if it is not yet bought, the purchase flow
        // starts, otherwise the group unlocks. View updates are posted with runOnUiThread.
        BillingManager.isGroupPurchasedAllPlatforms(getActivity(), token, new PurchasedStatusCallback() {
            @Override
            public void onPurchasedStatusCallback(boolean isPurchased) {

                showProgressLayout(false);
                if (!isPurchased) {
                    // Uses the field's token rather than the token parameter; the two are the same
                    // value from onClick.
                    buyCityManagersGroup( favoritesGroup.getToken() );
                } else {
                    isGroupPurchased = true;
                    if ( getActivity() != null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshChangeableViews();
                            }
                        });
                    }
                }
            }

            @Override
            public void onError() {
                showProgressLayout(false);
                if ( getActivity() != null ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed status check only shows the localized failure toast; the
                            // flag stays as it was.
                            Utils.doToast(getActivity() , mPurchaseFailedMessage);
                        }
                    });
                }
            }
        });
    }


    private void tryDisplayLoginRequiredDialog()
    {
        User guser = User.getUser(getActivity());
        // The dialog appears only for the anonymous user type; for any other type the tap does
        // nothing.
        if (guser.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name()) ) {
            doShowProgressLayout(false);
            FragmentUtils.displayLoginRequiredDialog(getActivity());
        }
    }


    private void buyCityManagersGroup( String token )
    {
        if ( getActivity() != null ) {
            // The outcome is not awaited here; onResume's refreshIsGroupPurchased reads the new
            // status when the user returns.
            BillingManager.requestGroupPurchase(getActivity(), token);
        }
    }


    private void initListeners()
    {
        // The map-type button gets its listener in onCreateView; these three strips share the same
        // onClick.
        this.mBuyLayout.setOnClickListener(this);
        this.mAddToPersonalLayout.setOnClickListener(this);
        this.mAddToToursLayout.setOnClickListener(this);
    }


    private int getRemainingNotPurchasedHighlightsCount() {
        if ( this.favoritesGroup == null || this.favoritesGroup.getHighlights() == null) return 0;
        // The result is clamped at 0, so a group of 2 gives 0 and loadViewTitles leaves the "more"
        // text unchanged.
        int realHighlightsCount = this.favoritesGroup.getHighlights().size() - NOT_PURCHASED_GROUP_HIGHLIGHTS_COUNT;
        return realHighlightsCount < 0 ? 0 : realHighlightsCount;
    }


    private void showAddToPersonalDialog() {

        // No dialog appears when localizations are missing.
        NSDictionary localizationsValues = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if ( localizationsValues != null ) {
            final String titleMessage = PlistParser.getStringProperty( localizationsValues, "HighlightGroupDetails.AddToPersonalGroupAlert.Message");
            String copyMessage = PlistParser.getStringProperty( localizationsValues, "HighlightGroupDetails.AddToPersonalGroupAlert.Copy");
            String openMessage = PlistParser.getStringProperty( localizationsValues, "HighlightGroupDetails.AddToPersonalGroupAlert.CreateNew");
            String cancelMessage = PlistParser.getStringProperty( localizationsValues, "cancel");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            builder.setTitle(titleMessage);
            // The option order fixes the indexes used below: 0 copies the group, 1 adds its
            // highlights to another favorites group, and 2 or any other index cancels.
            CharSequence options[] = new CharSequence[]{ copyMessage, openMessage, cancelMessage };
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch ( which ) {
                        case 0:
                            copyToPersonalGroup();
                            break;
                        case 1:
                            openGroupFavorites();
                            break;
                        case 2:
                        default:
                            dialog.dismiss();
                            break;
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }


    private void copyToPersonalGroup() {
        if ( this.favoritesGroup != null && getActivity() != null ) {
            // The copy is typed "PERSONAL" so the new group gets the personal strips and no
            // purchase lock.
            HFavoritesGroup cloneFavGroup = new HFavoritesGroup( this.favoritesGroup );
            cloneFavGroup.setType("PERSONAL");

            FragmentUtils.createFavoritesGroupWithHighlights(
                    getActivity(),
                    cloneFavGroup,
                    new CreateGroupFavoritesResponseListener() {
                        @Override
                        public void onSuccess(String highlight_group_id) {
                            // A successful create opens the new group in this fragment as non-free
                            // with no price; an empty id or an error leaves the screen unchanged.
                            if (!TextUtils.isEmpty(highlight_group_id)) {
                                Uri uri = HFavoritesGroup.getDetailsContentUri(getActivity(), highlight_group_id);
                                replaceFragment(GroupFavoritesFragment.newInstance(uri, false, ""), false);
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    }
            );
        }
    }


    private void openGroupFavorites() {
        if ( this.highlightList != null ) {
            // Hands the current rows to AddGroupFavoritesFragment, which decides where they go.
            replaceFragment(AddGroupFavoritesFragment.newInstance(this.highlightList), false);
        }
    }


    private void showAddToTourDialog() {

        NSDictionary localizationsValues = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if ( localizationsValues != null ) {
            final String titleMessage = PlistParser.getStringProperty( localizationsValues, "HighlightGroupDetails.AddToToursAlert.Message");
            String copyMessage = PlistParser.getStringProperty( localizationsValues, "HighlightGroupDetails.AddToToursAlert.Copy");
            String openMessage = PlistParser.getStringProperty( localizationsValues, "HighlightGroupDetails.AddToToursAlert.CreateNew");
            String cancelMessage = PlistParser.getStringProperty( localizationsValues, "cancel");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            builder.setTitle(titleMessage);
            // Same layout as the personal dialog: 0 creates a tour from the group, 1 adds the rows
            // to a tour in MyToursList, and 2 or any other index cancels.
            CharSequence options[] = new CharSequence[]{ copyMessage, openMessage, cancelMessage };
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch ( which ) {
                        case 0:
                            copyToTours();
                            break;
                        case 1:
                            openTours();
                            break;
                        case 2:
                        default:
                            dialog.dismiss();
                            break;
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }


    private void copyToTours() {
        if ( this.favoritesGroup != null && getActivity() != null ) {
            // createTour reads the provider for the tour order and the city center, so it needs a
            // live activity, which is checked here.
            Tour newTour = createTour( getActivity(), this.favoritesGroup );

            FragmentUtils.createTourWithHighlights(
                    getActivity(),
                    newTour,
                    new CreateTourResponseListener() {
                        @Override
                        public void onSuccess(String tourId) {

                            // On success the new tour opens in MyToursEdit; an empty id or an
                            // error does nothing.
                            if (!TextUtils.isEmpty(tourId)) {
                                Uri uri = Tour.getDetailsContentUri(getActivity(), tourId);
                                replaceFragment(MyToursEdit.newInstance( uri ), false);
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    }
            );
        }
    }


    private void openTours() {
        if ( this.highlightList != null ) {
            // The true flag is passed to MyToursList together with the current rows.
            replaceFragment(MyToursList.newInstance(this.highlightList, true), false);
        }
    }


    private Tour createTour( Context context, HFavoritesGroup favoritesGroup ) {
        Tour tour = new Tour();

        final int cityId = favoritesGroup.getCityId();

        final Uri cityToursUri = Tour.getContentUriByCityId( getActivity(), cityId );

        // The new tour goes after the city's existing tours, so a city with 4 tours gives order 5.
        int order = Tour.getAll(context, cityToursUri, Tour.getQualifiedColumnsForList() ).size()+1;

        City currentCity = City.get( context, City.getContentUriforCityId(getActivity(), cityId), "lat", "lon", "city_id");
        tour.setCityId(cityId);
        // The start is the city center as decimal strings, and the end is fixed at "0", "0".
        tour.setStart(new TourLocation(String.valueOf(currentCity.getLat()), String.valueOf(currentCity.getLon())));
        tour.setEnd(new TourLocation("0", "0"));
        tour.setName(favoritesGroup.getName());
        tour.setOrder(order);

        Collection<TourHighlightID> tourHighlightIDs = new ArrayList<>();

        Collection<FavoritesHighlightID> favoritesHighlights = favoritesGroup.getHighlights();
        // Each favorites ID is copied field for field into a tour ID, keeping the group's
        // highlight order.
        for ( FavoritesHighlightID favHighlight : favoritesHighlights ) {
            TourHighlightID tourHighlightID = new TourHighlightID();
            tourHighlightID.setId(favHighlight.getId());
            tourHighlightID.setText(favHighlight.getText());

            tourHighlightIDs.add( tourHighlightID );
        }

        tour.setHighlights( tourHighlightIDs );
        return tour;
    }


    private void popFragmentFromBackStack()
    {
        // Called after the last highlight is deleted, returning to the previous screen.
        if ( getFragmentManager() != null ) {
            getFragmentManager().popBackStack();
        }
    }


}

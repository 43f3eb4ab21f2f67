/*
 * Shows the highlights of one tour in a drag-sortable list and lets the user switch into an edit
 * mode where rows can be reordered or deleted. onCreate loads the Tour from the URI in the
 * arguments, onCreateView wires up the list and its drag controller, and onActivityCreated turns
 * the tour's highlight ids into HItem rows and binds them through showData. Leaving edit mode
 * writes the adapter's current row order back into the tour and sends it through
 * FragmentUtils.updateTour, then rebuilds the rows. Data-service messages reload the tour, and GPS
 * fixes are handed to the adapter. tour, highlightList, adapter and mEditMode are the state these
 * steps share.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourHighlightID;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TourHighlightListFragment extends BaseGPSListenerFragment {

    /**
     * Replaced with a new list, not cleared, each time createHighlightList runs; showData then
     * hands it to a new adapter.
     */
    private List<HItem> highlightList = new ArrayList<HItem>();
    private DragSortListView mHighlightsList;
    private Uri mUri;
    /**
     * Latest GPS fix, null until onLocationFound first runs; each adapter built in showData
     * receives it.
     */
    private Location mMyLocation;
    private Tour tour;
    private HighlightListAdapter adapter;

    /**
     * Selects the menu title, blocks detail navigation on row clicks, and is passed as two adapter
     * flags in showData.
     */
    private boolean mEditMode = false;

    private Button mButtonCity;

    /**
     * Localized toast texts; they stay null if loadViewTitles finds no localizations.
     */
    private String mSuccessfulyUpdated;
    private String mUnsuccessfulyUpdated;

    private DragSortController mDragSortController;

    /**
     * Stores the URI under the same "uri" key that onCreate reads back.
     */
    public static TourHighlightListFragment newInstance(Uri uri) {
        TourHighlightListFragment fragment = new TourHighlightListFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TourHighlightListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (this.getArguments() != null && this.getArguments().containsKey("uri")) {
            mUri = (Uri) this.getArguments().getParcelable("uri");

            // The tour is read synchronously with the detail columns; later steps such as
            // onActivityCreated and doUpdate use this object.
            tour = Tour.get(getActivity(), mUri, Tour.getQualifiedColumnsForDetails());

        }

        Utils.sendGAScreenView(getActivity(), "Tours");
    }

    @Override
    public void onResume() {
        super.onResume();
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location listening is started on every onStart, so fixes keep arriving after the
        // fragment comes back to the foreground.
        initLocationManagerListener();
    }

    @Override
    public void loadViewTitles() {

        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if (localizations != null) {

            mSuccessfulyUpdated = PlistParser.getStringProperty(localizations, "Tours.UpdateHighlight.Success");
            mUnsuccessfulyUpdated = PlistParser.getStringProperty(localizations, "Tours.UpdateHighlight.Error");

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tour_highlight_list_menu, menu);

        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if (localizations != null) {
            // supportInvalidateOptionsMenu in toggleEditMode makes this run again, so the edit
            // item's title switches between the "edit" and "done" strings.
            setTitleToMenuItem(menu.findItem(R.id.action_edit), PlistParser.getStringProperty(localizations, mEditMode ? "tours.done" : "tours.edit"));
            setTitleToMenuItem(menu.findItem(R.id.action_list_map), PlistParser.getStringProperty(localizations, "Perspective.Map.Title"));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        doShowProgressLayout(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_list_map) {
            try {
                // This fragment is popped off the back stack before MyToursEdit replaces it for
                // the same tour id; any failure is only logged.
                getActivity().getSupportFragmentManager().popBackStack();
                replaceFragment(MyToursEdit.newInstance(Tour.getDetailsContentUri(getActivity(), tour.getId())), false);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        } else if (item.getItemId() == R.id.action_edit) {
            toggleEditMode();
            // Returning true marks the click as handled, so the superclass does not also see it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Entering edit mode rebuilds the adapter with the edit flags on. Leaving edit mode saves
     * through doUpdate, whose callbacks set mEditMode to false and rebuild the list whether the
     * save succeeds or fails.
     */
    public void toggleEditMode() {
        mEditMode = !mEditMode;
        getActivity().supportInvalidateOptionsMenu();

        if (mEditMode) {
            showData();
        } else {
            doUpdate();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tour_highlight_list, container, false);

        mHighlightsList = (DragSortListView) view.findViewById(R.id.TouchListView_highlight_list);
        mButtonCity = (Button) view.findViewById(R.id.button_my_tour_city);

        try {
            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            // Upper-casing with Locale.US keeps the result independent of the device locale. If
            // the city can't be loaded, the exception is logged and the button keeps its layout
            // text.
            mButtonCity.setText(city.getName().toUpperCase(Locale.US));
        } catch (Exception e) {
            Utils.doLogException(e);
        }

        // Removal is turned off and sorting is on, and a drag begins on touch-down on the
        // drag_handle view of a row.
        mDragSortController = new DragSortController(mHighlightsList);
        mDragSortController.setClickRemoveId(R.id.click_remove);
        mDragSortController.setRemoveEnabled(false);
        mDragSortController.setSortEnabled(true);
        mDragSortController.setDragInitMode(DragSortController.ON_DOWN);
        mDragSortController.setRemoveMode(DragSortController.FLING_REMOVE);
        mDragSortController.setDragHandleId(R.id.drag_handle);

        mHighlightsList.setDropListener(onDrop);

        mHighlightsList.setOnItemClickListener(mOnItemClickListener);

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createCustomActionBar(tour.getName(), false);
        // The list must be built before showData, because showData passes highlightList to the new
        // adapter.
        createHighlightList();
        showData();

    }

    /**
     * Opens the tapped highlight's details, but only outside edit mode, so taps while reordering
     * don't navigate away.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            if (!mEditMode && getActivity() != null) {
                HItem highlight = (HItem) a.getItemAtPosition(position);
                Uri currentHighlightUri = HItem.getContentUriForHighlightId(getActivity(), highlight.getHighlightId());
                replaceFragment(HighlightDetailsFragment.newInstance(currentHighlightUri), false);
            }
        }
    };

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the row inside the adapter only. For example, with [A,B,C], from=0 and to=2:
            // removing A leaves [B,C], and inserting it at 2 gives [B,C,A]. The new order is saved
            // only when doUpdate reads the adapter.
            if (from != to) {
                HItem item = adapter.getItem(from);
                adapter.remove(item);
                adapter.insert(item, to);
            }
        }
    };

    /**
     * Same navigation as mOnItemClickListener, but with no edit-mode check.
     */
    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

            if (getActivity() != null) {
                HItem highlight = (HItem) a.getItemAtPosition(position);
                Uri currentHighlightUri = HItem.getContentUriForHighlightId(getActivity(), highlight.getHighlightId());
                replaceFragment(HighlightDetailsFragment.newInstance(currentHighlightUri), false);
            }
        }
    };

    // ----------------- POPULATE HIGHLIGHTS LIST ----------------- //

    private void createHighlightList() {

        // Any exception, including a null activity, stops the loop and is logged, so highlightList
        // keeps whatever rows were added before the failure.
        try {
            Context context = getActivity();
            if (context == null) {
                throw (new Exception("Context is null"));
            }

            highlightList = new ArrayList<HItem>();

            for (TourHighlightID entry : tour.getHighlights()) {

                // Each entry's text serves as the highlight id for the content URI, and the row is
                // queried with the list columns.
                Uri uri = HItem.getContentUriForHighlightId(getActivity(), entry.getText());
                HItem highlight = HItem.get(getActivity(), uri, HItem.getQualifiedColumnsForList(true));
                highlightList.add(highlight);
            }

        } catch (Exception e) {
            Utils.doLogException(e);
        }

    }

    private void showData() {

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // A fresh adapter is built on every call, using the current location and list;
            // mEditMode fills both edit-related flags.
            adapter = new HighlightListAdapter(activity, mMyLocation, highlightList, mEditMode, mEditMode, false, false);

            adapter.setOnDeleteClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // the row position is stored in the view's tag
                    if (v.getTag() != null) {
                        // The delete button's tag holds the row position as text, so it is parsed
                        // back to an int.
                        final int position = Integer.valueOf(v.getTag().toString());
                        tryRemoveHighlightFromTour(position);
                    }

                }

            });

            mHighlightsList.setAdapter(adapter);

        }
    }

    private void tryRemoveHighlightFromTour(final int position) {

        try {
            // Looks for the tour entry whose numeric id equals the highlight's id; if several
            // match, the last one wins. If none match, the new empty TourHighlightID is what gets
            // removed and deleted.
            final HItem highlight = adapter.getItem(position);

            if (highlight != null) {

                TourHighlightID tourHighlight = new TourHighlightID();

                for (TourHighlightID entry : tour.getHighlights()) {
                    if (Integer.valueOf(entry.getId()) == highlight.getId()) {
                        tourHighlight = entry;
                    }
                }

                tour.getHighlights().remove(tourHighlight);

                // The entry is dropped from the tour in memory and deleted locally before the
                // server update, and the row leaves the adapter only when the update succeeds.
                TourHighlightID.deleteTourHighlight(getActivity(), tourHighlight);

                FragmentUtils.updateTour(getActivity(), tour, new GenericResponseListener() {

                    @Override
                    public void onSuccess() {
                        adapter.remove(highlight);
                    }

                    @Override
                    public void onError() {
                        Utils.doToast(getActivity(), mUnsuccessfulyUpdated);
                        Utils.doLog(" error while removing highgliht fav");

                    }
                });

            }

        } catch (Exception e) {
            Utils.doLogException(e);
        }

    }

    @Override
    public void onDataServiceConnected() {
        // A periodic download in progress shows the progress layout; onDataServiceMessageReceived
        // hides it again later.
        if (mDataService.isPeriodicDownloadInProgress()) {
            showProgressLayout(true);
            return;
        }
    }

    @Override
    public void onDataServiceDisconnected() {

    }

    public void onDataServiceMessageReceived(int command, int status) {
        Utils.doLog("received command (tour highlight) " + command);

        // A 401 status hides the progress layout and opens login instead of reloading.
        if (status == 401) {
            showProgressLayout(false);
            Utils.showLoginActivity(getActivity());
            return;
        }

        // Any command other than 15 hides the progress layout and re-reads the tour by id, then
        // rebuilds the rows and the adapter.
        if (command != 15) {
            doShowProgressLayout(false);
            try {
                tour = Tour.get(getActivity(), Tour.getDetailsContentUri(getActivity(), tour.getId()), Tour.getQualifiedColumnsForDetails());
                createHighlightList();
                showData();
            } catch (Exception e) {
                Utils.doLogException(e);
            }

        }
    }

    private void doUpdate() {
        // The tour's highlights are replaced with the adapter's current order, which holds any
        // drags made in edit mode.
        tour.setHighlights(createHighlightsIDsMap());

        FragmentUtils.updateTour(getActivity(), tour, new GenericResponseListener() {

            @Override
            public void onSuccess() {
                Utils.doToast(getActivity(), mSuccessfulyUpdated);
                mEditMode = false;

                createHighlightList();
                showData();
            }

            @Override
            public void onError() {
                // The failure toast is shown only while a network connection is active, but the
                // list is rebuilt either way.
                if (Utils.hasActiveNetworkConnection(getActivity())) {
                    Utils.doToast(getActivity(), mUnsuccessfulyUpdated);
                }
                mEditMode = false;

                createHighlightList();
                showData();
            }
        });

    }

    private void doShowProgressLayout(boolean show) {
        showProgressLayout(show);
        // INVISIBLE, not GONE, keeps the list's space in the layout while the progress layout is
        // shown.
        mHighlightsList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Walks the adapter in display order and pairs each row's id, as a string, with its highlight
     * id.
     */
    protected Collection<TourHighlightID> createHighlightsIDsMap() {
        Collection<TourHighlightID> list = new ArrayList<TourHighlightID>();
        for (int i = 0; i < adapter.getCount(); i++) {
            HItem highlight = adapter.getItem(i);
            TourHighlightID id = new TourHighlightID(String.valueOf(highlight.getId()), highlight.getHighlightId());
            list.add(id);
        }
        return list;
    }

    @Override
    protected void onLocationFound(Location location) {
        // The fix is kept for adapters built later and is also pushed to the current adapter if
        // one exists.
        mMyLocation = location;
        if (adapter != null) {
            adapter.setLocation(location);
        }

    }

}

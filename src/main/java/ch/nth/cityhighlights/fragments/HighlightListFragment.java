/*
 * Shows the selected city's highlights as a list. The list data is filtered and sorted on a
 * background task and kept in DataHolder as the shared result. On activity creation the fragment
 * builds the action-bar filter toggle, then either shows a stored result or asks the bound data
 * service to download highlights. Service messages, location fixes and filter changes rerun
 * filtering through sortAndDisplayMarkers, whose callback stores the result and calls
 * displayMapMarkers to rebuild the adapter. While city data is still downloading, the menu
 * switches to partial loading, rows show a progress flag and taps are ignored.
 */
package ch.nth.cityhighlights.fragments;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.FilterUpdatedListener;
import ch.nth.cityhighlights.listeners.HighlightsFilteredListener;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.highlight.HighlightResultObject;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.CHUIHelper;
import ch.nth.cityhighlights.util.FilterHelper;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.SpinnerActionbarManager;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Fragment which displays highlights as a list.
 */
public class HighlightListFragment extends BaseGPSListenerFragment {

	// ------------------------------------------------------------------------------------------------//
	// variables etc.
	// ------------------------------------------------------------------------------------------------//

    private int mSelectedListViewIndex = 0;
	/**
	 * Last fix from onLocationFound; null until the first one, and passed as is to the filter task
	 * and to each new adapter.
	 */
	private Location mMyLocation;
    /**
     * Stays null when localizations are missing, and is then handed to SpinnerActionbarManager as
     * null.
     */
    private String mFilterTitle;
    /**
     * Created in initFilter, which runs in onActivityCreated after onCreateView has already
     * registered the filter listener that reads it, hence the listener's null check.
     */
    private SpinnerActionbarManager mSpinnerActionbarManager;

    private FrameLayout mFilterPlaceholder;
    private ListView mHighlightsListView;
    /**
     * Replaced by a new instance on every displayMapMarkers call and null before the first, so
     * onDataServiceConnected checks it before use.
     */
    private HighlightListAdapter mHighlightListAdapter;
    private TextView mTextViewNoData;

    private FrameLayout mFrameAdContainer;
    private FilterHelper mFilterHelper;

	// ------------------------------------------------------------------------------------------------//
	// static methods and fragment lifecycle
	// ------------------------------------------------------------------------------------------------//

    /**
     * Returns a new instance of this fragment.
     *
     * @return New fragment instance.
     */
    public static HighlightListFragment newInstance() {
		HighlightListFragment fragment = new HighlightListFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
        fragment.backstackRemove();

		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Utils.sendGAScreenView(getActivity(), "Find Highlights");
    }

    @Override
	public void onResume() {
		super.onResume();

        setHomeAsUpIcon(R.drawable.ic_menu_2);
	}

    @Override
    public void onStart() {
        super.onStart();
        // Location listening is started on every onStart; fixes then arrive in onLocationFound.
        initLocationManagerListener();
    }

    @Override
	public void loadViewTitles() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if(localizations != null){
            // The no-data text is only localized when the localization dictionary is loaded;
            // otherwise the view keeps its layout text.
            setTitleToView(mTextViewNoData, PlistParser.getStringProperty(localizations, "Search.Results.NoHighlightsFound"));
        }
	}

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the map menu resource; only the perspective toggle item gets a localized title
        // below.
        inflater.inflate(R.menu.map, menu);

        //sets titles after options menu is created
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            setTitleToMenuItem(menu.findItem(R.id.action_list_map), PlistParser.getStringProperty(localizations, "Perspective.Map.Title"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        doShowProgressLayout(false);

        // remember the listview current scroll state...
        mSelectedListViewIndex = mHighlightsListView.getFirstVisiblePosition();
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        if(item.getItemId() == R.id.action_list_map){
            // The current back stack entry is popped before the map fragment replaces this one.
            getActivity().getSupportFragmentManager().popBackStack();
            replaceFragment(FindMyHighlightsFragment.newInstance(false), false);
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------------------------------------------//
	// lifecycle
	// ------------------------------------------------------------------------------------------------//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_higlights_list, container, false);

        mHighlightsListView = (ListView) view.findViewById(R.id.highlights_list);
        mHighlightsListView.setOnItemClickListener(onItemClickListener);
        mFilterPlaceholder = (FrameLayout) view.findViewById(R.id.frameLayout_filter_placeholder);
        mTextViewNoData = (TextView) view.findViewById(R.id.textView_no_data);
        mFrameAdContainer = (FrameLayout) view.findViewById(R.id.frame_ad_container);

        // Any filter change reruns the whole filter task, and the count of enabled filters is
        // mirrored in the action bar.
        mFilterHelper = new FilterHelper(getActivity(), 4, 0,
                mFilterPlaceholder,
                true, new FilterUpdatedListener() {
            @Override
            public void onFilterUpdated() {
                sortAndDisplayMarkers();
            }

            @Override
            public void onEnabledFilterChanged(int numberOfEnabledFilters) {
                if(mSpinnerActionbarManager != null){
                    // Two enabled filters give the text "(2)"; zero clears the count to an empty
                    // string.
                    mSpinnerActionbarManager.setTextCount(numberOfEnabledFilters > 0 ? "(" + String.valueOf(numberOfEnabledFilters) + ")" : "");
                }
            }
        });

        loadAd();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before any list display so the spinner manager exists when filter counts start
        // arriving.
        initFilter();

        // A result already stored in DataHolder is shown without a download; downloadData is only
        // called when none exists.
        if (DataHolder.instance().getHighlightResult() != null) {
            displayMapMarkers();
            return;
        }

        downloadData();
    }

    @Override
    public void onDataServiceConnected() {
        // Checks run in a fixed order: a running city download only updates the rows' progress
        // flag, a running periodic download shows the progress layout, and only otherwise is a
        // download deferred by downloadData started now.
        checkForMenuUpdate();

        if(mDataService.isDownloadCityDataInProgress()){
            if(mHighlightListAdapter != null){
                mHighlightListAdapter.setDisplayRightProgress(isCityDataInProgress());
            }
            return;
        }else if(mDataService.isPeriodicDownloadInProgress()){
            showProgressLayout(true);
            return;
        }

        if(mPleaseStartDownloadAfterBinding){
            downloadData();
        }
    }

    @Override
    public void onDataServiceMessageReceived(final int command, final int extra) {
        Utils.doLog("received command (highlight list): " + command);

        // An HTTP 401 extra wins over any command: progress is hidden and the login screen opened,
        // with no refiltering.
        if (extra == HttpURLConnection.HTTP_UNAUTHORIZED) {
            //log user out
            doShowProgressLayout(false);
            Utils.showLoginActivity(getActivity());
            return;
        }

        // Command 15 refilters only while city data is still downloading, and command -1 is
        // ignored; any other command refreshes the menu state, hides progress and refilters.
        if (command == 15) {
            if(isCityDataInProgress()){
                doShowProgressLayout(false);
                sortAndDisplayMarkers();
            }
            return;
        }else if(command == -1){
            return;
        }

        checkForMenuUpdate();
        doShowProgressLayout(false);

        sortAndDisplayMarkers();
        Utils.doLog("Got higjligthjs v2: ");
    }

    @Override
    protected void onLocationFound(Location location) {
        mMyLocation = location;

        // With a stored result, a new fix only rebuilds the adapter with the new location;
        // filtering runs on a fix only when nothing is stored yet.
        if (DataHolder.instance().getHighlightResult() != null) {
            displayMapMarkers();
            return;
        }

        sortAndDisplayMarkers();
    }

	@Override
    public void onDataServiceDisconnected() {

    }

    // ------------------------------------------------------------------------------------------------//
    // private methods
    // ------------------------------------------------------------------------------------------------//

    private void downloadData() {
        try {
            // The city id comes from shared preferences; any exception while reading it or
            // requesting data is logged and not rethrown.
            int selectedCityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

            // When the service is not bound yet, the flag makes onDataServiceConnected start the
            // download later. When bound, the flag is cleared even if a city download is already
            // running, so no second request is sent.
            if (mIsDataServiceBound && mDataService != null) {
                if (!mDataService.isDownloadCityDataInProgress()) {
                    showProgressLayout(true);
                    mDataService.getHighlightsByCityId(selectedCityId, 3);
                }

                mPleaseStartDownloadAfterBinding = false;
            } else {
                mPleaseStartDownloadAfterBinding = true;
            }

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    void initFilter() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            PlistParser.getStringProperty(localizations, "FilterResults.Title");
            mFilterTitle = PlistParser.getStringProperty(localizations, "FilterResults.Title");
        }

        //get action bar
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        // A click on the action-bar spinner shows or hides the filter panel; without a filter
        // helper the click does nothing.
        mSpinnerActionbarManager = new SpinnerActionbarManager(getActivity(), actionBar, mFilterTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilterHelper == null) {
                    return;
                }

                mFilterHelper.toggle();
            }
        });
    }

    /**
     * INVISIBLE keeps the list's layout space while progress is shown, so the screen does not
     * reflow when it comes back.
     */
    private void doShowProgressLayout(boolean show){
        showProgressLayout(show);
        mHighlightsListView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void sortAndDisplayMarkers() {
        try {
            // Without an activity the thrown exception lands in the catch below and is only
            // logged, so no filtering starts.
            if(getActivity() == null){
                throw new Exception("Context is null");
            }

            // During a city download the full progress layout is not shown, so already loaded rows
            // stay visible; the callback hides progress in both cases.
            if(!isCityDataInProgress()){
                doShowProgressLayout(true);
            }

            // The task filters with the current location and reports through onDataFiltered; a
            // null result is logged and the list is left as it was.
            new CHUIHelper.FilterHighlights(getActivity(), mMyLocation, new HighlightsFilteredListener() {
                @Override
                public void onDataFiltered(HighlightResultObject resultObject) {
                    doShowProgressLayout(false);

                    try{
                        if(resultObject == null){
                            throw new Exception("HighlightResultObject is null");
                        }

                        // Stored before display because displayMapMarkers reads the result from
                        // DataHolder rather than from this argument.
                        DataHolder.instance().setHighlightResult(resultObject);
                        displayMapMarkers();

                    }catch (Exception e){
                        Utils.doLogException(e);
                    }
                }
            }).execute();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void displayMapMarkers() {
        try{
            if(getActivity() == null){
                throw new Exception("Context is null");
            }

            if (DataHolder.instance().getHighlightResult() == null) {
                throw new Exception("HighlightResult is null");
            }

            // Both the activity and a stored result are required above; either one missing is
            // logged and leaves the current adapter in place.
            List<HItem> markers = HighlightResultObject.getItemsArray(DataHolder.instance().getHighlightResult().getMap());
            Utils.doLog("markers count: " + markers.size());

            // The events-only category check decides the adapter's distance-instead-of-tags option
            // for every row.
            boolean showDistanceInsteadOfTags = HCategory.isSelectedOnlyEventsCategory(getActivity(), false);

            mHighlightListAdapter = new HighlightListAdapter(getActivity(), mMyLocation, markers, false, false, true, showDistanceInsteadOfTags);
            mHighlightListAdapter.setDisplayRightProgress(isCityDataInProgress());
            mHighlightsListView.setAdapter(mHighlightListAdapter);
            // Restores the row saved in onPause, with offset 0 placing it at the top edge.
            mHighlightsListView.setSelectionFromTop(mSelectedListViewIndex, 0);
            // Zero items show the no-data text; any other count hides it with GONE.
            displayNoDataTextView(markers.size() == 0);

        }catch (Exception e){
            Utils.doLogException(e);
        }
    }

    private void checkForMenuUpdate(){
        if(getActivity() == null){
            return;
        }

        // While city data downloads the host gets the partial-loading menu, otherwise the
        // user-type-specific one; the cast requires the host activity to be Main.
        final boolean enableMenuItems = !isCityDataInProgress();

        ((Main)getActivity()).setMenuDisplayType(enableMenuItems ? MenuFragment.MenuItemDisplayOptions.DISPLAY_USER_TYPE_SPECIFIC_MENU : MenuFragment.MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU);
        Utils.doLog("enable menu items? " + enableMenuItems + " in progress ? " + isCityDataInProgress());
    }

    private boolean isCityDataInProgress(){
        // Returns false when no service is attached, so callers treat an unbound service as not
        // downloading.
        return mDataService != null && mDataService.isDownloadCityDataInProgress();
    }

    private void displayNoDataTextView(boolean showNoData){
        mTextViewNoData.setVisibility(showNoData ? View.VISIBLE : View.GONE);
    }

    ////////////////////////////////////////////////////////////////// Listeners Section Start //////////////////////////////////////////////////////////////////

    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                // Taps are ignored during a city download; otherwise the tapped row's highlight id
                // is turned into a content Uri that opens the detail fragment.
                if(isCityDataInProgress()){
                    return;
                }

                HItem item = (HItem) parent.getItemAtPosition(position);
                Uri uri = HItem.getContentUriForHighlightId(getActivity(), item.getHighlightId());

                replaceFragment(HighlightDetailsFragment.newInstance(uri), false);

            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    ////////////////////////////////////////////////////////////////// Listeners Section End //////////////////////////////////////////////////////////////////

    private void loadAd(){
        if(getActivity() == null){
            return;
        }

        // The ad view is only inserted for non-premium users; for premium users the container
        // stays empty.
        if(!Utils.isPremiumUser()){
            FragmentUtils.setMasAdView(mFrameAdContainer);
        }
    }

}

/*
 * Shows the saved tours of the city whose id is stored in shared preferences. A logged-in user can
 * create, reorder, remove and open tours here, or, when the fragment is opened with highlights in
 * select mode, pick one tour and add those highlights to it. Tours load in two steps: loadData
 * asks the bound data service to fetch them, and onDataServiceMessageReceived then calls
 * sortAndDisplayData, which reads the active tours from the content provider into a new
 * ToursAdapter. The single edit menu item is Edit/Done in normal mode and Save in select mode;
 * leaving edit mode writes each row's position back as its tour order and refreshes once every
 * update has answered. mTourToUpdate, set by a list click, is the shared target of both
 * add-highlight paths.
 */
package ch.nth.cityhighlights.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.ToursAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourLocation;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.DialogUtils;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.OnDialogClickListener;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays list of saved tours
 */
public class MyToursList extends BaseGPSListenerFragment {

    private final static String TAG = "MyToursList";

    /**
     * Bundle key under which mForceLoadCurrentData is written by saveState and read back by
     * restoreData.
     */
    private final String KEY_FORCE_LOAD_CURRENT_DATA = "force_load_current_data";

    /**
     * Drag-sort list whose adapter is replaced with a new ToursAdapter on every refresh, so row
     * state held by an old adapter does not survive a reload.
     */
    private DragSortListView mListView;
    private TextView mTextViewNoData;
    private EditText mEditTextQuery;
    private ToursAdapter tAdapter;

    /**
     * Localized texts filled only by loadViewTitles; they stay null while the localization
     * dictionary is unavailable, and toasts and menu titles then receive null.
     */
    private String mEdit;
    private String mDoneStr;
    private String mCloseStr;
    private String mSaveStr;
    private String mInvalidDataStr;
    private String mAddedIntoTour;
    private String mNotAddedIntoTour;
    private String mTourTitleExistStr;
    private String mTourNoHighlightsStr;
    private String mOverwriteTourAlertTitle;
    private String mOverwriteTourAlertMessage;
    private String mOverwriteTourAlertPositive;

    private FrameLayout mFrameAdContainer;
    private ImageView mImageViewBanner;
    private ProgressBar mProgressBarBanner;

    /**
     * Flipped by toggleEditMode. It is passed to every new ToursAdapter and chooses the menu title
     * Edit or Done.
     */
    private boolean mEditModeEnabled = false;
    /**
     * Read from the "sellect.tour.mode" argument. When true, a row click only selects a tour and
     * the menu item saves highlights into it instead of toggling edit mode.
     */
    private boolean mSelectModeEnabled = false;
    /**
     * True when the last synchronous read in sortAndDisplayData found no tours; it disables the
     * Save item in select mode.
     */
    private boolean mDisableTourSelect = false;
    /**
     * Passed as the last argument to getToursByCity. It is set to true after a successful remove
     * and reset to false on every resume before loading.
     */
    private boolean mForceLoadCurrentData = false;

    /**
     * Highlights to add in select mode. If both arguments are present, onOptionsItemSelected uses
     * the single item and ignores the list.
     */
    private HItem highlightItem;
    private ArrayList<HItem> highlightItems;
    /**
     * Tour last clicked in select or edit mode and the target of both add-highlight paths;
     * tryToAddMultipleHighlightsIntoTour does nothing while it is null.
     */
    private Tour mTourToUpdate;
    /**
     * Counters for a batch of order updates: the total sent and the callbacks received so far.
     * checkIfToursAreUpdated compares them.
     */
    private int mNumOfTours2Update = 0;
    private int mTourUpdateCurrentNum = 0;


    /**
     * Plain list mode with no arguments, so both select and edit mode start off.
     */
    public static MyToursList newInstance() {
        MyToursList fragment = new MyToursList();
        fragment.backstackRemove();
        return fragment;
    }

    /**
     * Select mode for one highlight, stored under "highlight.item".
     */
    public static MyToursList newInstance(HItem highlightItem, boolean sellectTourMode) {
        MyToursList fragment = new MyToursList();
        Bundle args = new Bundle();
        args.putSerializable("highlight.item", highlightItem);
        args.putBoolean("sellect.tour.mode", sellectTourMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Select mode for several highlights, stored under "highlight.items"; they go through the
     * overwrite check in tryToAddMultipleHighlightsIntoTour.
     */
    public static MyToursList newInstance(ArrayList<HItem> highlightItems, boolean sellectTourMode) {
        MyToursList fragment = new MyToursList();
        Bundle args = new Bundle();
        args.putSerializable("highlight.items", highlightItems);
        args.putBoolean("sellect.tour.mode", sellectTourMode);
        fragment.setArguments(args);
        return fragment;
    }

    public MyToursList() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        // Each argument is read only if present, so the no-argument factory leaves the defaults:
        // no highlights and select mode off.
        if (getArguments() != null) {
            if (getArguments().containsKey("highlight.item")) {
                highlightItem = (HItem) getArguments().getSerializable("highlight.item");
            }

            if (getArguments().containsKey("highlight.items")) {
                highlightItems = (ArrayList<HItem>) getArguments().getSerializable("highlight.items");
            }

            if (getArguments().containsKey("sellect.tour.mode")) {
                mSelectModeEnabled = getArguments().getBoolean("sellect.tour.mode");
            }
        }
        // Reports the screen view under a different name for select mode and for the plain list.
        Utils.sendGAScreenView(getActivity(), mSelectModeEnabled ? "Add tour" : "Tours");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_tours_list, container, false);
        mImageViewBanner = (ImageView) root.findViewById(R.id.imageView_banner);
        mImageViewBanner.setOnClickListener(mOnClickListener);
        mProgressBarBanner = (ProgressBar) root.findViewById(R.id.progressBar_banner);

        mListView = (DragSortListView) root.findViewById(R.id.listView_my_tours_list);
        mEditTextQuery = (EditText) root.findViewById(R.id.editText_my_tours_list);
        mTextViewNoData = (TextView) root.findViewById(R.id.textView_no_data);
        mEditTextQuery.setOnEditorActionListener(mOnEditorActionListener);
        // The controller allows sorting by dragging the view with id drag_handle from the first
        // touch down; removal is turned off on the controller even though fling removal is set as
        // its mode.
        mDragSortController = new DragSortController(mListView);
        mDragSortController.setClickRemoveId(R.id.click_remove);
        mDragSortController.setRemoveEnabled(false);
        mDragSortController.setSortEnabled(true);
        mDragSortController.setDragInitMode(DragSortController.ON_DOWN);
        mDragSortController.setRemoveMode(DragSortController.FLING_REMOVE);
        mDragSortController.setDragHandleId(R.id.drag_handle);
        // The drop listener only reorders rows in the adapter; the new order is persisted only
        // when edit mode ends.
        mListView.setDropListener(onDrop);
        mListView.setRemoveListener(onRemove);
        mListView.setOnItemClickListener(mListOnItemClickListener);
        // Restores the force-load flag. onActivityCreated reads the same key again, which yields
        // the same value.
        restoreData(savedInstanceState);

        // The banner and its spinner start hidden; displayBanner shows the spinner and reveals the
        // image only after it loads.
        mImageViewBanner.setVisibility(View.GONE);
        mProgressBarBanner.setVisibility(View.GONE);

        mFrameAdContainer = (FrameLayout) root.findViewById(R.id.frame_ad_container);
        // The ad is added first, then the banner, each only when the user is not premium.
        loadAd();
        displayBanner();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreData(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the progress layout and shows the list again, so a fragment that returns from the
        // back stack is not left in its loading state.
        doShowProgressLayout(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);

        MenuItem addMenuItem = menu.findItem(R.id.menu_item_edit);
        // The title first follows edit mode. In select mode it is then replaced by Save and
        // enabled only while the last list read found tours; logged-out users don't see the item
        // at all.
        addMenuItem.setTitle(!mEditModeEnabled ? mEdit : mDoneStr);
        if (!Utils.isUserLoggedIn(getActivity())) {
            addMenuItem.setVisible(false);
        } else {
            addMenuItem.setVisible(true);
            if (mSelectModeEnabled) {
                addMenuItem.setTitle(mSaveStr);
                addMenuItem.setEnabled(!mDisableTourSelect);
            } else {
                addMenuItem.setEnabled(true);
            }
        }
    }

    /**
     * Adds one highlight to mTourToUpdate through FragmentUtils. On success it shows a toast and
     * pops the back stack. On error it shows the failure toast only when a network connection is
     * active, then pops anyway; an exception there is logged.
     */
    private void addHighlightIntoTour(HItem highlightItem) {
        FragmentUtils.addHighlightIntoTour(getActivity(), mTourToUpdate, highlightItem, new GenericResponseListener() {
            @Override
            public void onSuccess() {
                Utils.doToast(getActivity(), mAddedIntoTour);
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError() {
                try {
                    if (Utils.hasActiveNetworkConnection(getActivity())) {
                        Utils.doToast(getActivity(), mNotAddedIntoTour);
                    }
                    getFragmentManager().popBackStack();
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                }
            }
        });
    }

    /**
     * Runs only when a tour has been clicked and the fragment is attached. A tour without
     * highlights is filled straight away. Otherwise a confirmation dialog asks before its
     * highlights are overwritten, and closing the dialog leaves the tour as it is.
     */
    private void tryToAddMultipleHighlightsIntoTour(final ArrayList<HItem> highlightItems) {
        if ((mTourToUpdate != null) && (getActivity() != null)) {
            if (mTourToUpdate.getHighlights().isEmpty()) {
                addMultipleHighlightsIntoTour(highlightItems);
            } else {
                DialogUtils.showAlertDialog(getActivity(), mOverwriteTourAlertTitle, mOverwriteTourAlertMessage,
                        mOverwriteTourAlertPositive, mCloseStr, new OnDialogClickListener() {
                            @Override
                            public void onPositiveBtnClicked(String text) {
                                addMultipleHighlightsIntoTour(highlightItems);
                            }

                            @Override
                            public void onNegativeBtnClicked() {
                                // ignore
                            }

                            @Override
                            public void onNeutralBtnClicked() {
                                // ignore
                            }
                        });
            }
        }
    }

    /**
     * After a successful update, a tour with an id opens in MyToursEdit through its details URI; a
     * tour without one just pops the back stack. An error also pops the back stack, and any
     * exception from that is logged.
     */
    private void addMultipleHighlightsIntoTour(final ArrayList<HItem> highlightItems) {
        FragmentUtils.addMultipleHighlightsIntoTour(getActivity(), mTourToUpdate, highlightItems, true, new GenericResponseListener() {
            @Override
            public void onSuccess() {
                if (!TextUtils.isEmpty(mTourToUpdate.getId())) {
                    // Edit Tour
                    Uri uri = Tour.getDetailsContentUri(getActivity(), mTourToUpdate.getId());
                    replaceFragment(MyToursEdit.newInstance(uri), false);
                } else {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }
            }

            @Override
            public void onError() {
                try {
                    getFragmentManager().popBackStack();
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                }
            }
        });
    }

    @Override
    public void loadViewTitles() {
        // Nothing changes when the dictionary is null, so the menu, title and icons keep their
        // previous state.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            mEdit = PlistParser.getStringProperty(localizations, "common.edit");
            mDoneStr = PlistParser.getStringProperty(localizations, "common.done");
            mCloseStr = PlistParser.getStringProperty(localizations, "General.Close");
            mSaveStr = PlistParser.getStringProperty(localizations, "General.Save");
            mInvalidDataStr = PlistParser.getStringProperty(localizations, "Tours.UpdateHighlight.InvalidData");
            mAddedIntoTour = PlistParser.getStringProperty(localizations, "Highlights.Details.AddGuideSuccess");
            mNotAddedIntoTour = PlistParser.getStringProperty(localizations, "Highlights.Details.FailedAddGuide");
            mTourTitleExistStr = PlistParser.getStringProperty(localizations, "Tours.New.NameExists");
            mTourNoHighlightsStr = PlistParser.getStringProperty(localizations, "tours.noHiglightsAlertText");

            mOverwriteTourAlertTitle = PlistParser.getStringProperty(localizations, "HighlightGroupDetails.OverwriteTourAlert.Title");
            mOverwriteTourAlertMessage = PlistParser.getStringProperty(localizations, "HighlightGroupDetails.OverwriteTourAlert.Message");
            mOverwriteTourAlertPositive = PlistParser.getStringProperty(localizations, "HighlightGroupDetails.OverwriteTourAlert.Yes");

            setTitleToView(mTextViewNoData, PlistParser.getStringProperty(localizations, "Tours.noToursDefined"));
            // The input field gets the create-new text with " + " in front of it.
            setTitleToView(mEditTextQuery, (" + " + PlistParser.getStringProperty(localizations, "MyTours.CreateNew")));
            // Invalidating the menu makes onCreateOptionsMenu run again, so the Edit/Done/Save
            // titles pick up the strings just loaded.
            getActivity().supportInvalidateOptionsMenu();
            createCustomActionBar(PlistParser.getStringProperty(localizations, "tours.myTours"), false);
            // Select mode shows a back arrow as the home icon; the plain list shows the menu icon.
            int iconResId = mSelectModeEnabled ? R.drawable.ic_action_navigation_back : R.drawable.ic_menu_2;
            setHomeAsUpIcon(iconResId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard that the create-tour field may have opened.
        hideSoftKeyboard(mEditTextQuery);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for tours without the force flag, whatever value was restored from
        // state.
        mForceLoadCurrentData = false;
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For a logged-in user the item either saves highlights (select mode) or toggles edit
        // mode. Entering edit mode rebuilds the list with an edit-mode adapter; leaving it writes
        // the current row order. A logged-out user goes through tryDisplayLoginRequiredDialog
        // instead.
        if (item.getItemId() == R.id.menu_item_edit) {
            if (Utils.isUserLoggedIn(getActivity())) {
                if (mSelectModeEnabled) {
                    if (highlightItem != null) {
                        addHighlightIntoTour(highlightItem);
                    } else if (highlightItems != null) {
                        tryToAddMultipleHighlightsIntoTour(highlightItems);
                    }
                } else {
                    toggleEditMode();
                    if (mEditModeEnabled) {
                        sortAndDisplayData();
                    } else {
                        updateToursIfNeeded();
                    }
                }
            } else {
                tryDisplayLoginRequiredDialog();
            }
            return true;
        } else if (item.getItemId() == R.id.action_info) {
            replaceFragment(InfoTextFragment.newInstance(Constants.InfoTextTranslationScreens.TOURS), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only starts the request. The result comes back through onDataServiceMessageReceived, which
     * refreshes the list. If the service isn't bound yet, the flag makes onDataServiceConnected
     * retry. Any exception is logged and the list is left unchanged.
     */
    private void loadData() {
        try {
            PreferenceHelper helper = PreferenceHelper.instance(getActivity());
            int mSelectedCityId = helper.getIntPreference("city_higlihts_shared_preference", "selected.city.id");
            if ((mIsDataServiceBound) && (mDataService != null)) {
                showProgressLayout(true);
                mDataService.getToursByCity(mSelectedCityId, 5, mForceLoadCurrentData);
                mPleaseStartDownloadAfterBinding = false;
            } else {
                mPleaseStartDownloadAfterBinding = true;
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Runs on the UI thread, so any callback can call it. While progress shows, the list is
     * INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    private void doShowProgressLayout(final boolean visible) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressLayout(visible);
                if (mListView != null) {
                    mListView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Invalidates the menu so its title switches between Edit and Done.
     */
    public void toggleEditMode() {
        mEditModeEnabled = !mEditModeEnabled;
        getActivity().supportInvalidateOptionsMenu();
    }

    private DragSortController mDragSortController;

    /**
     * Does no sorting itself; rows appear in the order Tour.getAllActive returns them. It fills
     * the list from a synchronous read, then starts DisplayDataTask, which reads the same query
     * again and replaces the adapter when done. A failed query leaves an empty list, so the
     * no-data text shows and Save is disabled.
     */
    private void sortAndDisplayData() {
        try {
            if (getActivity() == null) {
                // A detached fragment is turned into an exception so the outer catch only logs it
                // and skips the refresh.
                throw new Exception("Context is null");
            }

            List<Tour> items = new ArrayList<>();
            try {
                PreferenceHelper helper = PreferenceHelper.instance(getActivity());
                int mSelectedCityId = helper.getIntPreference("city_higlihts_shared_preference", "selected.city.id");
                items = Tour.getAllActive(getActivity(), Tour.getContentUriByCityId(getActivity(), mSelectedCityId), Tour.getQualifiedColumnsForDetails());
            } catch (Exception e) {
                Utils.doLogException(e);
            }
            tAdapter = new ToursAdapter(getActivity(), items, mEditModeEnabled);
            mTextViewNoData.setVisibility(tAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            mListView.setAdapter(tAdapter);

            new DisplayDataTask(getActivity()).execute();
            mDisableTourSelect = items.size() == 0;
            getActivity().supportInvalidateOptionsMenu();
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * In select or edit mode a click only remembers the tour as mTourToUpdate; in select mode the
     * row is also marked as selected. In the plain list, a tour without highlights shows a toast,
     * and any other tour opens MyToursEdit.
     */
    private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d(TAG, "onItemClick() called with: " + "adapterView = [" + adapterView + "], view = [" + view + "], position = [" + position + "], id = [" + id + "]");
            if (mSelectModeEnabled || mEditModeEnabled) {
                mTourToUpdate = (Tour) adapterView.getItemAtPosition(position);
                if (tAdapter != null) {
                    if (!mEditModeEnabled) {
                        tAdapter.setSelectedItem(position);
                    }
                    tAdapter.notifyDataSetChanged();
                }
            } else {
                Tour tour = (Tour) adapterView.getItemAtPosition(position);
                if (tour != null) {
                    if (tour.getHighlights().size() == 0) {
                        Utils.doToast(getActivity(), mTourNoHighlightsStr);
                    } else {
                        if (getActivity() == null) {
                            return;
                        }
                        Uri uri = Tour.getDetailsContentUri(getActivity(), tour.getId());
                        replaceFragment(MyToursEdit.newInstance(uri), false);
                    }
                }
            }
        }
    };

    /**
     * Only the IME Done action is consumed; returning false for other actions leaves them to the
     * default handling.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (Utils.isUserLoggedIn(getActivity())) {
                    createTour();
                } else {
                    tryDisplayLoginRequiredDialog();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Rejects an empty name or a name that findTourByName already finds. Otherwise it builds a
     * tour for the selected city, starting at the city's coordinates with its end at "0","0", and
     * creates it. The field is cleared only on success, but both outcomes hide progress and
     * refresh.
     */
    private void createTour() {
        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            if (TextUtils.isEmpty(mEditTextQuery.getText().toString())) {
                Utils.doToast(getActivity(), mInvalidDataStr);
            } else {
                Tour tour = Tour.findTourByName(getActivity(), mEditTextQuery.getText().toString(), Tour.getQualifiedColumnsForDetails());
                if (tour != null) {
                    Utils.doToast(getActivity(), mTourTitleExistStr);
                } else {
                    doShowProgressLayout(true);
                    PreferenceHelper helper = PreferenceHelper.instance(getActivity());
                    int mSelectedCityId = helper.getIntPreference("city_higlihts_shared_preference", "selected.city.id");
                    // The new tour goes at the end, counting all tours of the city, not just
                    // active ones: with 3 existing tours, order is 3 + 1 = 4.
                    int order = Tour.getAll(getActivity(), Tour.getContentUriByCityId(getActivity(), mSelectedCityId), Tour.getQualifiedColumnsForList()).size() + 1;

                    City city = City.get(getActivity(), City.getContentUriforCityId(getActivity(), mSelectedCityId),
                            "lat", "lon", "city_id");
                    Tour newTour = new Tour();
                    newTour.setCityId(mSelectedCityId);
                    newTour.setStart(new TourLocation(String.valueOf(city.getLat()), String.valueOf(city.getLon())));
                    newTour.setEnd(new TourLocation("0", "0"));
                    newTour.setName(mEditTextQuery.getText().toString());
                    newTour.setOrder(order);
                    FragmentUtils.createTour(getActivity(), newTour, new GenericResponseListener() {
                        @Override
                        public void onSuccess() {
                            mEditTextQuery.setText("");
                            doShowProgressLayout(false);
                            sortAndDisplayData();
                        }

                        @Override
                        public void onError() {
                            Utils.doLog(" error while creating tour");
                            doShowProgressLayout(false);
                            sortAndDisplayData();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Moves the row only in the adapter. For example, drop(0, 2) removes the first tour, the next
     * two shift up, and it is inserted at index 2. Nothing is saved until updateToursIfNeeded
     * runs.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                if (tAdapter != null) {
                    Tour item = tAdapter.getItem(from);
                    tAdapter.remove(item);
                    tAdapter.insert(item, to);
                }
            }
        }
    };

    /**
     * Deletes the swiped tour through FragmentUtils. On success the row is removed and tours are
     * reloaded with the force flag. On error the row is still removed from the list and progress
     * is hidden, without a reload.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            try {
                if (tAdapter == null) {
                    return;
                }
                doShowProgressLayout(true);
                final Tour selectedTour = tAdapter.getItem(which);
                FragmentUtils.removeTour(getActivity(), selectedTour, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        removeTourFromList(selectedTour);
                        mForceLoadCurrentData = true;
                        loadData();
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing tour");
                        doShowProgressLayout(false);
                        removeTourFromList(selectedTour);
                    }
                });
            } catch (Exception ex) {
                Utils.doLogException(ex);
            }
        }
    };

    /**
     * Reads the active tours of the selected city off the UI thread and swaps in a new adapter
     * when done. A failed read yields an empty list, which shows the no-data text.
     */
    class DisplayDataTask extends AsyncTask<Void, Void, List<Tour>> {
        private Context mContext;

        public DisplayDataTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<Tour> doInBackground(Void... params) {
            List<Tour> tours = new ArrayList<>();
            try {
                PreferenceHelper helper = PreferenceHelper.instance(mContext);
                int mSelectedCityId = helper.getIntPreference("city_higlihts_shared_preference", "selected.city.id");
                tours = Tour.getAllActive(mContext, Tour.getContentUriByCityId(getActivity(), mSelectedCityId), Tour.getQualifiedColumnsForDetails());
            } catch (Exception e) {
                Utils.doLogException(e);
            }
            return tours;
        }

        @Override
        protected void onPostExecute(List<Tour> items) {
            super.onPostExecute(items);
            try {
                // The adapter is rebuilt with the current edit mode, so a toggle made while the
                // task ran is applied to the result.
                tAdapter = new ToursAdapter(mContext, items, mEditModeEnabled);
                mTextViewNoData.setVisibility(tAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                mListView.setAdapter(tAdapter);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    }

    /**
     * Called once per order-update callback. For example, with 3 tours the third callback makes
     * the counters equal; they are then reset, progress hides and the list is rebuilt from stored
     * data.
     */
    private void checkIfToursAreUpdated() {
        Utils.doLog(" tours count " + mTourUpdateCurrentNum + " " + mNumOfTours2Update);
        if (mTourUpdateCurrentNum == mNumOfTours2Update) {
            Utils.doLog("all tours are updated!");
            doShowProgressLayout(false);
            mNumOfTours2Update = 0;
            mTourUpdateCurrentNum = 0;
            sortAndDisplayData();
        }
    }

    /**
     * Gives each row a 1-based order from its position (the top row gets 1) and sends one update
     * per tour. Success and error both count toward completion, so a failed update does not keep
     * the batch open. An empty adapter sends nothing and triggers no refresh.
     */
    private void updateToursIfNeeded() {
        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }
            if (tAdapter == null) {
                return;
            }
            // Counters are reset before any request goes out, so callbacks left over from an
            // earlier batch can't be compared against the new total.
            mTourUpdateCurrentNum = 0;
            mNumOfTours2Update = tAdapter.getCount();
            if (mNumOfTours2Update > 0) {
                doShowProgressLayout(true);
                for (int i = 0; i < mNumOfTours2Update; i++) {
                    Tour item = tAdapter.getItem(i);
                    item.setOrder(i + 1);
                    if (item != null) {
                        FragmentUtils.updateTourOrder(getActivity(), item, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mTourUpdateCurrentNum++;
                                checkIfToursAreUpdated();
                            }

                            @Override
                            public void onError() {
                                mTourUpdateCurrentNum++;
                                checkIfToursAreUpdated();
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * While a periodic download is running, this only shows progress. Otherwise it runs the load
     * that loadData deferred because the service wasn't bound yet.
     */
    @Override
    public void onDataServiceConnected() {
        if (mDataService.isPeriodicDownloadInProgress()) {
            showProgressLayout(true);
        } else {
            if (mPleaseStartDownloadAfterBinding) {
                loadData();
            }
        }
    }

    @Override
    public void onDataServiceDisconnected() {

    }

    /**
     * A 401 response hides progress and opens the login screen. Any other message except code 15
     * hides progress and rebuilds the list; message 15 with a response other than 401 is ignored.
     */
    @Override
    public void onDataServiceMessageReceived(int what, int responseCode) {
        Utils.doLog("received command (tours): " + what);
        if (responseCode == 401) {
            doShowProgressLayout(false);
            Utils.showLoginActivity(getActivity());
        } else if (what != 15) {
            doShowProgressLayout(false);
            sortAndDisplayData();
        }
    }

    @Override
    protected void onLocationFound(Location location) {

    }

    private void tryDisplayLoginRequiredDialog() {
        // Only an anonymous user type gets the login dialog; for any other user type nothing
        // happens here.
        if (User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
            doShowProgressLayout(false);
            FragmentUtils.displayLoginRequiredDialog(getActivity());
        }
    }

    /**
     * Only the force-load flag is kept across a state save; the mode flags come back from the
     * fragment arguments instead.
     */
    private void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        outState.putBoolean(KEY_FORCE_LOAD_CURRENT_DATA, mForceLoadCurrentData);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mForceLoadCurrentData = savedInstanceState.getBoolean(KEY_FORCE_LOAD_CURRENT_DATA);
    }

    /**
     * The banner is skipped when there is no current city, the city has no banner image URL, or
     * the user is premium. Otherwise the click-through URL is kept in the view's tag and the image
     * is loaded with a spinner. On success the image shows stretched to its bounds, with its
     * height capped when calculateImageAdMaxHeight returns a positive value. On error the spinner
     * hides and the placeholder background is set.
     */
    private void displayBanner() {
        if (getActivity() == null) {
            return;
        }
        City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
        if ((currentCity == null) || (TextUtils.isEmpty(currentCity.getBannerImageUrl())) || (Utils.isPremiumUser())) {
            mImageViewBanner.setVisibility(View.GONE);
            mProgressBarBanner.setVisibility(View.GONE);
        } else {
            mProgressBarBanner.setVisibility(View.VISIBLE);
            mImageViewBanner.setTag(currentCity.getBannerWebUrl());
            ImgLoader imgLoader = new ImgLoader(mImageViewBanner.getContext(), mImageViewBanner, currentCity.getBannerImageUrl());
            imgLoader.run(new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if (mProgressBarBanner != null) {
                        mProgressBarBanner.setVisibility(View.GONE);
                    }
                    if (mImageViewBanner != null) {
                        mImageViewBanner.setAdjustViewBounds(true);
                        mImageViewBanner.setScaleType(ImageView.ScaleType.FIT_XY);
                        mImageViewBanner.setVisibility(View.VISIBLE);
                        int maxWidth = FragmentUtils.calculateImageAdMaxHeight(mImageViewBanner.getContext());
                        if (maxWidth > 0) {
                            mImageViewBanner.setMaxHeight(maxWidth);
                        }
                    }

                }

                @Override
                public void onError(int responseCode) {
                    if ((mProgressBarBanner != null) && (mImageViewBanner != null)) {
                        mProgressBarBanner.setVisibility(View.GONE);
                        mImageViewBanner.setBackgroundResource(R.drawable.bg_no_photo);
                    }
                }

            }, R.drawable.bg_no_photo);
        }
    }

    /**
     * Opens the URL stored as the banner's tag in a viewer activity. If no app can handle it, a
     * toast says no browser is installed; any other failure is only logged.
     */
    private void openBannerUrl() {
        if (getActivity() == null) {
            return;
        }
        if (mImageViewBanner.getTag() != null) {
            String url = (String) mImageViewBanner.getTag();
            if (!TextUtils.isEmpty(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Utils.doLogException(e);
                    Toast.makeText(getActivity(), R.string.there_are_no_web_browsers_installed, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                }
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the banner view is wired to this listener, so other ids fall through with no
            // effect.
            switch (view.getId()) {
                case R.id.imageView_banner:
                    openBannerUrl();
                    break;
            }
        }
    };

    /**
     * Premium users get no ad; for others the ad view is placed into mFrameAdContainer.
     */
    private void loadAd() {
        if (getActivity() == null) {
            return;
        }

        if (!Utils.isPremiumUser()) {
            FragmentUtils.setMasAdView(mFrameAdContainer);
        }
    }

    /**
     * Removes the tour object, not a position, from the current adapter on the UI thread. If the
     * adapter was already replaced by a reload, the tour is removed from the new one if it is
     * there.
     */
    private void removeTourFromList(final Tour selectedTour) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((tAdapter != null) && (selectedTour != null)) {
                    tAdapter.remove(selectedTour);
                }
            }
        });
    }
}

/*
 * Shows the user's travel diaries for the selected city in a drag-sortable list, where a logged-in
 * user can add a diary by typing a title and pressing Done, reorder diaries in edit mode, and open
 * one for details. onResume calls loadData, which asks the bound data service for the city's
 * diaries. When the service reports back through onDataServiceMessageReceived, sortAndDisplayData
 * reads the active diaries from the content provider, sorts them by descending order value and
 * rebuilds the adapter. Leaving edit mode writes a new order value for every row, and once every
 * update callback has returned, the list is reloaded. mForceDownloadCurrentData carries the flag
 * handed to the next service fetch.
 */
package ch.nth.cityhighlights.fragments;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.TravelDiaryAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyTravelDiary extends BaseGPSListenerFragment {

    /**
     * Replaced by a new instance on every sortAndDisplayData call; it stays null until the first
     * display, which updateDiariesIfNeeded checks before reading rows.
     */
    private TravelDiaryAdapter tAdapter;

    private DragSortListView mListView;
    private EditText mEditTextQuery;
    private DragSortController mDragSortController;

    /**
     * Passed as the last argument of getDiariesByCity; set to true after a diary is created or a
     * reorder finishes, and cleared on every resume.
     */
    private boolean mForceDownloadCurrentData;

    private TextView mTextViewNoData;

    private final String KEY_FORCE_LOAD_CURRENT_DATA = "force_load_current_data";
    /**
     * Drives the menu title, hides the title field while true, and is passed to each new adapter.
     */
    private boolean mEditModeEnabled = false;

    private int mSelectedListViewIndex = 0;
    /**
     * These three localized strings stay null until loadViewTitles finds a localization
     * dictionary.
     */
    private String mEdit;
    private String mDoneStr;
    private String mInvalidTitleStr;

    public static MyTravelDiary newInstance() {
        MyTravelDiary fragment = new MyTravelDiary();
        fragment.backstackRemove();
        return fragment;
    }

    @Override
    protected void onLocationFound(Location loc) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        Utils.sendGAScreenView(getActivity(), "Diaries");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_travel_diary, container, false);
        mListView = (DragSortListView) rootView.findViewById(R.id.touchListView_my_diary);
        mEditTextQuery = (EditText) rootView.findViewById(R.id.editText_my_diary);
        mTextViewNoData = (TextView) rootView.findViewById(R.id.textView_no_data);

        mEditTextQuery.setOnEditorActionListener(mOnEditorActionListener);

        mDragSortController = new DragSortController(mListView);
        mDragSortController.setClickRemoveId(R.id.click_remove);
        // removal by gesture is disabled
        mDragSortController.setRemoveEnabled(false);
        mDragSortController.setSortEnabled(true);
        // With ON_DOWN a drag starts as soon as the handle view is touched, not after a long
        // press.
        mDragSortController.setDragInitMode(DragSortController.ON_DOWN);
        mDragSortController.setRemoveMode(DragSortController.FLING_REMOVE);
        // Only touches on the view with this id inside a row can start a drag.
        mDragSortController.setDragHandleId(R.id.drag_handle);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the progress layout here also makes the list visible again, so a load cut short
        // by leaving the screen does not leave the list invisible on return.
        doShowProgressLayout(false);
        mSelectedListViewIndex = mListView.getFirstVisiblePosition();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_edit, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_item_edit);
        // The title comes from edit mode, and toggleEditMode invalidates the menu so this runs
        // again with the other string.
        menuItem.setTitle(!mEditModeEnabled ? mEdit : mDoneStr);
        // The edit item is shown only to logged-in users; anonymous users reach the login dialog
        // through the title field instead.
        if (!Utils.isUserLoggedIn(getActivity())) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }

    }

    /**
     * Reads the localization dictionary and, only when it is present, fills the stored strings,
     * the empty-state and hint texts and the action bar title; invalidating the menu makes the
     * edit item pick up the freshly loaded strings.
     */
    @Override
    public void loadViewTitles() {
        NSDictionary dic = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (dic != null) {
            mEdit = PlistParser.getStringProperty(dic, "common.edit");
            mDoneStr = PlistParser.getStringProperty(dic, "common.done");
            mInvalidTitleStr = PlistParser.getStringProperty(dic, "diary.new.validationError");

            setTitleToView(mTextViewNoData,
                    PlistParser.getStringProperty(dic, "diary.noData"));
            setTitleToView(mEditTextQuery,
                    PlistParser.getStringProperty(dic, "diary.addNew"));

            getActivity().supportInvalidateOptionsMenu();
            createCustomActionBar(
                    PlistParser.getStringProperty(dic, "diary.title"), false);

            setHomeAsUpIcon(R.drawable.ic_menu_2);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftKeyboard(mEditTextQuery);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        restoreData(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume fetches with the flag cleared, so a value restored in onActivityCreated is
        // overwritten before loadData uses it.
        mForceDownloadCurrentData = false;
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entering edit mode rebuilds the adapter so rows get edit mode; leaving it sends the new
        // row order to be saved.
        if (item.getItemId() == R.id.menu_item_edit) {
            if (Utils.isUserLoggedIn(getActivity())) {
                toggleEditMode();
                if (mEditModeEnabled) {
                    sortAndDisplayData();
                } else {
                    updateDiariesIfNeeded();
                }
            } else {
                tryDisplayLoginRequiredDialog();
            }
            return true;
        } else if (item.getItemId() == R.id.action_info) {
            replaceFragment(InfoTextFragment.newInstance(Constants.InfoTextTranslationScreens.DIARIES), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the selected city id from preferences. If the service is bound it shows progress and
     * starts the fetch; otherwise it sets mPleaseStartDownloadAfterBinding so
     * onDataServiceConnected starts the fetch later. Any exception is only logged.
     */
    private void loadData() {

        try {
            int city = PreferenceHelper.instance(getActivity()).getIntPreference(
                    "city_higlihts_shared_preference", "selected.city.id");

            if (mIsDataServiceBound && mDataService != null) {
                showProgressLayout(true);
                mDataService.getDiariesByCity(city, 10, mForceDownloadCurrentData);
                mPleaseStartDownloadAfterBinding = false;
            } else
                mPleaseStartDownloadAfterBinding = true;
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Progress and list visibility are kept opposite; INVISIBLE keeps the list's layout space, so
     * the screen does not jump when it returns.
     */
    private void doShowProgressLayout(boolean show) {
        showProgressLayout(show);
        mListView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * While a periodic download runs, only progress is shown and the list waits for that
     * download's service message; a fetch deferred by loadData starts only when no periodic
     * download is running.
     */
    @Override
    public void onDataServiceConnected() {

        if (mDataService.isPeriodicDownloadInProgress()) {
            showProgressLayout(true);
        } else if (mPleaseStartDownloadAfterBinding)
            loadData();
    }

    @Override
    public void onDataServiceDisconnected() {
    }

    @Override
    public void onDataServiceMessageReceived(int command, int errorId) {

        Utils.doLog("received command " + command);
        // A 401 stops the flow and opens login without refreshing the list; any other error id
        // still refreshes from local data.
        if (errorId == 401) {
            doShowProgressLayout(false);
            Utils.showLoginActivity(getActivity());
            return;
        } else {
            // every command except 15 refreshes the list
            if (command != 15) {
                doShowProgressLayout(false);
                sortAndDisplayData();
            }
        }
    }

    /**
     * Loads the active diaries, sorts them and builds a fresh adapter that also sets the
     * empty-state text visibility. The drop, remove and click listeners are set again each time.
     * If the activity is gone, the exception is logged and the current list stays as it was.
     */
    private void sortAndDisplayData() {

        try {

            if (getActivity() == null)
                throw new Exception("Context is null");

            List<Diary> diaries = Diary.getAllActive(getActivity(), Diary.getContentUri(getActivity()),
                    Diary.getQualifiedColumnsForList());

            Collections.sort(diaries, new Comparator<Diary>() {
                @Override
                public int compare(Diary c1, Diary c2) {
                    // Descending by order: order values 1, 3, 2 are shown as 3, 2, 1, so the
                    // highest value is the top row.
                    return c2.getOrder() - c1.getOrder();
                }
            });
            tAdapter = new TravelDiaryAdapter(getActivity(), diaries, mEditModeEnabled);

            mTextViewNoData.setVisibility(tAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            mListView.setAdapter(tAdapter);
            mListView.setDropListener(onDrop);
            mListView.setRemoveListener(onRemove);
            mListView.setOnItemClickListener(mOnItemClickListener);

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Moves the row inside the adapter only; the new order is persisted when edit mode is left,
     * through updateDiariesIfNeeded. Example: rows A, B, C with drop(0, 2) become B, C after the
     * remove, then B, C, A after the insert.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                Diary item = tAdapter.getItem(from);
                tAdapter.remove(item);
                tAdapter.insert(item, to);
            }
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {

            tryRemoveDiary(which);
        }
    };

    /**
     * The row is taken out of the adapter before the delete result is known, and onError only
     * logs, so a failed delete is not put back in the list.
     */
    private void tryRemoveDiary(int which) {
        Diary diary = tAdapter.getItem(which);
        if (diary != null) {
            Utils.doLog(" try to delete diary " + diary.getTitle());
            tAdapter.remove(diary);
            FragmentUtils.removeDiary(getActivity(), diary, new GenericResponseListener() {

                @Override
                public void onSuccess() {

                    hideSoftKeyboard(mEditTextQuery);

                }

                @Override
                public void onError() {
                    Utils.doLog(" error while removing diary ");

                }
            });
        }
    }

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is handled; returning false for other actions leaves them to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (Utils.isUserLoggedIn(getActivity())) {
                    createDiary();
                } else {
                    tryDisplayLoginRequiredDialog();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Builds a diary for the selected city with the field's text as title and stores it through
     * FragmentUtils. An empty title shows the localized validation toast and creates nothing. Any
     * exception is only logged.
     */
    private void createDiary() {

        try {

            if (getActivity() == null)
                throw new Exception("Context is null");

            if (TextUtils.isEmpty(mEditTextQuery.getText().toString())) {
                Utils.doToast(getActivity(), mInvalidTitleStr);
                return;
            }

            int city = PreferenceHelper.instance(getActivity()).getIntPreference(
                    "city_higlihts_shared_preference", "selected.city.id");

            City.get(getActivity(), City.getContentUriforCityId(getActivity(), city), "lat",
                    "lon", "city_id");

            // One above the current maximum puts the new diary at the top, since the list is
            // sorted by descending order.
            int order = Diary.getMaxOrderValue(getActivity()) + 1;

            final Diary newDiary = new Diary();
            newDiary.setCityRefId(city);
            newDiary.setTitle(mEditTextQuery.getText().toString());
            newDiary.setOrder(order);

            FragmentUtils.createDiary(getActivity(), newDiary, new GenericResponseListener() {

                @Override
                public void onSuccess() {
                    mEditTextQuery.setText("");

                    // The callback can arrive after the fragment has been detached, so the
                    // activity is checked before use.
                    if (getActivity() != null)
                        Diary.setDiaryUpdate(getActivity(), newDiary.getDiaryId(), false);

                    // Success and error both force a fresh fetch, so the list shows what was
                    // actually saved.
                    mForceDownloadCurrentData = true;
                    loadData();

                }

                @Override
                public void onError() {
                    Utils.doLog(" error while creating diary");
                    mForceDownloadCurrentData = true;
                    loadData();

                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Total number of update requests sent and number of callbacks returned;
     * checkIfDiariesAreUpdated compares them to detect the end of a reorder batch.
     */
    private int mNumOfDiaries2Update = 0;
    private int mDiariesUpdateCurrentNum = 0;

    /**
     * Gives each row an order value matching its on-screen position and sends one update per row,
     * with progress shown until every callback has returned. With no adapter or no rows nothing is
     * sent.
     */
    private void updateDiariesIfNeeded() {

        if (getActivity() == null)
            return;

        if (tAdapter == null)
            return;

        mNumOfDiaries2Update = tAdapter.getCount();
        if (mNumOfDiaries2Update > 0) {
            doShowProgressLayout(true);
            mDiariesUpdateCurrentNum = 0;
            for (int i = 0; i < mNumOfDiaries2Update; i++) {
                Diary diary = tAdapter.getItem(i);
                // Top row gets the highest value: with three rows, i = 0, 1, 2 give 3, 2, 1,
                // matching the descending sort in sortAndDisplayData.
                diary.setOrder(mNumOfDiaries2Update - i);
                if (diary != null) {
                    FragmentUtils.updateDiaryrOrder(getActivity(), diary, new GenericResponseListener() {

                        @Override
                        public void onSuccess() {
                            // Success and error both count as finished, so a failed update cannot
                            // leave progress showing forever.
                            mDiariesUpdateCurrentNum++;
                            checkIfDiariesAreUpdated();

                        }

                        @Override
                        public void onError() {
                            mDiariesUpdateCurrentNum++;
                            checkIfDiariesAreUpdated();
                        }
                    });
                }
            }

        }
    }

    /**
     * Runs after each update callback and acts only when the last one has returned, whatever order
     * the callbacks arrive in. It then resets both counters, hides progress, and reloads from the
     * service when a network is active or redisplays local data otherwise.
     */
    private void checkIfDiariesAreUpdated() {
        if (getActivity() == null)
            return;

        if (mDiariesUpdateCurrentNum == mNumOfDiaries2Update) {
            doShowProgressLayout(false);
            mNumOfDiaries2Update = 0;
            mDiariesUpdateCurrentNum = 0;

            if (Utils.hasActiveNetworkConnection(getActivity())) {
                mForceDownloadCurrentData = true;
                loadData();
            } else {
                sortAndDisplayData();
            }
        }
    }

    /**
     * Flips edit mode, rebuilds the menu for the new title and hides the title field while
     * editing; callers refresh the list themselves.
     */
    public void toggleEditMode() {
        mEditModeEnabled = !mEditModeEnabled;
        getActivity().supportInvalidateOptionsMenu();
        mEditTextQuery.setVisibility(mEditModeEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores the fetch flag under KEY_FORCE_LOAD_CURRENT_DATA; restoreData reads the same key and
     * does nothing when there is no saved bundle.
     */
    private void saveState(Bundle outState) {
        if (outState == null)
            return;

        outState.putBoolean(KEY_FORCE_LOAD_CURRENT_DATA, mForceDownloadCurrentData);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        mForceDownloadCurrentData = savedInstanceState.getBoolean(KEY_FORCE_LOAD_CURRENT_DATA);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (getActivity() == null)
                    throw new Exception("Context is null");

                // The row is read from the view's adapter, so the position matches the current
                // displayed and possibly dragged order.
                Diary diary = (Diary) parent.getItemAtPosition(position);

                if (diary != null) {
                    // The details screen receives a content URI built from the diary id rather
                    // than the Diary object.
                    Uri diaryUri = Diary.getContentUriByDiaryId(getActivity(), diary.getDiaryId());
                    replaceFragment(TravelDiaryDetailsFragment.newInstance(diaryUri), false);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    /**
     * Shows the login-required dialog only when the stored user type equals ANONYMOUS, ignoring
     * case; for any other user type nothing happens.
     */
    private void tryDisplayLoginRequiredDialog() {

        User user = User.getUser(getActivity());
        if (user.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
            doShowProgressLayout(false);
            FragmentUtils.displayLoginRequiredDialog(getActivity());
        }
    }

}

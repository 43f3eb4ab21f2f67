/*
 * Lets the user pick one of their personal favorites groups for the selected city and add the
 * highlight, or list of highlights, passed in the arguments to it. A text field creates new
 * personal groups. loadData asks the bound data service for the city's groups, or sets a flag so
 * onDataServiceConnected runs the fetch once the service binds. When the service reports back,
 * sortAndDisplayData reads the personal groups for the city from the content provider into a
 * FavoriteGroupsAdapter on a DragSortListView. Tapping a row stores it in mFavoritesGroupToUpdate,
 * which the save menu item then uses as the target.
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
import ch.nth.cityhighlights.adapters.FavoriteGroupsAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.favorites.FavoritesHighlightID;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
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
 * The data-service fields (mDataService, mIsDataServiceBound, mPleaseStartDownloadAfterBinding)
 * and the progress, title and fragment-replacement helpers used below are inherited through
 * BaseGPSListenerFragment.
 */
public class AddGroupFavoritesFragment extends BaseGPSListenerFragment {

    private static final String TAG = "AddGroupFavoritesFrag";
    /**
     * Bundle key under which mForceLoadCurrentData is saved in onSaveInstanceState and read back
     * in restoreData.
     */
    private final String KEY_FORCE_LOAD_CURRENT_DATA = "force_load_current_data";
    private EditText mEditTextQuery;
    private FrameLayout mFrameAdContainer;
    private String mSaveStr;
    private String mCloseStr;
    private DragSortListView mListView;
    private FavoriteGroupsAdapter fgAdapter;
    private DragSortController mDragSortController;
    /**
     * Passed to every newly built adapter, and blocks the visual row selection while true; only
     * toggleEditMode flips it.
     */
    private boolean mEditModeEnabled = false;
    private String mEdit;
    private String mDoneStr;
    /**
     * True when the city has no personal groups; onCreateOptionsMenu then disables the save item.
     */
    private boolean mDisableTourSelect = false;
    /**
     * Passed as the last argument of getFavoritesGroupsByCity; set to true after a group is
     * removed and reset to false on each resume.
     */
    private boolean mForceLoadCurrentData = false;
    private ImageView mImageViewBanner;
    private ProgressBar mProgressBarBanner;
    private String mInvalidDataStr;
    private String mDuplicateHighlightStr;
    /**
     * Target group for the save action; it stays null until the user taps a row.
     */
    private HFavoritesGroup mFavoritesGroupToUpdate;
    private String mOverwritePersonalGroupAlertTitle;
    private String mOverwritePersonalGroupAlertMessage;
    /**
     * Set only when the fragment was built with the single-item newInstance; highlightItems is the
     * list variant.
     */
    private HItem highlightItem;
    private String mOverwritePersonalGroupAlertPositive;
    private ArrayList<HItem> highlightItems;


    public AddGroupFavoritesFragment() {
    }

    /**
     * Builds a fragment that adds one highlight; the item travels as a Serializable under the
     * "highlight.item" key that onCreate reads back.
     */
    public static AddGroupFavoritesFragment newInstance(HItem highlightItem) {
        AddGroupFavoritesFragment f = new AddGroupFavoritesFragment();
        Bundle args = new Bundle();
        args.putSerializable("highlight.item", highlightItem);
        f.setArguments(args);
        return f;
    }

    /**
     * Variant for several highlights under "highlight.items"; if both keys were present,
     * onOptionsItemSelected would use the single item first.
     */
    public static AddGroupFavoritesFragment newInstance(ArrayList<HItem> highlightItems) {
        AddGroupFavoritesFragment f = new AddGroupFavoritesFragment();
        Bundle args = new Bundle();
        args.putSerializable("highlight.items", highlightItems);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            if (getArguments().containsKey("highlight.item"))
                highlightItem = (HItem) getArguments().getSerializable("highlight.item");
            if (getArguments().containsKey("highlight.items"))
                highlightItems = (ArrayList<HItem>) getArguments().getSerializable("highlight.items");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_tours_list, container, false);

        mImageViewBanner = (ImageView) view.findViewById(R.id.imageView_banner);
        mImageViewBanner.setOnClickListener(mOnClickListener);
        mProgressBarBanner = (ProgressBar) view.findViewById(R.id.progressBar_banner);

        mListView = (DragSortListView) view.findViewById(R.id.listView_my_tours_list);
        mEditTextQuery = (EditText) view.findViewById(R.id.editText_my_tours_list);
        mEditTextQuery.setOnEditorActionListener(mOnEditorActionListener);

        // Sorting is enabled with drag_handle as the grab area, and removal through the controller
        // is switched off, while onRemove is still registered on the list.
        mDragSortController = new DragSortController(mListView);
        mDragSortController.setClickRemoveId(R.id.click_remove);
        mDragSortController.setRemoveEnabled(false);
        mDragSortController.setSortEnabled(true);
        mDragSortController.setDragInitMode(0);
        mDragSortController.setRemoveMode(1);
        mDragSortController.setDragHandleId(R.id.drag_handle);

        mListView.setDropListener(onDrop);
        mListView.setRemoveListener(onRemove);
        mListView.setOnItemClickListener(mListOnItemClickListener);

        // Restores the force flag early; onActivityCreated restores it again from the same key, so
        // the value ends up the same.
        restoreData(savedInstanceState);

        // banner related code
        mImageViewBanner.setVisibility(View.GONE);
        mProgressBarBanner.setVisibility(View.GONE);

        mFrameAdContainer = (FrameLayout) view.findViewById(R.id.frame_ad_container);
        // Puts an ad into frame_ad_container unless the user is premium; the check is inside
        // loadAd.
        loadAd();

        displayBanner();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreData(savedInstanceState);
    }

    @Override
    protected void onLocationFound(Location location) {
        // not used, but need to implement this method
    }

    @Override
    public void onDataServiceConnected() {
        // While a periodic download is running, only progress is shown instead of starting another
        // fetch.
        if (mDataService.isPeriodicDownloadInProgress()) {
            showProgressLayout(true);
        } else {
            // Runs the fetch that loadData deferred because the service was not bound when it was
            // first called.
            if (mPleaseStartDownloadAfterBinding) loadData();
        }
    }

    @Override
    public void onDataServiceDisconnected() {
        // not used, but need to implement this method
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the progress so it is not left showing when the fragment comes back.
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

        MenuItem item = menu.findItem(R.id.menu_item_edit);
        // The title first follows edit mode, but for logged-in users it is overwritten with the
        // save label, so the edit/done title only remains on the hidden item.
        item.setTitle(!mEditModeEnabled ? mEdit : mDoneStr);

        if (!Utils.isUserLoggedIn(getActivity())) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            item.setTitle(mSaveStr);
            // Enabled only when at least one personal group exists.
            item.setEnabled(!mDisableTourSelect);
        }
    }

    @Override
    public void loadViewTitles() {
        // All labels come from a localized plist dictionary; when it is null nothing is set and
        // the label fields stay null.
        NSDictionary NSDictionaryTranslation = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (NSDictionaryTranslation != null) {

            mEdit = PlistParser.getStringProperty(NSDictionaryTranslation, "common.edit");
            mDoneStr = PlistParser.getStringProperty(NSDictionaryTranslation, "common.done");
            mSaveStr = PlistParser.getStringProperty(NSDictionaryTranslation, "General.Save");
            mCloseStr = PlistParser.getStringProperty(NSDictionaryTranslation, "General.Close");

            mInvalidDataStr = PlistParser.getStringProperty(NSDictionaryTranslation, "Tours.UpdateHighlight"
                    + ".InvalidData");

            mDuplicateHighlightStr = PlistParser.getStringProperty(NSDictionaryTranslation,
                    "AddHighlightToHighlightGroup.DuplicateHighlightAlert.Message");

            mOverwritePersonalGroupAlertTitle = PlistParser.getStringProperty(NSDictionaryTranslation,
                    "HighlightGroupDetails.OverwritePersonalGroupAlert.Title");

            mOverwritePersonalGroupAlertMessage = PlistParser.getStringProperty(NSDictionaryTranslation,
                    "HighlightGroupDetails.OverwritePersonalGroupAlert.Message");

            mOverwritePersonalGroupAlertPositive = PlistParser.getStringProperty(NSDictionaryTranslation,
                    "HighlightGroupDetails.OverwritePersonalGroupAlert.Yes");

            // The placeholder of the new-group field is prefixed with " + ".
            setTitleToView(mEditTextQuery, " + " + PlistParser
                    .getStringProperty(NSDictionaryTranslation, "AddHighlightToHighlightGroup.Textfield" +
                            ".Placeholder"));
            // Rebuilds the options menu so the freshly loaded labels are applied to the save item.
            getActivity().supportInvalidateOptionsMenu();

            String title = PlistParser.getStringProperty(NSDictionaryTranslation, "AddHighlightToHighlightGroup" +
                    ".Navigation.Title");

            createCustomActionBar(title, false);

            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
        }
    }

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done IME action creates a group and is consumed by returning true; other
            // actions return false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (Utils.isUserLoggedIn(getActivity())) {
                    createGroupFavorites();
                } else {
                    tryDisplayLoginRequiredDialog();
                }
                return true;
            }
            return false;
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        hideSoftKeyboard(mEditTextQuery);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any restored force flag, so every resume asks for a non-forced fetch; loadData
        // then starts it or defers it until the service binds.
        mForceLoadCurrentData = false;
        loadData();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageView_banner: {
                    openBannerUrl();
                }
                break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save needs a logged-in user; the single highlight wins over the list, and if neither was
        // passed the event is still consumed with no effect.
        if (item.getItemId() == R.id.menu_item_edit) {
            if (Utils.isUserLoggedIn(getActivity())) {
                if (highlightItem != null) {
                    tryToAddHighlightIntoGroup(highlightItem);
                } else if (highlightItems != null) {
                    tryToAddMultipleHighlightIntoGroup(highlightItems);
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

    private void tryToAddHighlightIntoGroup(HItem highlightItem) {
        // A highlight already in the target group only shows the localized duplicate message and
        // leaves the group unchanged.
        if (groupContainsHighlight(highlightItem.getHighlightId())) {
            Utils.doToast(getActivity(), mDuplicateHighlightStr);
        } else {
            addHighlightIntoGroup(highlightItem);
        }
    }

    private void addHighlightIntoGroup(HItem highlightItem) {
        // Both outcomes pop this fragment off the back stack; onSuccess checks for a null fragment
        // manager and onError instead catches and logs any exception.
        FragmentUtils.addHighlightIntoFavoritesGroup(getActivity(), mFavoritesGroupToUpdate, highlightItem, new
                GenericResponseListener() {
            @Override
            public void onSuccess() {
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError() {
                try {
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        });
    }

    private void tryToAddMultipleHighlightIntoGroup(final ArrayList<HItem> highlightItems) {
        // Without a selected group or an attached activity the request is dropped silently.
        if (mFavoritesGroupToUpdate != null && getActivity() != null) {
            // An empty target group is filled straight away; otherwise the overwrite confirmation
            // is shown and only its positive button continues, while the other two buttons do
            // nothing.
            if (mFavoritesGroupToUpdate.getHighlights().isEmpty()) {
                addMultipleHighlightIntoGroup(highlightItems);
            } else {
                DialogUtils.showAlertDialog(getActivity(),
                        mOverwritePersonalGroupAlertTitle,
                        mOverwritePersonalGroupAlertMessage,
                        mOverwritePersonalGroupAlertPositive,
                        mCloseStr,
                        new OnDialogClickListener() {
                            @Override
                            public void onPositiveBtnClicked(String value) {
                                addMultipleHighlightIntoGroup(highlightItems);

                            }

                            @Override
                            public void onNegativeBtnClicked() {

                            }

                            @Override
                            public void onNeutralBtnClicked() {

                            }
                        });
            }
        }
    }

    private void addMultipleHighlightIntoGroup(ArrayList<HItem> highlightItems) {
        // On success a group with an id is opened in GroupFavoritesFragment through its details
        // content URI, and one with an empty id just pops this screen; an error also pops it.
        FragmentUtils.addMultipleHighlightIntoFavoritesGroup(getActivity(), mFavoritesGroupToUpdate, highlightItems,
                true, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        if (!TextUtils.isEmpty(mFavoritesGroupToUpdate.getId())) {
                            Uri highlightGroupUri = HFavoritesGroup.getDetailsContentUri(getActivity(),
                                    mFavoritesGroupToUpdate
                                            .getId());

                            replaceFragment(GroupFavoritesFragment.newInstance(highlightGroupUri, false, ""), false);
                        } else {
                            popFragmentFromBackStack();
                        }
                    }

                    @Override
                    public void onError() {
                        popFragmentFromBackStack();
                    }
                });
    }

    private void popFragmentFromBackStack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }


    private void loadData() {
        try {
            // The city id comes from shared preferences under "selected.city.id", the same key the
            // list queries and group creation use.
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference",
                    "selected.city.id");
            // When the service is not bound yet, the flag makes onDataServiceConnected call
            // loadData again after binding.
            if (mIsDataServiceBound && mDataService != null) {
                showProgressLayout(true);
                mDataService.getFavoritesGroupsByCity(cityId, 14, mForceLoadCurrentData);
                mPleaseStartDownloadAfterBinding = false;
            } else {
                mPleaseStartDownloadAfterBinding = true;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    @Override
    public void onDataServiceMessageReceived(int command, int responseCode) {
        Utils.doLog("received command (tours): " + command);
        // A 401 response hides progress and opens the login screen. Any other response rebuilds
        // the list unless the command is 15, which is ignored here; e.g. command 16 with code 200
        // is not 401 and not 15, so progress is hidden and sortAndDisplayData runs.
        if (responseCode == 401) {
            doShowProgressLayout(false);
            Utils.showLoginActivity(getActivity());
        } else {
            if (command != 15) {
                doShowProgressLayout(false);
                sortAndDisplayData();
            }
        }
    }

    private void doShowProgressLayout(final boolean show) {
        // Returns silently when detached, and posts the change to the UI thread so listener
        // callbacks on any thread can call it; the list is INVISIBLE, keeping its space, while
        // progress shows.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressLayout(show);
                if (mListView != null) {
                    mListView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
    }

    public void toggleEditMode() {
        // Flips edit mode and rebuilds the menu; the adapter only sees the new mode when
        // sortAndDisplayData next builds one.
        mEditModeEnabled = !mEditModeEnabled;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Reruns, off the main thread, the personal-group query that sortAndDisplayData already ran,
     * and in onPostExecute replaces the adapter with a new one, dropping the row highlight set on
     * the earlier adapter while mFavoritesGroupToUpdate keeps its value.
     */
    class DisplayDataTask extends AsyncTask<Void, Void, List<HFavoritesGroup>> {

        private Context mContext;

        public DisplayDataTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<HFavoritesGroup> doInBackground(Void... params) {
            // Starts empty so a failed query yields an empty list rather than null.
            List<HFavoritesGroup> list = new ArrayList<HFavoritesGroup>();
            try {
                int cityId = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
                        "selected.city.id");

                list = HFavoritesGroup.getAllPersonal(mContext,
                        HFavoritesGroup.getContentUriByCityId(mContext, cityId),
                        HFavoritesGroup.getQualifiedColumnsForList());
            } catch (Exception e) {
                Utils.doLogException(e);
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<HFavoritesGroup> list) {
            super.onPostExecute(list);
            // Exceptions while building the adapter or setting it on the list are only logged.
            try {
                fgAdapter = new FavoriteGroupsAdapter(mContext, list, true, mEditModeEnabled);
                mListView.setAdapter(fgAdapter);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    }

    private void sortAndDisplayData() {
        try {

            // Throwing jumps to the outer catch, which only logs, so nothing is shown when
            // detached.
            if (getActivity() == null) throw new Exception("Context is null");

            List<HFavoritesGroup> list = new ArrayList<HFavoritesGroup>();
            // The query runs on the calling thread; if it fails, the list stays empty and an empty
            // adapter is set.
            try {
                int cityId = PreferenceHelper.instance(getActivity()).getIntPreference(
                        "city_higlihts_shared_preference", "selected.city.id");

                list = HFavoritesGroup.getAllPersonal(getActivity(),
                        HFavoritesGroup.getContentUriByCityId(getActivity(), cityId),
                        HFavoritesGroup.getQualifiedColumnsForList());
            } catch (Exception e) {
                Utils.doLogException(e);
            }

            fgAdapter = new FavoriteGroupsAdapter(getActivity(), list, true, mEditModeEnabled);
            mListView.setAdapter(fgAdapter);

            // The same query runs again in the background and its result replaces the adapter set
            // just above.
            new DisplayDataTask(getActivity()).execute();

            // Example: 0 groups sets mDisableTourSelect to true, and after the menu is invalidated
            // the save item is disabled; 1 or more enables it.
            mDisableTourSelect = list.size() == 0;
            getActivity().supportInvalidateOptionsMenu();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d(TAG, "onItemClick() called with: " + "adapterView = [" + adapterView + "], view = [" + view + "], " +
                    "position = [" + position + "], id = [" + id + "]");

            // The tapped group becomes the target even in edit mode; edit mode only skips the
            // visual selection.
            mFavoritesGroupToUpdate = (HFavoritesGroup) adapterView.getItemAtPosition(position);

            if (fgAdapter != null) {
                if (!mEditModeEnabled) fgAdapter.setSelectedItem(position);
                fgAdapter.notifyDataSetChanged();
            }
        }
    };

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Reorders rows in the adapter only. Example: rows A, B, C with drop(0, 2) remove A
            // giving B, C, then insert it at 2 giving B, C, A; from equal to to changes nothing.
            if (from != to && fgAdapter != null) {
                HFavoritesGroup item = fgAdapter.getItem(from);
                fgAdapter.remove(item);
                fgAdapter.insert(item, to);
            }
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Shows progress and asks FragmentUtils to delete the group. Success removes the row
            // and forces a fresh fetch; an error also removes the row locally and hides progress,
            // without fetching again.
            try {
                if (fgAdapter == null) return;
                doShowProgressLayout(true);

                final HFavoritesGroup selectedFavoritesGroup = fgAdapter.getItem(which);

                FragmentUtils.removeFavoritesGroup(getActivity(),
                        selectedFavoritesGroup,
                        new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                removeGroupFavoritesFromList(selectedFavoritesGroup);
                                // Set before loadData so this fetch passes the force flag as true.
                                mForceLoadCurrentData = true;
                                loadData();
                            }

                            @Override
                            public void onError() {
                                Utils.doLog(" error while removing tour");
                                doShowProgressLayout(false);
                                removeGroupFavoritesFromList(selectedFavoritesGroup);
                            }
                        });

            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    private void createGroupFavorites() {
        try {

            if (getActivity() == null) throw new Exception("Context is null");

            // A blank name returns before any progress is shown, so no group is created.
            if (TextUtils.isEmpty(mEditTextQuery.getText().toString())) return;

            doShowProgressLayout(true);

            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference",
                    "selected.city.id");

            //create
            HFavoritesGroup hfGroup = new HFavoritesGroup();
            hfGroup.setCityId(cityId);
            hfGroup.setName(mEditTextQuery.getText().toString());
            // The group is built from the selected city id and the typed name with type
            // "PERSONAL".
            hfGroup.setType("PERSONAL");

            FragmentUtils.createFavoritesGroup(getActivity(), hfGroup, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    // Success clears the field before the refresh; the error path refreshes too,
                    // so the list shows whatever is stored locally.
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
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void tryDisplayLoginRequiredDialog() {
        // Only anonymous users get the login dialog; for any other user type that is not logged
        // in, nothing is shown.
        if (User.getUser(
                getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
            doShowProgressLayout(false);
            FragmentUtils.displayLoginRequiredDialog(getActivity());
        }
    }

    private void saveState(Bundle outState) {
        // Only the force flag is kept across recreation; the selected group and edit mode are not
        // saved.
        if (outState == null) return;

        outState.putBoolean(KEY_FORCE_LOAD_CURRENT_DATA, mForceLoadCurrentData);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        mForceLoadCurrentData = savedInstanceState.getBoolean(KEY_FORCE_LOAD_CURRENT_DATA);
    }

    private void displayBanner() {
        if (getActivity() == null) return;

        City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
        // The banner stays hidden when there is no current city, the city has no banner image URL,
        // or the user is premium.
        if (city == null || TextUtils.isEmpty(city.getBannerImageUrl()) || Utils.isPremiumUser()) {
            mImageViewBanner.setVisibility(View.GONE);
            mProgressBarBanner.setVisibility(View.GONE);
        } else {

            mProgressBarBanner.setVisibility(View.VISIBLE);
            // The tag carries the click-through URL that openBannerUrl reads back.
            mImageViewBanner.setTag(city.getBannerWebUrl()); // used to store web url

            ImgLoader imgLoader = new ImgLoader(mImageViewBanner.getContext(), mImageViewBanner, city
                    .getBannerImageUrl());
            // On error the spinner hides and bg_no_photo becomes the background; on success the
            // image is shown stretched with FIT_XY. bg_no_photo is also passed to run as its last
            // argument.
            imgLoader.run(new GenericResponseCodeListener() {
                @Override
                public void onError(int errorCode) {
                    if (mProgressBarBanner != null && mImageViewBanner != null) {
                        mProgressBarBanner.setVisibility(View.GONE);
                        mImageViewBanner.setBackgroundResource(R.drawable.bg_no_photo);
                    }
                }

                @Override
                public void onSuccess() {
                    if (mProgressBarBanner != null) {
                        mProgressBarBanner.setVisibility(View.GONE);
                    }
                    if (mImageViewBanner != null) {
                        mImageViewBanner.setAdjustViewBounds(true);
                        mImageViewBanner.setScaleType(ImageView.ScaleType.FIT_XY);
                        mImageViewBanner.setVisibility(View.VISIBLE);

                        // limit the banner image height
                        int maxHeight = FragmentUtils.calculateImageAdMaxHeight(mImageViewBanner.getContext());

                        // A computed maxHeight of 0 or less leaves the view's own height limit in
                        // place.
                        if (maxHeight > 0) mImageViewBanner.setMaxHeight(maxHeight);
                    }
                }
            }, R.drawable.bg_no_photo);
        }
    }

    private void openBannerUrl() {
        if (getActivity() == null) return;

        // Only a non-empty String tag opens a browser; with no app to handle ACTION_VIEW, the
        // exception is logged and a short toast is shown.
        if (mImageViewBanner.getTag() != null) {
            String url = (String) mImageViewBanner.getTag(); // banner url is now stored in tag
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException ae) {
                    Utils.doLogException(ae);
                    Toast.makeText(getActivity(), R.string.there_are_no_web_browsers_installed, Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        }
    }

    private void loadAd() {
        if (getActivity() == null) return;

        if (!Utils.isPremiumUser()) FragmentUtils.setMasAdView(mFrameAdContainer);
    }

    private void removeGroupFavoritesFromList(final HFavoritesGroup selectedFavoritesGroup) {

        if (getActivity() == null) return;

        // Posted to the UI thread because it runs from GenericResponseListener callbacks; a null
        // adapter or null group is ignored.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fgAdapter != null && selectedFavoritesGroup != null) {
                    fgAdapter.remove(selectedFavoritesGroup);
                }
            }
        });
    }

    private boolean groupContainsHighlight(String highlightId) {
        // With no target group or no highlight list it returns false, so the single add goes
        // ahead.
        if (mFavoritesGroupToUpdate == null || mFavoritesGroupToUpdate.getHighlights() == null) return false;

        List<FavoritesHighlightID> highlights = mFavoritesGroupToUpdate.getHighlights();
        for (FavoritesHighlightID h : highlights) {
            // Each entry's getText() is compared with equals; e.g. entries "12" and "40" with
            // highlightId "40" give true on the second entry.
            if (h.getText().equals(highlightId)) {
                return true;
            }
        }
        return false;
    }
}

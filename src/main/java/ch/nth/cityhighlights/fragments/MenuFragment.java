/*
 * Builds and drives the slide-out menu: it finds the menu buttons in the inflated layout, sends
 * every click through one shared listener, and greys out, disables or gates behind login each
 * button according to the current display mode and user type. Typing in the search field swaps the
 * button list for a sectioned list of matching highlights and coupons of the selected city;
 * tapping a result opens its details unless the bound DataLoadingService reports a city download
 * in progress. A clicked button is only marked selected once the activity's replace listener calls
 * onContinue. Views are bound in onCreateView, listeners are wired and state restored in
 * onActivityCreated, and button states are recomputed in onResume.
 */
package ch.nth.cityhighlights.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.SearchAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.fragments.base.BaseMessageFragment;
import ch.nth.cityhighlights.game.GameIntroFragment;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.service.DataLoadingService;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.MenuButton;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * The onMessage override is also fed locally by the search field's text watcher, so every
 * keystroke becomes a query; the service binding follows onStart and onStop.
 */
public class MenuFragment extends BaseMessageFragment {
    private static final String TAG = "MenuFragment";
    /**
     * Read only by checkEnabledButton: the first mode allows just the ids in
     * Constants.FirstTimeLoadedMenuItems, the partial mode just those in
     * Constants.DataLoadingMenuItems, and the user-type mode enables every button but leaves those
     * outside Constants.AllwaysVisibleMenuItems unfocusable for anonymous users.
     */
    public enum MenuItemDisplayOptions {
        DISPLAY_ONLY_SELECT_CITY, DISPLAY_USER_TYPE_SPECIFIC_MENU, DISPLAY_PARTIAL_LOADING_MENU;
    }

    // State save constants
    private static final String KEY_NUMBER_OF_COUPONS = "number_of_coupons";
    /**
     * Bundle keys used by saveState and restoreState; a stored selected id of 0 means no button
     * was selected.
     */
    private static final String KEY_SELECTED_VIEW_ID = "selected_button_id";
    private static final String KEY_CURRENT_CITY_NAME = "current_city_name";
    private static final String KEY_DISPLAY_OPTION = "display_option";

    /**
     * All view fields below are assigned in onCreateView from fragment_left_menu and are null
     * until then.
     */
    private Button mButtonCancelSearch;
    private Button mButtonCity;
    private Button mButtonRemoveAds;
    private Button mButtonFindHiglight;
    private Button mButtonPreSentMyHiglight;
    private Button mButtonMyTours;
    private Button mButtonMyPostcards;
    private Button mButtonCoupons;
    private Button mButtonFavorites;
    private Button mButtonProfile;
    private Button mButtonSettings;
    private Button mButtonMyDiary;
    private Button mButtonMeetAndDiscuss;
    private Button mButtonBlog;
    private Button mButtonCityManagers;
    private Button mButtonGame;
    /**
     * Badge container for the unused coupon count; displayCouponNum decides its visibility.
     */
    private FrameLayout mFrameLayoutCouponNum;
    private TextView mCouponNum;
    private EditText mEditTextSearch;
    private PinnedHeaderListView mListView;
    private TextView mTextViewEmpty;
    /**
     * The scroll view holding the menu and the search container are shown alternately by
     * toggleDisplaySearchLayout.
     */
    private ScrollView mScrollViewMenu;
    private FrameLayout mFrameLayoutSearch;
    /**
     * Its direct children are walked by clearSelectedButton and refreshButtons.
     */
    private LinearLayout mLinearLayoutMenu;
    private TextView mTextViewMenu;

    /**
     * Localized fallback text for the city button when no city name is known; null until
     * loadViewTitles runs.
     */
    private String mChooseCity;
    /**
     * Kept across setCityName calls, so passing a null city or empty name keeps the last name
     * shown.
     */
    private String mCurrentCityName;
    private SearchAdapter mSearchAdapter;
    private String mMenuSearchInStr;
    /**
     * Localized strings filled by loadViewTitles; they stay null if the localization dictionary
     * was missing.
     */
    private String mNOInternetMessage;
    /**
     * Last known position handed to each new SearchAdapter; updated by onLocationFound and by the
     * GPS last known fix in findAndDisplayData.
     */
    private Location mMyLocation;
    private String mCityManagerNotAvailableStr;
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mDataDownloaderConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            mIsDataServiceBound = true;
            // The cast holds only if DataLoadingService returns a DataDownloadBinder from its bind
            // call; any other binder class would throw ClassCastException here.
            DataLoadingService.DataDownloadBinder b = (DataLoadingService.DataDownloadBinder) binder;
            mDataService = b.getService();
            
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mIsDataServiceBound = false;
            mDataService = null;
        }
    };
    protected DataLoadingService mDataService;
    protected boolean mIsDataServiceBound;

    /**
     * Installed on the result list by findAndDisplayData each time a new adapter is built.
     */
    PinnedHeaderListView.OnItemClickListener mOnItemClickListener = new PinnedHeaderListView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> adapterView, View view, int section,
                int position, long id) {
            
            // The adapter yields either an HItem or a Coupon for a row; any other object falls
            // through both branches and opens nothing.
            final Object item = mSearchAdapter.getItem(section, position);
            if (getActivity() != null) {
                // Result clicks are ignored while the service is downloading city data; returning
                // here also skips the keyboard hiding below.
                if(isCityDataInProgress()){
                    return;
                }
                if (item instanceof HItem) {
                    // open highlight details
                    final Uri uri = HItem.getContentUriForHighlightId(getActivity(),
                            ((HItem) item).getHighlightId());
                    final HighlightDetailsFragment fr = HighlightDetailsFragment.newInstance(uri, true);
                    replaceFragment(fr, true);
                } else if (item instanceof Coupon) {
                    // open coupon details
                    final Uri uri = Coupon.getCouponWithCouponIdUri(getActivity(),
                            ((Coupon) item).getCouponId());
                    final CouponDetailsFragment fr = CouponDetailsFragment.newInstance(uri, true);
                    replaceFragment(fr, true);
                }
            }
            
            // Hides the keyboard after a result is opened; when the activity is gone
            // enableSoftKeyboard returns without doing anything.
            enableSoftKeyboard(false, getActivity(), mEditTextSearch);

        }

        public void onSectionClick(AdapterView<?> adapterView, View view,
                int section, long id) {

        }
    };

    /**
     * Unused coupon count shown in the badge; 0 hides the badge.
     */
    private int mNumberOfCoupons = 0;
    /**
     * View id of the button currently marked selected, saved across recreation; 0 means none.
     */
    private int mSelectedButtonViewId = 0;
    /**
     * One-shot flag passed to FindMyHighlightsFragment on the next Find Highlights click and then
     * reset to false.
     */
    private boolean mShoudLoadDataInFindHighlights = false;
    /**
     * Button clicked last, waiting for onContinue to mark it selected; onCancel leaves it, and the
     * next click overwrites it.
     */
    private View mButtonToFocus = null;
    /**
     * Starts in partial-loading mode until setMenuDisplayType or restoreState changes it.
     */
    private MenuItemDisplayOptions mSelectedMenuOption = MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU;
    /**
     * Registered with Main in initListeners; onContinue moves the selection highlight to the
     * pending button and clears it, so selection follows only a confirmed fragment replace.
     */
    private FragmentReplaceListener mFragmentReplaceSuccessListener = new FragmentReplaceListener() {

        @Override
        public void onContinue() {

            if (mButtonToFocus != null) {
                clearSelectedButton();
                mButtonToFocus.setSelected(true);
                mSelectedButtonViewId = mButtonToFocus.getId();
            }
            mButtonToFocus = null;
        }

        @Override
        public void onCancel() {
        }
    };
    /**
     * A non-empty text runs a search through onMessage; an empty text closes search mode.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence text, int arg1, int arg2, int arg3) {
            Utils.doLog("on text changes " + text.toString());
            if (text.length() > 0) {
                onMessage(text.toString());
            } else {
                // simulateCancelSearch detaches this watcher before clearing the field, so its own
                // setText("") does not call back into this branch.
                simulateCancelSearch();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };

    /**
     * Dispatches by comparing the clicked view against the bound button fields; each button opens
     * its own fragment, dialog or purchase flow.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This guard matters for direct calls such as forceDisplayFindMyHighglits, which
            // bypass the view's own click handling; checkEnabledButton sets the enabled flag.
            if (!v.isEnabled()) {
                return;
            }

            // checkEnabledButton leaves a button unfocusable when it is not available in the
            // current mode; the dialog appears only for anonymous users, so other users see
            // nothing happen.
            if (!v.isFocusable()) {
                // notify user that a login is required to use this option
                tryDisplayLoginRequiredDialog();
                return;
            }
            // select button
            mButtonToFocus = v;
            if (v == mButtonCity) {
                replaceFragment(SelectCityFragmentV2.newInstance(false));
            } else if (v == mButtonFindHiglight) {
                
                replaceFragment(FindMyHighlightsFragment.newInstance(mShoudLoadDataInFindHighlights));
                // Consumed here so only the click that follows forceDisplayFindMyHighglits passes
                // true.
                mShoudLoadDataInFindHighlights = false;
            } else if (v == mButtonRemoveAds) {
                if (getActivity() != null) {
                    BillingManager.startBuyPremiumFlow(getActivity());
                }
            } else if (v == mButtonPreSentMyHiglight) {
                // Presenting a highlight needs a connection; without one the localized no-internet
                // toast is shown and nothing opens.
                if (!Utils.hasActiveNetworkConnection(getActivity())) {
                    Utils.doToast(getActivity(), mNOInternetMessage);
                } else {
                    replaceFragment(EditHighlight.newInstance());
                }
            } else if (v == mButtonMyTours) {
                replaceFragment(MyToursList.newInstance());
            } else if (v == mButtonMyPostcards) {
                replaceFragment(MyPostcardsFragment.newInstance());
            } else if (v == mButtonCoupons) {
                replaceFragment(CouponListFragment.newInstance());
            } else if (v == mButtonFavorites) {
                replaceFragment(FavoritesFragment.newInstance());
            } else if (v == mButtonProfile) {
                tryDisplayProfileFragment();
            } else if (v == mButtonSettings) {
                replaceFragment(SettingsFragment.newInstance());
            } else if (v == mButtonMyDiary) {
                replaceFragment(MyTravelDiary.newInstance());
            } else if (v == mButtonMeetAndDiscuss) {
                tryDisplayMeetAndDiscuss();
            } else if (v == mButtonBlog) {
                tryDisplayBlog();
            } else if (v == mButtonCityManagers) {
                tryDisplayCityManagerDetails();
            } else if (v == mButtonGame) {
                replaceFragment(GameIntroFragment.newInstance());
            } else if (v == mButtonCancelSearch) {
                simulateCancelSearch();
                mEditTextSearch.setText("");
            } else if (v == mEditTextSearch) {
                displaySearchResultsFragment(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated with attachToRoot false; the fragment manager attaches the returned view
        // itself.
        final View v = inflater.inflate(R.layout.fragment_left_menu, container, false);
        mButtonCancelSearch = (Button) v.findViewById(R.id.button_cancel_search);
        mEditTextSearch = (EditText) v.findViewById(R.id.editText_search);
        mButtonCity = (Button) v.findViewById(R.id.slide_menu_curent_city_button);
        mButtonRemoveAds = (Button) v.findViewById(R.id.button_remove_ads);
        mButtonFindHiglight = (Button) v.findViewById(R.id.button_find_highlights);
        mButtonPreSentMyHiglight = (Button) v.findViewById(R.id.button_present_my_highliht);
        mButtonMyTours = (Button) v.findViewById(R.id.button_my_tours);
        mButtonMyPostcards = (Button) v.findViewById(R.id.button_my_postcards);
        mButtonCoupons = (Button) v.findViewById(R.id.button_coupons);
        mButtonFavorites = (Button) v.findViewById(R.id.button_favorites);
        mButtonProfile = (Button) v.findViewById(R.id.button_profile);
        mButtonSettings = (Button) v.findViewById(R.id.button_settings);
        mButtonMyDiary = (Button) v.findViewById(R.id.button_my_diary);
        mFrameLayoutCouponNum = (FrameLayout) v.findViewById(R.id.frameLayout_coupon_num);
        mListView = (PinnedHeaderListView) v.findViewById(R.id.pinnedHeaderListView_search);
        mTextViewEmpty = (TextView) v.findViewById(R.id.textView_search_empty);
        mScrollViewMenu = (ScrollView) v.findViewById(R.id.scrollView_menu_container);
        mFrameLayoutSearch = (FrameLayout) v.findViewById(R.id.linearLayout_search_container);
        mLinearLayoutMenu = (LinearLayout) v.findViewById(R.id.linearLayout_menu_container);
        mButtonMeetAndDiscuss = (Button) v.findViewById(R.id.button_meet_and_discuss);
        mButtonBlog = (Button) v.findViewById(R.id.button_blog);
        mTextViewMenu = (TextView) v.findViewById(R.id.textView_sectioned_header);
        mButtonCityManagers = (Button) v.findViewById(R.id.button_city_managers);
        mButtonGame = (Button) v.findViewById(R.id.button_game);
        mCouponNum = (TextView) v.findViewById(R.id.textView_coupon_num);
        
        // The city button is hidden when the city_screen_enabled bool resource is false.
        if(!getResources().getBoolean(R.bool.city_screen_enabled)){
            mButtonCity.setVisibility(View.GONE);
        }

        // The blog button shows only when the settings value showBlog is true; a missing value
        // counts as false.
        final boolean shouldShowBlog = SettingsLoader.getInstance(getActivity()).getSettingsBoolean("showBlog", false);
        mButtonBlog.setVisibility(shouldShowBlog?View.VISIBLE:View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, so premium status and user type changes made on other screens
        // show up when the menu returns.
        mButtonRemoveAds.setVisibility(Utils.shouldShowBuyPremiumViews()?View.VISIBLE:View.GONE);
        refreshButtons();
    }

    /**
     * Runs after onCreateView, so the button fields are set before listeners are attached and
     * saved state is applied to them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListeners();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * Wires the listeners, registers with Main and reads the initial coupon count; any exception,
     * such as the activity not being a Main, is logged and the remaining steps are skipped.
     */
    private void initListeners() {
        try {
            mButtonCity.setOnClickListener(mOnClickListener);
            mButtonRemoveAds.setOnClickListener(mOnClickListener);
            mButtonFindHiglight.setOnClickListener(mOnClickListener);
            mButtonPreSentMyHiglight.setOnClickListener(mOnClickListener);
            mButtonMyTours.setOnClickListener(mOnClickListener);
            mButtonMyPostcards.setOnClickListener(mOnClickListener);
            mButtonCoupons.setOnClickListener(mOnClickListener);
            mButtonFavorites.setOnClickListener(mOnClickListener);
            mButtonProfile.setOnClickListener(mOnClickListener);
            mButtonSettings.setOnClickListener(mOnClickListener);
            mButtonMyDiary.setOnClickListener(mOnClickListener);
            mButtonMeetAndDiscuss.setOnClickListener(mOnClickListener);
            mButtonBlog.setOnClickListener(mOnClickListener);
            mButtonCityManagers.setOnClickListener(mOnClickListener);
            mButtonGame.setOnClickListener(mOnClickListener);
            mButtonCancelSearch.setOnClickListener(mOnClickListener);
            mEditTextSearch.setOnClickListener(mOnClickListener);
            mEditTextSearch.addTextChangedListener(mTextWatcher);
            // When the field loses focus: with search open and no results, search is closed; with
            // results, only the keyboard is hidden so the list stays; with search closed, the
            // field is reset.
            mEditTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        // cancel button is visible if search fragments are visible
                        final boolean queryExists = (mButtonCancelSearch.getVisibility()==View.VISIBLE);
                        if(queryExists){
                            if(mSearchAdapter == null || mSearchAdapter.getCount()==0){
                                simulateCancelSearch();
                                return;
                            }
                            hideSoftKeyboard(v);
                        }else{
                            simulateCancelSearch();
                        }
                    }
                }
            });

            ((Main) getActivity()).setFragmentReplaceSuccessListener(mFragmentReplaceSuccessListener);

            // Only stores the count; the badge is updated later by displayCouponNum through
            // clearSelectedButton, restoreState or setCouponNum.
            mNumberOfCoupons = Coupon.getUnusedCount(getActivity());

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Opens find my highlights. The button itself is selected by the replacement listener
     * once the fragment has been replaced.
     */
    public void forceDisplayFindMyHighglits(boolean loadData) {
        // Set before the synthetic click so that click hands the value to
        // FindMyHighlightsFragment; the click still obeys the enabled and focusable checks.
        mShoudLoadDataInFindHighlights = loadData;
        mOnClickListener.onClick(mButtonFindHiglight);
    }

    /**
     * Applies localized titles from the plist dictionary and keeps the strings used later for
     * toasts, the city fallback and the search hint; with no dictionary nothing changes.
     */
    @Override
    public void loadViewTitles() {
        NSDictionary dict = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (dict != null) {
            setTitleToView(mButtonRemoveAds,
                    PlistParser.getStringProperty(dict, "settings.button.buy.premium"));
            setTitleToView(mButtonFindHiglight,
                    PlistParser.getStringProperty(dict, "Menu.FindHighlights"));
            setTitleToView(mButtonPreSentMyHiglight,
                    PlistParser.getStringProperty(dict, "Menu.PresentMyHighlight"));
            setTitleToView(mButtonMyTours,
                    PlistParser.getStringProperty(dict, "Menu.MyTours"));
            setTitleToView(mButtonMyPostcards,
                    PlistParser.getStringProperty(dict, "Menu.MyPostcards"));
            setTitleToView(mButtonCoupons,
                    PlistParser.getStringProperty(dict, "Menu.Coupons"));
            setTitleToView(mButtonFavorites,
                    PlistParser.getStringProperty(dict, "Menu.Favorites"));
            setTitleToView(mButtonSettings,
                    PlistParser.getStringProperty(dict, "Menu.Settings"));
            setTitleToView(mButtonMeetAndDiscuss,
                    PlistParser.getStringProperty(dict, "Menu.MeetAndDiscuss"));
            setTitleToView(mButtonBlog, 
                    PlistParser.getStringProperty(dict, "Menu.Blog"));
            setTitleToView(mButtonMyDiary,
                    PlistParser.getStringProperty(dict, "Menu.Diary"));
            setTitleToView(mTextViewMenu, PlistParser.getStringProperty(dict, "Menu.HeaderTitle.Menu"));
            setTitleToView(mButtonCityManagers,
                    PlistParser.getStringProperty(dict, "Menu.CityManagers"));
            setTitleToView(mTextViewEmpty,
                    PlistParser.getStringProperty(dict, "Search.Results.NoResults"));
            setTitleToView(mButtonGame,
                    PlistParser.getStringProperty(dict, "Menu.Game"));
            setTitleToView(mButtonCancelSearch,
                    PlistParser.getStringProperty(dict, "cancel"));
            mChooseCity = PlistParser.getStringProperty(dict, "Menu.ChooseCity");
            setTitleToView(mButtonCity, mChooseCity);
            mMenuSearchInStr = PlistParser.getStringProperty(dict, "Menu.SearchIn");
            mNOInternetMessage = PlistParser.getStringProperty(dict,
                    "Aler.InternetUnavailable");
            mCityManagerNotAvailableStr = PlistParser.getStringProperty(dict, "Menu.CityManager.NotAvailable");

            // Registered users get the Menu.Profile title, anonymous users Settings.LogIn; a
            // failed user lookup keeps false and so shows the login title.
            boolean displayProfileImage = false;
            try {
                displayProfileImage = !User.getUser(getActivity()).getUserType()
                        .equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name());
            } catch (Exception e) {
                Utils.doLogException(e);
            }
            setTitleToView(mButtonProfile, PlistParser.getStringProperty(dict,
                    displayProfileImage ? "Menu.Profile" : "Settings.LogIn"));
        }
    }

    /**
     * Marks the city button selected straight away, without waiting for the replace listener.
     */
    public void selectCityButton() {
        clearSelectedButton();
        mButtonCity.setSelected(true);
        mSelectedButtonViewId = mButtonCity.getId();
    }

    /**
     * Same as selectCityButton, for the Find Highlights button.
     */
    public void selectFindMyHighlightsButton() {
        clearSelectedButton();
        mButtonFindHiglight.setSelected(true);
        mSelectedButtonViewId = mButtonFindHiglight.getId();
    }

    /**
     * Stores the new count and refreshes the badge right away.
     */
    public void setCouponNum(int couponNum) {
        mNumberOfCoupons = couponNum;
        displayCouponNum();
    }

    /**
     * The badge number is always written, but shown only when the count is above 0 and the user
     * may see coupons: an anonymous user only if the coupons button id is in
     * AllwaysVisibleMenuItems. For example, a count of 3 for a registered user shows "3"; a count
     * of 0 hides it.
     */
    private void displayCouponNum() {
        boolean canDisplayCount = true;
        try {
            User u = User.getUser(getActivity());
            if (u.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                canDisplayCount = Constants.AllwaysVisibleMenuItems.contains(mButtonCoupons
                        .getId());
            }
            Utils.doLog("trying to set coupons num: " + mNumberOfCoupons + ", displayed: "
                    + canDisplayCount);
            mCouponNum.setText(Integer.toString(mNumberOfCoupons));
            mFrameLayoutCouponNum.setVisibility((mNumberOfCoupons > 0 && canDisplayCount) ? View.VISIBLE
                    : View.GONE);
        } catch (Exception e) {
            // A failed user lookup ends here and leaves the badge as it was.
            Utils.doLogException(e);
        }
    }

    /**
     * Display current city name on menu item.
     * 
     */
    public void setCityName(City currentCity) {

        // A null city or blank name leaves mCurrentCityName unchanged; with no name ever set, the
        // button falls back to mChooseCity.
        if (currentCity != null && !TextUtils.isEmpty(currentCity.getName())) {
            mCurrentCityName = currentCity.getName();
        }
        mButtonCity.setText(TextUtils.isEmpty(mCurrentCityName) ? mChooseCity : mCurrentCityName);

    }

    @Override
    public void onMessage(String messege) {
        // The query is run first; the layout swap below shows the search list for a non-empty
        // message and the menu for an empty one.
        findAndDisplayData(messege);
        toggleDisplaySearchLayout(messege.length() > 0);
    }

    /**
     * Shows either the button list or the search results; leaving search detaches the adapter so
     * old results are not kept on the list.
     */
    public void toggleDisplaySearchLayout(boolean displaySearchResults) {
        mScrollViewMenu.setVisibility(displaySearchResults ? View.GONE : View.VISIBLE);
        mFrameLayoutSearch.setVisibility(displaySearchResults ? View.VISIBLE : View.GONE);
        if(!displaySearchResults){
            mListView.setAdapter(null);
        }
    }

    /**
     * The Handler is tied to the looper of the calling thread, so the work runs after the current
     * event on that thread rather than in the background; from the text watcher this is the main
     * thread.
     */
    private void findAndDisplayData(final String message) {
        Handler h = new Handler();
        h.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (getActivity() == null) {
                        // Thrown so the catch below logs it and the search is dropped when the
                        // fragment is detached.
                        throw new Exception("Context is null");
                    }

                    // Locale.US keeps lowercasing independent of the device locale, so for example
                    // a Turkish setting cannot change how "I" is lowered.
                    final String msg = message.toLowerCase(Locale.US);
                    final List<Object> list = new ArrayList<Object>();

                    // Both queries are limited by content URIs built from the city id stored in
                    // the city_higlihts_shared_preference file.
                    final int cityId = PreferenceHelper.instance(getActivity()).getIntPreference(
                            "city_higlihts_shared_preference",
                            "selected.city.id");

                    final List<HItem> highlights = HItem.getAllByTitle(getActivity(), msg,
                            HItem.getContentUriByCityId(getActivity(), cityId),
                            HItem.getQualifiedColumnsForList(true));
                    list.addAll(highlights);
                    final List<Coupon> coupons = Coupon.getAllByTitle(getActivity(), msg,
                            Coupon.getContentUriByCityId(getActivity(), cityId),
                            Coupon.getQualifiedColumnsForCouponList(true));
                    // Highlights are added before coupons into one mixed list; the adapter and the
                    // item click listener tell the two types apart.
                    list.addAll(coupons);

                    // update location
                    final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // The GPS last known fix can be null; then the previous mMyLocation is kept,
                    // which may itself be null.
                    final Location myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (myLocation != null) {
                        mMyLocation = myLocation;
                    }

                    // A new adapter is built for each query, so the click listener is set again
                    // along with it.
                    mSearchAdapter = new SearchAdapter(getActivity(), mMyLocation, list);
                    mListView.setAdapter(mSearchAdapter);
                    mListView.setOnItemClickListener(mOnItemClickListener);
                    // The no-results text shows only when the adapter has no rows.
                    mTextViewEmpty.setVisibility(mSearchAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        });

    }

    /**
     * The loop only looks one level deep, so the coupons button is cleared on its own below; the
     * badge is refreshed as well.
     */
    private void clearSelectedButton() {
        for (int i = 0; i < mLinearLayoutMenu.getChildCount(); i++) {
            final View v = mLinearLayoutMenu.getChildAt(i);
            if (v instanceof Button) {
                final Button b = (Button) v;
                b.setSelected(false);
            }
        }
        mButtonCoupons.setSelected(false);
        displayCouponNum();
    }

    /**
     * Builds the meet-and-discuss URL by replacing "%LANG%/" with the locale string plus "/", so
     * ".../%LANG%/forum" with "de" becomes ".../de/forum". Session id is added only for
     * non-anonymous users, country and city ids always, as parallel name and value lists; any
     * failure, such as no stored country or city, is logged and nothing opens.
     */
    private void tryDisplayMeetAndDiscuss() {
        try {

            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            final User currentUser = User.getUser(getActivity());

            if (currentUser != null) {

                final String replacementStr = Utils.getCurrentLocaleStr(getActivity()) + "/";
                final String url = SettingsLoader.getInstance(getActivity())
                        .getSettingsValue("meetAndDiscussUrl")
                        .replace("%LANG%/", replacementStr);

                final ArrayList<String> parameters = new ArrayList<String>();
                final ArrayList<String> parameterValues = new ArrayList<String>();

                if (!currentUser.getUserType().equalsIgnoreCase(Constants.AnonymousUser)) {
                    parameters.add("X-sessionId");
                    parameterValues.add(currentUser.getSessionId());
                }

                parameters.add("X-ChCountryId");
                parameterValues.add(String.valueOf(Country.get(getActivity(),
                        Country.getContentUri(getActivity()), Country.PROJECTION_COUNTRY_LIST)
                        .getCountryId()));
                parameters.add("X-ChCityId");
                parameterValues.add(String.valueOf(City.getCurrentCity(getActivity(),
                        City.PROJECTION_CITY_LIST).getCityId()));

                this.replaceFragment(MeetAndDiscussFragment.newInstance(url, parameters,
                        parameterValues));
            }

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Needs both a locale string and the city's English name, else returns quietly; {language} and
     * {city} in the blogUrl setting are filled in, with the city lowercased, so
     * ".../{language}/{city}" with "en" and "Zurich" gives ".../en/zurich". Headers are added as
     * in tryDisplayMeetAndDiscuss.
     */
    private void tryDisplayBlog() {
        try {

            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            final User currentUser = User.getUser(getActivity());
            final City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);

            if (currentUser != null && currentCity != null) {
                final String languageStr = Utils.getCurrentLocaleStr(getActivity());
                final String cityStr = currentCity.getNameEn();

                if (TextUtils.isEmpty(languageStr) || TextUtils.isEmpty(cityStr)) {
                    return;
                }

                final String url = SettingsLoader.getInstance(getActivity())
                        .getSettingsValue("blogUrl")
                        .replace("{language}", languageStr)
                        .replace("{city}", cityStr.toLowerCase());

                final ArrayList<String> parameters = new ArrayList<String>();
                final ArrayList<String> parameterValues = new ArrayList<String>();

                if (!currentUser.getUserType().equalsIgnoreCase(Constants.AnonymousUser)) {
                    parameters.add("X-sessionId");
                    parameterValues.add(currentUser.getSessionId());
                }

                parameters.add("X-ChCountryId");
                parameterValues.add(String.valueOf(Country.get(getActivity(),
                        Country.getContentUri(getActivity()),
                        Country.PROJECTION_COUNTRY_LIST).getCountryId()));
                parameters.add("X-ChCityId");
                parameterValues.add(String.valueOf(City.getCurrentCity(getActivity(),
                        City.PROJECTION_CITY_LIST).getCityId()));

                this.replaceFragment(BlogFragment.newInstance(url, parameters, parameterValues));
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Anonymous users get the login confirmation dialog instead of the profile; a null user does
     * nothing.
     */
    private void tryDisplayProfileFragment() {
        try {

            if (getActivity() == null) {
                throw new Exception("Context is null");
            }
            final User currentUser = User.getUser(getActivity());
            if (currentUser != null) {
                if (User.getUser(getActivity()).getUserType()
                        .equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                    // get login
                    FragmentUtils.displayLoginConfirmationDialog(getActivity());
                } else {
                    replaceFragment(ProfileFragment.newInstance());
                }
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Only stores the mode; button states follow it at the next refreshButtons call. Entering
     * partial-loading mode also zeroes and hides the coupon badge.
     */
    public void setMenuDisplayType(MenuItemDisplayOptions selectedOption) {
        mSelectedMenuOption = selectedOption;
        if (selectedOption == MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU) {
            mNumberOfCoupons = 0;
            displayCouponNum();
        }
    }

    public void refreshButtons() {
        // The text color state list is read from the bg_slide_menu_item XML resource, so enabled
        // buttons keep their normal colors for each state.
        final XmlResourceParser xrp = getResources()
                .getXml(R.drawable.bg_slide_menu_item);
        try {
            final ColorStateList csl = ColorStateList.createFromXml(
                    getResources(), xrp);
            for (int i = 0; i < mLinearLayoutMenu.getChildCount(); i++) {
                View v = mLinearLayoutMenu.getChildAt(i);
                if (v instanceof MenuButton) {
                    checkEnabledButton((MenuButton) v, csl);
                }
            }
            
            // The coupons button is handled on its own because the loop above sees only direct
            // children; if it is not a MenuButton, the cast throws and the catch logs it.
            checkEnabledButton((MenuButton)mButtonCoupons, csl);
            

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Derives three flags: in the two loading modes all three come from one id set, so a button
     * outside it ends up disabled, unfocusable and greyed, and clicks on it are ignored. In the
     * user-type mode buttons stay enabled, but for anonymous users those outside
     * AllwaysVisibleMenuItems become unfocusable and greyed, so a click shows the login dialog.
     */
    private void checkEnabledButton(final MenuButton btn, ColorStateList csl) {

        boolean enableButton;
        boolean enableFocus;
        boolean fullyEnableButton = true;
        // Only the default branch uses the user; a missing user there throws, and refreshButtons
        // catches it.
        User u = User.getUser(getActivity());
        switch (mSelectedMenuOption) {
        case DISPLAY_ONLY_SELECT_CITY:
            enableFocus = enableButton = fullyEnableButton = Constants.FirstTimeLoadedMenuItems
                    .contains(btn.getId());
            break;
        case DISPLAY_PARTIAL_LOADING_MENU:
            enableFocus = enableButton = fullyEnableButton = Constants.DataLoadingMenuItems
                    .contains(btn.getId());
            break;
        default:
            enableButton = true;
            if (u.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                enableFocus = Constants.AllwaysVisibleMenuItems.contains(btn.getId());
            } else {
                enableFocus = true;
            }
            break;
        }

        if (enableFocus && enableButton) {
            btn.setTextColor(csl);
            btn.setTemporaryDisabled(false);
        } else {
            btn.setTemporaryDisabled(true);
            btn.setTextColor(getResources().getColor(R.color.slide_menu_item_text_disabled));
        }

        // onClick reads focusability to tell which buttons lead to the login dialog.
        btn.setFocusable((enableFocus && enableButton) ? true : false);
        // Only the loading modes can set this to false; in the user-type mode every button stays
        // enabled.
        btn.setEnabled(fullyEnableButton);
    }

    @Override
    protected void onLocationFound(Location location) {
        // Kept for the next search and passed to a live adapter so current results get the new
        // position.
        mMyLocation = location;
        if (mSearchAdapter != null) {
            mSearchAdapter.setLocation(location);
        }
    }

    /**
     * Shows the login-required dialog only for anonymous users; for others the click does nothing.
     */
    private void tryDisplayLoginRequiredDialog() {
        try {
            if (User.getUser(getActivity()).getUserType()
                    .equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {

                // get login
                FragmentUtils.displayLoginRequiredDialog(getActivity());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Opens the details of the current city's city manager, or shows a message if none is available.
     */
    private void tryDisplayCityManagerDetails() {
	// Posted with a 1 ms delay so it runs after the current click handling; the activity is
	// checked again because the fragment may have been detached by then.
	new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null) {
                    return;
                }
                // A null result means no city manager is stored for the current city, so a toast
                // is shown instead of the details.
                final CityManager currentCityManager = CityManager.getCurrentCityManager(getActivity(), CityManager.PROJECTION_ALL_DATA);
                if (currentCityManager != null) {
                    final Uri contentUri = CityManager.getContentUriByCityManagerId(getActivity(), currentCityManager.getId());
                    replaceFragment(CityManagerDetailsFragment.newInstance(contentUri));
                } else {
                    // no data for this city manager has been downloaded or it does not exist for chosen city.
                    // we will still have to notify the user
                    Utils.doToast(getActivity(), mCityManagerNotAvailableStr);
                }
            }
        }, 1);
    }

    /**
     * Stores the selection, city name, coupon count and display mode for restoreState.
     */
    private void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        outState.putInt(KEY_SELECTED_VIEW_ID, mSelectedButtonViewId);
        outState.putString(KEY_CURRENT_CITY_NAME, mCurrentCityName);
        outState.putInt(KEY_NUMBER_OF_COUPONS, mNumberOfCoupons);
        outState.putInt(KEY_NUMBER_OF_COUPONS, mNumberOfCoupons);
        outState.putSerializable(KEY_DISPLAY_OPTION, mSelectedMenuOption);
    }

    /**
     * Runs from onActivityCreated, after the view exists: it reselects the saved button by id,
     * restores the city text and badge, and restores the display mode last.
     */
    private void restoreState(Bundle savedState) {
        if (savedState == null) {
            return;
        }
        try {
            mSelectedButtonViewId = savedState.getInt(KEY_SELECTED_VIEW_ID);
            mCurrentCityName = savedState.getString(KEY_CURRENT_CITY_NAME);
            mNumberOfCoupons = savedState.getInt(KEY_NUMBER_OF_COUPONS);

            // 0 is the default when nothing was selected, so no view is looked up then.
            if (mSelectedButtonViewId != 0) {
                getView().findViewById(mSelectedButtonViewId).setSelected(true);
            }

            mButtonCity.setText(TextUtils.isEmpty(mCurrentCityName) ? mChooseCity: mCurrentCityName);
            displayCouponNum();

            mSelectedMenuOption = (MenuItemDisplayOptions) savedState
                    .getSerializable(KEY_DISPLAY_OPTION);

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds; location
     * listening starts here as well.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            getActivity().startService(new Intent(getActivity(), DataLoadingService.class));
            getActivity().bindService(new Intent(getActivity(), DataLoadingService.class), mDataDownloaderConnection, Context.BIND_AUTO_CREATE);
            initLocationManagerListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        try {
            // The flag turns true only in onServiceConnected, so a stop that arrives before the
            // connection callback skips unbinding.
            if (mIsDataServiceBound) {
                getActivity().unbindService(mDataDownloaderConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if city data is in progress.
     * @return TRUE if service is running and city data is in progress.
     */
    private boolean isCityDataInProgress() {
        return mDataService != null && mDataService.isDownloadCityDataInProgress();
    }

    /**
     * The watcher is detached while the text is cleared because its empty-text branch calls this
     * method, which would loop back; search mode and the keyboard are then closed.
     */
    private void simulateCancelSearch() {
        
        mEditTextSearch.removeTextChangedListener(mTextWatcher);
        mEditTextSearch.setText("");
        mEditTextSearch.addTextChangedListener(mTextWatcher);
        displaySearchResultsFragment(false);
        enableSoftKeyboard(false, getActivity(), mEditTextSearch);
    }

    /**
     * Switches layouts and the cancel button together, which is how the focus listener detects
     * search mode.
     */
    private void displaySearchResultsFragment(boolean displaySearchResults) {
        toggleDisplaySearchLayout(displaySearchResults);
        mButtonCancelSearch.setVisibility(displaySearchResults?View.VISIBLE:View.GONE);
        mEditTextSearch.setFocusable(true);
        // While search is closed the field cannot take focus by touch, so a tap is delivered as a
        // click and goes through mOnClickListener to open search mode.
        mEditTextSearch.setFocusableInTouchMode(displaySearchResults);
        if(displaySearchResults){
            mEditTextSearch.requestFocus();
        }
        enableSoftKeyboard(displaySearchResults, getActivity(), mEditTextSearch);
    }
    
    /**
     * Posted so it runs after the current focus and layout changes; showing toggles the soft input
     * with SHOW_FORCED, hiding uses the window token of the given view, and a null activity does
     * nothing.
     */
    public void enableSoftKeyboard(final boolean enabled, final FragmentActivity c,
            final View v) {
        if (c == null) {
            return;
        }
        Handler h = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                final InputMethodManager imm = (InputMethodManager) c
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (enabled) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        };
        h.post(r);
    }

    /**
     * Builds a hint such as "Search in Zurich..." from the localized prefix and the given city
     * name.
     */
    public void displaySearchHintText(String currentCityName) {
        try {
            mEditTextSearch.setHint(mMenuSearchInStr + " " + currentCityName + "...");
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }
}

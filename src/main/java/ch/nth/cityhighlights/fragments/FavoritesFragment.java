/*
 * Shows the user's favorite highlights, coupons and saved locations for the selected city, either
 * as lists or as markers on a map, with three tabs choosing the kind of item and menu items
 * switching between list and map and toggling edit mode. Once the map is prepared, the fragment
 * asks the bound data service to download favorite groups, and each service message then calls
 * displayData. displayData switches the layouts, loads an ad and starts DisplayDataTask, which
 * reads the selected tab's data from content providers in the background and then builds adapters
 * or markers on the UI thread. The marker maps tie each marker to the items grouped under it, so
 * marker and info window clicks can open detail screens or choice dialogs. Deletes, group creation
 * and location edits go through FragmentUtils requests, and their callbacks either drop the row
 * from its adapter or run displayData again.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.CouponsListAdapter;
import ch.nth.cityhighlights.adapters.FavoriteGroupsAdapter;
import ch.nth.cityhighlights.adapters.FavoriteLocationAdapter;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.adapters.InfoWindowFavoriteLocationsAdapter;
import ch.nth.cityhighlights.adapters.InfoWindowHighlightsAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.HighlightGroupHolder;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.coupon.Coupons;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.locations.FavoriteLocations;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.DialogUtils;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.TypefaceSegmentedControlButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.commonsware.cwac.merge.MergeAdapter;
import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The mParsed and group list fields hold the results of the latest DisplayDataTask. The three
 * marker maps are rebuilt on every map render. The adapters are recreated on every list render, so
 * references to an older adapter go stale after displayData.
 */
public class FavoritesFragment extends BaseMapViewFragment {
    /**
     * Joins the section header views with the group and highlight adapters for the highlights tab.
     * setHighlightList replaces it on every rebuild, and the item click listener resolves
     * positions against the current instance, so header rows count as positions too.
     */
    private MergeAdapter mMergeAdapter = new MergeAdapter();
    private TypefaceSegmentedControlButton mHighlightsTab;
    private TypefaceSegmentedControlButton mCouponsTab;
    private TypefaceSegmentedControlButton mLocationsTab;
    private LinearLayout mContainerList;
    private FrameLayout mContainerMap;
    private FrameLayout mFrameAdContainerMap;
    private FrameLayout mFrameAdContainerList;
    /**
     * Decides which tab's data the task loads and how list and marker clicks are routed. It can be
     * preset through the newInstance arguments and is changed by the tab listener.
     */
    private FavoriteDisplayOptions mSelectedDisplayOption = FavoriteDisplayOptions.HIGHLIGHTS;
    /**
     * True shows the lists and false shows the map. The menu item flips it, and it also chooses
     * which ad container loadAd fills.
     */
    private boolean mSelectedDisplayList = true;
    /**
     * Passed to the list adapters when they are built, and while true the item click listener
     * ignores taps. Toggled by editFavorites.
     */
    private boolean mEditModeEnabled = false;
    /**
     * Only the list tied to the selected tab is refilled by the background task. The others are
     * reset to new empty lists before each load.
     */
    private List<HItem> mTopTenHighlights = new ArrayList<>();
    private List<HItem> mParsedHighlightFavorites = new ArrayList<>();
    private List<HFavoritesGroup> mPersonalFavoritesGroups = new ArrayList<>();
    private List<HFavoritesGroup> mCityManagersFavoritesGroups = new ArrayList<>();
    private List<Coupon> mParsedCouponFavorites = new ArrayList<>();
    private List<FavoriteLocation> mParsedLocationFavorites = new ArrayList<>();
    private HighlightListAdapter mHighlightListAdapter;
    private FavoriteLocationAdapter mLocationsListAdapter;
    private CouponsListAdapter mCouponsListAdapter;
    /**
     * Key is a map marker and value is the group of highlights placed at that marker. All three
     * maps are cleared together with the map before markers are re-added, so a marker from an
     * earlier render no longer has an entry.
     */
    private HashMap<Marker, HItems> mHighlightMarkers = new HashMap<>();
    private HashMap<Marker, HItems> mCouponMarkers = new HashMap<>();
    private HashMap<Marker, FavoriteLocations> mLocationMarkers = new HashMap<>();
    /**
     * Last position passed to onLocationFound. It stays null until the first fix, and the adapters
     * and dialogs receive it as is.
     */
    private Location mMyLocation;
    private ListView mListViewCityManagerHighlights;
    private DragSortController mDragSortController;
    private DragSortListView mDragSortListView;
    /**
     * Saved instance state kept from onCreate so that onCreateView can pass it to initMapView.
     */
    private Bundle mBundle;
    private FrameLayout mFrameLayoutBlackRectangleBlocker;
    private RadioGroup mRadioGroupTabs;
    private ImageButton mImageButtonChangeMapType;
    private Button mButtonAddLocation;
    private EditText mEditTextQuery;
    private FavoriteGroupsAdapter mPersonalFavoriteGroupsAdapter;
    private FavoriteGroupsAdapter mCityManagersFavoriteGroupsAdapter;
    private HighlightListAdapter mTopTenListAdapter;
    /**
     * Billing details keyed by the city manager group token. The billing callback replaces it with
     * a new map, or null when the response is not OK. The item click listener reads it to work out
     * the "sold separately" flag and the price.
     */
    private Map<String, SkuDetails> mCityManagersFavoritesSkuDetails;
    /**
     * This and the following strings come from the localization dictionary in loadViewTitles. They
     * stay null when that dictionary is unavailable.
     */
    private String mMyFavoritestSectionStr;
    private String mTopTenSectionStr;
    private String mCityManagersSectionStr;
    private String mFavoriteHighlightsNoData;
    private String mEditStr;
    private String mDoneStr;
    private String mMapStr;
    private String mListStr;
    private String mGeneralCloseText;
    private String mFavoritesPersonalTitle;
    private String mFavoritesPersonalSubtitle;
    private String mFavoritesPersonalNoData;
    private String mFavoritesPersonalCreateGroup;
    private String mFavoritesCityManagerTitle;
    private String mFavoritesCityManagerSubtitle;
    private String mFavoritesCityManagerNoData;
    private String mFavoritesNoHighlightsAlertTitle;
    private String mFavoritesNoHighlightsAlertMessage;
    private String mMultipleHighlightsTitle;
    private String mMultipleCouponsTitle;
    private String mMultipleLocationsTitle;

    /* listeners */

    private View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.controlButton_FavHighlights:
                    mSelectedDisplayOption = FavoriteDisplayOptions.HIGHLIGHTS;
                    mRadioGroupTabs.check(R.id.controlButton_FavHighlights);
                    break;
                case R.id.controlButton_FavCoupons:
                    mSelectedDisplayOption = FavoriteDisplayOptions.COUPONS;
                    mRadioGroupTabs.check(R.id.controlButton_FavCoupons);
                    break;
                case R.id.controlButton_FavLocations:
                    mSelectedDisplayOption = FavoriteDisplayOptions.LOCATIONS;
                    mRadioGroupTabs.check(R.id.controlButton_FavLocations);
                    break;
                default:
                    mSelectedDisplayOption = FavoriteDisplayOptions.HIGHLIGHTS;
                    mRadioGroupTabs.check(R.id.controlButton_FavHighlights);
                    break;
            }

            // Runs even when the same tab is tapped again, which reloads the data and rebuilds the
            // views.
            displayData();
        }
    };
    /**
     * The first tap on a marker only opens its info window and consumes the event. A tap on a
     * marker whose window is already open shows the choice dialog for its group. On the locations
     * tab the event is not consumed, so the map's default marker handling applies.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // if info win is not displayed, do that
            if (!marker.isInfoWindowShown()) {
                marker.showInfoWindow();
                return true;
            }

            switch (mSelectedDisplayOption) {
                case COUPONS:
                    // The lookup uses the coupon map because each tab fills only its own marker
                    // map during rendering.
                    HItems cHighlightEntry = mCouponMarkers.get(marker);
                    // The coupon call passes the flags in the opposite order to the highlights
                    // call below, and each uses its own dialog title.
                    displayPoiListDialog(cHighlightEntry, false,
                            mMyLocation, mMultipleCouponsTitle, true);
                    return true;
                case HIGHLIGHTS:
                    HItems hHighlightEntry = mHighlightMarkers.get(marker);
                    displayPoiListDialog(hHighlightEntry, true,
                            mMyLocation, mMultipleHighlightsTitle, false);
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * On screens where the tablet resource flag is set, a coupon or highlight info window opens
     * the details of the group's first item straight away; on other screens it shows the group's
     * choice dialog. Location info windows always show the location dialog. A missing activity and
     * any other failure are only logged.
     */
    private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }

                switch (mSelectedDisplayOption) {
                    case COUPONS:
                        HItems cListData = mCouponMarkers.get(marker);
                        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
                            // Only index 0 of the group is used, so a marker standing for three
                            // coupons opens the details of the first of them.
                            Uri couponContentUri = Coupon.getCouponWithCouponIdUri(getActivity(), cListData.getData().get(0).getCoupon().getCouponId());
                            replaceFragment(CouponDetailsFragment.newInstance(couponContentUri), false);
                        } else {
                            displayPoiListDialog(cListData, false, mMyLocation, mMultipleCouponsTitle, true);
                        }
                        break;
                    case HIGHLIGHTS:
                        HItems hListData = mHighlightMarkers.get(marker);
                        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
                            Uri highlightUri = HItem.getContentUriForHighlightId(getActivity(), hListData.getData().get(0).getHighlightId());
                            replaceFragment(HighlightDetailsFragment.newInstance(highlightUri), false);
                        } else {
                            displayPoiListDialog(hListData, true, mMyLocation, mMultipleHighlightsTitle, false);
                        }
                        break;
                    case LOCATIONS:
                        FavoriteLocations flListData = mLocationMarkers.get(marker);
                        displayFavoriteLocationsListDialog(flListData, mMyLocation, mMultipleLocationsTitle);
                        break;
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };
    /**
     * Handles taps on both lists. The merge adapter branch serves the highlights tab, where header
     * and empty-state rows are neither HItem nor HFavoritesGroup and so do nothing. The other
     * branch serves the drag-sort list used by the coupons and locations tabs.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode the rows only show their delete controls, so taps must not navigate
            // away.
            if (mEditModeEnabled == true) {
                return;
            }

            if (getActivity() == null) return;

            if (parent.getAdapter() instanceof MergeAdapter) {
                Object item = mMergeAdapter.getItem(position);

                if (item instanceof HItem) {
                    HItem clickedHighlight = (HItem) item;

                    Uri highlightUri = HItem.getContentUriForHighlightId(getActivity(), clickedHighlight.getHighlightId());

                    replaceFragment(HighlightDetailsFragment.newInstance(highlightUri), false);
                } else if (item instanceof HFavoritesGroup) {
                    HFavoritesGroup mClickedFavoritesGroup = (HFavoritesGroup) item;
                    // An empty group shows an alert instead of opening an empty detail screen.
                    if (mClickedFavoritesGroup.getHighlights().isEmpty()) {
                        DialogUtils.showAlertDialog(getActivity(), mFavoritesNoHighlightsAlertTitle, mFavoritesNoHighlightsAlertMessage, mGeneralCloseText);
                        return;
                    }

                    Uri favoritesGroupUri = HFavoritesGroup.getDetailsContentUri(getActivity(), mClickedFavoritesGroup.getId());
                    String fgSku = mClickedFavoritesGroup.getToken();
                    // True only when billing details exist and the group's token has no entry.
                    // When the map is null the flag is false. Example: map holding key "a", token
                    // "b", gives true; token "a" gives false.
                    boolean fgSoldSeperately = mCityManagersFavoritesSkuDetails != null && !mCityManagersFavoritesSkuDetails.containsKey(fgSku);
                    // Uses the billing price only when the group is not sold separately and the
                    // entry has a non-empty price. Every other case passes an empty string, e.g.
                    // token "b" above gives "".
                    String fgPrice = (!fgSoldSeperately && mCityManagersFavoritesSkuDetails != null && mCityManagersFavoritesSkuDetails.get(fgSku) != null && !TextUtils.isEmpty(mCityManagersFavoritesSkuDetails.get(fgSku).getPrice()) ? mCityManagersFavoritesSkuDetails.get(fgSku).getPrice() : "");

                    replaceFragment(GroupFavoritesFragment.newInstance(favoritesGroupUri, fgSoldSeperately, fgPrice), false);
                }
            } else {
                // The position is used directly as an index into the list behind the drag-sort
                // adapter. That list is only visible on the coupons and locations tabs.
                switch (mSelectedDisplayOption) {
                    case LOCATIONS:
                        // Opens the location editor pre-filled with the tapped location, so the
                        // edit updates that object.
                        createUpdateFavoriteLocation(mParsedLocationFavorites.get(position));
                        break;
                    default:
                        // Any tab other than locations reaches here, and the code reads the coupon
                        // adapter at that position.
                        Coupon clickedCoupon = mCouponsListAdapter.getItem(position);
                        Uri couponUri = Coupon.getCouponWithCouponIdUri(getActivity(), clickedCoupon.getCouponId());
                        replaceFragment(CouponDetailsFragment.newInstance(couponUri), false);
                        break;
                }
            }
        }
    };

    /**
     * Removes a coupon favorite from the drag-sort list. Progress is shown until the request
     * returns. On success and on error alike the row is dropped locally, and removeFavoritFromList
     * hides the progress again. If the request cannot be started, the catch block hides the
     * progress.
     */
    private DragSortListView.RemoveListener onRemoveCoupon = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }

                doShowProgressLayout(true);

                // The coupon is captured before the request so that the callback removes the same
                // object even if the adapter has changed meanwhile.
                final Coupon c = mCouponsListAdapter.getItem(which);
                FragmentUtils.genericCouponFavoriteRequestor(getActivity(), c.getCouponId(), false, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        removeFavoritFromList(c);
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing coupon fav");
                        removeFavoritFromList(c);
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
                doShowProgressLayout(false);
            }
        }
    };
    /**
     * Removes a highlight from favorites. The row's position is read from the button's tag, and a
     * button without a tag is ignored. The progress layout stays on until the callback runs
     * removeFavoritFromList, which happens on both outcomes.
     */
    private View.OnClickListener mOnDeleteHighlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null)
                return;

            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }

                doShowProgressLayout(true);
                // The tag holds the position as text. A non-numeric tag throws, and the catch
                // block then hides the progress.
                final int position = Integer.valueOf(v.getTag().toString());
                final HItem h = mHighlightListAdapter.getItem(position);
                // Sends the current rating back along with the request, cast to int, so a rating
                // of 3.7 goes out as 3.
                FragmentUtils.genericHighlightInfoValuesRequestor(getActivity(), h.getHighlightId(), false, (int) h.getRate(), new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        removeFavoritFromList(h);
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing highgliht fav");
                        removeFavoritFromList(h);
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
                doShowProgressLayout(false);
            }
        }
    };
    /**
     * One listener serves two buttons, told apart by identity. The map-type button flips between
     * normal and satellite, stores true when switching to satellite and false when switching to
     * normal, and toggles its own selected state. A map in any other type goes to normal.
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
            } else if (v == mButtonAddLocation) {
                // Adding a location needs a logged-in user. Otherwise the login dialog is offered,
                // which only anonymous users get.
                if (Utils.isUserLoggedIn(getActivity())) {
                    createUpdateFavoriteLocation(null);
                } else {
                    tryDisplayLoginRequiredDialog();
                }
            }
        }
    };
    /**
     * Deletes a favorite location. The row leaves the adapter before the request is sent, and the
     * callbacks only log, so a failed request does not bring the row back.
     */
    private View.OnClickListener mOnDeleteLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null)
                return;

            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }

                final int position = Integer.valueOf(v.getTag().toString());
                // The position comes from the delete button's tag, as in the highlight delete
                // handler, and a non-numeric tag ends in the catch block.
                final FavoriteLocation fLocationItem = mLocationsListAdapter.getItem(position);

                mLocationsListAdapter.remove(fLocationItem);
                FragmentUtils.removeFavoriteLocation(getActivity(), fLocationItem, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        Utils.doLog(" succcess while removing favorite location ");
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing favorite location ");
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };
    /**
     * Deletes a personal favorites group. The group is removed from the adapter before the
     * request, and neither callback restores it or refreshes the list.
     */
    private FavoriteGroupsAdapter.OnDeleteClickListener mOnDeleteFavoriteGroupClickListener = new FavoriteGroupsAdapter.OnDeleteClickListener() {
        @Override
        public void onDeleteClick(int position) {
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }
                final HFavoritesGroup fgItem = mPersonalFavoriteGroupsAdapter.getItem(position);
                mPersonalFavoriteGroupsAdapter.remove(fgItem);
                FragmentUtils.removeFavoritesGroup(getActivity(), fgItem, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        Utils.doLog("success while removing group favorite");
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing group favorite");
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    /**
     * The keyboard's Done action on the group name field creates a personal group, or offers the
     * login dialog to anonymous users. Done is always consumed; any other action returns false so
     * the editor keeps its default handling.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

    /**
     * Loads the favorites for the selected tab and city in the background, then renders them on
     * the UI thread as lists or markers. It holds the activity it was created with and writes the
     * fragment's fields directly.
     */
    class DisplayDataTask extends AsyncTask<Void, Void, Void> {

        private Activity mContext;

        public DisplayDataTask(Activity context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mContext == null) {
                    throw new Exception("Context is null");
                }

                /* get data according to user selection */

                int selectedCityId = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

                // The lists of the other tabs are emptied, so only the selected tab has data. The
                // two group lists are not cleared and keep their last values. New lists are made
                // rather than clearing the ones the shown adapter holds, which this background
                // thread must not change under the list view.
                mTopTenHighlights = new ArrayList<>();
                mParsedHighlightFavorites = new ArrayList<>();
                mParsedCouponFavorites = new ArrayList<>();
                mParsedLocationFavorites = new ArrayList<>();
                // Coupons and locations each load one list. Any other option loads the top ten,
                // the favorite highlights and both group lists.
                switch (mSelectedDisplayOption) {
                    case COUPONS:
                        // Passed to the column selection for the coupon query. getActiveCoupons
                        // then filters the favorites before they are kept.
                        final boolean onlyWithGeoFences = true;
                        final List<Coupon> mCouponFavorites = Coupon.getAllFavorites(mContext, true, Coupon.getContentUriByCityId(getActivity(), selectedCityId), Coupon.getQualifiedColumnsForCouponList(onlyWithGeoFences));
                        mParsedCouponFavorites = Coupons.getActiveCoupons(mCouponFavorites);
                        break;
                    case LOCATIONS:
                        mParsedLocationFavorites = FavoriteLocation.getAllActive(mContext, FavoriteLocation.PROJECTION_LIST);
                        // sort data, newest first
                        Collections.sort(mParsedLocationFavorites, new Comparator<FavoriteLocation>() {
                            @Override
                            public int compare(FavoriteLocation lhs, FavoriteLocation rhs) {
                                if (lhs.getTimeCreated() != null && rhs.getTimeCreated() == null) {
                                    return -1;
                                } else if (lhs.getTimeCreated() == null && rhs.getTimeCreated() != null) {
                                    return 1;
                                } else if (lhs.getTimeCreated() != null && rhs.getTimeCreated() != null) {
                                    return rhs.getTimeCreated().compareTo(lhs.getTimeCreated());
                                }

                                return 0;
                            }
                        });
                        break;
                    default:
                        mTopTenHighlights = HItem.getTopTen(mContext, HItem.getContentUriByCityId(getActivity(), selectedCityId), HItem.getQualifiedColumnsForList(true));
                        mParsedHighlightFavorites = HItem.getAllFavorites(mContext, true, HItem.getContentUriByCityId(getActivity(), selectedCityId), HItem.getQualifiedColumnsForList(true));
                        mPersonalFavoritesGroups = HFavoritesGroup.getAllPersonal(mContext, HFavoritesGroup.getContentUriByCityId(mContext, selectedCityId), HFavoritesGroup.getQualifiedColumnsForList());
                        mCityManagersFavoritesGroups = HFavoritesGroup.getAllCityManagers(mContext, HFavoritesGroup.getContentUriByCityId(mContext, selectedCityId), HFavoritesGroup.getQualifiedColumnsForList());
                        break;
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The task may finish after the fragment has lost its activity, so rendering needs the
            // context held by the task.
            if (mContext == null) return;

            if (mSelectedDisplayList == true) {
                switch (mSelectedDisplayOption) {
                    case COUPONS:

                        // set transparent background
                        mDragSortListView.setSelector(R.drawable.bg_transparent_shape);

                        setCouponsList(mContext);
                        break;
                    case LOCATIONS:
                        setFavoriteLocationsList(mContext);
                        break;
                    default:
                        // The personal groups adapter must exist before the price lookup, because
                        // its callback ends in setHighlightList, which reads that adapter's count.
                        setPersonalFavoritesList(mContext);
                        // Building the highlights list finishes asynchronously when billing
                        // responds. Without tokens it finishes right away.
                        getCityManagersFavoritesPrices(mContext);
                        break;
                }
            } else {
                // Clears old markers and every marker map before the new ones are added, so clicks
                // never resolve to items from an earlier tab or load.
                mMap.clear();
                mHighlightMarkers.clear();
                mCouponMarkers.clear();
                mLocationMarkers.clear();
                switch (mSelectedDisplayOption) {
                    case COUPONS:
                        // group the coupons by position
                        List<HItems> groupedCoupons = HighlightGroupHolder.instance().sortCouponHighlights(mContext, mParsedCouponFavorites);
                        for (HItems cItemEntry : groupedCoupons) {
                            addHighlightMarker(cItemEntry, false);
                        }

                        mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(mContext, mCouponMarkers, false));
                        break;
                    case LOCATIONS:
                        List<FavoriteLocations> groupedLocations = FavoriteLocation.sortFavoriteLocations(mParsedLocationFavorites);
                        for (FavoriteLocations favLocItem : groupedLocations) {
                            addFavoriteLocationMarker(favLocItem);
                        }

                        mMap.setInfoWindowAdapter(new InfoWindowFavoriteLocationsAdapter(mContext, mLocationMarkers));
                        break;
                    default:
                        // The highlights map shows the highlights inside the personal groups, not
                        // the favorites list loaded by the task. getActivity is checked because
                        // getHighlightList needs a live activity.
                        List<HItem> allPersonalGroupHighlights = new ArrayList<>();
                        if (getActivity() != null) {
                            for (HFavoritesGroup currentPersonalFavoritesGroup : mPersonalFavoritesGroups) {
                                allPersonalGroupHighlights.addAll(currentPersonalFavoritesGroup.getHighlightList(getActivity()));
                            }
                        }

                        // A highlight that sits in two groups would otherwise get two markers at
                        // one spot.
                        List<HItem> nonDuplicatePersonalGroupHighlights = getNonDuplicateHighlights(allPersonalGroupHighlights);

                        List<HItems> groupedHighlights = HighlightGroupHolder.instance().sortHighlights(nonDuplicatePersonalGroupHighlights);
                        for (HItems hItemEntry : groupedHighlights) {
                            addHighlightMarker(hItemEntry, true);
                        }
                        mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(mContext, mHighlightMarkers, true));
                        break;
                }

                // Runs after every map render, whatever the tab.
                zoomMapToLastSavedLocation(mMap);
            }
        }

    }

    /* constructors */

    public FavoritesFragment() {
    }

    /**
     * Without arguments the fragment keeps the default highlights tab, and backstackRemove is
     * applied here instead of from a bundle.
     */
    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.backstackRemove();
        return fragment;
    }

    /**
     * The tab travels as the enum name, which onCreate turns back into the option with valueOf.
     */
    public static FavoritesFragment newInstance(FavoriteDisplayOptions selectedTabOption, boolean removeFromBackstack) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString("selected.tab.option.index", selectedTabOption.name());
        args.putBoolean("backstack.remove", removeFromBackstack);
        fragment.setArguments(args);
        return fragment;
    }

    /* overridden methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onCreateView, which hands it to the map view's initialisation.
        mBundle = savedInstanceState;
        Bundle args = getArguments();
        if (args != null) {
            // These keys are only written by the two-argument newInstance.
            mSelectedDisplayOption = FavoriteDisplayOptions.valueOf(args.getString("selected.tab.option.index"));
            mBackstackRemove = args.getBoolean("backstack.remove");
        }
        // Needed so that onCreateOptionsMenu is called and the list/map, edit and info items
        // appear.
        setHasOptionsMenu(true);
        Utils.sendGAScreenView(getActivity(), "Favorites");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        mFrameLayoutBlackRectangleBlocker = (FrameLayout) rootView.findViewById(R.id.frameLayout_black_rectangle_blocker);

        mHighlightsTab = (TypefaceSegmentedControlButton) rootView.findViewById(R.id.controlButton_FavHighlights);
        mCouponsTab = (TypefaceSegmentedControlButton) rootView.findViewById(R.id.controlButton_FavCoupons);
        mLocationsTab = (TypefaceSegmentedControlButton) rootView.findViewById(R.id.controlButton_FavLocations);
        mHighlightsTab.setOnClickListener(mTabOnClickListener);
        mCouponsTab.setOnClickListener(mTabOnClickListener);
        mLocationsTab.setOnClickListener(mTabOnClickListener);

        mRadioGroupTabs = (RadioGroup) rootView.findViewById(R.id.radioGroup_favorites);
        // Marks the tab for the option preset in onCreate. COUPONS ends up in the last branch.
        if (mSelectedDisplayOption == FavoriteDisplayOptions.HIGHLIGHTS) {
            mRadioGroupTabs.check(R.id.controlButton_FavHighlights);
        } else if (mSelectedDisplayOption == FavoriteDisplayOptions.LOCATIONS) {
            mRadioGroupTabs.check(R.id.controlButton_FavLocations);
        } else {
            mRadioGroupTabs.check(R.id.controlButton_FavCoupons);
        }

        mListViewCityManagerHighlights = (ListView) rootView.findViewById(R.id.listView_highlight_favorites);
        mDragSortListView = (DragSortListView) rootView.findViewById(R.id.listView_coupon_favorites);

        // Click on the row view with id click_remove or a fling removes the row, which the remove
        // listener registered in onActivityCreated then handles.
        mDragSortController = new DragSortController(mDragSortListView);
        mDragSortController.setClickRemoveId(R.id.click_remove);
        mDragSortController.setRemoveEnabled(true);
        mDragSortController.setSortEnabled(true);
        mDragSortController.setRemoveMode(DragSortController.FLING_REMOVE);

        // The saved state is passed through so the map view can restore itself.
        initMapView((MapView) rootView.findViewById(R.id.mapView_favorites), mBundle);

        mImageButtonChangeMapType = (ImageButton) rootView.findViewById(R.id.imageButton_change_map_type);
        mImageButtonChangeMapType.setOnClickListener(mOnClickListener);
        mImageButtonChangeMapType.setVisibility(ImageButton.VISIBLE);

        mButtonAddLocation = (Button) rootView.findViewById(R.id.button_add_favorite_location);
        mButtonAddLocation.setOnClickListener(mOnClickListener);

        mFrameAdContainerMap = (FrameLayout) rootView.findViewById(R.id.frame_ad_container_map);
        mFrameAdContainerList = (FrameLayout) rootView.findViewById(R.id.frame_ad_container_list);

        mContainerList = (LinearLayout) rootView.findViewById(R.id.favorit_container_list);
        mContainerMap = (FrameLayout) rootView.findViewById(R.id.favorit_container_map);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment that removes itself from the back stack shows the menu icon, and the other
        // case shows the back arrow.
        if (mBackstackRemove) {
            setHomeAsUpIcon(R.drawable.ic_menu_2);
            backstackRemove();
        } else {
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
        }

        // The drag-sort list serves the coupons and locations tabs, so its click and remove
        // listeners are attached once here.
        mDragSortListView.setOnItemClickListener(mOnItemClickListener);
        mDragSortListView.setRemoveListener(onRemoveCoupon);

        // Sizes the blocker frame declared in the layout with the base class's helper.
        setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location updates start in onStart and arrive through onLocationFound.
        initLocationManagerListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen clears any progress overlay and makes the map view visible again.
        doShowProgressLayout(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorites_menu, menu);

        // The title names the mode that a tap switches to, so the list view shows the map title.
        MenuItem mapListItem = menu.findItem(R.id.action_list_map);
        mapListItem.setTitle(mSelectedDisplayList == true ? mMapStr : mListStr);

        MenuItem editItem = menu.findItem(R.id.action_favorite_edit);
        // The edit titles are applied only once both strings are loaded. The edit item is hidden
        // in map mode.
        if (!TextUtils.isEmpty(mEditStr) && !TextUtils.isEmpty(mDoneStr)) {
            if (mEditModeEnabled) {
                editItem.setTitle(mDoneStr);
            } else {
                editItem.setTitle(mEditStr);
            }
        }

        editItem.setVisible(mSelectedDisplayList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_list_map:
                // The menu is invalidated so that its titles follow the new mode, then the data is
                // rendered in it.
                mSelectedDisplayList = !mSelectedDisplayList;
                getActivity().supportInvalidateOptionsMenu();
                displayData();
                return true;
            case R.id.action_favorite_edit:
                // Edit mode is only entered for logged-in users.
                if (Utils.isUserLoggedIn(getActivity())) {
                    editFavorites();
                } else {
                    tryDisplayLoginRequiredDialog();
                }

                return true;
            case R.id.action_info:
                // Opens the info screen with the favorites text set.
                replaceFragment(InfoTextFragment.newInstance(Constants.InfoTextTranslationScreens.FAVORITES), false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void loadViewTitles() {

        // If no dictionary is available nothing is set, and the titles and labels keep their
        // earlier values or stay null.
        LocalizationLoader ll = LocalizationLoader.getInstance(getActivity());
        NSDictionary dict = ll.getLocalizations();
        if (dict != null) {
            createCustomActionBar(PlistParser.getStringProperty(dict, "Favorite.Title"), false);

            mMultipleHighlightsTitle = PlistParser.getStringProperty(dict, "FindHighlights.multiplePois.chooseHighlights");
            mMultipleCouponsTitle = PlistParser.getStringProperty(dict, "FindHighlights.multiplePois.chooseCoupons ");
            mMultipleLocationsTitle = PlistParser.getStringProperty(dict, "FindHighlights.multiplePois.locations.title");
            mEditStr = PlistParser.getStringProperty(dict, "common.edit");
            mDoneStr = PlistParser.getStringProperty(dict, "common.done");
            mHighlightsTab.setText(PlistParser.getStringProperty(dict, "Favorite.Highlights"));
            mCouponsTab.setText(PlistParser.getStringProperty(dict, "Favorite.Coupons"));
            mLocationsTab.setText(PlistParser.getStringProperty(dict, "Favorite.Locations"));
            mCityManagersSectionStr = PlistParser.getStringProperty(dict, "Favorites.CityManagers.FavoriteHighlights");
            mTopTenSectionStr = PlistParser.getStringProperty(dict, "Favorites.TopHighlights");
            mButtonAddLocation.setText(PlistParser.getStringProperty(dict, "Favorites.NewLocation"));
            mMyFavoritestSectionStr = PlistParser.getStringProperty(dict, "Favorites.MyFavoriteHighlights");
            mFavoriteHighlightsNoData = PlistParser.getStringProperty(dict, "Favorites.MyFavoriteHighlights.NoData");
            mFavoritesPersonalTitle = PlistParser.getStringProperty(dict, "Favorites.Personal.Title");
            mFavoritesPersonalSubtitle = PlistParser.getStringProperty(dict, "Favorites.Personal.Subtitle");
            mFavoritesPersonalCreateGroup = PlistParser.getStringProperty(dict, "Favorites.Personal.CreateGroup");
            mFavoritesPersonalNoData = PlistParser.getStringProperty(dict, "Favorites.Personal.NoData");
            mFavoritesCityManagerTitle = PlistParser.getStringProperty(dict, "Favorites.CityManager.Title");
            mFavoritesCityManagerSubtitle = PlistParser.getStringProperty(dict, "Favorites.CityManager.Subtitle");
            mFavoritesCityManagerNoData = PlistParser.getStringProperty(dict, "Favorites.CityManager.NoData");
            mFavoritesNoHighlightsAlertTitle = PlistParser.getStringProperty(dict, "Favorites.NoHighlightsAlert.Title");
            mFavoritesNoHighlightsAlertMessage = PlistParser.getStringProperty(dict, "Favorites.NoHighlightsAlert.Message");
            mFavoritesNoHighlightsAlertMessage = PlistParser.getStringProperty(dict, "Favorites.NoHighlightsAlert.Message");
            mGeneralCloseText = PlistParser.getStringProperty(dict, "General.Close");
            mListStr = PlistParser.getStringProperty(dict, "Perspective.List.Title");
            mMapStr = PlistParser.getStringProperty(dict, "Perspective.Map.Title");
            // The options menu is rebuilt so that it picks up the list, map, edit and done titles
            // just loaded.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onMapPrepared() {
        // The map is configured first so that the listeners are in place before any data arrives
        // and is drawn.
        setUpMapIfNeeded();
        loadData();
    }

    /* public methods */

    public void editFavorites() {
        // Flipping the flag does not change the current adapters, which receive it at build time,
        // so displayData rebuilds them.
        mEditModeEnabled = !mEditModeEnabled;
        getActivity().supportInvalidateOptionsMenu();
        displayData();
    }

    /* private methods */

    @SuppressLint("MissingPermission")
    private void setUpMapIfNeeded() {
        try {
            // Skipped when the map is null, which displayData also checks before rendering.
            if (mMap != null) {
                // set location
                if (Utils.hasLocationPermissions()) mMap.setMyLocationEnabled(true);
                mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
                mMap.setOnMarkerClickListener(mOnMarkerClickListener);

                // remove android maps zoom buttons
                mMap.getUiSettings().setZoomControlsEnabled(false);

                // change map type
                mMap.setMapType(getMapTypeFromPref() == true ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);

                // set selected
                mImageButtonChangeMapType.setSelected(getMapTypeFromPref() == true ? true : false);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * In map mode both lists are hidden, while the add-location button stays visible on the
     * locations tab. The map view is made invisible rather than gone in list mode, so it keeps its
     * place in the layout.
     */
    private void setListLayoutVisibility(boolean displayList) {
        if (!displayList) {
            // hide list views
            mListViewCityManagerHighlights.setVisibility(ListView.GONE);
            mDragSortListView.setVisibility(DragSortListView.GONE);

            mButtonAddLocation.setVisibility(mSelectedDisplayOption == FavoriteDisplayOptions.LOCATIONS ? Button.VISIBLE : Button.GONE);
        } else {
            setListVisibility();
        }

        mMapView.setVisibility(displayList ? View.INVISIBLE : View.VISIBLE);
        mContainerMap.setVisibility(!displayList ? FrameLayout.VISIBLE : FrameLayout.GONE);
        mContainerList.setVisibility(!displayList ? FrameLayout.GONE : FrameLayout.VISIBLE);
    }

    /**
     * The highlights tab uses the plain list with the merge adapter, while coupons and locations
     * share the drag-sort list. Only the locations tab shows the add button.
     */
    private void setListVisibility() {

        mListViewCityManagerHighlights.setVisibility(mSelectedDisplayOption == FavoriteDisplayOptions.HIGHLIGHTS ? ListView.VISIBLE : ListView.GONE);

        mDragSortListView.setVisibility(mSelectedDisplayOption != FavoriteDisplayOptions.HIGHLIGHTS ? DragSortListView.VISIBLE : DragSortListView.GONE);

        mButtonAddLocation.setVisibility(mSelectedDisplayOption == FavoriteDisplayOptions.LOCATIONS ? Button.VISIBLE : Button.GONE);
    }

    /**
     * Entry point for every refresh. It needs an activity and a map; without a map it hides the
     * progress and returns, so neither mode is drawn. The layout is switched and the ad loaded
     * before the background task starts.
     */
    private void displayData() {
        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            if (mMap == null) {
                Utils.doLog("google map is null, check if google play services are available in phone");
                doShowProgressLayout(false);
                return;
            }

            setListLayoutVisibility(mSelectedDisplayList);

            loadAd();

            new DisplayDataTask(getActivity()).execute();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Stores the fix and passes it to the highlight and location adapters that exist at that
     * moment. Adapters built later get it at construction.
     */
    @Override
    protected void onLocationFound(Location location) {
        mMyLocation = location;

        if (mHighlightListAdapter != null) mHighlightListAdapter.setLocation(location);

        if (mLocationsListAdapter != null) mLocationsListAdapter.setLocation(location);
    }

    /**
     * Puts one marker for one highlight, with an icon count of 1, wrapping it in a one-item group
     * so clicks handle it like any grouped marker.
     */
    private void addHighlightMarkerFromGroup(final HItem highlight) {
        BitmapDescriptor markerDesriptor = generateBitmapDescriptor(highlight.getCategoryRefId(), 1);

        MarkerOptions markerOptions = new MarkerOptions().position(highlight.getLocation()).icon(markerDesriptor);
        Marker marker = mMap.addMarker(markerOptions);
        HItems groupHighlight = new HItems();
        // Builds the one-item list with an anonymous ArrayList subclass whose initializer adds the
        // highlight.
        groupHighlight.setData(new ArrayList<HItem>() {
            {
                add(highlight);
            }
        });
        mHighlightMarkers.put(marker, groupHighlight);
    }

    /**
     * Puts one marker per group at the first item's position, with an icon from the first item's
     * category and the group size. Empty or null groups get no marker. The flag chooses which
     * marker map owns the entry.
     */
    private void addHighlightMarker(HItems highlight, boolean isHighlight) {
        try {
            if (getActivity() == null) return;

            if (highlight == null) return;

            int numberOfHighlights = highlight.getData().size();
            if (numberOfHighlights > 0) {
                HItem firstHighlight = highlight.getData().get(0);

                BitmapDescriptor markerDesriptor = generateBitmapDescriptor(firstHighlight.getCategoryRefId(), numberOfHighlights);

                MarkerOptions markerOptions = new MarkerOptions().position(firstHighlight.getLocation()).icon(markerDesriptor);
                Marker marker = mMap.addMarker(markerOptions);

                if (isHighlight) {
                    mHighlightMarkers.put(marker, highlight);
                } else {
                    mCouponMarkers.put(marker, highlight);
                }
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }

    }

    /**
     * Same as addHighlightMarker, but every location marker passes one fixed value in place of a
     * category, so only the count varies between location icons.
     */
    private void addFavoriteLocationMarker(FavoriteLocations fLocations) {
        if (fLocations == null) return;

        try {
            int numberOfLocations = fLocations.getLocations().size();
            if (numberOfLocations > 0) {
                FavoriteLocation fLocation = fLocations.getLocations().get(0);

                BitmapDescriptor markerDesriptor = generateBitmapDescriptor(55555, numberOfLocations);
                MarkerOptions markerOptions = new MarkerOptions().position(fLocation.getLocation()).icon(markerDesriptor);
                Marker marker = mMap.addMarker(markerOptions);

                mLocationMarkers.put(marker, fLocations);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Requests the selected city's favorite groups when the data service is bound. Otherwise it
     * sets the flag that makes onDataServiceConnected start the request once binding completes.
     * The request's answer arrives in onDataServiceMessageReceived.
     */
    private void loadData() {
        try {
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

            if (mIsDataServiceBound == true && mDataService != null) {
                showProgressLayout(true);
                mDataService.getFavoritesGroupsByCity(cityId, 14, true);
                mPleaseStartDownloadAfterBinding = false;
            } else {
                mPleaseStartDownloadAfterBinding = true;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /* methods from base class */

    @Override
    public void onDataServiceConnected() {
        // While a periodic download runs, only the progress is shown and the pending flag stays
        // set. loadData then runs only if the service connects again later.
        if (mDataService.isPeriodicDownloadInProgress() == true) {
            showProgressLayout(true);
        } else if (mPleaseStartDownloadAfterBinding == true) {
            loadData();
        }
    }

    @Override
    public void onDataServiceDisconnected() {
    }

    @Override
    public void onDataServiceMessageReceived(int task, int status) {
        Utils.doLog("received command (favorites) " + task);
        // A 401 status hides the progress and opens the login screen without redrawing.
        if (status == 401) {
            showProgressLayout(false);
            Utils.showLoginActivity(getActivity());
            return;
        }

        switch (task) {
            // Messages for this task are ignored, so they neither hide the progress nor redraw the
            // views.
            case 15:
                return;
        }

        // Every other message hides the progress and reloads the current tab.
        doShowProgressLayout(false);
        displayData();
    }

    /**
     * The request callbacks may run off the main thread, so the adapter change is posted to the UI
     * thread. Only HItem and Coupon are handled, each in its current adapter. The progress layout
     * is hidden in every case.
     */
    private void removeFavoritFromList(final Object item) {
        if (getActivity() == null || item == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (item instanceof HItem) {
                    if (mHighlightListAdapter != null) {
                        mHighlightListAdapter.remove((HItem) item);
                    }
                } else if (item instanceof Coupon) {
                    if (mCouponsListAdapter != null) {
                        mCouponsListAdapter.remove((Coupon) item);
                    }
                }

                doShowProgressLayout(false);
            }
        });
    }

    /**
     * Hides the map view while progress is shown, and makes it visible again when progress is
     * hidden.
     */
    private void doShowProgressLayout(boolean show) {
        showProgressLayout(show);
        mMapView.setVisibility(show == true ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the highlights tab as one list. In order: a personal header, its subtitle and the
     * create-group field, then the personal groups or an empty row, then a city manager header and
     * subtitle, then the city manager groups or an empty row, then the current city manager's
     * highlights and the top ten when they are non-empty. Both group adapters must have been
     * created before this runs.
     */
    private void setHighlightList(final Activity context) {
        // show the list
        setListVisibility();

        // set the merge adapter
        mHighlightListAdapter = new HighlightListAdapter(context, mMyLocation, mParsedHighlightFavorites, mEditModeEnabled, false);
        mHighlightListAdapter.setOnDeleteClickListener(mOnDeleteHighlightClickListener);

        // A fresh merge adapter is needed each time, since sections keep being added to the same
        // instance otherwise and would repeat on every refresh.
        mMergeAdapter = null;
        mMergeAdapter = new MergeAdapter();

        LayoutInflater inflater = LayoutInflater.from(context);

        // personal favorites
        View section = inflater.inflate(R.layout.section_city_manager_favorites, null);
        TextView tvTitle = (TextView) section.findViewById(R.id.textView_title);
        tvTitle.setText(mFavoritesPersonalTitle);
        mMergeAdapter.addView(section);

        // personal favorites subtitle
        section = inflater.inflate(R.layout.section_group_favorites_subtitle, null);
        TextView tvSubtitle = (TextView) section.findViewById(R.id.textView_subtitle);
        tvSubtitle.setText(mFavoritesPersonalSubtitle);
        mMergeAdapter.addView(section);

        // add group favorites input view
        section = inflater.inflate(R.layout.section_add_group_favorites, null);
        // The field is replaced on each rebuild, and createGroupFavorites reads the text from
        // whichever field is current.
        mEditTextQuery = (EditText) section.findViewById(R.id.editText_add_group_favorites_list);
        mEditTextQuery.setHint(mFavoritesPersonalCreateGroup);
        mEditTextQuery.setOnEditorActionListener(mOnEditorActionListener);
        mMergeAdapter.addView(section);

        // personal favorites groups
        if (mPersonalFavoriteGroupsAdapter.getCount() == 0) {
            section = inflater.inflate(R.layout.favorites_empty_list_item, null);
            TextView tvNoData = (TextView) section.findViewById(R.id.textView_empty);
            tvNoData.setText(mFavoritesPersonalNoData);
            mMergeAdapter.addView(section);
        } else {
            mMergeAdapter.addAdapter(mPersonalFavoriteGroupsAdapter);
        }

        // city manager favorites
        section = inflater.inflate(R.layout.section_city_manager_favorites, null);
        TextView cmTvTitle = (TextView) section.findViewById(R.id.textView_title);
        cmTvTitle.setText(mFavoritesCityManagerTitle);
        mMergeAdapter.addView(section);

        // city manager favorites subtitle
        section = inflater.inflate(R.layout.section_group_favorites_subtitle, null);
        TextView cmTvSubtitle = (TextView) section.findViewById(R.id.textView_subtitle);
        cmTvSubtitle.setText(mFavoritesCityManagerSubtitle);
        mMergeAdapter.addView(section);

        // city managers groups
        if (mCityManagersFavoriteGroupsAdapter.getCount() == 0) {
            section = inflater.inflate(R.layout.favorites_empty_list_item, null);
            TextView tvNoData2 = (TextView) section.findViewById(R.id.textView_empty);
            tvNoData2.setText(mFavoritesCityManagerNoData);
            mMergeAdapter.addView(section);
        } else {
            mMergeAdapter.addAdapter(mCityManagersFavoriteGroupsAdapter);
        }

        // city managers highlights
        CityManager currentCityManager = CityManager.getCurrentCityManager(context, CityManager.PROJECTION_ALL_DATA);
        if (currentCityManager != null) {
            List<HItem> cityManagerHighglights = currentCityManager.getHighlights(context);
            if (cityManagerHighglights.size() > 0) {
                section = inflater.inflate(R.layout.section_city_manager_favorites, null);
                TextView tvFavs = (TextView) section.findViewById(R.id.textView_title);
                tvFavs.setText(mCityManagersSectionStr);
                mMergeAdapter.addView(section);

                HighlightListAdapter cmAdapter = new HighlightListAdapter(context, mMyLocation, cityManagerHighglights, false, false);
                mMergeAdapter.addAdapter(cmAdapter);
            }
        }

        // top ten adapter
        if (mTopTenHighlights.size() > 0) {
            mTopTenListAdapter = new HighlightListAdapter(context, mMyLocation, mTopTenHighlights, false, false);

            section = inflater.inflate(R.layout.section_city_manager_favorites, null);
            TextView tvFavs = (TextView) section.findViewById(R.id.textView_title);
            tvFavs.setText(mTopTenSectionStr);
            mMergeAdapter.addView(section);

            mMergeAdapter.addAdapter(mTopTenListAdapter);
        }

        // The click listener is set again with the new adapter, and it reads the same merge
        // adapter field.
        mListViewCityManagerHighlights.setAdapter(mMergeAdapter);
        mListViewCityManagerHighlights.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Coupon rows get the edit flag, so deleting relies on the drag-sort remove listener.
     */
    private void setCouponsList(final Activity context) {
        setListVisibility();

        mCouponsListAdapter = new CouponsListAdapter(context, mMyLocation, mParsedCouponFavorites, mEditModeEnabled);
        mDragSortListView.setAdapter(mCouponsListAdapter);
    }

    private void setFavoriteLocationsList(final Activity context) {
        setListVisibility();

        // The delete button's tag carries the row position, which mOnDeleteLocationClickListener
        // reads.
        mLocationsListAdapter = new FavoriteLocationAdapter(context, mMyLocation, mParsedLocationFavorites, mEditModeEnabled);
        mLocationsListAdapter.setOnDeleteClickListener(mOnDeleteLocationClickListener);
        mDragSortListView.setAdapter(mLocationsListAdapter);
    }

    /**
     * The adapter is set on the drag-sort list and is later added to the merge adapter by
     * setHighlightList, which reads its count.
     */
    private void setPersonalFavoritesList(final Activity context) {
        setListVisibility();

        mPersonalFavoriteGroupsAdapter = new FavoriteGroupsAdapter(context, mPersonalFavoritesGroups, true, mEditModeEnabled);
        mPersonalFavoriteGroupsAdapter.setOnDeleteClickListener(mOnDeleteFavoriteGroupClickListener);
        mDragSortListView.setAdapter(mPersonalFavoriteGroupsAdapter);
    }

    /**
     * Collects the non-empty tokens of the city manager groups and asks billing for their details.
     * With no tokens the list is built at once and without prices. Either way the highlights list
     * is finished by setCityManagersFavoritesList.
     */
    private void getCityManagersFavoritesPrices(final Activity context) {
        List<String> cityManagersFavoritesTokens = new ArrayList<>();

        for (HFavoritesGroup currentFavoritesGroup : mCityManagersFavoritesGroups) {
            if (currentFavoritesGroup != null && !TextUtils.isEmpty(currentFavoritesGroup.getToken())) {
                cityManagersFavoritesTokens.add(currentFavoritesGroup.getToken());
            }
        }

        if (!cityManagersFavoritesTokens.isEmpty()) {
            BillingManager.getSkuDetails(cityManagersFavoritesTokens, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // A response other than OK clears the map, so every group is then treated as
                    // not sold separately and shown without a price.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        mCityManagersFavoritesSkuDetails = Utils.createSkuDetailsMap(skuDetailsList);
                    } else {
                        mCityManagersFavoritesSkuDetails = null;
                    }

                    // Runs when billing responds, which can be after the user has switched tabs.
                    setCityManagersFavoritesList(context, mCityManagersFavoritesSkuDetails);
                }
            });
        } else {
            setCityManagersFavoritesList(context, null);
        }
    }

    private void setCityManagersFavoritesList(final Activity context, Map<String, SkuDetails> cityManagersFavoritesSkuDetails) {
        // show the list
        setListVisibility();

        // Gets the billing details and the login state, and passes false where the personal
        // adapter takes the edit flag. After this the drag-sort list's adapter is the city manager
        // one.
        mCityManagersFavoriteGroupsAdapter = new FavoriteGroupsAdapter(context, mCityManagersFavoritesGroups, false, cityManagersFavoritesSkuDetails, Utils.isUserLoggedIn(getActivity()), false);
        mDragSortListView.setAdapter(mCityManagersFavoriteGroupsAdapter);

        // Only here, once both group adapters exist, can the merged highlights list be built.
        setHighlightList(context);
    }

    /**
     * Creates a personal favorites group for the selected city named after the typed text. Empty
     * text does nothing. Only success clears the field, and both outcomes hide the progress and
     * reload the tab.
     */
    private void createGroupFavorites() {
        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            if (TextUtils.isEmpty(mEditTextQuery.getText().toString())) return;

            doShowProgressLayout(true);

            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

            HFavoritesGroup fgNew = new HFavoritesGroup();
            fgNew.setCityId(cityId);
            fgNew.setName(mEditTextQuery.getText().toString());
            fgNew.setType("PERSONAL");

            FragmentUtils.createFavoritesGroup(getActivity(), fgNew, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    mEditTextQuery.setText("");
                    doShowProgressLayout(false);
                    displayData();
                }

                @Override
                public void onError() {
                    Utils.doLog(" error while creating favorites group");
                    doShowProgressLayout(false);
                    displayData();
                }
            });

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Opens the location picker, then creates or updates a favorite from the Bundle it returns.
     * With a null location, a new entry starts at the current fix or, without one, at the current
     * city's coordinates, with an empty title and address. Otherwise the picker is pre-filled from
     * the given location, and that same object is updated later.
     */
    private void createUpdateFavoriteLocation(final FavoriteLocation location) {
        if (getActivity() == null) return;

        NewFavoriteLocationFragment pickLocationFragment;
        if (location == null) {
            double latitude = 0.0D;
            double longitude = 0.0D;
            if (mMyLocation != null) {
                latitude = mMyLocation.getLatitude();
                longitude = mMyLocation.getLongitude();
            } else {
                City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
                latitude = currentCity.getLatitude();
                longitude = currentCity.getLongitude();
            }

            pickLocationFragment = NewFavoriteLocationFragment.newInstance(latitude, longitude, "", "");
        } else {
            pickLocationFragment = NewFavoriteLocationFragment.newInstance(location.getLatitude(), location.getLongitude(), location.getTitle(), location.getAddress());
        }

        pickLocationFragment.addItemSelectedListener(new GenericItemSelectionListener() {
            @Override
            public void onSelectedObject(Object item) {
                // The result needs a latitude, a longitude and a non-empty title. A result missing
                // any of them is dropped without feedback.
                if (item != null) {
                    try {
                        if (getActivity() == null) return;

                        Bundle data = (Bundle) item;

                        // extract data
                        Double latitude = null;
                        Double longitude = null;
                        String title = null;
                        String address = null;

                        // latitude
                        if (data.containsKey("latitude")) {
                            // Read as serializable and type-checked, so a value that is not a
                            // Double leaves the coordinate null and blocks the save.
                            Object lat = data.getSerializable("latitude");
                            if (lat instanceof Double) {
                                latitude = (Double) lat;
                            }
                        }
                        // longitude
                        if (data.containsKey("longitude")) {
                            Object lng = data.getSerializable("longitude");
                            if (lng instanceof Double) {
                                longitude = (Double) lng;
                            }
                        }
                        // title
                        if (data.containsKey("title")) {
                            title = data.getString("title");
                        }
                        // address
                        if (data.containsKey("cupon.address")) {
                            address = data.getString("cupon.address");
                        }

                        if (latitude != null && longitude != null && !TextUtils.isEmpty(title)) {
                            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
                            boolean createNew = location == null;
                            if (createNew) {
                                // create one
                                FavoriteLocation newLocation = new FavoriteLocation();
                                // The creation time is both stored on the location and, formatted
                                // in GMT, mixed with the title to form the id.
                                Date now = new Date(System.currentTimeMillis());
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                                dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                                String md5Seed = Utils.md5(title + dateFormatter.format(now));

                                // The hash of title plus timestamp becomes the id, and a random
                                // UUID is used when the hash is empty.
                                newLocation.setId(!TextUtils.isEmpty(md5Seed) ? md5Seed : UUID.randomUUID().toString());
                                newLocation.setCityId(cityId);
                                newLocation.setAddress(address);
                                newLocation.setLatitude(latitude);
                                newLocation.setLongitude(longitude);
                                newLocation.setTitle(title);
                                newLocation.setTimeCreated(now);

                                FragmentUtils.createFavoriteLocation(getActivity(), newLocation, new GenericResponseListener() {
                                    @Override
                                    public void onSuccess() {
                                        Utils.doLog("success: creating fav. loc.");
                                        // The tab is reloaded after success and after error, so
                                        // the list shows whatever the store now holds.
                                        displayData();
                                    }

                                    @Override
                                    public void onError() {
                                        Utils.doLog("error: creating fav. loc.");
                                        displayData();
                                    }
                                });
                            } else {
                                // update the current one
                                location.setAddress(address);
                                location.setLatitude(latitude);
                                location.setLongitude(longitude);
                                location.setTitle(title);

                                FragmentUtils.updateFavoriteLocation(getActivity(), location, new GenericResponseListener() {
                                    @Override
                                    public void onSuccess() {
                                        Utils.doLog("success: update fav. loc.");
                                        displayData();
                                    }

                                    @Override
                                    public void onError() {
                                        Utils.doLog("error: update fav. loc.");
                                        displayData();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                }
            }
        });

        // The picker is shown after its listener is attached, so the result callback is in place
        // before the user can pick.
        replaceFragment(pickLocationFragment, false);
    }

    /**
     * Resolves a tap on a locations marker. A group of one opens the editor directly. Otherwise a
     * single-choice dialog lists the group with the first row checked, and choosing a row opens
     * that location's editor and closes the dialog.
     */
    public void displayFavoriteLocationsListDialog(final FavoriteLocations entry, Location myLocation, String title) {
        try {
            if (getActivity() == null) throw new Exception("Context is null");

            if (entry.getLocations().size() == 1) {
                createUpdateFavoriteLocation(entry.getLocations().get(0));
                return;
            }

            FavoriteLocationAdapter adapter = new FavoriteLocationAdapter(getActivity(), myLocation, entry.getLocations(), false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(title);

            alertDialogBuilder.setCancelable(true).setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (getActivity() != null) {
                            createUpdateFavoriteLocation(entry.getLocations().get(which));
                        }

                        dialog.dismiss();
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }

                }
            });

            Dialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Only anonymous users get the login dialog, and their progress overlay is cleared first. For
     * any other user type nothing happens.
     */
    private void tryDisplayLoginRequiredDialog() {
        if (User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
            doShowProgressLayout(false);
            FragmentUtils.displayLoginRequiredDialog(getActivity());
        }
    }

    /**
     * Fills the ad container of the current mode once: a container that already has a child is
     * left alone, and premium users get no ad.
     */
    private void loadAd() {
        if (getActivity() == null) return;

        FrameLayout frame = mSelectedDisplayList ? mFrameAdContainerList : mFrameAdContainerMap;
        if (frame.getChildCount() > 0) return;

        if (!Utils.isPremiumUser()) FragmentUtils.setMasAdView(frame);
    }

    /**
     * Keeps the first occurrence of each highlight id in the original order by comparing against
     * every kept item. Items with an empty or null id are never treated as duplicates. Example:
     * ids a, b, a, empty, empty give a, b, empty, empty.
     */
    private List<HItem> getNonDuplicateHighlights(List<HItem> highlights) {
        List<HItem> listWithoutDuplicates = new ArrayList<>();

        for (HItem highlight : highlights) {
            boolean duplicateFound = false;
            for (HItem nonDuplicatesHighlight : listWithoutDuplicates) {
                if (!TextUtils.isEmpty(highlight.getHighlightId()) && highlight.getHighlightId().equals(nonDuplicatesHighlight.getHighlightId())) {
                    duplicateFound = true;
                    break;
                }
            }

            if (!duplicateFound)
                listWithoutDuplicates.add(highlight);
        }

        return listWithoutDuplicates;
    }

    /* enum */

    public enum FavoriteDisplayOptions {HIGHLIGHTS, COUPONS, LOCATIONS}

}

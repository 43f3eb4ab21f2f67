/*
 * Shows one city manager's profile: photo, name, description, email, hobbies, souvenirs with
 * address buttons, the manager's highlights, the city's top ten, and an accordion of good-to-know
 * and transport-map entries. The manager is loaded from the content URI passed to newInstance, and
 * setData fills every section once the activity exists. Lists are drawn by asking adapters for row
 * views and adding them straight into LinearLayouts inside one ScrollView, so all rows exist at
 * once. When a GPS fix arrives, both highlight sections are rebuilt with the location. Scroll
 * position survives pause/resume and recreation through the scrollX and scrollY fields.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.adapters.HobbiesAdapter;
import ch.nth.cityhighlights.adapters.SouvenirsAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnow;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnowAddress;
import ch.nth.cityhighlights.models.goodtoknow.TransportMap;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.hobbies.Hobby;
import ch.nth.cityhighlights.models.souvenirs.Souvenir;
import ch.nth.cityhighlights.models.souvenirs.SouvenirAddress;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.accordion.ExpandableAccordionManager;
import ch.nth.cityhighlights.views.accordion.GoodToKnowItemListener;
import ch.nth.cityhighlights.views.accordion.GoodToKnowPagerListener;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CityManagerDetailsFragment extends BaseGPSListenerFragment {

    private ScrollView mScrollView;
    private ProgressBar mProgressBarImage;
    /**
     * Content URI read from the "uri" argument; it loads the manager in setData and is handed on
     * to PhotoViewerFragment for the profile photo and good-to-know pages.
     */
    private Uri mCityManagerUri;
    private CityManager mCityManager;
    private LinearLayout mLinearLayoutEmail;
    private LinearLayout mLinearLayoutMyHighlights;
    private LinearLayout mLinearLayoutTopTen;
    private LinearLayout mLinearLayoutMyHobbies;
    private LinearLayout mLinearLayoutMySouvenirs;
    private ImageView mImageViewPicture;
    private TextView mTextViewTitle;
    private TextView mTextViewEmail;
    private TextView mTextViewDescription;
    private TextView mTextViewMyHighlights;
    private TextView mTextViewTopTen;
    private TextView mTextViewMyHobbies;
    private TextView mTextViewMySouvenirs;
    private TextView mTextViewGoodToKnow;
    private LinearLayout mLinearLayoutGoodToKnow;

    private String mMailErrorStr;
    private String mEmailSendTitle;
    /**
     * Last known scroll offsets, written by onPause or restoreState and applied by
     * scrollToPosition; both stay 0 until one of those runs.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Bundle key for an int array of two values: index 0 holds the x offset and index 1 holds the
     * y offset.
     */
    private final String KEY_SCROLL_POSITIN = "scroll_position";

    /**
     * Stays null until onLocationFound runs; only then do the highlight adapters receive a
     * location.
     */
    private Location mMyLocation;
    /**
     * Both lists back the rows in the same order they were added, because the click listeners use
     * each row's integer tag as an index into the matching list.
     */
    private List<HItem> highlightsByCityManager;
    private List<HItem> highlightsTop10;
    private FrameLayout mFrameAdContainer;

    /**
     * Puts the URI under the "uri" key that onCreate reads back. It also calls backstackRemove on
     * the new instance before returning it.
     */
    public static CityManagerDetailsFragment newInstance(Uri uri) {
        CityManagerDetailsFragment cityDetailsFragment = new CityManagerDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable("uri", uri);

        cityDetailsFragment.backstackRemove();
        cityDetailsFragment.setArguments(args);

        return cityDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments or the "uri" key, mCityManagerUri stays null and CityManager.get
        // receives null in setData.
        if(getArguments() != null) {
            if(getArguments().containsKey("uri")) {
                mCityManagerUri = getArguments().getParcelable("uri");
            }
        }

        Utils.sendGAScreenView(getActivity(), "City manager details");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_city_manager_details, container, false);

        mScrollView = (ScrollView) mainView.findViewById(R.id.scrollView_citymanager_details);
        mTextViewTitle = (TextView) mainView.findViewById(R.id.TypefaceButton_manager_title);
        mTextViewDescription = (TextView) mainView.findViewById(R.id.TypefaceTextView_manager_description);
        mLinearLayoutEmail = (LinearLayout) mainView.findViewById(R.id.linearLayout_email);
        mTextViewEmail = (TextView) mainView.findViewById(R.id.TypefaceTextView_city_manager_email);
        mImageViewPicture = (ImageView) mainView.findViewById(R.id.imageView_city_manager_details);
        mProgressBarImage = (ProgressBar) mainView.findViewById(R.id.progressBar_city_manager);

        mLinearLayoutEmail.setOnClickListener(mOnClickListener);

        mTextViewMyHobbies = (TextView) mainView.findViewById(R.id.textView_my_hobbies);
        mTextViewMySouvenirs = (TextView) mainView.findViewById(R.id.textView_my_souvenirs);
        mTextViewMyHighlights = (TextView) mainView.findViewById(R.id.textView_my_highlights);
        mTextViewTopTen = (TextView) mainView.findViewById(R.id.textView_top_ten);
        mTextViewGoodToKnow = (TextView) mainView.findViewById(R.id.textView_good_to_know);

        mLinearLayoutMyHobbies = (LinearLayout) mainView.findViewById(R.id.linearLayout_hobbies_list_container);
        mLinearLayoutMySouvenirs = (LinearLayout) mainView.findViewById(R.id.linearLayout_souvenirs_list_container);
        mLinearLayoutMyHighlights = (LinearLayout) mainView.findViewById(R.id.linearLayout_highlights_list_container);
        mLinearLayoutTopTen = (LinearLayout) mainView.findViewById(R.id.linearLayout_highlights_top_ten_list_container);
        mLinearLayoutGoodToKnow = (LinearLayout) mainView.findViewById(R.id.linearLayout_good_to_know_container);

        mFrameAdContainer = (FrameLayout) mainView.findViewById(R.id.frame_ad_container);

        // Only tablet layouts override the photo height, using the integer resource as a pixel
        // height inside a FrameLayout; phones keep the height from the XML.
        boolean tabletDetected = getResources().getBoolean(R.bool.tablet_screen_detected);
        if (tabletDetected) {
            int photoHeightResource = getResources().getInteger(R.integer.photo_height_generic_details_fragment);
            mImageViewPicture.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, photoHeightResource));
        }

        // loadAd needs mFrameAdContainer, so it must run after the container is looked up above.
        loadAd();
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setData runs here, not in onCreateView, because it needs getActivity() for database
        // queries. restoreState comes after it so the restored scroll targets content that has
        // already been added.
        setData();
        setHomeAsUpIcon(R.drawable.ic_menu_2);

        restoreState(savedInstanceState);
    }

    @Override
    public void onDataServiceConnected() {

    }

    @Override
    public void onDataServiceDisconnected() {

    }

    @Override
    public void onDataServiceMessageReceived(int type, int action) {

    }

    /**
     * The whole body is in one try block, so any exception is logged and every section after the
     * failing step is left unfilled.
     */
    private void setData() {
        try {
            // A detached fragment has no activity to query with, so nothing is filled.
            if(getActivity() == null) return;

            mCityManager = CityManager.get(getActivity(), mCityManagerUri, CityManager.PROJECTION_ALL_DATA);

            // With a big thumbnail, the spinner stays visible until the loader reports success or
            // error. Tapping the photo is only enabled in this branch, so a manager without a
            // picture never opens the photo viewer.
            if(!TextUtils.isEmpty(mCityManager.getThumbBig())) {
                mProgressBarImage.setVisibility(View.VISIBLE);
                ImgLoader imgLoader = new ImgLoader(mImageViewPicture.getContext(), mImageViewPicture, mCityManager.getThumbBig());
                imgLoader.run(new GenericResponseCodeListener() {
                    @Override
                    public void onSuccess() {
                        // The load finishes asynchronously, so both callbacks check the field
                        // before hiding the spinner.
                        if(mProgressBarImage != null) {
                            mProgressBarImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(int crc) {
                        if(mProgressBarImage != null) {
                            mProgressBarImage.setVisibility(View.GONE);
                        }
                    }
                }, R.drawable.profile_placeholder);

                mImageViewPicture.setOnClickListener(mOnPhotoClickListener);
            } else { //There is no picture for this city manager.
                // Without a picture the view keeps its layout image, shown with FIT_CENTER
                // scaling, and the spinner is hidden at once.
                mImageViewPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mProgressBarImage.setVisibility(View.GONE);
            }

        	/* title */
            mTextViewTitle.setText(mCityManager.getName());

        	/* description */
            if(!TextUtils.isEmpty(mCityManager.getDescription())) {
                mTextViewDescription.setText(mCityManager.getDescription());
                mTextViewDescription.setVisibility(View.VISIBLE);
            } else {
                mTextViewDescription.setVisibility(View.GONE);
            }

            /* email */
            if(!TextUtils.isEmpty(mCityManager.getEmail())) {
                mTextViewEmail.setText(mCityManager.getEmail());
            } else {
                // With no email the whole row is hidden, so the click listener on it can never
                // fire with an empty address.
                mLinearLayoutEmail.setVisibility(View.GONE);
            }

            createCustomActionBar(mCityManager.getOccupation());

            setHomeAsUpIcon(R.drawable.ic_menu_2);

        	/* my hobbies */
            mLinearLayoutMyHobbies.removeAllViews();
            // Hobby IDs are stored as strings and parsed with Integer.valueOf. A non-numeric ID
            // throws NumberFormatException, which the outer catch logs, and every later section is
            // skipped.
            if(mCityManager.getHobbies().size() > 0) {
                List<Hobby> hobbiesList = new ArrayList<Hobby>();
                for (String hobbyId : mCityManager.getHobbies()) {
                    hobbiesList.add(Hobby.getById(getActivity(), Integer.valueOf(hobbyId), Hobby.PROJECTION_ALL_DATA));
                }

                // Orders hobbies by name using case-sensitive String.compareTo. For example, "Art"
                // comes before "Yoga", but "art" comes after "Yoga". A pair where either name is
                // empty compares as equal, so those items keep no fixed place relative to the
                // others.
                Collections.sort(hobbiesList, new Comparator<Hobby>() {
                    @Override
                    public int compare(Hobby lhs, Hobby rhs) {
                        if(!TextUtils.isEmpty(lhs.getName()) && !TextUtils.isEmpty(rhs.getName())) {
                            return lhs.getName().compareTo(rhs.getName());
                        } else {
                            return 0;
                        }
                    }
                });

                // The adapter only produces row views: each view is added to the container and the
                // adapter is then cleared. The rows stay in the layout after clear because they
                // are children of the LinearLayout.
                HobbiesAdapter hobbiesAdapter = new HobbiesAdapter(getActivity(), hobbiesList);
                for (int i = 0; i < hobbiesAdapter.getCount(); i++) {
                    mLinearLayoutMyHobbies.addView(hobbiesAdapter.getView(i, null, null));
                }
                hobbiesAdapter.clear();
            } else {
                mTextViewMyHobbies.setVisibility(View.GONE);
                mLinearLayoutMyHobbies.setVisibility(View.GONE);
            }

        	/* my souvenirs */
            mLinearLayoutMySouvenirs.removeAllViews();
            // Same steps as the hobbies section: IDs are parsed, loaded, sorted by name and
            // rendered through a throwaway adapter.
            if(mCityManager.getSouvenirs().size() > 0) {
                List<Souvenir> souvenirsList = new ArrayList<Souvenir>();
                for (String souvenirId : mCityManager.getSouvenirs()) {
                    souvenirsList.add(Souvenir.getById(getActivity(), Integer.valueOf(souvenirId), Souvenir.PROJECTION_ALL_DATA));
                }

                Collections.sort(souvenirsList, new Comparator<Souvenir>() {
                    @Override
                    public int compare(Souvenir lhs, Souvenir rhs) {
                        if(!TextUtils.isEmpty(lhs.getName()) && !TextUtils.isEmpty(rhs.getName())) {
                            return lhs.getName().compareTo(rhs.getName());
                        } else {
                            return 0;
                        }
                    }
                });

                SouvenirsAdapter souvenirsAdapter = new SouvenirsAdapter(getActivity(), souvenirsList);
                // Each souvenir row is followed directly by one button per address, so the
                // container alternates a souvenir row with its address buttons.
                // getButtonForSouvenirAddress returns null for a null address or a detached
                // fragment, and those entries are skipped.
                for (int i = 0; i < souvenirsAdapter.getCount(); i++) {
                    mLinearLayoutMySouvenirs.addView(souvenirsAdapter.getView(i, null, null));

                    Souvenir souvenir = souvenirsAdapter.getItem(i);
                    for (SouvenirAddress address : souvenir.getAddresses()) {
                        View buttonForAddress = getButtonForSouvenirAddress(address);
                        if (buttonForAddress != null) {
                            mLinearLayoutMySouvenirs.addView(buttonForAddress);
                        }
                    }
                }
                souvenirsAdapter.clear();
            } else {
                mTextViewMySouvenirs.setVisibility(View.GONE);
                mLinearLayoutMySouvenirs.setVisibility(View.GONE);
            }

            displayHighlights();
            displayTopTen();

            // Clearing first keeps repeated setData calls from stacking a second accordion on top
            // of the first.
            mLinearLayoutGoodToKnow.removeAllViews();

            if(mCityManager.getGoodToKnowsIDs() != null && mCityManager.getGoodToKnowsIDs().size() > 0) {
                // The accordion is built in a posted Runnable on this thread's looper, so it runs
                // after the current lifecycle callback returns. Exceptions inside the Runnable are
                // caught locally and only printed, because by then the outer catch has already
                // exited.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<GoodToKnow> goodToKnowList = new ArrayList<>();
                            for(String goodToKnowId : mCityManager.getGoodToKnowsIDs()) {
                                goodToKnowList.add(GoodToKnow.getById(getActivity(), Integer.valueOf(goodToKnowId), GoodToKnow.PROJECTION_ALL_DATA));
                            }

                            List<TransportMap> transportList = new ArrayList<TransportMap>();
                            // Transport maps are loaded in the order given by
                            // getSortedTransportMapIDs, and the accordion receives them in that
                            // order.
                            for(String transportMapId : mCityManager.getSortedTransportMapIDs()) {
                                transportList.add(TransportMap.getById(getActivity(), Integer.valueOf(transportMapId), TransportMap.PROJECTION_ALL_DATA));
                            }

                            // The accordion fills mLinearLayoutGoodToKnow itself. Both listeners
                            // are attached before inflate so the generated views can use them.
                            ExpandableAccordionManager expandableAccordionManagerGoodToKnow = new ExpandableAccordionManager(mLinearLayoutGoodToKnow, goodToKnowList, transportList);
                            expandableAccordionManagerGoodToKnow.setGoodToKnowPagerListener(mGoodToKnowPagerListener);
                            expandableAccordionManagerGoodToKnow.setGoodToKnowItemListener(mGoodToKnowItemListener);
                            expandableAccordionManagerGoodToKnow.inflate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                mTextViewGoodToKnow.setVisibility(View.GONE);
                mLinearLayoutGoodToKnow.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Rebuilds the manager's highlight rows from scratch and is called again on every location
     * fix. The section is hidden unless the loaded list is non-empty. For example, if
     * getHighlights() holds 3 IDs but getHighlights(activity) returns an empty list, the flag
     * stays true and both label and container are hidden. This method only ever hides the section;
     * it never sets it visible again.
     */
    private void displayHighlights() {
        try {
            mLinearLayoutMyHighlights.removeAllViews();

            boolean showHighlightsLabel = true;

            if(mCityManager.getHighlights().size() > 0) {
                // The field is replaced before rows are built, so row tags and the click listener
                // always index the same list.
                highlightsByCityManager = mCityManager.getHighlights(getActivity());

                showHighlightsLabel = !(highlightsByCityManager.size() != 0);

                HighlightListAdapter highlightsAdapter = new HighlightListAdapter(getActivity(), null, highlightsByCityManager, false, false);
                if(mMyLocation != null) {
                    highlightsAdapter.setLocation(mMyLocation);
                }

                for (int i = 0; i < highlightsAdapter.getCount(); i++) {
                    View view = highlightsAdapter.getView(i, null, null);
                    // The tag is the row's index in highlightsByCityManager.
                    // mOnHighlightByManagerClickListener reads it back through toString and
                    // Integer.valueOf.
                    view.setTag(i);
                    view.setOnClickListener(mOnHighlightByManagerClickListener);
                    mLinearLayoutMyHighlights.addView(view);
                }
            }

            if(showHighlightsLabel) {
                mTextViewMyHighlights.setVisibility(View.GONE);
                mLinearLayoutMyHighlights.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Queries the city's top ten highlights through the city's content URI, even when the manager
     * has none. The rows are only drawn when the manager has at least one highlight ID and the
     * query returned a non-empty list; otherwise the section is hidden. As in displayHighlights,
     * this method never makes the section visible again.
     */
    private void displayTopTen() {
        try {
            mLinearLayoutTopTen.removeAllViews();

            boolean showTopTenLabel = true;

            highlightsTop10 = HItem.getTopTen(getActivity(),
                    HItem.getContentUriByCityId(getActivity(), mCityManager.getCityId()),
                    HItem.getQualifiedColumnsForList(true));

            if(mCityManager.getHighlights().size() > 0) {
                if(highlightsTop10 != null) {

                    showTopTenLabel = !(highlightsTop10.size() != 0);

                    HighlightListAdapter highlightsAdapter = new HighlightListAdapter(getActivity(), null, highlightsTop10, false, false);
                    if (mMyLocation != null) {
                        highlightsAdapter.setLocation(mMyLocation);
                    }

                    for (int i = 0; i < highlightsAdapter.getCount(); i++) {
                        View view = highlightsAdapter.getView(i, null, null);
                        // The tag is the row's index in highlightsTop10, read back by
                        // mOnTopHighlightClickListener.
                        view.setTag(i);
                        view.setOnClickListener(mOnTopHighlightClickListener);
                        mLinearLayoutTopTen.addView(view);
                    }
                }
            }

            if(showTopTenLabel) {
                mTextViewTopTen.setVisibility(View.GONE);
                mLinearLayoutTopTen.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Without a localization dictionary, the method returns before setting the email chooser title
     * and the error text, so both stay null.
     */
    @Override
    public void loadViewTitles() {
        NSDictionary dict = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if(dict == null) return;

        mEmailSendTitle = PlistParser.getStringProperty(dict, "MyPostcards.Send.Email");
        mMailErrorStr = PlistParser.getStringProperty(dict, "Share.ErrorMail");
        setTitleToView(mTextViewMyHighlights, PlistParser.getStringProperty(dict, "CityManagers.FavoritePlaces.Title"));
        setTitleToView(mTextViewTopTen, PlistParser.getStringProperty(dict, "CityManagers.TopHighlights"));
        setTitleToView(mTextViewMySouvenirs, PlistParser.getStringProperty(dict, "CityManagers.MySouvenirs.Title"));
        setTitleToView(mTextViewMyHobbies, PlistParser.getStringProperty(dict, "CityManagers.MyHobbies.Title"));
        setTitleToView(mTextViewGoodToKnow, PlistParser.getStringProperty(dict, "CityManagers.GoodToKnow.Title"));
    }

    /**
     * Rebuilding both lists is how the new location reaches the row views. Each display method
     * clears its container first, so repeated fixes replace rows instead of adding duplicates.
     */
    @Override
    protected void onLocationFound(final Location location) {
        mMyLocation = location;
        displayHighlights();
        displayTopTen();
    }

    private void openEmailLink() {
        try {
            // The share intent is wrapped in a chooser titled with the localized string. If no app
            // can handle it, or anything else throws, the exception is logged and a toast shows
            // the localized mail error.
            startActivity(Intent.createChooser(Utils.createShareViaEmailIntent(mCityManager.getEmail()), mEmailSendTitle));
        } catch(Exception e) {
            Utils.doLogException(e);
            Utils.doToast(getActivity(), mMailErrorStr);
        }
    }

    /**
     * One shared listener tells sources apart by view identity; only the email row is wired to it.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(v == mLinearLayoutEmail) {
                openEmailLink();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves both offsets as one array so restoreState can read them back as a pair.
        int[] scrollPosition = new int[]{
                mScrollView.getScrollX(),
                mScrollView.getScrollY()
        };

        outState.putIntArray(KEY_SCROLL_POSITIN, scrollPosition);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the offsets in fields so that onResume can put the view back when the fragment
        // returns without being recreated.
        scrollX = mScrollView.getScrollX();
        scrollY = mScrollView.getScrollY();
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollToPosition();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location updates are requested when the fragment starts. Each fix ends up in
        // onLocationFound.
        initLocationManagerListener();
    }

    @Override
    public void onDestroy() {
        // Child views are removed before the fragment goes away. The image bitmap is cleared and
        // the field set to null; the other view fields keep their references.
        if(mLinearLayoutMyHighlights != null) mLinearLayoutMyHighlights.removeAllViews();
        if(mLinearLayoutMyHobbies != null) mLinearLayoutMyHobbies.removeAllViews();
        if(mLinearLayoutMySouvenirs != null) mLinearLayoutMySouvenirs.removeAllViews();

        if(mImageViewPicture != null) {
            mImageViewPicture.setImageBitmap(null);
            mImageViewPicture = null;
        }

        if(mLinearLayoutGoodToKnow != null) mLinearLayoutGoodToKnow.removeAllViews();

        super.onDestroy();
    }

    /**
     * The saved array overwrites the fields, and a scroll is queued. onResume, which runs later,
     * queues the same offsets a second time.
     */
    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState == null) return;

        int[] scrollPosition = savedInstanceState.getIntArray(KEY_SCROLL_POSITIN);
        if(scrollPosition != null) {
            scrollX = scrollPosition[0];
            scrollY = scrollPosition[1];
            scrollToPosition();
        }
    }

    private void scrollToPosition() {
        // Posting defers the scroll until after work already queued for the view, such as layout,
        // so scrollTo acts on the finished content.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(scrollX, scrollY);
            }
        });
    }

    private View.OnClickListener mOnHighlightByManagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Both the tag and the backing list must exist. Position comes from the tag set in
            // displayHighlights, and replaceFragment opens that highlight's details.
            if(v.getTag() != null && highlightsByCityManager != null) {
                int position = Integer.valueOf(v.getTag().toString());
                HItem highlightItem = highlightsByCityManager.get(position);
                if(highlightItem != null) {
                    Uri uri = HItem.getContentUriForHighlightId(getActivity(), highlightItem.getHighlightId());
                    replaceFragment(HighlightDetailsFragment.newInstance(uri), false);
                }
            }
        }
    };

    private View.OnClickListener mOnTopHighlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Same flow as the previous listener, but it indexes highlightsTop10, whose order
            // matches the rows set up in displayTopTen.
            if(v.getTag() != null && highlightsTop10 != null) {
                int position = Integer.valueOf(v.getTag().toString());
                HItem highlightItem = highlightsTop10.get(position);
                if(highlightItem != null) {
                    Uri uri = HItem.getContentUriForHighlightId(getActivity(), highlightItem.getHighlightId());
                    replaceFragment(HighlightDetailsFragment.newInstance(uri), false);
                }
            }
        }
    };

    private GoodToKnowPagerListener mGoodToKnowPagerListener = new GoodToKnowPagerListener() {
        @Override
        public void onItemClicked(int position) {
            // The pager reports an item position. That position goes to PhotoViewerFragment
            // together with the manager URI, so the viewer opens at that page.
            replaceFragment(PhotoViewerFragment.newInstance(position, mCityManagerUri), false);
        }
    };

    private GoodToKnowItemListener mGoodToKnowItemListener = new GoodToKnowItemListener() {
        @Override
        public void onAddressClicked(GoodToKnowAddress goodToKnowAddress) {
            // A highlight reference takes priority: the map opens on that highlight. Only when the
            // reference is empty does the map get the raw address text with a cyan pin. A
            // non-numeric reference throws, is logged, and the text is not tried as a fallback.
            if(goodToKnowAddress == null) return;

            try {
                if (!TextUtils.isEmpty(goodToKnowAddress.getHighlightRefId())) {
                    int highlightId = Integer.valueOf(goodToKnowAddress.getHighlightRefId());
                    replaceFragment(GenericMapFragment.newInstance(highlightId), false);
                } else if (!TextUtils.isEmpty(goodToKnowAddress.getText())) {
                    replaceFragment(GenericMapFragment.newInstance(goodToKnowAddress.getText(), R.drawable.img_pin_cyan), false);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    private View.OnClickListener mOnPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            replaceFragment(PhotoViewerFragment.newInstance(mCityManagerUri), false);
        }
    };

    /**
     * Reads the SouvenirAddress that getButtonForSouvenirAddress stored as the view tag, and
     * routes it the same way as good-to-know addresses: highlight reference first, then the
     * address text.
     */
    View.OnClickListener mOnSouvenirAddressClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {

                SouvenirAddress souvenirAddress = null;
                if(v.getTag() != null) {
                    souvenirAddress = (SouvenirAddress) v.getTag();
                }

                if(souvenirAddress == null) return;

                if (!TextUtils.isEmpty(souvenirAddress.getHighlightRefId())) {
                    int highlightId = Integer.valueOf(souvenirAddress.getHighlightRefId());
                    replaceFragment(GenericMapFragment.newInstance(highlightId), false);
                } else if (!TextUtils.isEmpty(souvenirAddress.getText())) {
                    replaceFragment(GenericMapFragment.newInstance(souvenirAddress.getText(), R.drawable.img_pin_cyan), false);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    /**
     * Builds one tappable address row for a souvenir. It returns null for a null address or a
     * detached fragment, and the caller skips null.
     */
    private View getButtonForSouvenirAddress(SouvenirAddress address) {
        if(address == null) return null;

        if(getActivity() == null) return null;
        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.list_item_souvenir_address, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_address_pin);
        TextView textViewTitle = (TextView) view.findViewById(R.id.TypefaceTextView_title);
        TextView textViewAddress = (TextView) view.findViewById(R.id.TypefaceTextView_address);
        // Cyan is the default pin. It is replaced only when the referenced highlight yields a
        // category ID other than -1.
        int pinResId = R.drawable.img_pin_cyan;

        String title = null;

        if(!TextUtils.isEmpty(address.getHighlightRefId())) {
            // The array is expected to hold exactly two entries: [0] is the category ID and [1] is
            // the title. For example, ["5", "Old Town"] sets the pin for category 5 and the title
            // "Old Town". Any other length leaves the default pin and no title. A parse failure is
            // logged and leaves the title null.
            Object[] titleNCatId = HItem.getHighlightCategoryIdNTitleByHighlightId(getActivity(), address.getHighlightRefId());
            if (titleNCatId != null && titleNCatId.length == 2) {
                try {
                    int catId = Integer.parseInt(titleNCatId[0].toString());
                    if (catId != -1) {
                        pinResId = Utils.getPinResourceIdByHighlightCategoryId(catId);
                    }
                    title = titleNCatId[1].toString();
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        }

        if(!TextUtils.isEmpty(title)) {
            textViewTitle.setText(title);
        } else {
            textViewTitle.setVisibility(View.GONE);
        }

        textViewAddress.setText(address.getText());

        imageView.setImageResource(pinResId);

        // This runs after the address line has been set, so the row still shows the original
        // address text. The SouvenirAddress stored in the tag, however, now holds the highlight
        // title as its text.
        if (!TextUtils.isEmpty(title)) {
            address.setText(title);
        }

        view.setTag(address);
        view.setOnClickListener(mOnSouvenirAddressClick);
        return view;
    }

    /**
     * Premium users get no ad. Everyone else gets an ad view placed in mFrameAdContainer.
     */
    private void loadAd() {
        if(getActivity() == null) return;

        if(!Utils.isPremiumUser()) {
            FragmentUtils.setMasAdView(mFrameAdContainer);
        }
    }
}

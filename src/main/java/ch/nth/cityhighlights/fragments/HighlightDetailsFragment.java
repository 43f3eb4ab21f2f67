/*
 * Shows the details of one highlight, loaded from a content URI passed in the arguments, and
 * offers actions on it. The actions cover the map, rating, favourites, guides, comments, tips,
 * calling, mailing, web and booking links, editing, reporting and sharing. onCreate reads the
 * arguments and prepares date formats and temp files, onCreateView binds the views,
 * onActivityCreated attaches click listeners, and each onResume reloads the HItem and refills
 * every view through setData. One click listener routes taps by comparing the clicked view with
 * the stored fields, and most actions either replace this fragment with another one or start an
 * external activity. The highlightItem field is shared state: setData, the share methods and the
 * rating flow all read it, and the rating callbacks replace it with a fresh load.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.EditTextActivity;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.ImageViewPagerAdapter;
import ch.nth.cityhighlights.adapters.RatingAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.categories.HSubcategory;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingType;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.social.twitter.TwitterShareManager;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FbShareHelper;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.ViewInScrollViewWrapper;
import ch.nth.cityhighlights.views.viewpager.CirclePageIndicator;

import com.dd.plist.NSDictionary;
import com.facebook.share.model.ShareLinkContent;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Fragment that contains highlight details
 */
public class HighlightDetailsFragment extends BaseContentFragment {

    /**
     * The simple name "HighlightDetailsFragment" has 24 characters, so cutting at index 23 leaves
     * "HighlightDetailsFragmen"; a class name shorter than 23 characters would make substring
     * throw while the class is initialised.
     */
    private static final String TAG = HighlightDetailsFragment.class.getSimpleName().substring(0, 23);
    private View mViewEditDot;
    private Button mButtonAddress;
    private Button mButtonRating;
    private Button mButtonAddToFavourites;
    private Button mButtonAddToGuides;
    private TextView mTextViewEventStartValue;
    private TextView mTextViewEventStart;
    private TextView mTextViewEventEndValue;
    private TextView mTextViewEventEnd;
    private LinearLayout mLayoutPhoneEmailWeb;
    private LinearLayout mLayoutTelephone;
    private LinearLayout mLayoutEmail;
    private LinearLayout mLayoutWeb;
    private TextView mTextSuitableFor;
    private TextView mTextSuitableForValue;
    private TextView mTextComments;
    private TextView mTextSecretTips;
    private TextView mTextDescription;
    private TextView mTextEmail;
    private TextView mTextWeb;
    private TextView mTextPhoneNum;
    private TextView mTextUpdateHighlight;
    private TextView mTextRepportProblem;

    /**
     * Dividers between the contact columns; setData hides them depending on which of phone, email,
     * web and transport are present, and hides all of them when only one column is shown.
     */
    private View mViewEmailDivider;
    private View mViewWebDivider;
    private View mViewTransportDivider;
    private LinearLayout mLayoutComments;
    private LinearLayout mLayoutSecretTips;
    /**
     * Holds the highlight photos; setData hides it when the item has no photos and shows the
     * circle indicator only for two or more.
     */
    private ViewPager mViewPager;
    private CirclePageIndicator mCircleIndicator;
    private ViewInScrollViewWrapper mMapViewInScrollViewWrapper;
    private TextView mTextViewTransportation;
    private LinearLayout mLinearLayoutTransportation;
    private TextView mTextViewBooking;
    private TextView mHighlightCategory;
    private TextView mHighlightCategoryValue;
    private LinearLayout mLinearLayoutBooking;

    /**
     * Used for event times when the highlight is time relevant, giving day, month, year, hours and
     * minutes.
     */
    private SimpleDateFormat mSimpleDateFormatTo;
    /**
     * Used for event times when the highlight is not time relevant, giving only day, month and
     * year.
     */
    private SimpleDateFormat mSimpleDateFormatToSmall;

    private String mInternetConnectionUnavailable;
    private String mRecommendStr;
    private String mFacebookShareStr;
    private String mTwitterShareStr;
    private String mEmailShareStr;
    private String mEmailSendTitle;
    protected String mHighlightUnfavorite;
    protected String mHighlightFavorite;
    private String mCommentsStr;
    private String mSecretTipsStr;
    private String mFacebookErrorStr;
    private String mTwitterErrorStr;
    private String mMailErrorStr;
    private String mShareSuccessStr;
    private String mReportHighlightPlaceholder;
    private String mOtherStr;
    private String mShareMailLogoTextStr;
    private String mPublicTransportFormatStr;
    private String mPublicTransportFormatStrLine;
    private String mPublicTransportFormatStrStation;

    private TextView mTextViewPriceRange;
    private ImageView mImageViewPriceRange;

    /**
     * Loaded in onResume and reloaded by updateUserRatingLabel; null before the first resume,
     * which is why displayShareDialog and shareViaFacebook check it.
     */
    private HItem highlightItem;
    /**
     * Row chosen in the rating dialog, -1 for none; tryRateHighlight sends selection + 1 as the
     * rating, so rows 0 to 4 become ratings 1 to 5.
     */
    protected int selection;
    private FbShareHelper mFbShareHelper;
    private TwitterShareManager mTwitterShareManager;
    /**
     * Taken from the "backstack.remove" argument; decides in onActivityCreated whether
     * backstackRemove runs and which home icon is shown.
     */
    private boolean mBackstackRemoveEnabled = false;
    /**
     * Content URI of the displayed highlight, read from the "uri" argument; used for reloading the
     * item and for the comments and tips screens.
     */
    private Uri mHighlightUri;

    /**
     * Target for a copy of the first cached photo when sharing by mail; lies in the external
     * storage root when that is mounted, otherwise in the app files directory.
     */
    private File mFileTemp = null;
    /**
     * Target into which the logo asset is copied before each mail, so it can be attached as a file
     * URI.
     */
    private File mFileLogoTemp = null;

    /**
     * Given to ImageViewPagerAdapter in setData; the object it receives is the index of the tapped
     * photo, which opens PhotoViewerFragment at that photo for the same highlight.
     */
    private GenericItemSelectionListener mGenericItemSelectionListener =
            new GenericItemSelectionListener() {

                @Override
                public void onSelectedObject(Object object) {

                    int selectedPhotoIdx = (Integer) object;

                    if (object != null) {
                        replaceFragment(PhotoViewerFragment.newInstance(
                                selectedPhotoIdx, highlightItem), false);
                    }
                }
            };
    /**
     * Single listener for every clickable view; it dispatches by object identity against the
     * fields bound in onCreateView, so any other view passed in falls through and does nothing.
     * All views except the booking layout are registered in initListeners; the booking layout is
     * registered in setData only when the item has a booking id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mButtonAddress) {
                showAddress();
            } else if (view == mButtonRating) {
                setRating();
            } else if (view == mButtonAddToFavourites) {
                addToGroupFavorites();
            } else if (view == mButtonAddToGuides) {
                addToGuides();
            } else if (view == mLayoutComments) {
                showComments();
            } else if (view == mLayoutSecretTips) {
                showSecretTips();
            } else if (view == mLayoutTelephone) {
                callNumber();
            } else if (view == mLayoutEmail) {
                openEmailLink();
            } else if (view == mLayoutWeb) {
                goToWeb();
            } else if (view == mTextUpdateHighlight) {
                updateHighlightData();
            } else if (view == mTextRepportProblem) {
                trySetAsInappropriate();
            } else if (view == mLinearLayoutBooking) {
                tryOpenBookingWebsite();
            }
        }
    };

    /**
     * Creates new instance of HightlightDetails
     *
     * @return new instance
     */
    public static HighlightDetailsFragment newInstance(Uri highlightUri) {
        // Delegates with removeBackstack false, so the screen keeps the back stack and shows a
        // back arrow as home icon.
        return newInstance(highlightUri, false);
    }

    /**
     * Creates new instance of HightlightDetails.
     *
     * @param highlightUri to display details of this place
     * @return new instance
     */
    public static HighlightDetailsFragment newInstance(Uri highlightUri, boolean removeBackstack) {
        // Both values go into the arguments bundle under "uri" and "backstack.remove", which
        // onCreate reads back; arguments are kept by the framework when it recreates the fragment,
        // unlike constructor parameters.
        HighlightDetailsFragment highlightsDetailsFragment = new HighlightDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("uri", highlightUri);
        arguments.putBoolean("backstack.remove", removeBackstack);
        highlightsDetailsFragment.setArguments(arguments);
        return highlightsDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both formats are built once here with the device locale; setData chooses between them
        // per event time by getTimeRelevant.
        mSimpleDateFormatTo = new SimpleDateFormat("dd.MM.yyyy HH:mm",
                Locale.getDefault());
        mSimpleDateFormatToSmall =
                new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        // Either key may be missing; then mHighlightUri stays null and mBackstackRemoveEnabled
        // keeps its default false.
        if (getArguments() != null) {
            if (getArguments().containsKey("uri")) {
                mHighlightUri = getArguments().getParcelable("uri");
            }

            if (getArguments().containsKey("backstack.remove")) {
                mBackstackRemoveEnabled = getArguments().getBoolean("backstack.remove");
            }
        }

        // The temp file names are fixed, so each share overwrites the previous copy instead of
        // piling up files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
            mFileLogoTemp = new File(Environment.getExternalStorageDirectory(), "logo.jpg");
        } else {
            mFileTemp = new File(getActivity().getFilesDir(), "temp_photo.jpg");
            mFileLogoTemp = new File(Environment.getExternalStorageDirectory(), "logo.jpg");
        }

        // Records the screen view for analytics; setHasOptionsMenu(true) is required for
        // onCreateOptionsMenu and onOptionsItemSelected to be called at all.
        Utils.sendGAScreenView(getActivity(), "Highlight details");
        setHasOptionsMenu(true);

        // Both share helpers are created once per fragment instance; onActivityResult forwards
        // results to them so their login or share flows can finish.
        mFbShareHelper = new FbShareHelper(getActivity());
        mTwitterShareManager = new TwitterShareManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view =
                inflater.inflate(R.layout.fragment_highlights_details, container, false);

        mViewPager =
                (ViewPager) view.findViewById(R.id.viewPager_highlight_details);

        mMapViewInScrollViewWrapper =
                (ViewInScrollViewWrapper) view.findViewById(R.id.myScrollView_hightlight_details);

        // The wrapper is handed the pager as its child view so both are linked before any data is
        // set.
        mMapViewInScrollViewWrapper.setChildView(mViewPager);

        // On tablets the pager gets full width and a fixed height from an integer resource; on
        // phones the size from the layout file is kept.
        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
            int height = getResources().getInteger(
                    R.integer.photo_height_generic_details_fragment);
            mViewPager.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        mCircleIndicator =
                (CirclePageIndicator) view.findViewById(R.id.circlePageIndicator_highlight_details);

        // Views are only bound here; click listeners are attached in onActivityCreated, which runs
        // after this method returns.
        mButtonAddress = (Button) view.findViewById(R.id.TypefaceButton_addressButton);
        mButtonRating = (Button) view.findViewById(R.id.TypefaceButton_rating);
        mButtonAddToFavourites =
                (Button) view.findViewById(R.id.TypefaceButton_addToFavourites);
        mButtonAddToGuides =
                (Button) view.findViewById(R.id.TypefaceButton_addToGuides);
        mViewEditDot =
                view.findViewById(R.id.TypefaceTextView_dot);
        mTextDescription =
                (TextView) view.findViewById(R.id.TypefaceTextView_description);
        mTextSuitableFor =
                (TextView) view.findViewById(R.id.TypefaceTextView_suitableFor);
        mTextSuitableForValue =
                (TextView) view.findViewById(R.id.TypefaceTextView_suitableForValue);
        mTextComments =
                (TextView) view.findViewById(R.id.TypefaceTextView_comments);
        mTextSecretTips =
                (TextView) view.findViewById(R.id.TypefaceTextView_secretTips);
        mTextUpdateHighlight =
                (TextView) view.findViewById(R.id.TypefaceTextView_updateHighlight);
        mTextRepportProblem =
                (TextView) view.findViewById(R.id.TypefaceTextView_repportProblem);
        mTextViewEventStart =
                (TextView) view.findViewById(R.id.TypefaceTextView_eventStart);
        mTextViewEventStartValue =
                (TextView) view.findViewById(R.id.TypefaceTextView_eventStartValue);
        mTextViewEventEnd =
                (TextView) view.findViewById(R.id.TypefaceTextView_eventEnd);
        mTextViewEventEndValue =
                (TextView) view.findViewById(R.id.TypefaceTextView_eventEndValue);
        mTextPhoneNum =
                (TextView) view.findViewById(R.id.TypefaceTextView_phoneNum);
        mTextEmail =
                (TextView) view.findViewById(R.id.TypefaceTextView_email);
        mTextWeb =
                (TextView) view.findViewById(R.id.TypefaceTextView_web);
        mLayoutComments =
                (LinearLayout) view.findViewById(R.id.LinearLayout_comments);
        mLayoutSecretTips =
                (LinearLayout) view.findViewById(R.id.LinearLayout_secretTips);
        mLayoutTelephone =
                (LinearLayout) view.findViewById(R.id.LinearLayout_telephone);
        mLayoutEmail =
                (LinearLayout) view.findViewById(R.id.LinearLayout_email);
        mLayoutWeb =
                (LinearLayout) view.findViewById(R.id.LinearLayout_web);
        // Container of the phone, email, web, transport and booking columns; setData hides the
        // whole row when all five are gone.
        mLayoutPhoneEmailWeb = (LinearLayout) view.findViewById(R.id.linearLayout_phone_email_web);

        mViewWebDivider = view.findViewById(R.id.view_highlight_details_web_divider);
        mViewEmailDivider = view.findViewById(R.id.view_highlight_details_email_divider);
        mTextViewTransportation
                = (TextView) view.findViewById(R.id.textView_transportation);
        mViewTransportDivider = view.findViewById(R.id.view_highlight_details_transport_divider);
        mLinearLayoutTransportation = (LinearLayout) view.findViewById(
                R.id.LinearLayout_transportation);

        mTextViewBooking = (TextView) view.findViewById(R.id.textView_booking);
        mLinearLayoutBooking = (LinearLayout) view.findViewById(R.id.linearLayout_booking);

        mHighlightCategory = (TextView) view.findViewById(R.id.TypefaceTextView_category);
        mHighlightCategoryValue = (TextView) view.findViewById(R.id.TypefaceTextView_categoryValue);

        mImageViewPriceRange = (ImageView) view.findViewById(R.id.ImageView_priceRange);
        mTextViewPriceRange = (TextView) view.findViewById(R.id.TypefaceTextView_priceRange);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume lets changes made in other screens, such as EditHighlight or
        // the favourites screens, appear on return; setData then refills the views and logs any
        // exception, including one from a null item.
        highlightItem = HItem.get(getActivity(), mHighlightUri,
                HItem.getQualifiedColumnsForList(false));

        setData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides a progress overlay that a pending rating request may have shown, so it is not left
        // visible while the screen is in the background.
        showProgressLayout(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to both helpers; the null checks guard against a call before
        // onCreate has created them.
        if (mFbShareHelper != null) {
            mFbShareHelper.handleOnActivityResult(requestCode, resultCode, data);
        }

        if (mTwitterShareManager != null) {
            mTwitterShareManager.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void loadViewTitles() {
        // The dictionary may be null; then none of the titles below are set and every string field
        // stays null, so code that uses them, such as displayShareDialog calling toLowerCase on
        // mOtherStr, throws inside its own try and only logs.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if (localizations != null) {
            // Section titles are uppercased with Locale.US so the case mapping does not change
            // with the device locale, as it would for the dotted i in Turkish.
            setTitleToView(mTextViewEventEnd,
                    PlistParser.getStringProperty(localizations,
                            "EventEnd").toUpperCase(Locale.US));
            setTitleToView(mTextViewEventStart,
                    PlistParser.getStringProperty(localizations,
                            "EventStart").toUpperCase(Locale.US));

            setTitleToView(mButtonAddToFavourites,
                    PlistParser.getStringProperty(localizations,
                            "Coupon.Favorite"));
            setTitleToView(mButtonAddToGuides,
                    PlistParser.getStringProperty(localizations,
                            "HighlightDetails.AddToGuides"));
            setTitleToView(mTextSuitableFor,
                    PlistParser.getStringProperty(localizations,
                            "Highlights.Details.SuitableFor"));
            setTitleToView(mTextUpdateHighlight,
                    PlistParser.getStringProperty(localizations,
                            "Highlights.Details.UpdateHighlight"));
            setTitleToView(mTextRepportProblem,
                    PlistParser.getStringProperty(localizations,
                            "Highlights.Details.ReportHighlight"));
            // This second call on mTextSuitableFor replaces the text set three calls earlier, so
            // the uppercased "HighlightDetails.SuitableFor" value is what the label shows.
            setTitleToView(mTextSuitableFor,
                    PlistParser.getStringProperty(localizations,
                            "HighlightDetails.SuitableFor").toUpperCase(Locale.US));
            setTitleToView(mTextViewBooking,
                    PlistParser.getStringProperty(localizations,
                            "Highlight.Details.Booking"));
            setTitleToView(mHighlightCategory,
                    PlistParser.getStringProperty(localizations,
                            "PresentHighlight.LabelCategory"));
            setTitleToView(mTextViewPriceRange,
                    PlistParser.getStringProperty(localizations,
                            "HighlightDetails.Price"));
            // These strings are not shown here; they are kept for the dialogs, toasts and share
            // messages built later.
            mRecommendStr =
                    PlistParser.getStringProperty(localizations, "Recommend");
            mFacebookShareStr
                    = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareFB");
            mTwitterShareStr
                    = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareTwitter");
            mEmailShareStr
                    = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareMail");

            mFacebookErrorStr =
                    PlistParser.getStringProperty(localizations, "Share.ErrorFacebook");
            mMailErrorStr =
                    PlistParser.getStringProperty(localizations, "Share.ErrorMail");
            mTwitterErrorStr =
                    PlistParser.getStringProperty(localizations, "Share.ErrorTwitter");
            mShareSuccessStr
                    = PlistParser.getStringProperty(localizations, "General.Success.Created");
            mReportHighlightPlaceholder =
                    PlistParser.getStringProperty(localizations, "reportHighlight.placeholder");

            mOtherStr = PlistParser.getStringProperty(localizations, "other");

            mHighlightUnfavorite =
                    PlistParser.getStringProperty(localizations,
                            "Coupon.Details.RemoveFromFavorites");
            mHighlightFavorite =
                    PlistParser.getStringProperty(localizations, "Highlights.Details.AddToFavorites");

            mCommentsStr
                    = PlistParser.getStringProperty(localizations, "comments");
            mShareMailLogoTextStr =
                    PlistParser.getStringProperty(localizations, "share.mail.logoText");

            mSecretTipsStr = PlistParser
                    .getStringProperty(localizations, "secretTips");

            mEmailSendTitle = PlistParser.getStringProperty(localizations,
                    "MyPostcards.Send.Email");

            mInternetConnectionUnavailable
                    = PlistParser.getStringProperty(localizations, "Aler.InternetUnavailable");

            // Templates for the transport column; setData substitutes "%line" and "%station" in
            // them and skips a template that lacks its placeholder.
            mPublicTransportFormatStrLine = PlistParser.getStringProperty(localizations,
                    "Highlight.Details.PublicTransportMobile.Line");
            mPublicTransportFormatStrStation = PlistParser.getStringProperty(localizations,
                    "Highlight.Details.PublicTransportMobile.Station");

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here because the views from onCreateView now exist; the slide-in
        // menu is then disabled while this screen shows and onDestroy enables it again.
        initListeners();

        ((Main) getActivity()).enableSlideInMenu(false);

        // With removeBackstack set, backstackRemove runs and the home icon becomes the menu icon;
        // otherwise the back arrow is shown.
        if (mBackstackRemoveEnabled) {
            backstackRemove();
            setHomeAsUpIcon(R.drawable.ic_menu);
        } else {
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cast and call sit in a try because by destroy time the activity may be null or not a
        // Main; a failure is only logged and the menu then stays disabled.
        try {
            ((Main) getActivity()).enableSlideInMenu(true);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * The booking layout is not registered here; setData registers it only when the item has a
     * booking id.
     */
    private void initListeners() {
        mButtonAddress.setOnClickListener(mOnClickListener);
        mButtonRating.setOnClickListener(mOnClickListener);
        mButtonAddToFavourites.setOnClickListener(mOnClickListener);
        mButtonAddToGuides.setOnClickListener(mOnClickListener);
        mTextUpdateHighlight.setOnClickListener(mOnClickListener);
        mTextRepportProblem.setOnClickListener(mOnClickListener);
        mLayoutComments.setOnClickListener(mOnClickListener);
        mLayoutSecretTips.setOnClickListener(mOnClickListener);
        mLayoutTelephone.setOnClickListener(mOnClickListener);
        mLayoutEmail.setOnClickListener(mOnClickListener);
        mLayoutWeb.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses coupon_details_menu; only the share item gets a localized title, the "Recommend"
        // text, and only when the dictionary is loaded.
        inflater.inflate(R.menu.coupon_details_menu, menu);

        final NSDictionary localizations =
                LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if (localizations != null) {
            setTitleToMenuItem(menu.findItem(R.id.action_share),
                    PlistParser.getStringProperty(localizations,
                            "Recommend"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The share item opens the share dialog; the result of the super call is still returned,
        // so the item is not reported as consumed here.
        switch (menuItem.getItemId()) {
            case R.id.action_share:
                displayShareDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Goes through Main's replaceFragment, so it throws ClassCastException if the host activity is
     * not a Main.
     */
    protected void findAndInvite() {

        ((Main) getActivity()).replaceFragment(
                SelectSocialFragment.newInstance(), false);
    }

    protected void goToWeb() {

        // Uses the displayed text, which setData filled from getWeb, trimmed of surrounding
        // spaces.
        String formattedWeb = mTextWeb.getText().toString().trim();

        if (!formattedWeb.startsWith("http://")
                && !formattedWeb.startsWith("https://")) {
            formattedWeb = "http://" + formattedWeb;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedWeb));
        // Without any app able to view the URL, startActivity throws ActivityNotFoundException,
        // which is logged and shown as a toast.
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            Utils.doLogException(ex);
            Toast.makeText(getActivity(), R.string.there_are_no_web_browsers_installed,
                    Toast.LENGTH_SHORT).show();
        }

    }

    protected void callNumber() {
        // The number is taken from the displayed text; ACTION_CALL starts the call directly rather
        // than opening the dialer, which on Android needs the CALL_PHONE permission.
        String formattedNumber = "tel:" + mTextPhoneNum.getText().toString().trim();
        Intent callIntent =
                new Intent(Intent.ACTION_CALL, Uri.parse(formattedNumber));
        startActivity(callIntent);
    }

    protected void showSecretTips() {

        // Comments and tips share CommentsAndTipsFragment for the same highlight URI and differ
        // only by the mode value passed in.
        replaceFragment(CommentsAndTipsFragment.newInstance(
                mHighlightUri, CommentsAndTipsFragment.CommentsAndTips.TIPS), false);

    }

    protected void showComments() {
        replaceFragment(CommentsAndTipsFragment.newInstance(
                mHighlightUri, CommentsAndTipsFragment.CommentsAndTips.COMMENTS), false);
    }

    protected void addToGuides() {

        try {

            // Anonymous users get the login-required dialog and nothing else; a null user is not
            // blocked and goes on to the tours list, and any exception, for example from a null
            // user type, is only logged.
            User user = User.getUser(getActivity());
            if (user != null) {
                if (user.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                    FragmentUtils.displayLoginRequiredDialog(getActivity());
                    return;
                }
            }

            // MyToursList receives the current item together with the flag true.
            replaceFragment(
                    MyToursList.newInstance(highlightItem, true), false);
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    protected void addToGroupFavorites() {

        try {

            // Same anonymous check as addToGuides: only a user whose type matches ANONYMOUS,
            // ignoring case, is stopped here.
            User user = User.getUser(getActivity());
            if (user != null) {
                if (user.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                    FragmentUtils.displayLoginRequiredDialog(getActivity());
                    return;
                }
            }

            // AddGroupFavoritesFragment receives the loaded item, so a null item ends in the catch
            // below.
            replaceFragment(AddGroupFavoritesFragment.newInstance(
                    highlightItem), false);
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    protected void setRating() {

        try {

            // Rating needs a non-anonymous user; a null user passes the check and still sees the
            // dialog.
            User user = User.getUser(getActivity());
            if (user != null) {
                if (user.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                    FragmentUtils.displayLoginRequiredDialog(getActivity());
                    return;
                }
            }

            // Reset before each dialog so a choice from an earlier, cancelled dialog cannot be
            // sent when OK is pressed this time.
            selection = -1;
            // The adapter gets this fragment and the current HighlightInfo rate to build its rows.
            RatingAdapter spinnerArrayAdapter =
                    new RatingAdapter(getActivity(), this,
                            highlightItem.getHighlightInfo().getRate());

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            // The initial selection of -1 means no row is checked. If OK is pressed without a
            // choice, no rating is sent.
            builder.setCancelable(true)
                    .setSingleChoiceItems(spinnerArrayAdapter, -1,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only records the tapped row; the dialog stays open until OK
                                    // is pressed or it is cancelled.
                                    HighlightDetailsFragment.this.selection = i;
                                }
                            })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Rows 0 to 4 pass this check and lead to a request;
                                    // cancelling or pressing OK with no row chosen sends nothing.
                                    if (selection >= 0) {
                                        tryRateHighlight();
                                    }
                                }
                            });

            builder.create().show();

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    private void updateUserRatingLabel() {

        // Returns when detached, because runOnUiThread and the reload below both need the
        // activity.
        if (getActivity() == null) {
            return;
        }

        // Posts the update to the UI thread so views are touched there whichever thread calls
        // this; called from the UI thread, as in setData, it runs at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The fresh load replaces highlightItem, so the label shows what the store
                    // holds after the request and the local edits made in tryRateHighlight are
                    // dropped.
                    highlightItem = HItem.get(getActivity(), mHighlightUri,
                            HItem.getQualifiedColumnsForList(false));

                    // For a rate of 3.5 with 12 ratings the text is "3.5/5 (12)"; String.format
                    // uses the default locale, so the decimal separator may be a comma.
                    mButtonRating.setText(String.format("%.1f/5 (%d)",
                            highlightItem.getRate(), highlightItem.getNumberOfRates()));
                    // The full-star icon appears only when the rate is exactly 5; any lower value,
                    // such as 4.9, gets the plain icon.
                    if(highlightItem.getRate() == 5)
                        mButtonRating.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rating_full, 0,
                                0, 0);
                    else
                        mButtonRating.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rating, 0,
                                0, 0);
                    // The background turns grey once the HighlightInfo rate is above zero and
                    // stays green while it is zero.
                    mButtonRating.setBackgroundResource(
                            highlightItem.getHighlightInfo().getRate() > 0
                                    ? R.drawable.img_btn_grey : R.drawable.img_btn_green);
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                }
            }
        });

    }

    private void tryRateHighlight() {
        try {

            // Throwing here sends a detached fragment straight into the catch, where the case is
            // only logged.
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            // The progress overlay stays up until one of the two callbacks below hides it.
            showProgressLayout(true);

            // The rating count is raised locally only when the HighlightInfo rate is still 0, so
            // changing an existing rating from 3 to 5 keeps the count.
            if (highlightItem.getHighlightInfo().getRate() == 0f) {
                highlightItem.setNumberOfRates(highlightItem.getNumberOfRates() + 1);
            }

            // Converts the zero-based row to a rating, for example row 2 becomes 3.
            highlightItem.getHighlightInfo().setRate(selection + 1);
            // The request carries the current favourite flag together with the new rating cast to
            // int, so the favourite state is sent again unchanged.
            FragmentUtils.genericHighlightInfoValuesRequestor(getActivity(),
                    highlightItem.getHighlightId(), highlightItem.getHighlightInfo().isFav(),
                    (int) highlightItem.getHighlightInfo().getRate(),
                    new GenericResponseListener() {

                        // Success and error both hide progress and reload the item, so the button
                        // always ends up showing the stored values.
                        @Override
                        public void onSuccess() {

                            showProgressLayout(false);

                            updateUserRatingLabel();
                        }

                        @Override
                        public void onError() {

                            showProgressLayout(false);

                            updateUserRatingLabel();
                        }
                    });

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    protected void showAddress() {
        // Coordinates are passed as strings together with the address and the pin icon chosen for
        // the item's category.
        replaceFragment(GenericMapFragment.newInstance(
                        Double.toString(highlightItem.getLatitude()),
                        Double.toString(highlightItem.getLongitude()),
                        highlightItem.getAddress(),
                        Utils.getPinResourceIdByHighlightCategoryId(highlightItem.getCategoryRefId())),
                false);
    }

    protected void updateHighlightData() {

        try {
            // Throwing here sends a detached fragment straight into the catch, where it is only
            // logged.
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            // If user is offline - inform about this
            if (!Utils.hasActiveNetworkConnection(getActivity())) {
                Utils.doToast(getActivity(), mInternetConnectionUnavailable);

                return;
            }

            // The URI is rebuilt from the highlight id instead of reusing mHighlightUri.
            replaceFragment(
                    EditHighlight.newInstance(
                            HItem.getContentUriForHighlightId(
                                    getActivity(), highlightItem.getHighlightId())),
                    false);
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }

    }

    /**
     * Public setter for the same field the dialog row click writes; the OK button reads whichever
     * value was set last.
     */
    public void setSelected(int index) {
        selection = index;
    }

    private void trySetAsInappropriate() {
        try {

            // Reporting needs a non-anonymous user; a null user passes and still opens the report
            // screen.
            User user = User.getUser(getActivity());
            if (user != null) {
                if (user.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                    FragmentUtils.displayLoginRequiredDialog(getActivity());
                    return;
                }
            }

            // EditTextActivity is opened in report mode; the extras carry the highlight id, its
            // title as heading, a flag to show the menu and the localized placeholder as hint.
            Intent addCommentIntent = new Intent(getActivity(), EditTextActivity.class);

            addCommentIntent.putExtra("is.highlight.inapropriate.post", true);
            addCommentIntent.putExtra("highlight.id",
                    highlightItem.getHighlightId());
            addCommentIntent.putExtra("title", highlightItem.getTitle());
            addCommentIntent.putExtra("display.menu", true);
            addCommentIntent.putExtra("edit.text.hint", mReportHighlightPlaceholder);

            startActivity(addCommentIntent);

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    private String getSuitableForValue() {
        // Stays empty and is returned as is if an exception is thrown below, so the label then
        // shows nothing rather than "-".
        String suitableForValue = "";
        try {

            final List<String> travellingNameList = new ArrayList<>();

            final NSDictionary localizations =
                    LocalizationLoader.getInstance(getActivity()).getLocalizations();

            // With no dictionary the loop is skipped, the list stays empty and the result becomes
            // "-".
            if (localizations != null) {
                // The HashSet drops duplicate ids, so a type listed twice on the item is named
                // once; the output order follows the set, not the item's list.
                final HashSet<Integer> highlightTravellingIdList =
                        new HashSet<>(highlightItem.getTravellingTypes());

                final List<TravellingType> travellingTypeList =
                        TravellingType.getAll(getActivity(), TravellingType.PROJECTION_ALL_DATA);

                String travellingTypeName;
                TravellingType travellingType;
                for (Integer travellingId : highlightTravellingIdList) {
                    // Linear scan over all travelling types for each id; hidden types are skipped,
                    // so an id that only matches a hidden type adds no name.
                    for (int i = 0; i < travellingTypeList.size(); i++) {
                        travellingType = travellingTypeList.get(i);
                        if (travellingType.isHidden()) {
                            continue;
                        }

                        if (travellingType.getTravellingId() == travellingId) {
                            // The key uses the type's getId, not its travelling id: a travelling
                            // id 3 matched by a type whose id is 7 looks up "Travelling.7".
                            travellingTypeName = PlistParser.getStringProperty(localizations,
                                    String.format(Locale.getDefault(), "Travelling.%d",
                                            travellingType.getId()));
                            // Types with no localized name are left out instead of adding an empty
                            // entry.
                            if (!TextUtils.isEmpty(travellingTypeName)) {
                                travellingNameList.add(travellingTypeName);
                            }

                            // Stops at the first visible match for this id, so each id contributes
                            // at most one name.
                            break;
                        }
                    }
                }
            }

            // Two names become "A, B" with this separator; an empty list joins to an empty string,
            // which the next step turns into "-".
            suitableForValue = TextUtils.join(", ", travellingNameList);

            suitableForValue = TextUtils.isEmpty(suitableForValue)
                    ? "-" : suitableForValue;

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }

        return suitableForValue;
    }

    private void displayShareDialog() {

        // Returns before the item is loaded, since every share option reads highlightItem.
        if (getActivity() == null || highlightItem == null) {
            return;
        }

        try {

            final List<String> itemsList = new ArrayList<>();
            itemsList.add(mFacebookShareStr);
            itemsList.add(mTwitterShareStr);
            // With "Mail" and "Other" as texts the third entry reads "Mail & other".
            itemsList.add(String.format("%s & %s",
                    mEmailShareStr, mOtherStr.toLowerCase(Locale.getDefault())));

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setTitle(mRecommendStr);
            builder.setItems(itemsList.toArray(new CharSequence[itemsList.size()]),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {

                            dialog.dismiss();
                            // Row 0 is Facebook, row 1 Twitter, and any other index goes to email.
                            switch (index) {
                                case 0:// FB
                                    shareViaFacebook();
                                    break;
                                case 1:// Twitter
                                    shareViaTwitter();
                                    break;
                                default:// mail
                                    shareViaEmail();
                                    break;
                            }
                        }
                    });

            builder.show();

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    private void shareViaFacebook() {

        if (highlightItem == null || getActivity() == null) {
            return;
        }

        // The link is the "highlightShareUrl" setting, a slash and getId(), so an id of 42 adds
        // "/42"; a missing setting would give "null/42" through string concatenation.
        String shareUrl =
                SettingsLoader.getInstance(getActivity()).getSettingsValue(
                        "highlightShareUrl")
                        + "/" + highlightItem.getId();
        String quote = highlightItem.getDescription();

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareUrl))
                .setQuote(quote)
                .build();

        // The result toasts check getActivity because the callback may arrive after the fragment
        // is detached.
        mFbShareHelper.tryShare(HighlightDetailsFragment.this, content,
                new GenericResponseListener() {
                    @Override
                    public void onSuccess() {

                        if (getActivity() != null) {
                            Utils.doToast(getActivity(), mShareSuccessStr);
                        }
                    }

                    @Override
                    public void onError() {

                        if (getActivity() != null) {
                            Utils.doToast(getActivity(), mFacebookErrorStr);
                        }
                    }
                });

        // The analytics event is sent as soon as the share starts, not when it succeeds.
        Utils.sendGAEvent(getActivity(), "Facebook share",
                "screenName", "Highlight details");
    }

    private void shareViaEmail() {

        try {

            ArrayList<Uri> uris = new ArrayList<>();

            // Marks the file readable by all users so another app can open it through a plain file
            // URI; the copy then overwrites any previous logo.
            mFileLogoTemp.setReadable(true, false);
            FileUtils.copyInputStreamToFile(getActivity().getAssets().open(
                    "Logo_MyCityHighlight_RGB.jpg"), mFileLogoTemp);

            String shareUrl =
                    SettingsLoader.getInstance(getActivity()).getSettingsValue(
                            "highlightShareUrl")
                            + "/" + highlightItem.getId();

            // Body order: title, description and web address when not empty, the share link, then
            // the logo caption, each block separated by a blank line.
            StringBuilder message = new StringBuilder();

            message.append(highlightItem.getTitle());

            if (!TextUtils.isEmpty(highlightItem.getDescription())) {
                message.append("\n\n" + highlightItem.getDescription());
            }

            if (!TextUtils.isEmpty(highlightItem.getWeb())) {
                message.append("\n\n" + highlightItem.getWeb());
            }

            message.append("\n\n" + shareUrl);
            message.append("\n\n" + mShareMailLogoTextStr
                    + "\n");

            // Only the first photo is attached, and only when ImgLoader already has it on disk; a
            // failed copy is logged and drops just the photo.
            if (highlightItem.getPhotos().size() > 0) {
                String photoUrl = highlightItem.getPhotos().get(0).getPhotoUrl();

                File photoFile = ImgLoader.getDownloadedFile(getActivity(), photoUrl);

                if (photoFile != null) {
                    try {
                        FileUtils.copyFile(photoFile, mFileTemp);
                        uris.add(Uri.fromFile(mFileTemp));
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                }
            }

            // The logo is always attached, after the photo when there is one.
            uris.add(Uri.fromFile(mFileLogoTemp));

            // The chooser uses the "Recommend" text as its title, so the user picks the mail or
            // share app.
            startActivity(Intent.createChooser(Utils.createMultipleImageShareViaEmailIntent(
                    highlightItem.getTitle(),
                    message.toString(),
                    uris),
                    mRecommendStr));

            Utils.sendGAEvent(getActivity(), "Email share",
                    "screenName", "Highlight details");
        } catch (Exception e) {
            // Any failure, including a missing asset or settings value, is logged and shown as the
            // mail error toast.
            Utils.doLogException(e);
            Utils.doToast(getActivity(), mMailErrorStr);
        }
    }

    private void shareViaTwitter() {
        try {
            if (getActivity() == null) {
                return;
            }

            // Final so the anonymous callback below can read it after this method returns.
            final StringBuilder message = new StringBuilder();

            message.append(highlightItem.getTitle());

            if (!TextUtils.isEmpty(highlightItem.getDescription())) {
                message.append("\n" + highlightItem.getDescription());
            }

            if (!TextUtils.isEmpty(highlightItem.getWeb())) {
                message.append("\n" + highlightItem.getWeb());
            }

            final String shareUrl =
                    SettingsLoader.getInstance(getActivity()).getSettingsValue(
                            "highlightShareUrl")
                            + "/" + highlightItem.getId();

            // The link follows a dash on the last line, so the tweet reads title, then
            // description, then web, then " - " and the link.
            message.append(" - " + shareUrl);

            if (getActivity() != null && mTwitterShareManager != null) {

                // tryToShare decides whether Twitter can be used; only on success is the composer
                // opened with the active session and the prepared text.
                mTwitterShareManager.tryToShare(getActivity(),
                        new TwitterShareManager.TwitterShareCallback() {
                            @Override
                            public void onTwitterShareAvailable() {
                                final TwitterSession session =
                                        TwitterCore.getInstance().getSessionManager()
                                                .getActiveSession();

                                final Intent intent = new ComposerActivity.Builder(getActivity())
                                        .session(session)
                                        .text(message.toString())
                                        .createIntent();
                                startActivity(intent);
                            }

                            @Override
                            public void onTwitterShareFailed() {
                                Utils.doToast(getActivity(), mTwitterErrorStr);
                            }
                        });
            }

            // The analytics event is sent whether or not the share can go ahead.
            Utils.sendGAEvent(getActivity(), "Twitter share",
                    "screenName", "Highlight details");
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    private void setData() {
        // Every step below reads highlightItem, so a null item stops at the first line and the
        // exception is only logged.
        try {

            mButtonAddress.setText(highlightItem.getAddress());

            // An empty description hides its view instead of showing a blank block.
            if (!TextUtils.isEmpty(highlightItem.getDescription())) {
                mTextDescription.setText(highlightItem.getDescription());
            } else {
                mTextDescription.setVisibility(View.GONE);
            }

            // Event rows are switched both ways, so a reload that adds or removes a start time
            // updates them.
            if (highlightItem.getEventStartTime() == null) {
                mTextViewEventStart.setVisibility(View.GONE);
                mTextViewEventStartValue.setVisibility(View.GONE);
            } else {
                mTextViewEventStart.setVisibility(View.VISIBLE);
                mTextViewEventStartValue.setVisibility(View.VISIBLE);
                // A highlight that is not time relevant shows only the date; otherwise hours and
                // minutes are added.
                mTextViewEventStartValue
                        .setText((!highlightItem.getTimeRelevant()) ?
                                mSimpleDateFormatToSmall
                                        .format(highlightItem.getEventStartTime())
                                :
                                mSimpleDateFormatTo
                                        .format(highlightItem.getEventStartTime())
                        );
            }

            if (highlightItem.getEventEndTime() == null) {
                mTextViewEventEnd.setVisibility(View.GONE);
                mTextViewEventEndValue.setVisibility(View.GONE);
            } else {
                mTextViewEventEnd.setVisibility(View.VISIBLE);
                mTextViewEventEndValue.setVisibility(View.VISIBLE);
                mTextViewEventEndValue
                        .setText((!highlightItem.getTimeRelevant())
                                ? mSimpleDateFormatToSmall
                                .format(highlightItem.getEventEndTime())
                                :
                                mSimpleDateFormatTo
                                        .format(highlightItem.getEventEndTime())
                        );
            }

            // Same format as updateUserRatingLabel, which runs later in this method and rewrites
            // this text from a fresh load.
            mButtonRating.setText(String.format("%.1f/5 (%d)",
                    highlightItem.getRate(), highlightItem.getNumberOfRates()));

            // Counts shown columns among phone, email, web, transport and booking; when exactly
            // one is shown, all dividers are hidden further down.
            int columns = 0;

            if (!TextUtils.isEmpty(highlightItem.getPhone())) {
                mTextPhoneNum.setText(highlightItem.getPhone());

                columns++;
            } else {
                // The email divider is hidden when the phone column is missing as well as when the
                // email column is.
                mViewEmailDivider.setVisibility(View.GONE);
                mLayoutTelephone.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(highlightItem.getEmail())) {
                mTextEmail.setText(highlightItem.getEmail());

                columns++;
            } else {
                mViewEmailDivider.setVisibility(View.GONE);
                mLayoutEmail.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(highlightItem.getWeb())) {
                mTextWeb.setText(highlightItem.getWeb());

                columns++;

                // When web is the only one of phone, email and web present, its divider is hidden
                // as it would have nothing before it.
                if (TextUtils.isEmpty(highlightItem.getPhone())
                        && TextUtils.isEmpty(highlightItem.getEmail())) {
                    mViewWebDivider.setVisibility(View.GONE);
                }
            } else {
                mViewWebDivider.setVisibility(View.GONE);
                mLayoutWeb.setVisibility(View.GONE);
            }

            // Runs at once on the UI thread, reloading highlightItem before the rest of this
            // method reads it.
            updateUserRatingLabel();

            // The counts are appended in parentheses, for example a count of 4 gives "(4)" after
            // the localized word.
            mTextComments.setText(mCommentsStr + " ("
                    + highlightItem.getHighlightInfo().getCommentCount() + ")");
            mTextSecretTips.setText(mSecretTipsStr + " ("
                    + highlightItem.getHighlightInfo().getSecretTipCount() + ")");

            createCustomActionBar(highlightItem.getTitle(), false);

            int pinResId
                    = Utils.getPinResourceIdByHighlightCategoryId(highlightItem.getCategoryRefId());
            // The category pin goes on the left of the address button and an arrow on the right.
            mButtonAddress.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(pinResId), null,
                    getResources().getDrawable(R.drawable.ic_arrow_right), null);

            mTextSuitableForValue.setText(getSuitableForValue());

            // The adapter builds pages from the item's photos and reports taps through
            // mGenericItemSelectionListener.
            final ImageViewPagerAdapter adapter =
                    new ImageViewPagerAdapter(getActivity(),
                            highlightItem, mGenericItemSelectionListener);

            mViewPager.setAdapter(adapter);

            mCircleIndicator.setViewPager(mViewPager);
            mCircleIndicator.setFillColor(Color.GRAY);
            mCircleIndicator.setStrokeColor(Color.GRAY);

            // The pager shows with one or more photos; the indicator only with two or more, as a
            // single dot would be pointless.
            mViewPager.setVisibility(highlightItem.getPhotos().size() > 0 ? View.VISIBLE
                    : View.GONE);
            mCircleIndicator
                    .setVisibility((highlightItem.getPhotos().size() > 1) ? View.VISIBLE
                            : View.GONE);

            // Reporting is disabled once the highlight is flagged as inappropriate.
            mTextRepportProblem.setEnabled(!highlightItem.getHighlightInfo().isInappropriate());

            StringBuilder transportInfoStr = new StringBuilder();
            if (!TextUtils.isEmpty(highlightItem.getTransportLine())
                    && !TextUtils.isEmpty(mPublicTransportFormatStrLine)) {

                if (mPublicTransportFormatStrLine.contains("%line")) {
                    transportInfoStr.append(mPublicTransportFormatStrLine
                            .replace("%line", highlightItem.getTransportLine()));
                }
            }
            if (!TextUtils.isEmpty(highlightItem.getTransportStation())
                    && !TextUtils.isEmpty(mPublicTransportFormatStrStation)) {

                if (mPublicTransportFormatStrStation.contains("%station")) {

                    // A comma is put between the parts only when a line value is present.
                    if (!TextUtils.isEmpty(highlightItem.getTransportLine())) {
                        transportInfoStr.append(", ");
                    }

                    transportInfoStr.append(mPublicTransportFormatStrStation
                            .replace("%station", highlightItem.getTransportStation()));
                }

            }
            // The transport column is hidden only when both line and station are empty, and counts
            // as one column otherwise.
            if (TextUtils.isEmpty(highlightItem.getTransportLine())
                    && TextUtils.isEmpty(highlightItem.getTransportStation())) {
                mViewTransportDivider.setVisibility(View.GONE);
                mLinearLayoutTransportation.setVisibility(View.GONE);
            } else {
                mTextViewTransportation.setText(transportInfoStr.toString());

                columns++;
            }

            // A booking id both counts a column and wires the click to tryOpenBookingWebsite.
            if (!TextUtils.isEmpty(highlightItem.getBookingId())) {
                columns++;
                mLinearLayoutBooking.setOnClickListener(mOnClickListener);
            } else {
                mLinearLayoutBooking.setVisibility(View.GONE);
            }

            // When all five columns are hidden, the whole contact row is hidden too.
            if (mLayoutTelephone.getVisibility() == View.GONE &&
                    mLayoutEmail.getVisibility() == View.GONE &&
                    mLayoutWeb.getVisibility() == View.GONE &&
                    mLinearLayoutTransportation.getVisibility() == View.GONE &&
                    mLinearLayoutBooking.getVisibility() == View.GONE) {
                mLayoutPhoneEmailWeb.setVisibility(View.GONE);
            }

            checkDisplayEditLabel();

            StringBuilder categorySubcategoryValue = new StringBuilder();

            HCategory category = HCategory.getByCategoryId(getActivity(),
                    highlightItem.getCategoryRefId(), HCategory.PROJECTION_ALL_DATA);
            if (category != null) {

                categorySubcategoryValue.append(category.getCategoryName());

                HSubcategory subcategory =
                        HSubcategory.getSubcategoryBySubcategoryId(getActivity(),
                                highlightItem.getSubcategoryRefId(), category.getId(),
                                HSubcategory.PROJECTION_ALL_DATA);

                if (subcategory != null) {
                    // The comma is added only when a category name was written before the
                    // subcategory.
                    categorySubcategoryValue
                            .append(categorySubcategoryValue.length() > 0 ? ", " : "");
                    categorySubcategoryValue.append(subcategory.getSubcategoryName());
                }

                // When no category is found the value text is left unchanged.
                mHighlightCategoryValue.setText(categorySubcategoryValue.toString());
            }

            if (columns == 1) {
                mViewEmailDivider.setVisibility(View.GONE);
                mViewWebDivider.setVisibility(View.GONE);
                mViewTransportDivider.setVisibility(View.GONE);
            }

            boolean isPriceRangeEmpty = false;
            int resId = -1;
            // The assignment in the condition runs only when the price level is not empty, because
            // && stops early; otherwise resId stays -1.
            if (!TextUtils.isEmpty(highlightItem.getPriceLevel())
                    && (resId = Utils.getResourceIdForPriceRange(highlightItem.getPriceLevel()))
                    != -1) {
                mImageViewPriceRange.setImageResource(resId);
            } else {
                isPriceRangeEmpty = true;
            }

            // An empty level or one that Utils maps to -1 hides both the price icon and its label.
            if (isPriceRangeEmpty) {
                mImageViewPriceRange.setVisibility(View.GONE);
                mTextViewPriceRange.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }

    }

    private void openEmailLink() {
        try {
            // Same logo preparation as shareViaEmail; only the logo is attached here.
            ArrayList<Uri> uri = new ArrayList<>();

            mFileLogoTemp.setReadable(true, false);
            FileUtils.copyInputStreamToFile(getActivity().getAssets().open(
                    "Logo_MyCityHighlight_RGB.jpg"), mFileLogoTemp);

            String shareUrl =
                    SettingsLoader.getInstance(getActivity()).getSettingsValue(
                            "highlightShareUrl")
                            + "/" + highlightItem.getId();

            // The body starts with two line breaks before the link, then the logo caption.
            String message = "\n\n" + shareUrl;

            message = message + "\n\n"
                    + mShareMailLogoTextStr + "\n";

            uri.add(Uri.fromFile(mFileLogoTemp));

            // This call also passes the highlight's email address together with title, body and
            // attachments.
            startActivity(Intent.createChooser(Utils.createMultipleImageShareViaEmailIntent(
                    highlightItem.getTitle(),
                    highlightItem.getEmail(),
                    message,
                    uri),
                    mEmailSendTitle));
        } catch (Exception e) {
            // Any failure is logged and shown as the mail error toast.
            Utils.doLogException(e);
            Utils.doToast(getActivity(), mMailErrorStr);
        }
    }

    private void tryOpenBookingWebsite() {

        try {
            String bookingUrlStr;
            String requestUrlString = highlightItem.getBookingId();

            try {
                // Used only as a numeric check; an id beyond int range, such as "9999999999",
                // fails here and is treated as a URL below.
                Integer.parseInt(highlightItem.getBookingId());

                // A numeric id fills the "bookingUrl" template, replacing "%bookingId" with the id
                // and "%lang" with the current locale string.
                bookingUrlStr =
                        SettingsLoader.getInstance(getActivity()).getSettingsValue(
                                "bookingUrl");

                bookingUrlStr = bookingUrlStr
                        .replace("%bookingId", highlightItem.getBookingId());
                bookingUrlStr = bookingUrlStr.replace("%lang",
                        Utils.getCurrentLocaleStr(getActivity()));
            } catch (NumberFormatException e) {

                // A non-numeric id is taken as a URL; the "bookingAid" setting and the locale
                // string are added as "aid" and "lang" query parameters.
                Uri.Builder builder = Uri.parse(requestUrlString).buildUpon();
                builder.appendQueryParameter("aid",
                        SettingsLoader.getInstance(getActivity())
                                .getSettingsValue("bookingAid"));
                builder.appendQueryParameter("lang",
                        Utils.getCurrentLocaleStr(getActivity()));

                bookingUrlStr = builder.toString();
            }

            if (!bookingUrlStr.startsWith("http://")
                    && !bookingUrlStr.startsWith("https://")) {
                bookingUrlStr = "http://" + bookingUrlStr;
            }

            Intent browserIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(bookingUrlStr));
            startActivity(browserIntent);

        } catch (ActivityNotFoundException e) {
            Utils.doLogException(e);
            Toast.makeText(getActivity(), R.string.there_are_no_web_browsers_installed,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void checkDisplayEditLabel() {
        // Disables the update link when the item's category type is "HOTEL", ignoring case; with
        // no item or no category the link keeps its current state.
        if (highlightItem != null) {
            HCategory category = HCategory.getByCategoryId(getActivity(),
                    highlightItem.getCategoryRefId(), HCategory.PROJECTION_ALL_DATA);

            if (category != null) {
                mTextUpdateHighlight.setEnabled(!category.getCategoryType()
                        .equalsIgnoreCase("HOTEL"));
            }
        }
    }
}

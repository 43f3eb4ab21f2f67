/*
 * Shows one travel diary entry (date, text, place, weather and mood), a horizontal gallery of its
 * photos, and actions to edit the entry or share a link to it. The diary and entry ids arrive as
 * arguments. onCreate loads the parent diary once, while onResume reloads the entry on every
 * resume, then fills the views and rebuilds the gallery, so changes made in the edit screen show
 * up on return. loadViewTitles fills the localized labels, the weather and mood titles that
 * displayData indexes, and the share texts. Sharing builds a public URL from settings, user and
 * diary data and hands it to Facebook, Twitter or an email chooser.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.DiaryEntryImageAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.social.twitter.TwitterShareManager;
import ch.nth.cityhighlights.util.FbShareHelper;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Slugify;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.facebook.share.model.ShareLinkContent;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * The fragment to display details of the {@link DiaryEntry}
 */
public class TravelDiaryEntryDetails extends BaseContentFragment {

    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mLinearLayoutGalleryDiaryEntry;
    private TextView mTextViewDateLabel;
    private TextView mTextViewDateValue;
    private TextView mTextViewTextLabel;
    private TextView mTextViewTextValue;
    private TextView mTextViewPlaceLabel;
    private Button mButtonPlace;
    private LinearLayout mLinearLayoutPlace;
    private TextView mTextViewWeatherLabel;
    private Button mButtonWeather;
    private TextView mTextViewMoodLabel;
    private Button mButtonMood;
    private View mPlaceDivider;

    /**
     * Reloaded in onResume; it stays null when no entry matches diaryEntryId, and the screen is
     * then left unfilled.
     */
    private DiaryEntry mDiaryEntry;
    private String diaryId;
    private String diaryEntryId;
    private Diary mDiary;

    /**
     * Scratch file placed in external storage when it is mounted, otherwise in the app files dir.
     * shareViaEmail overwrites it with the bundled logo before attaching it.
     */
    private File mFileTemp = null;

    /**
     * displayData indexes both arrays by type minus one, so their order must match the icon id
     * arrays from Utils. Only loadViewTitles fills them.
     */
    private String[] mMoodTitles;
    private String[] mWeatherTitles;

    // Date
    private SimpleDateFormat mSimpleDateFormatFrom;
    /**
     * Turns the stored timestamp, read with the zone-aware pattern of mSimpleDateFormatFrom, into
     * day.month.year for display.
     */
    private SimpleDateFormat mSimpleDateFormatTo;
    /**
     * Photo URLs in the order of the entry's photos. A gallery view's tag is its index in this
     * list, which is the same position in the entry handed to PhotoViewerFragment.
     */
    private ArrayList<String> mPictures = new ArrayList<>();
    private String mEmailShareStr;
    private String mFacebookShareStr;
    private String mRecommendStr;
    private String mFacebookErrorStr;
    private String mMailErrorStr;
    private String mShareMailLogoTextStr;
    private String mOtherStr;
    private String mTwitterErrorStr;
    private String mShareSuccessStr;
    private String mShareStr;
    private String mTwitterShareStr;
    /**
     * Both share helpers need onActivityResult forwarded to them to complete their flows.
     */
    private FbShareHelper mFbShareHelper;
    private TwitterShareManager mTwitterShareManager;

    /**
     * Creates a new instance of the {@link TravelDiaryEntryDetails}
     *
     * @param diaryId      the {@link Diary} id
     * @param diaryEntryId the {@link DiaryEntry} id
     * @return new instance of the {@link TravelDiaryEntryDetails}
     */
    public static TravelDiaryEntryDetails newInstance(String diaryId, String diaryEntryId) {
        // The argument keys must match the ones read back in onCreate.
        TravelDiaryEntryDetails fragment = new TravelDiaryEntryDetails();
        Bundle args = new Bundle();
        args.putString("diary.id", diaryId);
        args.putString("diary.entry.id", diaryEntryId);
        fragment.setArguments(args);
        return fragment;
    }

    // --Inherited Methods-------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mark that this fragment has an options menu
        setHasOptionsMenu(true);

        // Either key may be missing. diaryId then stays null and mDiary is not loaded, and
        // generateDiaryUrl relies on mDiary for the title and id.
        if (getArguments() != null) {
            if (getArguments().containsKey("diary.id")) {
                diaryId = getArguments().getString("diary.id");
                mDiary = Diary.get(getActivity(),
                        false,
                        Diary.getContentUriByDiaryId(getActivity(), diaryId),
                        Diary.getQualifiedColumnsForList());
            }
            if (getArguments().containsKey("diary.entry.id")) {
                diaryEntryId = getArguments().getString("diary.entry.id");
            }
        }

        // Mark that this fragment has an options menu
        setHasOptionsMenu(true);
        mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        mSimpleDateFormatTo = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory()
                : getActivity().getFilesDir();
        mFileTemp = new File(cacheDir, "temp_photo.jpg");

        Utils.sendGAScreenView(getActivity(), "Diary entry details");

        mFbShareHelper = new FbShareHelper(getActivity());
        mTwitterShareManager = new TwitterShareManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_travel_diary_entry_details, container, false);
        mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView_diary_entry);
        mLinearLayoutGalleryDiaryEntry = (LinearLayout) view.findViewById(R.id.linearLayout_gallery_diary_entry);
        mLinearLayoutPlace = (LinearLayout) view.findViewById(R.id.linearLayout_place_container);
        mPlaceDivider = view.findViewById(R.id.view_place_divider);
        mTextViewDateLabel = (TextView) view.findViewById(R.id.textView_diary_entry_date_label);
        mTextViewDateValue = (TextView) view.findViewById(R.id.textView_diary_entry_date_value);
        mTextViewTextLabel = (TextView) view.findViewById(R.id.textView_diary_entry_text_label);
        mTextViewTextValue = (TextView) view.findViewById(R.id.textView_diary_entry_text_value);
        mTextViewPlaceLabel = (TextView) view.findViewById(R.id.textView_diary_entry_place_label);
        mButtonPlace = (Button) view.findViewById(R.id.button_diary_entry_place);
        mTextViewWeatherLabel = (TextView) view.findViewById(R.id.textView_diary_entry_weather_label);
        mButtonWeather = (Button) view.findViewById(R.id.button_diary_entry_weather);
        mTextViewMoodLabel = (TextView) view.findViewById(R.id.textView_diary_entry_mood_label);
        mButtonMood = (Button) view.findViewById(R.id.button_diary_entry_mood);
        // Only the place button gets a listener; the weather and mood buttons just show a text and
        // an icon.
        mButtonPlace.setOnClickListener(mOnClickListener);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any progress overlay still visible when the screen goes to the background.
        showProgressLayout(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load diary entry
        mDiaryEntry = DiaryEntry.get(getActivity(),
                DiaryEntry.getContentUriByDiaryEntryId(getActivity(), diaryEntryId),
                DiaryEntry.getQualifiedColumnsForList(false, false));

        // The photo list is replaced rather than appended, so repeated resumes do not duplicate
        // photos.
        if (mDiaryEntry != null) {
            // Add photos
            mPictures = new ArrayList<>();
            for (DiaryPhoto photo : mDiaryEntry.getPhotos()) {
                mPictures.add(photo.getPhotoUrl());
            }
            // Populate with data if diary entry is not null
            displayData();
            // Populate the gallery
            initGallery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFbShareHelper != null) {
            mFbShareHelper.handleOnActivityResult(requestCode, resultCode, data);
        }
        if (mTwitterShareManager != null) {
            mTwitterShareManager.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds one view per photo URL and adds each view directly to the horizontal layout. Views
     * are sized to the full screen width, or to the integer resource when no activity is attached.
     * With no photos, the scroll view is hidden.
     */
    private void initGallery() {
        // Get the current display dimensions
        int imgWidth = getResources().getInteger(R.integer.diary_ent_det_min_img_width);
        if (getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            imgWidth = dm.widthPixels;
        }

        // Drops the views from the previous resume before adding the new ones.
        mLinearLayoutGalleryDiaryEntry.removeAllViews();
        DiaryEntryImageAdapter diaryEntryImageAdapter = new DiaryEntryImageAdapter(
                getActivity().getApplicationContext(), imgWidth, mPictures);
        for (int index = 0; index < diaryEntryImageAdapter.getCount(); index++) {
            View imageView = diaryEntryImageAdapter.getView(index, null, null);
            // The index tag is how the shared click handler knows which photo was tapped.
            imageView.setTag(index);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        // For example, tag 2 opens the viewer on the third photo of mDiaryEntry.
                        int pos = Integer.valueOf(v.getTag().toString());
                        replaceFragment(
                                PhotoViewerFragment.newInstance(pos, mDiaryEntry),
                                false);
                    }
                }
            });
            mLinearLayoutGalleryDiaryEntry.addView(imageView);
        }
        mHorizontalScrollView.setVisibility((diaryEntryImageAdapter.getCount() <= 0) ?
                View.GONE : View.VISIBLE);
    }

    /**
     * Weather and mood types are 1-based. Weather type 1 uses index 0 of both the icon array and
     * mWeatherTitles, and type 3 uses index 2. Mood types 1 to 5 map onto the five mood titles.
     * The title arrays come from loadViewTitles, so it has to have run first.
     */
    private void displayData() {
        if (mDiaryEntry == null) {
            return;
        }
        // Set on screen info
        mButtonWeather.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getResources().getDrawable(Utils
                        .getWeatherResourceIds()[mDiaryEntry.getWeatherType() - 1]),
                null);
        mButtonMood.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getResources().getDrawable(Utils
                        .getMoodResourceIds()[mDiaryEntry.getMoodType() - 1]),
                null);
        mButtonWeather.setText(mWeatherTitles[mDiaryEntry.getWeatherType() - 1]);
        mButtonMood.setText(mMoodTitles[mDiaryEntry.getMoodType() - 1]);

        // Set the mDiaryEntry text
        mTextViewTextValue.setText(mDiaryEntry.getText());
        mButtonPlace.setText(mDiaryEntry.getAddress());

        // Set the mDiaryEntry date
        try {
            // A missing date leaves the date view unchanged; an unparseable one is logged and also
            // leaves it unchanged.
            if (mDiaryEntry.getDate() != null) {
                Date dateInput = mSimpleDateFormatFrom.parse(mDiaryEntry.getDate());
                String dateOutput = mSimpleDateFormatTo.format(dateInput);
                mTextViewDateValue.setText(dateOutput);
            }
        } catch (ParseException e) {
            Utils.doLogException(e);
        }

        // A position of exactly 0,0 counts as no place, so the place row and its divider are
        // hidden.
        if (mDiaryEntry.getLatitude() == 0 && mDiaryEntry.getLongitude() == 0) {
            mLinearLayoutPlace.setVisibility(View.GONE);
            mPlaceDivider.setVisibility(View.GONE);
        }

        createCustomActionBar(mDiaryEntry.getTitle(), false);
    }

    @Override
    public void loadViewTitles() {
        // Without localizations nothing is set here, so the labels, title arrays and share strings
        // stay as they were.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {

            setTitleToView(mTextViewTextLabel, PlistParser.getStringProperty(localizations, "diaryEntry.text"));
            setTitleToView(mTextViewDateLabel, PlistParser.getStringProperty(localizations, "diaryEntry.details.date"));
            setTitleToView(mTextViewWeatherLabel, PlistParser.getStringProperty(localizations, "diaryEntry.weather"));
            setTitleToView(mTextViewMoodLabel, PlistParser.getStringProperty(localizations, "diaryEntry.mood"));
            setTitleToView(mTextViewPlaceLabel, PlistParser.getStringProperty(localizations, "diaryEntry.details.place"));

            // Order matters: mood type n shows arr[n-1], so happy is type 1 and neutral is type 5.
            String[] arr = {"diaryEntry.mood.happy",
                    "diaryEntry.mood.sad", "diaryEntry.mood.surprised",
                    "diaryEntry.mood.love", "diaryEntry.mood.neutral"};

            // Mood
            mMoodTitles = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
                mMoodTitles[i] = PlistParser.getStringProperty(localizations, arr[i]);
            }

            // Weather
            String[] weatherArr = {"diaryEntry.weather.sunny", "diaryEntry.weather.cloudy", "diaryEntry.weather.rainy"};
            // Weather type 1 is sunny, 2 is cloudy and 3 is rainy, following the array order.
            mWeatherTitles = new String[weatherArr.length];
            for (int i = 0; i < weatherArr.length; i++) {
                mWeatherTitles[i] = PlistParser.getStringProperty(localizations, weatherArr[i]);
            }
            // Share Dialog
            mRecommendStr = PlistParser.getStringProperty(localizations, "Recommend");
            mFacebookShareStr = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareFB");
            mTwitterShareStr = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareTwitter");
            mEmailShareStr = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareMail");

            mFacebookErrorStr = PlistParser.getStringProperty(localizations, "Share.ErrorFacebook");
            mMailErrorStr = PlistParser.getStringProperty(localizations, "Share.ErrorMail");
            mTwitterErrorStr = PlistParser.getStringProperty(localizations, "Share.ErrorTwitter");

            mShareSuccessStr = PlistParser.getStringProperty(localizations, "General.Success.Created");

            // Lead text placed before the URL in Twitter and email shares.
            mShareStr = PlistParser.getStringProperty(localizations,
                    "diaryEntry.share.text");

            // Email
            mShareMailLogoTextStr = PlistParser.getStringProperty(localizations, "share.mail.logoText");
            // Other
            mOtherStr = PlistParser.getStringProperty(localizations, "other");

            // Invalidating the options menu makes onCreateOptionsMenu run again, so the edit item
            // picks up its localized title now that localizations are available.
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
            // Required to update the menu
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_delete_menu, menu);

        // The edit item is only renamed when localizations exist; otherwise it keeps the title
        // from the menu resource.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            setTitleToMenuItem(menu.findItem(R.id.menu_item_edit),
                    PlistParser.getStringProperty(localizations, "common.edit"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit opens the edit fragment for this entry's content URI. A missing activity is raised
        // as an exception and logged, so no fragment is replaced. Edit and share return true;
        // every other item goes to super.
        if (item.getItemId() == R.id.menu_item_edit) {
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }
                replaceFragment(
                        TravelDiaryEntryEditFragment.newInstance(
                                DiaryEntry.getContentUriByDiaryEntryId(
                                        getActivity(),
                                        mDiaryEntry.getDiaryEntryId())),
                        false);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        } else if (item.getItemId() == R.id.menu_item_share) {
            displayShareDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // --Click Listener----------------------------------------------------------------------------

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves the fragment, and it is identified by comparing the clicked view
            // with mButtonPlace.
            if (v == mButtonPlace) {
                showPlaceSelectionDialog();
            }
        }
    };

    /**
     * Opens a map fragment at the entry's coordinates, labelled with its address and using the
     * orange pin.
     */
    private void showPlaceSelectionDialog() {
        if (mDiaryEntry == null) {
            return;
        }
        replaceFragment(
                GenericMapFragment.newInstance(
                        Double.toString(mDiaryEntry.getLatitude()),
                        Double.toString(mDiaryEntry.getLongitude()),
                        mDiaryEntry.getAddress(),
                        R.drawable.img_pin_orange),
                false);
    }

    /**
     * Builds the URL as the diaryShareUrl setting, then the user slug, the slugified diary title
     * and the diary id. The entry's real id is appended only when it is positive; with a real id
     * of 0 the URL ends at the diary id. Any exception on the way, including a missing context, is
     * logged and yields the empty string.
     */
    private String generateDiaryUrl() {
        String diaryUrl = "";
        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }
            String diaryTitle = mDiary != null ? mDiary.getTitle() : "";
            Uri.Builder uriBuilder = Uri.parse(
                    SettingsLoader.getInstance(getActivity())
                            .getSettingsValue("diaryShareUrl"))
                    .buildUpon();
            uriBuilder.appendPath(User.getUser(getActivity()).getSlugUrl());
            uriBuilder.appendPath(new Slugify(true).slugify(diaryTitle));
            uriBuilder.appendPath(String.valueOf(mDiary.getId()));
            if (mDiaryEntry.getRealId() > 0) {
                uriBuilder.appendPath(String.valueOf(mDiaryEntry.getRealId()));
            }
            diaryUrl = uriBuilder.build().toString();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return diaryUrl;
    }

    private void displayShareDialog() {
        if (getActivity() == null || mDiaryEntry == null) {
            return;
        }
        try {
            // Only Twitter receives this combined text; Facebook and email each rebuild the URL
            // themselves.
            final String urlToShare = mShareStr
                    + " - " + generateDiaryUrl();

            List<String> socialList = new ArrayList<>();
            socialList.add(mFacebookShareStr);
            socialList.add(mTwitterShareStr);
            // The third label joins the email and other texts with an ampersand, with the second
            // lowercased in the device locale.
            socialList.add(String.format("%s & %s", mEmailShareStr, mOtherStr.toLowerCase(Locale.getDefault())));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mRecommendStr);
            String[] socials = socialList.toArray(new String[socialList.size()]);
            builder.setItems(socials, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Positions follow socialList: 0 is Facebook and 1 is Twitter. Anything else,
                    // which is the third item, opens the email chooser.
                    switch (which) {
                        case 0:
                            shareViaFacebook();
                            break;
                        case 1:
                            shareViaTwitter(urlToShare);
                            break;
                        default:
                            shareViaEmail();
                            break;
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Shares only the link. The result comes back through mFbShareHelper, and each toast first
     * checks that the fragment is still attached. The analytics event is sent when sharing starts,
     * not when it succeeds.
     */
    private void shareViaFacebook() {
        if (mDiaryEntry == null || getActivity() == null) {
            return;
        }
        String urlToShare = generateDiaryUrl();
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(urlToShare))
                .build();
        mFbShareHelper.tryShare(this, linkContent, new GenericResponseListener() {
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

        // GA
        Utils.sendGAEvent(getActivity(), "Facebook share", "Action", "Diary entry details");
    }

    /**
     * Copies the bundled logo asset into mFileTemp and attaches it. The body is built as share
     * text, a blank line, the URL, a space, a blank line, the logo caption and a newline. Any
     * failure on the way is logged and shows the mail error toast.
     */
    private void shareViaEmail() {
        try {
            ArrayList<Uri> imageUris = new ArrayList<>();
            // The URI only names the path; the file content is written on the next lines, before
            // the chooser starts.
            imageUris.add(Uri.fromFile(mFileTemp));
            AssetManager manager = getActivity().getAssets();
            InputStream is = manager.open("Logo_MyCityHighlight_RGB.jpg");
            FileUtils.copyInputStreamToFile(is, mFileTemp);

            String content = mShareStr;
            String url = "\n\n" + generateDiaryUrl();
            String urlEnding = " ";
            String logo = "\n\n" + mShareMailLogoTextStr + "\n";
            String message = content + url + urlEnding + logo;

            startActivity(
                    Intent.createChooser(
                            Utils.createMultipleImageShareViaEmailIntent(
                                    mDiaryEntry.getTitle(),
                                    message,
                                    imageUris),
                            mRecommendStr));
            // GA
            Utils.sendGAEvent(getActivity(), "Email share", "screenName", "Diary entry details");
        } catch (Exception e) {
            Utils.doLogException(e);
            Utils.doToast(getActivity(), mMailErrorStr);
        }
    }

    /**
     * TwitterShareManager decides whether sharing is possible. If it is, the composer opens
     * prefilled with the given text using the active session; if not, the Twitter error toast is
     * shown. The analytics event is sent even when no activity or manager is present.
     */
    private void shareViaTwitter(final String shareUrl) {
        if (getActivity() != null && mTwitterShareManager != null) {
            mTwitterShareManager.tryToShare(
                    getActivity(),
                    new TwitterShareManager.TwitterShareCallback() {

                        @Override
                        public void onTwitterShareAvailable() {
                            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

                            Intent intent = new ComposerActivity.Builder(TravelDiaryEntryDetails.this.getActivity())
                                    .session(session)
                                    .text(shareUrl)
                                    .createIntent();
                            startActivity(intent);
                        }


                        @Override
                        public void onTwitterShareFailed() {
                            Utils.doToast(getActivity(), mTwitterErrorStr);
                        }
                    });
        }
        // GA
        Utils.sendGAEvent(getActivity(), "Twitter share", "screenName", "Diary entry details");
    }
}

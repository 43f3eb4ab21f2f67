/*
 * Lets the user compose a new postcard or edit an existing one: choose a front layout (one image,
 * three columns or a three-image mosaic), fill its image slots, and set text, mood, weather,
 * recipient address and origin. Each image comes from the camera, the gallery or a highlight photo
 * and goes to the CropImage activity at the slot's target size. The cropped file returns as a
 * path, is decoded into the inherited bitmap for that slot, and the slot is marked changed. On
 * save the form is validated, the bitmaps become temporary JPEGs keyed by slot number plus one
 * thumbnail per layout, and a Postcard is passed to FragmentUtils to create or update. The
 * instance is retained across configuration changes, so bitmaps, selections and file maps outlive
 * recreated views, and onCalculatedContainerDimensions rebinds them.
 */
package ch.nth.cityhighlights.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.CropImage;
import ch.nth.cityhighlights.adapters.MoodWeatherAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BasePostcardFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.postcard.PostcardContactData;
import ch.nth.cityhighlights.models.postcard.PostcardPhoto;
import ch.nth.cityhighlights.models.postcard.webstamp.WebstampCountry;
import ch.nth.cityhighlights.util.FileUtils;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.UriUtils;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Relies on the inherited layout image views, per-slot bitmap fields, currentLayoutIndex,
 * displayLayout and the changed-slot bookkeeping behind addChangedImageIndex and
 * checkIfImageIsChanged.
 */
public class PostcardEdit extends BasePostcardFragment {

    /**
     * Bundle keys for saveState and restoreState; each of the seven slot bitmaps below has its own
     * key.
     */
    private final String KEY_SELECTED_IMAGE_INDEX = "selected_image_index";

    private final String KEY_IMAGES_TO_UPLOAD = "images_to_upload";

    private final String KEY_THUMB_IMAGES_TO_UPLOAD = "thumb_images_to_upload";

    private final String KEY_SELECTED_WEATHER_OPTION = "selected_weather_option";

    private final String KEY_SELECTED_MOOD_OPTION = "selected_mood_option";

    private final String KEY_SELECTED_WEBSTAMP_COUNTY = "selected_webstamp_country";

    private final String KEY_BITMAP_SINGLE = "postcard_bitmap_1";

    private final String KEY_BITMAP_COLUMNS_0 = "postcard_bitmap_2";

    private final String KEY_BITMAP_COLUMNS_1 = "postcard_bitmap_3";

    private final String KEY_BITMAP_COLUMNS_2 = "postcard_bitmap_4";

    private final String KEY_BITMAP_MOSAIC_0 = "postcard_bitmap_5";

    private final String KEY_BITMAP_MOSAIC_1 = "postcard_bitmap_6";

    private final String KEY_BITMAP_MOSAIC_2 = "postcard_bitmap_7";


    private Button mButtonMood;

    private Button mButtonWeather;

    /**
     * Title of the save menu item; it is null until loadViewTitles runs, which then invalidates
     * the options menu so onCreateOptionsMenu applies it.
     */
    private String mDoneStr;

    /**
     * Id generated in createNewPostcard; closeCurrentScreen builds the details URI from it.
     */
    private String mNewPostcardId;

    /**
     * One shared file that the camera writes into, so each new photo overwrites the previous one.
     */
    private File mFileTemp;

    private TextView mTextViewWeather;

    private TextView mTextViewMood;

    private ImageView mImageView;

    //recipient


    private String mChooseMoodStr;

    private String mChooseWeatherStr;

    private String mNoStr;

    private String mYesStr;

    private ImageButton mButtonSelectRecipient;

    private TextView mTextViewRecipient;

    /**
     * Empty until loadViewTitles fills them; displayDefaultWeatherMoodValues checks the length
     * before indexing, so the buttons stay unlabeled until then.
     */
    private String[] mMoodTitles = new String[] {};

    private String[] mWeatherTitles = new String[] {};


    private TextView mTextViewText;

    private TextView mTextViewTextDisclaimer;

    private EditText mEditTextText;

    private TextView mTextViewCompany;

    private TextView mTextViewFirstNameTitle;

    private TextView mTextViewFamilyNameTitle;

    private TextView mTextViewStreetTitle;

    private TextView mTextViewZipTitle;

    private TextView mTextViewCityTitle;

    private TextView mTextViewCountryTitle;

    private EditText mEditTextCompany;

    private EditText mEditTextFirstName;

    private EditText mEditTextFamilyName;

    private EditText mEditTextStreet;

    private EditText mEditTextZip;

    private EditText mEditTextCity;

    private Button mButtonCountry;

    /**
     * Used as the country dialog title and substituted for the :attribute placeholder in the
     * missing-country message.
     */
    private String mCountryStr = "";

    //origin

    private TextView mTextViewOriginCity;

    private EditText mEditTextOriginCity;

    private TextView mTextViewOriginCountry;

    private EditText mEditTextOriginCountry;

    private TextView mTextViewOriginSection;

    private RadioGroup mTabRadioGroup;

    private String mNoImagesStr;

    /**
     * Zero-based index into mMoodTitles; it is saved as moodType plus one and read back minus one.
     */
    private int mSelectedMoodOption = 0;

    private String mImageDimensionsInvalid;

    /**
     * Zero-based index into mWeatherTitles, stored and restored with the same plus-one shift as
     * the mood.
     */
    private int mSelectedWeatherOption  = 0;

    /**
     * Maps an image slot to the path of its generated temp JPEG: 0 for the single layout, 1 to 3
     * for the columns from left to right, 4 to 6 for the mosaic top-left, bottom-left and right.
     * Entries are overwritten, never cleared, so slots of other layouts keep their last paths.
     */
    private HashMap<Integer, String> mImagesToUpload = new HashMap<>();

    /**
     * Keyed by layout index 0, 1 or 2 and holding that layout's thumbnail JPEG; for the single
     * layout it is the same file as slot 0.
     */
    private HashMap<Integer, String> mThumbImagesToUpload = new HashMap<>();

    /**
     * Webstamp countries read from the content provider; reloaded before each lookup so
     * setButtonCountry and the country dialog match against current rows.
     */
    private List<WebstampCountry> mDBWebstampCountries = new ArrayList<>();

    /**
     * Position 0, 1 or 2 within the current layout that the pending image will fill. The click
     * listener sets it, and it is reset to -1 once the cropped image has been applied.
     */
    private int mCurrentImagePositionToChange = -1;

    /**
     * Untranslated country title as returned by getTitle; an empty value means no country is
     * chosen and makes invalidViews fail.
     */
    private String mSelectedWebstampCountry = "";

    /**
     * Makes displayPostcardData push an existing postcard into the views only the first time
     * container dimensions are reported; later reports reuse the retained bitmaps.
     */
    private boolean mAlreadyLoaded = false;

    private String mCompanyOrNameErrorStr;

    /**
     * Uses the checked button's child index in the group as the layout index, so the button order
     * must follow 0 single, 1 columns, 2 mosaic, the same order focusLayoutTab relies on.
     */
    private RadioGroup.OnCheckedChangeListener mTabCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View checkedRadioButton = group.findViewById(checkedId);
            int tabIndex = group.indexOfChild(checkedRadioButton);
            displayLayout(tabIndex);
        }
    };

    /**
     * Receives the highlight photo chosen in the list opened by pickHighlightPicture, downloads it
     * for the pending slot, then sends the downloaded file to cropping as with gallery or camera
     * images.
     */
    private GenericItemSelectionListener mOnPictureSelectedListener = new GenericItemSelectionListener() {

        @Override
        public void onSelectedObject(Object object) {

            // This fragment was replaced by the list, so the activity may be gone when a selection
            // arrives.
            if (getActivity() == null) {
                return;
            }

            // download the picture
            HPhoto highlightPhoto = (HPhoto) object;
            if (highlightPhoto != null) {
                final String url = highlightPhoto.getPhotoUrl();
                Utils.doLog("try to download " + url + " for image at index " + mCurrentImagePositionToChange);
                // mCurrentImagePositionToChange still holds the slot chosen before the list
                // opened, and the loader is given that slot's image view.
                ImgLoader imgLoader = new ImgLoader(getActivity(), (ImageView) getImageViewForPosition(mCurrentImagePositionToChange), url);
                imgLoader.run(new GenericResponseCodeListener() {

                    @Override
                    public void onSuccess() {
                        // Reads the cached file for the same URL; only a file that exists is
                        // cropped, otherwise the selection ends with a log line.
                        File downloadedFile = ImgLoader.getDownloadedFile(getActivity(), url);
                        if (downloadedFile != null && downloadedFile.exists()) {
                            Utils.doLog("crop  highgliht " + downloadedFile.getAbsolutePath());
                            // Rechecked because getActivity is needed again to build the crop
                            // intent inside this callback.
                            if (getActivity() != null) {
                                Uri uri = Uri.fromFile(downloadedFile);
                                startCropImage(uri);
                            }
                        } else {
                            Utils.doLog("downloaded highgliht file is null");
                        }
                    }

                    @Override
                    public void onError(int code) {
                        Utils.doLog("downloaded highgliht file is null");
                    }
                }, -1);
            }
        }
    };


    /**
     * Maps each slot view to a position. Single, left column and mosaic top-left are 0; center
     * column and mosaic bottom-left are 1; right column and mosaic right are 2. The position is
     * stored before the source dialog opens because the image arrives later through
     * onActivityResult or the highlight listener.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view == mImageViewColumnsLeft || view == mImageViewMosaicLeftTop || view == mImageViewSingle) {
                mCurrentImagePositionToChange = 0;
                showImageSelectionDialog();
            } else if (view == mImageViewColumnsCenter || view == mImageViewMosaicLeftBottom) {
                mCurrentImagePositionToChange = 1;
                showImageSelectionDialog();
            } else if (view == mImageViewColumnsRight || view == mImageViewMosaicRight) {
                mCurrentImagePositionToChange = 2;
                showImageSelectionDialog();
            } else if (view == mButtonMood) {
                displayMoodDialog();
            } else if (view == mButtonWeather) {
                displayWeatherDialog();
            } else if (view == mButtonSelectRecipient) {
                testPickFromContacts();
            } else if (view == mButtonCountry) {
                displayWebstampCountriesDialog();
            }
        }
    };

    public PostcardEdit() {
        //simple constructor
    }

    /**
     * Creates the fragment for a new postcard; no postcard is set from arguments, so saving goes
     * through createNewPostcard.
     */
    public static PostcardEdit newInstance() {
        PostcardEdit fragment = new PostcardEdit();
        fragment.backstackRemove();
        return fragment;
    }

    /**
     * Passes the postcard to edit as a serialized argument, which onCreate hands to
     * setExistingPostcard; saving then goes through updatePostcard.
     */
    public static PostcardEdit newInstance(final Postcard postcard) {

        PostcardEdit fragment = new PostcardEdit();

        Bundle bundle = new Bundle();
        bundle.putSerializable("postcard", postcard);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Keeps this instance across configuration changes, so the bitmaps, selections and upload
        // paths in fields survive while onCreateView builds fresh views.
        setRetainInstance(true);

        //instantiate the temp photo.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Camera output goes to external storage when it is mounted, otherwise to app-private
            // storage; takePicture and handleCameraPhoto both use this same file.
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            mFileTemp = new File(getActivity().getFilesDir(), "temp_photo.jpg");
        }

        // A postcard argument puts the screen into edit mode, which later decides between
        // displayPostcardData and the defaults, and between create and update.
        if (getArguments() != null) {
            setExistingPostcard((Postcard) getArguments().getSerializable("postcard"));
        }
        Utils.sendGAScreenView(getActivity(), "New/Edit postcard");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only binds views and listeners here; labels come from loadViewTitles and data from
        // onCalculatedContainerDimensions.
        final View view = inflater.inflate(R.layout.fragment_add_postcard, container, false);

        // Must run first: the base class binds the seven slot image views that receive the click
        // listener below.
        super.loadLayoutViews(view);
        mImageViewSingle.setOnClickListener(mOnClickListener);
        mImageViewColumnsLeft.setOnClickListener(mOnClickListener);
        mImageViewColumnsCenter.setOnClickListener(mOnClickListener);
        mImageViewColumnsRight.setOnClickListener(mOnClickListener);
        mImageViewMosaicLeftTop.setOnClickListener(mOnClickListener);
        mImageViewMosaicLeftBottom.setOnClickListener(mOnClickListener);
        mImageViewMosaicRight.setOnClickListener(mOnClickListener);

        mTextViewText = (TextView) view.findViewById(R.id.textView_postcard_text_label);
        mEditTextText = (EditText) view.findViewById(R.id.editText_postcard_text);
        mTextViewTextDisclaimer = (TextView) view.findViewById(R.id.textView_postcard_text_disclaimer);

        mTextViewCompany = (TextView) view.findViewById(R.id.textView_postcard_company_label);
        mEditTextCompany = (EditText) view.findViewById(R.id.editText_postcard_company);

        mTextViewFirstNameTitle = (TextView) view.findViewById(R.id.textView_postcard_first_name_label);
        mEditTextFirstName = (EditText) view.findViewById(R.id.editText_postcard_first_name);

        mTextViewFamilyNameTitle = (TextView) view.findViewById(R.id.textView_postcard_family_name_label);
        mEditTextFamilyName = (EditText) view.findViewById(R.id.editText_postcard_family_name);

        mTextViewStreetTitle = (TextView) view.findViewById(R.id.textView_postcard_street_label);
        mEditTextStreet = (EditText) view.findViewById(R.id.editText_postcard_street);

        mTextViewZipTitle = (TextView) view.findViewById(R.id.textView_postcard_zip_label);
        mEditTextZip = (EditText) view.findViewById(R.id.editText_postcard_zip);

        mTextViewCityTitle = (TextView) view.findViewById(R.id.textView_postcard_city_label);
        mEditTextCity = (EditText) view.findViewById(R.id.editText_postcard_city);

        mTextViewCountryTitle = (TextView) view.findViewById(R.id.textView_postcard_country_label);
        mButtonCountry = (Button) view.findViewById(R.id.button_postcard_country);
        mButtonCountry.setOnClickListener(mOnClickListener);

        mButtonWeather = (Button) view.findViewById(R.id.button_postcard_weather);
        mTextViewWeather = (TextView) view.findViewById(R.id.textView_postcard_weather);
        mButtonWeather.setOnClickListener(mOnClickListener);

        mButtonMood = (Button) view.findViewById(R.id.button_postcard_mood);
        mTextViewMood = (TextView) view.findViewById(R.id.textView_postcard_mood);
        mButtonMood.setOnClickListener(mOnClickListener);

        mTextViewOriginCity = (TextView) view.findViewById(R.id.textView_postcard_origin_city);
        mEditTextOriginCity = (EditText) view.findViewById(R.id.editText_postcard_origin_city);

        mTextViewOriginCountry = (TextView) view.findViewById(R.id.textView_postcard_origin_country);
        mEditTextOriginCountry = (EditText) view.findViewById(R.id.editText_postcard_origin_country);

        mTextViewOriginSection = (TextView) view.findViewById(R.id.textView_postcard_origin_section_label);

        mTabRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup_postcard_types);
        mTabRadioGroup.setOnCheckedChangeListener(mTabCheckedChangedListener);

        mImageView = (ImageView) view.findViewById(R.id.imageView_add_postcard_preview);
        // The preview image view is bound but kept hidden.
        mImageView.setVisibility(View.GONE);

        mButtonSelectRecipient = (ImageButton) view.findViewById(R.id.button_select_recipient);
        mTextViewRecipient = (TextView) view.findViewById(R.id.textView_postcard_recipient_label);
        mButtonSelectRecipient.setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode,  intent);

        getView().requestLayout();

        // A cancelled picker, camera or crop leaves every slot untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request codes are 1 gallery pick, 2 camera, 3 crop result and 4 contact pick. Codes 5
        // and 7 are the ones openGallery and takePicture pass to requestPermissions, and a result
        // with either code starts that action again.
        switch (requestCode) {
            case 1:
                // Gallery result: the picked image URI goes straight to cropping.
                startCropImage(intent.getData());
                break;
            case 2:
                handleCameraPhoto(intent);
                break;
            case 3:
                // The crop activity returns the path of the cropped file; an empty path is
                // ignored.
                String imagePath = intent.getStringExtra("image-path");
                if (!TextUtils.isEmpty(imagePath)) {
                    getAndDisplayBitmapForPath(imagePath);
                }
                break;
            case 4:
                try {
                    // The contact URI ends in the numeric contact id; a missing URI or a
                    // non-numeric segment lands in the catch and the fields stay unchanged.
                    int contactId = Integer.valueOf(intent.getData().getLastPathSegment().toString());
                    displayContactData(retrieveContactData(contactId));
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
                break;
            case 5:
                openGallery();
                break;
            case 7:
                takePicture();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any progress overlay left by a save in flight is hidden whenever the fragment pauses,
        // including when it is popped after saving.
        showProgressLayout(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        //make sure the keyboard is hidden
        hideSoftKeyboard(mEditTextCity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);

        // The info action is hidden and the edit action becomes the save button, titled with the
        // localized done text.
        MenuItem menuInfo = menu.findItem(R.id.action_info);
        menuInfo.setVisible(false);
        MenuItem menuItem = menu.findItem(R.id.menu_item_edit);
        menuItem.setTitle(mDoneStr);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No postcard passed in means create; otherwise the existing one is updated under its id.
        if (item.getItemId() == R.id.menu_item_edit) {
            if (getExistingPostcard() == null) {
                createNewPostcard();
            } else {
                updatePostcard();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the base class once the container size is known. For an existing postcard the
     * first call fills every view from it; repeat calls only rebind the retained bitmaps. For a
     * new postcard each call rebinds the bitmaps, shows the default mood and weather, and resets
     * the origin fields to the current city and country.
     */
    @Override
    public void onCalculatedContainerDimensions() {

        if (getExistingPostcard() != null) {
            if (!mAlreadyLoaded) {
                displayPostcardData();
                mAlreadyLoaded = true;
            } else {
                setExistingBitmapsToViews();
            }
        } else {
            displayDefaultWeatherMoodValues();
            setExistingBitmapsToViews();
            //set the default origin values
            setDefaultOriginCityCountry();
        }
    }

    /**
     * Renders the current layout's bitmaps into temporary JPEGs: one upload image per slot plus a
     * layout thumbnail, stored in mImagesToUpload and mThumbImagesToUpload. If any slot of the
     * layout has no bitmap it returns without writing, leaving earlier entries in place. It runs
     * after each applied image and again on save, producing new files each time.
     */
    private void generateImagesToUpload() throws Exception {

        //verify if the bitmaps exist
        if (currentLayoutIndex == 0 && mBitmapSingle0 == null) {
            return;
        } else if (currentLayoutIndex == 1 && (mBitmapColumns0 == null || mBitmapColumns1 == null || mBitmapColumns2 == null)) {
            return;
        } else if (currentLayoutIndex == 2 && (mBitmapMosaic0 == null || mBitmapMosaic1 == null || mBitmapMosaic2 == null)) {
            return;
        }

        if (currentLayoutIndex == 0) {
            // Single layout is 1024 wide and 1024 / 1.4285715 = 716.8 high, rounded to 717.
            int targetHeight = Math.round(1024 / 1.4285715f);
            Bitmap postcardBitamp = createScaledBitmap(mBitmapSingle0, 1024, targetHeight);

            // The name starts with the current time in milliseconds, so each call writes under a
            // different name.
            String tmpImgPath = FileUtils.generateTempImage(getActivity(), String.format("%s_postcardPhoto_%d.jpg", String.valueOf(System.currentTimeMillis()), 1), postcardBitamp);
            //the same image is used as the thumb
            mImagesToUpload.put(0, tmpImgPath);
            mThumbImagesToUpload.put(0, tmpImgPath);

        } else if (currentLayoutIndex == 1) {
            // Columns layout: each column is 474 x 1024, so the thumbnail that places them side by
            // side is 1422 x 1024.
            int targetWidth = Math.round(474.07407f);
            int totalWidth = targetWidth * 3;
            try {
                Bitmap combinedBitmap = Bitmap.createBitmap(totalWidth, 1024, Bitmap.Config.ARGB_8888);
                Canvas combinedCanvas = new Canvas(combinedBitmap);

                Bitmap columns0Scaled = createScaledBitmap(mBitmapColumns0, targetWidth, 1024);
                Bitmap columns1Scaled = createScaledBitmap(mBitmapColumns1, targetWidth, 1024);
                Bitmap columns2Scaled = createScaledBitmap(mBitmapColumns2, targetWidth, 1024);

                // Columns are drawn at x = 0, 474 and 948, with the first column's scaled width
                // setting the offsets.
                combinedCanvas.drawBitmap(columns0Scaled, 0.0f, 0.0f, null);
                combinedCanvas.drawBitmap(columns1Scaled, columns0Scaled.getWidth(), 0.0f, null);
                combinedCanvas.drawBitmap(columns2Scaled, columns0Scaled.getWidth() * 2, 0.0f, null);

                // Each column is uploaded on its own as a 474 x 1024 JPEG in slots 1 to 3; only
                // the thumbnail combines them.
                mImagesToUpload.put(1, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardPhoto_%d.jpg", String.valueOf(System.currentTimeMillis()), 1), columns0Scaled));
                mImagesToUpload.put(2, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardPhoto_%d.jpg", String.valueOf(System.currentTimeMillis()), 2), columns1Scaled));
                mImagesToUpload.put(3, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardPhoto_%d.jpg", String.valueOf(System.currentTimeMillis()), 3), columns2Scaled));
                mThumbImagesToUpload.put(1, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardThumb.jpg", String.valueOf(System.currentTimeMillis())), combinedBitmap));

            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so a save stops in the caller's catch instead of building a postcard
                // without files.
                throw e;
            } catch (Error e) {
                //errors such as running out of memory are passed on to the caller
                throw new Exception(e);
            }

        } else if (currentLayoutIndex == 2) {

            // Mosaic thumbnail: the left part is round(1024 * 0.3295711) = 337 wide. Its top image
            // is round(337 / 1.4141414) = 238 high, leaving 716 - 238 = 478 for the bottom image.
            // The right image fills the remaining 687 x 716.
            int rightPortionWidth = Math.round(715.9414f);
            int leftPortionWidth = Math.round(1024 * 0.3295711f);
            int leftPortionHeight = Math.round(leftPortionWidth / 1.4141414f);

            Bitmap combinedBitmap;
            try {
                // The second argument is the bitmap height, so the canvas is 1024 x 716, matching
                // the two stacked left images (238 + 478) beside the right one.
                combinedBitmap = Bitmap.createBitmap(1024, rightPortionWidth, Bitmap.Config.ARGB_8888);
                Canvas combinedCanvas = new Canvas(combinedBitmap);

                Bitmap mosaic0Scaled = createScaledBitmap(mBitmapMosaic0, leftPortionWidth, leftPortionHeight);
                Bitmap mosaic1Scaled = createScaledBitmap(mBitmapMosaic1, leftPortionWidth, rightPortionWidth - leftPortionHeight);
                Bitmap mosaic2Scaled = createScaledBitmap(mBitmapMosaic2, 1024 - leftPortionWidth, rightPortionWidth);

                // Top-left image at (0, 0), bottom-left directly below at (0, 238), right image at
                // (337, 0).
                combinedCanvas.drawBitmap(mosaic0Scaled, 0.0f, 0.0f, null);
                combinedCanvas.drawBitmap(mosaic1Scaled, 0.0f, mosaic0Scaled.getHeight(), null);
                combinedCanvas.drawBitmap(mosaic2Scaled, mosaic0Scaled.getWidth(), 0.0f, null);

                // Uploaded mosaic images are sized independently of the thumbnail: slot 4 is 1024
                // x 724, slot 5 is 724 x 1024 and slot 6 is 982 x 1024. These are the same sizes
                // startCropImage requests from the crop activity.
                Bitmap mosaic1Uploded = createScaledBitmap(mBitmapMosaic0, 1024, Math.round(724.11426f));
                mImagesToUpload.put(4, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardPhoto_%d.jpg", String.valueOf(System.currentTimeMillis()), 1), mosaic1Uploded));

                Bitmap mosaic2Uploded = createScaledBitmap(mBitmapMosaic1, Math.round(724.0404f), 1024);
                mImagesToUpload.put(5, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardPhoto_%d.jpg",String.valueOf(System.currentTimeMillis()), 2), mosaic2Uploded));

                Bitmap mosaic3Uploded =createScaledBitmap(mBitmapMosaic2, Math.round(981.9178f), 1024);
                mImagesToUpload.put(6, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardPhoto_%d.jpg", String.valueOf(System.currentTimeMillis()), 3), mosaic3Uploded));

                mThumbImagesToUpload.put(2, FileUtils.generateTempImage(getActivity(), String.format("%s_postcardThumb.jpg", String.valueOf(System.currentTimeMillis())), combinedBitmap));

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } catch (Error e) {
                //errors such as running out of memory are passed on to the caller
                throw new Exception(e);
            }
        }
    }

    /**
     * Loads every label and message from the localization plist and applies them to the views. If
     * the plist isn't loaded yet nothing changes and the fields keep their defaults (null strings,
     * empty title arrays); any exception is only logged.
     */
    @Override
    public void loadViewTitles() {
        try {
            NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
            if (localizations != null) {

                // Five mood and three weather titles; the position in each array is the option
                // index, so option i is saved as type i + 1.
                String [] moodKeys = new String[] {"Data.MoodImage.Id_1", "Data.MoodImage.Id_2", "Data.MoodImage.Id_3", "Data.MoodImage.Id_4", "Data.MoodImage.Id_5"};
                mMoodTitles = new String[moodKeys.length];
                for (int i = 0 ; i < moodKeys.length; i++) {
                    mMoodTitles[i] = PlistParser.getStringProperty(localizations, moodKeys[i]);
                }

                String [] weatherKeys = new String[] {"diaryEntry.weather.sunny", "diaryEntry.weather.cloudy", "diaryEntry.weather.rainy"};
                mWeatherTitles = new String[weatherKeys.length];
                for (int i = 0 ; i < weatherKeys.length; i++) {
                    mWeatherTitles[i] = PlistParser.getStringProperty(localizations, weatherKeys[i]);
                }

                setTitleToView(mTextViewMood, PlistParser.getStringProperty(localizations, "MyPostcards.Mood.Label"));
                setTitleToView(mTextViewWeather, PlistParser.getStringProperty(localizations, "MyPostcards.Weather.Label"));

                mChooseMoodStr = PlistParser.getStringProperty(localizations, "MyPostcards.Mood.Placeholder");
                mChooseWeatherStr = PlistParser.getStringProperty(localizations, "postcards.new.weather");
                mNoImagesStr = PlistParser.getStringProperty(localizations, "MyPostcards.Error.NoFrontsideImages");
                mDoneStr = PlistParser.getStringProperty(localizations, "NTHInputToolbar.Done");
                mYesStr = PlistParser.getStringProperty(localizations, "MyPostcards.ImageDimensionsInvalid.Yes");
                mNoStr = PlistParser.getStringProperty(localizations, "MyPostcards.ImageDimensionsInvalid.No");
                mCompanyOrNameErrorStr = PlistParser.getStringProperty(localizations, "Postcards.New.CompanyOrNameError");


                setTitleToView(mTextViewText, PlistParser.getStringProperty(localizations, "postcards.new.text"));
                setTitleToView(mTextViewCountryTitle, PlistParser.getStringProperty(localizations, "postcards.new.country"));
                setTitleToView(mTextViewFirstNameTitle, PlistParser.getStringProperty(localizations, "postcards.new.firstName"));
                setTitleToView(mTextViewFamilyNameTitle, PlistParser.getStringProperty(localizations, "postcards.new.lastName"));
                setTitleToView(mTextViewStreetTitle, PlistParser.getStringProperty(localizations, "postcards.new.street"));

                setTitleToView(mTextViewZipTitle, PlistParser.getStringProperty(localizations, "postcards.new.zip"));
                setTitleToView(mTextViewCityTitle, PlistParser.getStringProperty(localizations, "postcards.new.city"));
                setTitleToView(mTextViewCountryTitle, PlistParser.getStringProperty(localizations, "postcards.new.country"));
                setTitleToView(mTextViewRecipient, PlistParser.getStringProperty(localizations, "postcards.new.address.sectionHeader"));

                setTitleToView(mTextViewTextDisclaimer, PlistParser.getStringProperty(localizations, "PostcardsTextMax"));
                setTitleToView(mTextViewCompany, PlistParser.getStringProperty(localizations, "postcards.new.company"));
                setTitleToView(mTextViewOriginCity, PlistParser.getStringProperty(localizations, "postcards.new.originCity"));
                setTitleToView(mTextViewOriginCountry, PlistParser.getStringProperty(localizations, "postcards.new.originCountry"));
                setTitleToView(mTextViewOriginSection, PlistParser.getStringProperty(localizations, "postcards.new.originSection"));

                mCountryStr = PlistParser.getStringProperty(localizations, "postcards.new.country");
                mImageDimensionsInvalid = PlistParser.getStringProperty(localizations, "MyPostcards.ImageDimensionsInvalid");

                createCustomActionBar(
                        PlistParser.getStringProperty(localizations, "MyPostcards.NewPostcards")
                , false);
                setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
                // Rebuilds the options menu so onCreateOptionsMenu can apply the just-loaded
                // mDoneStr.
                getActivity().supportInvalidateOptionsMenu();
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Offers three sources for the pending slot, and the list order fixes the which index handled
     * below: 0 camera, 1 gallery, 2 highlight photo. Nothing is shown while localizations aren't
     * loaded.
     */
    private void showImageSelectionDialog() {

        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations == null || getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(
                PlistParser.getStringProperty(localizations, "PhotoPicker.ActionSheet.Title")
        );

        List<String> items = new ArrayList<>();

        String photoRaw = PlistParser.getStringProperty(localizations, "PhotoPicker.ActionSheet.TakePhoto");
        items.add(photoRaw);

        String fromLibraryRaw = PlistParser.getStringProperty(localizations, "PhotoPicker.ActionSheet.ChoosFromLibrary");
        items.add(fromLibraryRaw);

        String fromHighlightRaw = PlistParser.getStringProperty(localizations, "ImagePicker.ActionSheet.FromHighlight");
        items.add(fromHighlightRaw);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, items);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int paramInt) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        takePicture();
                        break;
                    case 1:
                        openGallery();
                        break;
                    case 2:
                        pickHighlightPicture();
                        break;
                }
            }
        });
        builder.show();
    }

    private void startCropImage() {

        if (getActivity() == null) {
            return;
        }

        final FragmentActivity context = getActivity();

        startCropImage(
                FileProvider.getUriForFile(context, context.getPackageName() + ".provider", mFileTemp)
        );
    }

    /**
     * Picks the crop output size for the pending slot to match the upload sizes in
     * generateImagesToUpload, and reuses the same numbers as the aspect ratio. Single is 1024 x
     * 717; columns are 474 x 1024 at any position. Mosaic position 0 is 1024 x 724, position 1 is
     * 724 x 1024, and any other position is 982 x 1024. A layout index outside 0 to 2 leaves both
     * sizes at 0.
     */
    private void startCropImage(Uri uri) {

        int targetWidth = 0;
        int targetHeight = 0;

        if (currentLayoutIndex == 0) {
            targetHeight = Math.round(1024 / 1.4285715f);
            targetWidth = 1024;
        } else if (currentLayoutIndex == 1) {
            targetWidth = Math.round(474.07407f);
            targetHeight = 1024;
        } else if (currentLayoutIndex == 2) {
            if (mCurrentImagePositionToChange == 1) {
                //left image - portrait
                targetWidth = Math.round(724.0404f);
                targetHeight = 1024;
            } else if (mCurrentImagePositionToChange == 0){
                //top left - landscape
                targetHeight = Math.round(724.11426f);
                targetWidth = 1024;
            } else {
                targetWidth = Math.round(981.9178f);
                targetHeight = 1024;
            }
        }
        // displayCropActivity takes height before width for both the output pair and the aspect
        // pair.
        displayCropActivity(uri, targetHeight, targetWidth, targetHeight, targetWidth);
    }

    /**
     * Without camera permission it only requests it under code 7 and returns. Otherwise it starts
     * the camera with mFileTemp as output through a FileProvider URI, under request code 2.
     */
    private void takePicture() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        //verify if we have permissions for taking a picture
        int cameraPermissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (cameraPermissionGranted != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 7);
        } else {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The authority is the package name plus .provider and must match a FileProvider
                // declared with that authority; otherwise getUriForFile throws and the catch only
                // logs.
                Uri file = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", mFileTemp);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
                // The flags let the camera app write the full-size image into the shared URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                // If no app handles image capture, nothing is started.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivityForResult(intent, 2);
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    }

    /**
     * When reading storage isn't granted it requests read and write under code 5; otherwise it
     * opens an image picker whose result returns under code 1.
     */
    private void openGallery() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        //verify if we have permissions for reading the gallery
        int storagePermissionRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (storagePermissionRead != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            5
            );
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(photoPickerIntent, 1);
        }
    }

    /**
     * Replaces this fragment with the highlight list. The chosen photo comes back through
     * mOnPictureSelectedListener, which relies on mCurrentImagePositionToChange still holding the
     * slot.
     */
    private void pickHighlightPicture() {
        SearchableHighlightListFragment searchableHighlightListFragment = SearchableHighlightListFragment.newInstance(true);
        searchableHighlightListFragment.addItemSelectedListener(mOnPictureSelectedListener);
        replaceFragment(searchableHighlightListFragment, false);
    }

    /**
     * Saves a new postcard in order: image check, field checks, upload file generation, then a
     * Postcard built from the views. Any exception, including a failure while generating images,
     * is logged and nothing is sent.
     */
    private void createNewPostcard() {

        try {

            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            // validImages requires each slot of the current layout to be marked changed; in this
            // class that happens only in getAndDisplayBitmapForPath, once an image is applied.
            if (!validImages()) {
                Utils.doToast(getActivity(), mNoImagesStr);
                return;
            }

            if (invalidViews()) {
                //there are invalid views
                return;
            }

            generateImagesToUpload();

            // City the postcard is stored under, read from shared preferences; it also scopes the
            // count used for ordering below.
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

            //generate an id for the new postcard
            mNewPostcardId = Utils.md5(mEditTextText.getText().toString() + System.currentTimeMillis());
            // An empty or null hash falls back to a random UUID, so the id is never empty.
            if (TextUtils.isEmpty(mNewPostcardId)) {
                mNewPostcardId = UUID.randomUUID().toString();
            }
            Utils.doLog("create new postcard " + currentLayoutIndex + " " + mImagesToUpload.toString());

            Postcard postcard = new Postcard();

            postcard.setCityId(cityId);
            postcard.setLayoutType(currentLayoutIndex);
            // Mood and weather types are stored one-based, so option index 0 becomes type 1.
            postcard.setMoodType(mSelectedMoodOption + 1);

            postcard.setPostcardId(mNewPostcardId);
            // The thumbnail lookup is keyed by layout index, unlike the slot-numbered upload map.
            postcard.setPostcardThumb(mThumbImagesToUpload.get(currentLayoutIndex));
            postcard.setText(mEditTextText.getText().toString());
            postcard.setWeatherType(mSelectedWeatherOption + 1);

            //recipient data


            postcard.setFirstName(mEditTextFirstName.getText().toString());
            postcard.setLastName(mEditTextFamilyName.getText().toString());
            postcard.setStreet(mEditTextStreet.getText().toString());
            postcard.setZip(mEditTextZip.getText().toString());
            postcard.setPostcardCity(mEditTextCity.getText().toString());
            // Stores the untranslated country title chosen in the dialog or matched from a
            // contact, not the English title on the button.
            postcard.setCountry(mSelectedWebstampCountry);
            postcard.setCompany(mEditTextCompany.getText().toString());

            //origin fields

            postcard.setOriginCity(mEditTextOriginCity.getText().toString());
            postcard.setOriginCountry(mEditTextOriginCountry.getText().toString());

            try {
                // Order is one past the number of postcards already stored for this city; for
                // example, 4 existing gives order 5. If the query fails, the postcard keeps
                // whatever order it was created with.
                List<Postcard> allPostcards = Postcard.getAll(getActivity(), Postcard.getContentUriByCityId(getActivity(), cityId), Postcard.getQualifiedColumnsForList());
                postcard.setOrder(allPostcards.size() + 1);
            } catch (Exception e) {
                Utils.doLogException(e);
            }

            //add the images
            List<String> postcardImages = getFilePathsByCurrentLayout();

            //add the photos
            postcard.getPhotos().add(new PostcardPhoto(postcardImages.get(0), 0, false));
            // Paths come back in position order, and the photo index runs 0 to 2 within the
            // layout. The last flag is false because every image is new. Columns and mosaic add
            // the other two positions.
            if (currentLayoutIndex > 0) {
                postcard.getPhotos().add(new PostcardPhoto(postcardImages.get(1), 1, false));
                postcard.getPhotos().add(new PostcardPhoto(postcardImages.get(2), 2, false));
            }

            showProgressLayout(true);

            // Both outcomes close the screen; on error the overlay is hidden first, and on success
            // onPause hides it as the fragment is popped.
            FragmentUtils.createPostcard(getActivity(), postcard, new GenericResponseListener() {

                @Override
                public void onSuccess() {
                    closeCurrentScreen();
                }

                @Override
                public void onError() {
                    showProgressLayout(false);
                    closeCurrentScreen();
                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Saves changes to the existing postcard under its id and city. Images are required only when
     * the layout changed; otherwise a position with no new file falls back to the stored photo.
     * Validation and image generation run as in createNewPostcard.
     */
    private void updatePostcard() {

        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            Utils.doLog("update command " + getExistingPostcard().getLayoutType() + " " + currentLayoutIndex);

            // Keeping the layout lets the user save without touching images; a switched layout
            // needs every one of its slots changed.
            if (getExistingPostcard().getLayoutType() != currentLayoutIndex && !validImages()) {
                Utils.doToast(getActivity(), mNoImagesStr);
                return;
            }

            if (invalidViews()) {
                //there are invalid views
                return;
            }

            generateImagesToUpload();

            Postcard postcard = new Postcard();

            postcard.setPostcardId(getExistingPostcard().getPostcardId());
            postcard.setCityId(getExistingPostcard().getCityId());
            postcard.setLayoutType(currentLayoutIndex);
            postcard.setMoodType(mSelectedMoodOption + 1);
            postcard.setPostcardThumb(mThumbImagesToUpload.get(currentLayoutIndex));
            postcard.setText(mEditTextText.getText().toString());
            postcard.setWeatherType(mSelectedWeatherOption + 1);

            //recipient data
            postcard.setFirstName(mEditTextFirstName.getText().toString());
            postcard.setLastName(mEditTextFamilyName.getText().toString());
            postcard.setStreet(mEditTextStreet.getText().toString());
            postcard.setZip(mEditTextZip.getText().toString());
            postcard.setPostcardCity(mEditTextCity.getText().toString());
            postcard.setCountry(mSelectedWebstampCountry);
            postcard.setCompany(mEditTextCompany.getText().toString());

            //origin fields

            postcard.setOriginCity(mEditTextOriginCity.getText().toString());
            postcard.setOriginCountry(mEditTextOriginCountry.getText().toString());

            List<String> postcardImages = getFilePathsByCurrentLayout();

            if (currentLayoutIndex == 0) {

                Utils.doLog(" 0 eleemnt is uploaded " + !checkIfImageIsChanged(0));
                // An empty or missing new path falls back to the stored first photo. The third
                // argument is true exactly when slot 0 was not changed.
                String firstImage = !TextUtils.isEmpty(postcardImages.get(0)) ?  postcardImages.get(0) : getExistingPostcard().getPhotos().get(0).getImage();
                //pass the information if the image is uploaded
                postcard.getPhotos().add(new PostcardPhoto(firstImage, 0, !checkIfImageIsChanged(0)));
            } else {

                // Slot numbers continue across layouts: columns use 1 to 3 (offset 0) and mosaic 4
                // to 6 (offset 3), while the photo index written stays 0 to 2.
                int offset = currentLayoutIndex == 2 ? 3 : 0;

                Utils.doLog("--> " + (offset + 1) + " " + !checkIfImageIsChanged(offset + 1));
                Utils.doLog("--> " + (offset + 2) + " " + !checkIfImageIsChanged(offset + 2));
                Utils.doLog("--> " + (offset + 3) + " " + !checkIfImageIsChanged(offset + 3));

                //add the photos
                postcard.getPhotos().add(new PostcardPhoto(!TextUtils.isEmpty(postcardImages.get(0)) ? postcardImages.get(0) : getExistingPostcard().getPhotos().get(0).getImage(), 0, !checkIfImageIsChanged(offset + 1)));
                postcard.getPhotos().add(new PostcardPhoto(!TextUtils.isEmpty(postcardImages.get(1)) ? postcardImages.get(1) : getExistingPostcard().getPhotos().get(1).getImage(), 1, !checkIfImageIsChanged(offset + 2)));
                postcard.getPhotos().add(new PostcardPhoto(!TextUtils.isEmpty(postcardImages.get(2)) ? postcardImages.get(2) : getExistingPostcard().getPhotos().get(2).getImage(), 2, !checkIfImageIsChanged(offset + 3)));
            }

            showProgressLayout(true);

            FragmentUtils.updatePostcard(getActivity(), postcard, new GenericResponseListener() {

                @Override
                public void onSuccess() {
                    closeCurrentScreen();
                }

                @Override
                public void onError() {
                    showProgressLayout(false);
                    closeCurrentScreen();
                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Lists the mood titles, with the current choice passed to the adapter; tapping one stores its
     * index and puts its title on the button. The list is empty while titles aren't loaded.
     */
    private void displayMoodDialog() {

        MoodWeatherAdapter moodAdapter = new MoodWeatherAdapter(getActivity(), R.layout.mood_weather_list_item, mSelectedMoodOption, true, mMoodTitles);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mChooseMoodStr);
        builder.setCancelable(true).setAdapter(moodAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedMoodOption = which;
                mButtonMood.setText(mMoodTitles[mSelectedMoodOption]);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same pattern as the mood dialog, over the three weather titles and mSelectedWeatherOption.
     */
    private void displayWeatherDialog() {

        MoodWeatherAdapter weatherAdapter = new MoodWeatherAdapter(getActivity(), R.layout.mood_weather_list_item, mSelectedWeatherOption, false, mWeatherTitles);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mChooseWeatherStr);
        builder.setCancelable(true).setAdapter(weatherAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedWeatherOption = which;
                mButtonWeather.setText(mWeatherTitles[mSelectedWeatherOption]);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reloads the countries and shows their English titles as a single-choice list. The row whose
     * English title equals the button text is preselected, and -1 leaves none checked, for example
     * when the button is empty. Picking a row stores its untranslated title, which saving and
     * setButtonCountry work with, and shows its English title.
     */
    private void displayWebstampCountriesDialog() {

        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            mDBWebstampCountries = WebstampCountry.getAll(getActivity(), WebstampCountry.getContentUri(getActivity()), WebstampCountry.PROJECTION_LIST);

            String selectedIfExists = mButtonCountry.getText().toString();

            int selectedIndex = -1;

            ArrayList<String> countries = new ArrayList<>();

            for (int i = 0; i < mDBWebstampCountries.size(); i++) {
                countries.add(mDBWebstampCountries.get(i).getTitleEn());

                // When several rows share the button's English title, the last one is preselected.
                if (mDBWebstampCountries != null && !TextUtils.isEmpty(selectedIfExists) && mDBWebstampCountries.get(i).getTitleEn().equals(selectedIfExists)) {
                    selectedIndex = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mCountryStr);
            builder.setCancelable(true).setSingleChoiceItems(countries.toArray(new CharSequence[countries.size()]), selectedIndex, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which indexes the list reloaded when this dialog opened, so it lines up with
                    // the titles shown.
                    mSelectedWebstampCountry = mDBWebstampCountries.get(which).getTitle();

                    mButtonCountry.setText(mDBWebstampCountries.get(which).getTitleEn());
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void tryCropImage(Intent data) {
        try {
            startCropImage(data.getData());
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * The camera got mFileTemp as EXTRA_OUTPUT, so the photo is read from that file and the
     * returned intent is not used.
     */
    private void handleCameraPhoto(Intent data) {

        if (getActivity() == null) {
            return;
        }

        startCropImage(Uri.fromFile(mFileTemp));
    }

    /**
     * Labels the weather and mood buttons with the current selections; a length check skips a
     * button while its titles aren't loaded or the index lies past the end.
     */
    private void displayDefaultWeatherMoodValues() {

        //the weather
        if (mWeatherTitles.length > mSelectedWeatherOption) {
            mButtonWeather.setText(mWeatherTitles[mSelectedWeatherOption]);
        }
        //the mood
        if (mMoodTitles.length > mSelectedMoodOption) {
            mButtonMood.setText(mMoodTitles[mSelectedMoodOption]);
        }
    }

    /**
     * Decodes the cropped file into the bitmap for the pending slot, shows it, and marks the slot
     * changed using the upload map's numbering (0, 1 to 3, 4 to 6). The single layout ignores the
     * position. The pending position is then cleared and the upload files regenerated, which
     * writes nothing until every slot of the layout has a bitmap.
     */
    private void getAndDisplayBitmapForPath(String imagePath) {

        if (currentLayoutIndex == 0) {
            mBitmapSingle0 = BitmapFactory.decodeFile(imagePath);
            setBitmapToImageView(mImageViewSingle, mBitmapSingle0);
            addChangedImageIndex(0);
        } else if (currentLayoutIndex == 1) {
            if (mCurrentImagePositionToChange == 0) {
                mBitmapColumns0 = BitmapFactory.decodeFile(imagePath);
                setBitmapToImageView(mImageViewColumnsLeft, mBitmapColumns0);
                addChangedImageIndex(1);
            } else if (mCurrentImagePositionToChange == 1) {
                mBitmapColumns1 = BitmapFactory.decodeFile(imagePath);
                setBitmapToImageView(mImageViewColumnsCenter, mBitmapColumns1);
                addChangedImageIndex(2);
            } else {
                mBitmapColumns2 = BitmapFactory.decodeFile(imagePath);
                setBitmapToImageView(mImageViewColumnsRight, mBitmapColumns2);
                addChangedImageIndex(3);
            }
        } else if (currentLayoutIndex == 2) {
            if (mCurrentImagePositionToChange == 0) {
                mBitmapMosaic0 = BitmapFactory.decodeFile(imagePath);
                setBitmapToImageView(mImageViewMosaicLeftTop, mBitmapMosaic0);
                addChangedImageIndex(4);
            } else if (mCurrentImagePositionToChange == 1) {
                mBitmapMosaic1 = BitmapFactory.decodeFile(imagePath);
                setBitmapToImageView(mImageViewMosaicLeftBottom, mBitmapMosaic1);
                addChangedImageIndex(5);
            } else {
                mBitmapMosaic2 = BitmapFactory.decodeFile(imagePath);
                setBitmapToImageView(mImageViewMosaicRight, mBitmapMosaic2);
                addChangedImageIndex(6);
            }
        }

        // Cleared once applied; the next slot click sets it again.
        mCurrentImagePositionToChange = -1;
        try {
            generateImagesToUpload();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Copies the stored postcard into the form: texts, address, origin, country, layout tab, mood,
     * weather, and its images through the inherited downloadPostcardImages. The country list is
     * loaded first because setButtonCountry matches against it. An exception is logged and leaves
     * the remaining steps undone.
     */
    private void displayPostcardData() {

        try {
            mDBWebstampCountries = WebstampCountry.getAll(getActivity(), WebstampCountry.getContentUri(getActivity()), WebstampCountry.PROJECTION_LIST);

            //set the texts
            mEditTextText.setText(getExistingPostcard().getText());
            mEditTextFirstName.setText(getExistingPostcard().getFirstName());
            mEditTextFamilyName.setText(getExistingPostcard().getLastName());
            mEditTextStreet.setText(getExistingPostcard().getStreet());
            mEditTextZip.setText(getExistingPostcard().getZip());
            mEditTextCity.setText(getExistingPostcard().getPostcardCity());
            mEditTextCompany.setText(getExistingPostcard().getCompany());

            mEditTextOriginCity.setText(getExistingPostcard().getOriginCity());
            mEditTextOriginCountry.setText(getExistingPostcard().getOriginCountry());

            setButtonCountry(getExistingPostcard().getCountry());

            displayLayout(getExistingPostcard().getLayoutType());
            focusLayoutTab(getExistingPostcard().getLayoutType());


            // Stored types are one-based; type 1 becomes option index 0.
            mSelectedMoodOption = getExistingPostcard().getMoodType() - 1;
            mSelectedWeatherOption = getExistingPostcard().getWeatherType() - 1;

            currentLayoutIndex = getExistingPostcard().getLayoutType();

            displayDefaultWeatherMoodValues();
            downloadPostcardImages();

            createCustomActionBar(getExistingPostcard().getText(), false);
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Checks the radio button at the layout index, which fires mTabCheckedChangedListener and so
     * calls displayLayout with the same index.
     */
    private void focusLayoutTab(int tabIndex) {
        if (mTabRadioGroup != null) {
            RadioButton selectedButton = (RadioButton) mTabRadioGroup.getChildAt(tabIndex);
            selectedButton.toggle();
        }
    }

    /**
     * True only if every slot of the current layout was marked changed: slot 0 for single, 1 to 3
     * for columns, 4 to 6 for mosaic. Example: in the mosaic with only the right image replaced,
     * slots 4 and 5 fail and the result is false.
     */
    private boolean validImages() {

        if (currentLayoutIndex == 0) {
            Utils.doLog("check image " + checkIfImageIsChanged(0) + " at offset " + 0);
            return checkIfImageIsChanged(0);
        } else {
            int offset = currentLayoutIndex == 2 ? 3 : 0;
            Utils.doLog("check image " + checkIfImageIsChanged(offset + 1) + " at offset " + (offset + 1));
            Utils.doLog("check image " + checkIfImageIsChanged(offset + 2) + " at offset " + (offset + 2));
            Utils.doLog("check image " + checkIfImageIsChanged(offset + 3) + " at offset " + (offset + 3));

            return checkIfImageIsChanged(offset + 1) && checkIfImageIsChanged(offset + 2) && checkIfImageIsChanged(offset + 3);
        }
    }

    /**
     * Returns a bitmap of exactly targetWidth x targetHeight. If either target side exceeds the
     * source, the whole image is scaled to that size with filtering; otherwise the top-left region
     * of that size is cut out unscaled. Example: a 2000 x 1500 source for 1024 x 717 yields its
     * top-left 1024 x 717 region, while an 800 x 1200 source is scaled to 1024 x 717.
     */
    private Bitmap createScaledBitmap(Bitmap bitmap, int targetWidth, int targetHeight) throws Exception {

        if (targetWidth > bitmap.getWidth() || targetHeight > bitmap.getHeight()) {
            //we need to create a scaled one
            return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        } else {
            return Bitmap.createBitmap(bitmap, 0, 0, targetWidth, targetHeight);
        }
    }

    /**
     * Upload paths of the current layout in position order: one for single, three otherwise. An
     * entry is null when its slot has no generated file, and the list is empty for any other
     * layout index.
     */
    private List<String> getFilePathsByCurrentLayout() {

        ArrayList<String> result = new ArrayList<>();
        if (currentLayoutIndex == 0) {
            result.add(mImagesToUpload.get(0));
        } else if (currentLayoutIndex == 1) {
            result.add(mImagesToUpload.get(1));
            result.add(mImagesToUpload.get(2));
            result.add(mImagesToUpload.get(3));
        } else if (currentLayoutIndex == 2) {
            result.add(mImagesToUpload.get(4));
            result.add(mImagesToUpload.get(5));
            result.add(mImagesToUpload.get(6));
        }

        return result;
    }


    /**
     * Starts CropImage with the file path resolved from the URI, the output size and aspect ratio,
     * and the localized strings for its dimension check. The result returns under request code 3
     * with an image-path extra.
     */
    private void displayCropActivity(Uri uri, int outHeight, int outWidth, int aspectHeight, int  aspectWidth) {
        try {
            Intent intent = new Intent(getActivity(), CropImage.class);
            intent.putExtra("image-path", UriUtils.getPath(getActivity(), uri));
            intent.putExtra("scale", true);
            intent.putExtra("outputY", outHeight);
            intent.putExtra("outputX", outWidth);
            intent.putExtra("aspectY", aspectHeight);
            intent.putExtra("aspectX", aspectWidth);
            intent.putExtra("check_dimensions", true);
            intent.putExtra("dimensions_invalid_str", mImageDimensionsInvalid);
            intent.putExtra("yes_str", mYesStr);
            intent.putExtra("no_str", mNoStr);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Rebinds every retained slot bitmap to its view whether or not that layout is shown, then
     * restores the mood, weather and country labels and the action bar. Reapplying the stored
     * country title reruns its lookup in mDBWebstampCountries, so an empty list leaves the
     * selection and button as they were.
     */
    private void setExistingBitmapsToViews() {

        if (mBitmapSingle0 != null) {
            setBitmapToImageView(mImageViewSingle, mBitmapSingle0);
        }

        if (mBitmapColumns0 != null) {
            setBitmapToImageView(mImageViewColumnsLeft, mBitmapColumns0);
        }

        if (mBitmapColumns1 != null) {
            setBitmapToImageView(mImageViewColumnsCenter, mBitmapColumns1);
        }

        if (mBitmapColumns2 != null) {
            setBitmapToImageView(mImageViewColumnsRight, mBitmapColumns2);
        }

        if (mBitmapMosaic0 != null) {
            setBitmapToImageView(mImageViewMosaicLeftTop, mBitmapMosaic0);
        }

        if (mBitmapMosaic1 != null) {
            setBitmapToImageView(mImageViewMosaicLeftBottom, mBitmapMosaic1);
        }

        if (mBitmapMosaic2 != null) {
            setBitmapToImageView(mImageViewMosaicRight, mBitmapMosaic2);
        }

        displayDefaultWeatherMoodValues();
        setButtonCountry(mSelectedWebstampCountry);


        if (getExistingPostcard() != null) {
            createCustomActionBar(getExistingPostcard().getText(), false);
        }
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
    }

    @Override
    public void onDataServiceConnected() {
        //do nothing
    }

    @Override
    public void onDataServiceDisconnected() {
        //do nothing
    }

    /**
     * A 401 response hides progress and opens login without closing the screen. Any other message
     * type except 15 hides progress and closes the screen; type 15 is ignored here.
     */
    @Override
    public void onDataServiceMessageReceived(int messageType, int responseCode) {

        Utils.doLog("received command (postcard edit) " + messageType);

        if (responseCode == 401) {
            showProgressLayout(false);
            Utils.showLoginActivity(getActivity());
            return;
        }

        if (messageType != 15) {
            showProgressLayout(false);
            closeCurrentScreen();
        }
    }

    @Override
    protected void onLocationFound(Location location) {
        //do nothing
    }

    /**
     * Returns true when the form can't be saved. Text, street, zip and city must be non-empty;
     * empty ones get an inline error, which is cleared once filled. A missing country fails too,
     * with a toast shown only when those fields passed. Finally a company or both names are
     * needed: for example, empty company, first name set and family name empty fails.
     */
    private boolean invalidViews() {

        String requiredMessage = "";
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            requiredMessage = PlistParser.getStringProperty(localizations, "General.Validators.Js.Required");
        }

        //the mandatory text fields
        List<EditText> validViews = new ArrayList<>();

        validViews.add(mEditTextText);
        validViews.add(mEditTextStreet);
        validViews.add(mEditTextZip);
        validViews.add(mEditTextCity);

        boolean invalid = false;

        for (EditText editText : validViews) {
            if (TextUtils.isEmpty(editText.getText().toString())) {
                editText.setError(requiredMessage);
                invalid = true;
            } else {
                editText.setError(null);
            }
        }

        if (TextUtils.isEmpty(mSelectedWebstampCountry)) {
            //invalid
            if (!invalid && localizations != null) {

                try {

                    // The generic required message carries an :attribute placeholder, replaced
                    // here by the country label.
                    String countryMessage = PlistParser.getStringProperty(localizations, "General.Validators.Php.required")
                            .replace(":attribute", mCountryStr);
                    Utils.doToast(getActivity(), countryMessage);
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
            invalid = true;
        }

        // True when there is no company and at least one of the first or family name is empty.
        boolean companyOrFamilyName = TextUtils.isEmpty(mEditTextCompany.getText().toString()) &&
                (TextUtils.isEmpty(mEditTextFirstName.getText().toString()) || TextUtils.isEmpty(mEditTextFamilyName.getText().toString()));

        if (companyOrFamilyName) {

            try {
                Utils.doToast(getActivity(),  mCompanyOrNameErrorStr);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
            invalid = true;
        }
        return invalid;
    }

    /**
     * Opens the contacts picker; the chosen contact's URI returns under request code 4.
     */
    private void testPickFromContacts() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 4);
    }

    /**
     * Reads the name and postal address of a contact into a new object, which is returned even
     * when a query fails, holding whatever was set before the failure. With several matching rows,
     * the last row's values win.
     */
    private PostcardContactData retrieveContactData(int contactId) {

        PostcardContactData contactData = new PostcardContactData();
        try {

            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            ContentResolver contentResolver = getActivity().getContentResolver();


            //handle the name case

            String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
            // Data rows of this contact with the structured-name MIME type; in that kind data2 and
            // data3 are the given and family name.
            String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(contactId) };
            Cursor nameCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

            while (nameCursor.moveToNext()) {
                contactData.setFirstName(nameCursor.getString(nameCursor.getColumnIndex("data2")));
                contactData.setLastName(nameCursor.getString(nameCursor.getColumnIndex("data3")));
            }
            nameCursor.close();

            //handle the addresses

            String addressSelection = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? ";
            String[] addressSelectionArgs = new String[] { String.valueOf(contactId) };
            // Postal rows of the contact; in the structured postal kind data4, data7, data9 and
            // data10 are street, city, postcode and country.
            Cursor addressCursor = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, addressSelection, addressSelectionArgs, null);

            while (addressCursor.moveToNext()) {
                contactData.setStreet(addressCursor.getString(addressCursor.getColumnIndex("data4")));
                contactData.setCity(addressCursor.getString(addressCursor.getColumnIndex("data7")));
                contactData.setZip(addressCursor.getString(addressCursor.getColumnIndex("data9")));
                contactData.setCountry(addressCursor.getString(addressCursor.getColumnIndex("data10")));
            }
            addressCursor.close();

        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return contactData;
    }

    /**
     * Fills the recipient fields from the contact with the first letter capitalized, except the
     * zip. The country list is reloaded so setButtonCountry can match the contact's country
     * against the untranslated titles; without an exact match the previous choice stays.
     */
    private void displayContactData(PostcardContactData contactData) {

        if (contactData == null) {
            return;
        }

        mEditTextFirstName.setText(Utils.getUppercaseFirstChar(contactData.getFirstName()));
        mEditTextFamilyName.setText(Utils.getUppercaseFirstChar(contactData.getLastName()));
        mEditTextCity.setText(Utils.getUppercaseFirstChar(contactData.getCity()));
        mEditTextStreet.setText(Utils.getUppercaseFirstChar(contactData.getStreet()));
        mEditTextZip.setText(contactData.getZip());
        mDBWebstampCountries = WebstampCountry.getAll(getActivity(), WebstampCountry.getContentUri(getActivity()), WebstampCountry.PROJECTION_LIST);
        setButtonCountry(contactData.getCountry());
    }

    /**
     * Selects the country whose untranslated title equals the given string and shows its English
     * title; no match leaves the previous selection and button text. Empty or null input clears
     * both.
     */
    private void setButtonCountry(String country) {

        if (!TextUtils.isEmpty(country)) {
            //select by title

            for (int i = 0; i < mDBWebstampCountries.size(); i++) {
                if (mDBWebstampCountries != null && mDBWebstampCountries.get(i).getTitle().equals(country)) {
                    //fetch the country
                    mSelectedWebstampCountry = country;
                    mButtonCountry.setText(mDBWebstampCountries.get(i).getTitleEn());
                }
            }
        } else {
            mSelectedWebstampCountry = "";
            mButtonCountry.setText("");
        }
    }

    /**
     * Prefills the origin fields with the names of the current city and country; if a lookup fails
     * the exception is logged and any field not yet set stays as it was.
     */
    private void setDefaultOriginCityCountry() {

        try {

            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            Country country = Country.getCurrentCountry(getActivity(), Country.PROJECTION_COUNTRY_LIST);

            mEditTextOriginCity.setText(city.getName());
            mEditTextOriginCountry.setText(country.getName());
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Pops this fragment off the back stack. After creating a postcard it then opens that
     * postcard's details, addressed by mNewPostcardId, as a new back-stack entry; after an update
     * it only pops.
     */
    private void closeCurrentScreen() {
        try {
            Uri postcardUri = Postcard.getContentUriForPostcardId(getActivity(), mNewPostcardId);

            PostcardDetails postcardDetails = PostcardDetails.newInstance(postcardUri);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStackImmediate();

            if (getExistingPostcard() == null) {
                //show the details of the newly created postcard
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, postcardDetails, postcardDetails.getClass().toString())
                        .addToBackStack(postcardDetails.getClass().toString())
                        .commit();
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void saveState(Bundle bundle) {

        try {
            bundle.putInt(KEY_SELECTED_IMAGE_INDEX, mCurrentImagePositionToChange);

            bundle.putSerializable(KEY_IMAGES_TO_UPLOAD, mImagesToUpload);
            bundle.putSerializable(KEY_THUMB_IMAGES_TO_UPLOAD, mThumbImagesToUpload);
            bundle.putInt(KEY_SELECTED_WEATHER_OPTION, mSelectedWeatherOption);
            bundle.putInt(KEY_SELECTED_MOOD_OPTION, mSelectedMoodOption);
            bundle.putString(KEY_SELECTED_WEBSTAMP_COUNTY, mSelectedWebstampCountry);

            bundle.putParcelable(KEY_BITMAP_SINGLE, mBitmapSingle0);
            bundle.putParcelable(KEY_BITMAP_COLUMNS_0, mBitmapColumns0);
            bundle.putParcelable(KEY_BITMAP_COLUMNS_1, mBitmapColumns1);
            bundle.putParcelable(KEY_BITMAP_COLUMNS_2, mBitmapColumns2);
            bundle.putParcelable(KEY_BITMAP_MOSAIC_0, mBitmapMosaic0);
            bundle.putParcelable(KEY_BITMAP_MOSAIC_1, mBitmapMosaic1);
            bundle.putParcelable(KEY_BITMAP_MOSAIC_2, mBitmapMosaic2);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void restoreState(Bundle bundle) {

        try {

            mCurrentImagePositionToChange = bundle.getInt(KEY_SELECTED_IMAGE_INDEX);

            mImagesToUpload = (HashMap<Integer, String>) bundle.getSerializable(KEY_IMAGES_TO_UPLOAD);
            mThumbImagesToUpload = (HashMap<Integer, String>) bundle.getSerializable(KEY_THUMB_IMAGES_TO_UPLOAD);
            mSelectedWeatherOption = bundle.getInt(KEY_SELECTED_WEATHER_OPTION);
            mSelectedMoodOption = bundle.getInt(KEY_SELECTED_MOOD_OPTION);
            mSelectedWebstampCountry = bundle.getString(KEY_SELECTED_WEBSTAMP_COUNTY);

            mBitmapSingle0 = bundle.getParcelable(KEY_BITMAP_SINGLE);
            mBitmapColumns0 = bundle.getParcelable(KEY_BITMAP_COLUMNS_0);
            mBitmapColumns1 = bundle.getParcelable(KEY_BITMAP_COLUMNS_1);
            mBitmapColumns2 = bundle.getParcelable(KEY_BITMAP_COLUMNS_2);

            mBitmapMosaic0 = bundle.getParcelable(KEY_BITMAP_MOSAIC_0);
            mBitmapMosaic1 = bundle.getParcelable(KEY_BITMAP_MOSAIC_1);
            mBitmapMosaic2 = bundle.getParcelable(KEY_BITMAP_MOSAIC_2);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }
}

/*
 * Edits one travel-diary entry, either adding a new entry to a diary or updating an existing one,
 * depending on whether the "uri" argument's path contains "diary_entry" or "diaries". Form values
 * live in member fields. They are loaded from the stored entry in onCreate, overridden from the
 * saved-instance Bundle in onActivityCreated, then pushed into the views by displayData. Buttons
 * open a date picker or mood and weather list dialogs, or replace this fragment with location and
 * photo pickers; results return through listeners or, for photos, through the host activity's
 * pending selection read in onResume. The done menu item validates, builds a DiaryEntry and hands
 * it to FragmentUtils, and the back stack is popped once the response arrives, while mSavedData
 * tracks unsaved edits for isSavedData and displayCancelSave.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseDrawerFragmentActivity;
import ch.nth.cityhighlights.adapters.MoodWeatherAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TravelDiaryEntryEditFragment extends BaseContentFragment {
    /**
     * Bundle keys used by saveState and restoreState; the latitude and longitude keys are also
     * read from the location picker's result bundle.
     */
    private final String KEY_TITLE = "title";
    private final String KEY_DATE = "date";
    private final String KEY_TEXT = "text";
    private final String KEY_PHOTOS = "photos";
    private final String KEY_PLACE_LATITUDE = "latitude";
    private final String KEY_PLACE_LONGITUDE = "longitude";
    private final String KEY_PLACE_ADDRESS = "address";
    private final String KEY_WEATHER_ID = "weather_id";
    private final String KEY_MOOD_ID = "mood_id";
    private final String KEY_SAVED_DATA = "saved_data";
    /**
     * Starts empty rather than null so the menu item can be titled before loadViewTitles fills it.
     */
    private String mDoneStr = "";
    private String mEntryNewStr = "";
    private String mNotSavedAlert;
    private String mOKstr;
    private String mCancelStr;
    private String mValidationErrorStr;
    private String mChooseMoodStr;
    private String mChooseWeatherStr;
    /**
     * Defaults to the current moment, so a new entry shows today's date until the user picks one.
     */
    private Date mDate = new Date();
    /**
     * Storage format for entry dates, used both to parse an existing entry's date and to format
     * the saved one so the two directions agree; it is built in onCreate before
     * loadExistingDiaryEntry uses it.
     */
    private SimpleDateFormat mSimpleDateFormatFrom;
    /**
     * mTitle and mText are only staging values copied into the EditTexts by displayData; saving
     * reads the EditTexts directly.
     */
    private String mTitle;
    private String mText;
    /**
     * With no place picked, the coordinates stay 0 and the address stays null.
     */
    private double mSelectedLatitude;
    private double mSelectedLongitude;
    private String mSelectedAddress;
    /**
     * Photo paths or URLs; on save, any entry starting with "http" is flagged as already uploaded.
     */
    private ArrayList<String> mPictures = new ArrayList<String>();
    /**
     * Zero-based indices into mWeatherTitles and mMoodTitles; the entry stores index + 1, so the
     * first option is saved as type 1.
     */
    private int mSelectedWeatherOption = 0;
    private int mSelectedMoodOption = 0;
    private TextView mTextViewNameLabel;
    private EditText mEditTextName;
    private TextView mTextViewDateLabel;
    private Button mButtonDate;
    private TextView mTextViewTextLabel;
    private EditText mEditTextText;
    private TextView mTextViewPhotosLabel;
    private Button mButtonPhotos;
    private TextView mTextViewPlaceLabel;
    private Button mButtonPlace;
    private TextView mTextViewWeatherLabel;
    private Button mButtonWeather;
    private TextView mTextViewMoodLabel;
    private Button mButtonMood;
    /**
     * Empty until loadViewTitles fills them; the order of the localization keys there defines the
     * index mapping.
     */
    private String[] mMoodTitles = new String[0];
    private String[] mWeatherTitles = new String[0];
    /**
     * Only one of these is set by onCreate: mDiary when adding to a diary, mDiaryEntry when
     * editing, and tryCreateNewDiaryEntry takes ids from whichever is present.
     */
    private Diary mDiary;
    private DiaryEntry mDiaryEntry;
    /**
     * Number of the stored entry's photos already marked uploaded, counted in
     * loadExistingDiaryEntry and passed to the photo picker.
     */
    private int uploaded = 0;
    /**
     * True means no unsaved edits; any text, date, place, mood, weather or photo change clears it,
     * and only a successful create or update sets it again.
     */
    private boolean mSavedData = true;
    /**
     * Set while navigating to the location or photo picker so isSavedData reports saved and no
     * unsaved-changes prompt appears; onResume resets it.
     */
    private boolean mOpeningPlacePhotoDetails = false;
    private boolean bDismissAfterSave = false;
    /**
     * One listener serves all five buttons, dispatching by comparing the clicked view's identity
     * with each button field.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mButtonDate) {
                showDateDialog();
            } else if (v == mButtonPlace) {
                showPlaceSelectionDialog();
            } else if (v == mButtonPhotos) {
                showPhotosSelectionDialog();
            } else if (v == mButtonWeather) {
                displayWeatherDialog();
            } else if (v == mButtonMood) {
                displayMoodDialog();
            }
        }
    };
    /**
     * Only afterTextChanged acts: any edit in the name or text field marks the form unsaved.
     * displayData attaches it after setText, so filling the fields from code does not count as an
     * edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            mSavedData = false;
        }
    };
    private DatePickerDialog.OnDateSetListener mOnDateSetListner = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker arg0, int year, int month, int day) {
            mSavedData = false;

            // Calendar starts at the current time and only year, month and day are replaced, so
            // the stored time of day is the moment of picking; month arrives zero-based from
            // DatePicker, which matches Calendar.MONTH.
            Calendar c = Calendar.getInstance(Locale.US);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            mDate = c.getTime();

            tryDisplayDateValue();
        }
    };

    /**
     * The uri points either at a diary (add a new entry) or at a diary entry (edit it); onCreate
     * tells them apart by path.
     */
    public static TravelDiaryEntryEditFragment newInstance(Uri diaryOrEntryUri) {
        TravelDiaryEntryEditFragment f = new TravelDiaryEntryEditFragment();
        Bundle args = new Bundle();

        args.putParcelable("uri", diaryOrEntryUri);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Pattern of year-month-day, 24-hour time and a numeric zone offset, with a fixed US
        // locale so digits and parsing do not vary with the device language.
        mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

        if (getArguments() != null && getArguments().containsKey("uri")) {
            Uri uri = getArguments().getParcelable("uri");

            // The "diary_entry" test runs first, so a path matching both goes to editing; the
            // editing branch loads the entry and copies its fields into the staging fields.
            if (uri.getPath().toString().contains("diary_entry")) {
                // editing existing diary entry
                mDiaryEntry = DiaryEntry.get(getActivity(), uri,
                        DiaryEntry.getQualifiedColumnsForList(false, true));
                loadExistingDiaryEntry();
            } else if (uri.getPath().toString().contains("diaries")) {
                // adding entry to diary
                mDiary = Diary.get(getActivity(), false, uri, Diary.getQualifiedColumnsForList());
            }
        }

        Utils.sendGAScreenView(getActivity(), "New/Edit diary entry");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
        // The shared edit menu is reused: its info item is hidden and the edit item is relabelled
        // with the localized done text.
        menu.findItem(R.id.action_info).setVisible(false);
        setTitleToMenuItem(menu.findItem(R.id.menu_item_edit), mDoneStr);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_edit) {
            // Consumes the tap; saveData may stop at validation and show a toast instead of
            // saving.
            saveData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_travel_diary_edit_entry, container, false);

        mTextViewNameLabel = (TextView) view.findViewById(R.id.textView_diary_entry_name_label);
        mEditTextName = (EditText) view.findViewById(R.id.editText_diary_entry_name);
        mTextViewDateLabel = (TextView) view.findViewById(R.id.textView_diary_entry_date_label);
        mButtonDate = (Button) view.findViewById(R.id.button_diary_entry_date);
        mTextViewTextLabel = (TextView) view.findViewById(R.id.textView_diary_entry_text_label);
        mEditTextText = (EditText) view.findViewById(R.id.editText_diary_entry_text);
        mTextViewPhotosLabel = (TextView) view.findViewById(R.id.textView_diary_entry_photos_label);
        mButtonPhotos = (Button) view.findViewById(R.id.button_diary_entry_photos);
        mTextViewPlaceLabel = (TextView) view.findViewById(R.id.textView_diary_entry_place_label);
        mButtonPlace = (Button) view.findViewById(R.id.button_diary_entry_place);
        mTextViewWeatherLabel = (TextView) view.findViewById(R.id.textView_diary_entry_weather_label);
        mButtonWeather = (Button) view.findViewById(R.id.button_diary_entry_weather);
        mTextViewMoodLabel = (TextView) view.findViewById(R.id.textView_diary_entry_mood_label);
        mButtonMood = (Button) view.findViewById(R.id.button_diary_entry_mood);

        mButtonDate.setOnClickListener(mOnClickListener);
        mButtonMood.setOnClickListener(mOnClickListener);
        mButtonWeather.setOnClickListener(mOnClickListener);
        mButtonPhotos.setOnClickListener(mOnClickListener);
        mButtonPlace.setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the picker flag on return so unsaved-changes checks apply again, then takes any
        // photos chosen in the photo picker.
        mOpeningPlacePhotoDetails = false;
        loadPendingPhotoList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the progress overlay in case a save was still running when the screen paused.
        showProgressLayout(false);
    }

    @Override
    public void loadViewTitles() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        // Everything here depends on the localizations; without them the strings keep their
        // defaults and the title arrays stay empty.
        if (localizations != null) {
            mDoneStr = PlistParser.getStringProperty(localizations, "common.done");
            mValidationErrorStr = PlistParser.getStringProperty(localizations, "diaryEntry.edit.validationError");
            mEntryNewStr = PlistParser.getStringProperty(localizations, "diaryEntry.edit.new");
            mChooseMoodStr = PlistParser.getStringProperty(localizations, "MyPostcards.Mood.Placeholder");
            mChooseWeatherStr = PlistParser.getStringProperty(localizations, "postcards.new.weather");

            setTitleToView(mTextViewNameLabel, PlistParser.getStringProperty(localizations, "diaryEntry.name"));
            setTitleToView(mTextViewTextLabel, PlistParser.getStringProperty(localizations, "diaryEntry.text"));
            setTitleToView(mTextViewDateLabel, PlistParser.getStringProperty(localizations, "diaryEntry.details.date"));
            setTitleToView(mTextViewWeatherLabel, PlistParser.getStringProperty(localizations, "diaryEntry.weather"));
            setTitleToView(mTextViewMoodLabel, PlistParser.getStringProperty(localizations, "diaryEntry.mood"));
            setTitleToView(mTextViewPlaceLabel, PlistParser.getStringProperty(localizations, "diaryEntry.details.place"));
            setTitleToView(mTextViewPhotosLabel, PlistParser.getStringProperty(localizations, "diaryEntry.photos"));
            mCancelStr = PlistParser.getStringProperty(localizations, "diaryEntry.notSavedAlert.cancel");
            mOKstr = PlistParser.getStringProperty(localizations, "diaryEntry.notSavedAlert.save");
            mNotSavedAlert = PlistParser.getStringProperty(localizations, "diaryEntry.notSavedAlert");

            // Array position is the mood index: for example "diaryEntry.mood.surprised" is index 2
            // and is stored as mood type 3.
            String[] moodTitlesKeys = {"diaryEntry.mood.happy", "diaryEntry.mood.sad", "diaryEntry.mood.surprised",
                    "diaryEntry.mood.love", "diaryEntry.mood.neutral"};
            mMoodTitles = new String[moodTitlesKeys.length];
            for (int i = 0; i < moodTitlesKeys.length; i++) {
                mMoodTitles[i] = PlistParser.getStringProperty(localizations, moodTitlesKeys[i]);
            }

            String[] weatherTitlesKeys = {"diaryEntry.weather.sunny", "diaryEntry.weather.cloudy", "diaryEntry.weather.rainy"};
            mWeatherTitles = new String[weatherTitlesKeys.length];
            for (int i = 0; i < weatherTitlesKeys.length; i++) {
                mWeatherTitles[i] = PlistParser.getStringProperty(localizations, weatherTitlesKeys[i]);
            }

            // Re-applies the date text to the button alongside the other localized labels.
            tryDisplayDateValue();

            // The action bar shows the localized new-entry text when adding and the entry's stored
            // title when editing.
            createCustomActionBar(mDiaryEntry == null ? mEntryNewStr : mDiaryEntry.getTitle(), false);
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
            // Rebuilds the options menu so onCreateOptionsMenu runs again with the loaded done
            // text.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state overrides the values loaded from the stored entry in onCreate, so edits in
        // progress survive recreation.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        displayData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard, using the name field as the anchor view.
        hideSoftKeyboard(mEditTextName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    private void displayData() {
        mEditTextName.setText(mTitle);
        tryDisplayDateValue();
        mEditTextText.setText(mText);
        mButtonPlace.setText(mSelectedAddress);
        // The photos button shows the photo count, or stays blank when there are none.
        mButtonPhotos.setText(mPictures.size() > 0 ? String.valueOf(mPictures.size()) : "");
        // Both indices must fall inside the title arrays, since they are used directly as array
        // positions.
        mButtonWeather.setText(mWeatherTitles[mSelectedWeatherOption]);
        mButtonMood.setText(mMoodTitles[mSelectedMoodOption]);

        mEditTextText.addTextChangedListener(mTextWatcher);
        mEditTextName.addTextChangedListener(mTextWatcher);
    }

    private void saveData() {
        // validateViews returns true when the form is invalid, that is when the name or the text
        // is empty.
        if (validateViews()) {
            Utils.doToast(getActivity(), mValidationErrorStr);
            return;
        }

        // A null mDiaryEntry means the fragment is adding a new entry to mDiary rather than
        // editing one.
        tryCreateNewDiaryEntry(mDiaryEntry == null);
    }

    private void showDateDialog() {
        try {
            // Opens the picker on the currently selected date's year, month and day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            DatePickerFragment newFragment = DatePickerFragment.newInstance(
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            newFragment.show(getActivity().getSupportFragmentManager(), DatePickerFragment.class.toString());
            // The listener is attached after show; any failure is logged and no dialog result is
            // applied.
            newFragment.setOnDateSetListener(mOnDateSetListner);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void showPlaceSelectionDialog() {
        // Set before leaving so the host sees the form as saved while the picker is shown.
        mOpeningPlacePhotoDetails = true;
        PickLocationFragment f = PickLocationFragment.newInstance(
                mSelectedLatitude, mSelectedLongitude, mSelectedAddress);

        f.addItemSelectedListener(new GenericItemSelectionListener() {

            @Override
            public void onSelectedObject(Object object) {
                // The picker's result is expected to be a Bundle, and each value is applied only
                // if its key is present, so a missing coordinate keeps its previous value. Any
                // non-null selection marks the form unsaved, even when nothing changed.
                if (object != null) {
                    try {
                        Bundle bundle = (Bundle) object;

                        if (bundle.containsKey(KEY_PLACE_LATITUDE)) {
                            mSelectedLatitude = bundle.getDouble(KEY_PLACE_LATITUDE, 0);
                        }

                        if (bundle.containsKey(KEY_PLACE_LONGITUDE)) {
                            mSelectedLongitude = bundle.getDouble(KEY_PLACE_LONGITUDE, 0);
                        }

                        // The address uses its own key rather than KEY_PLACE_ADDRESS, and the
                        // button text is refreshed right away because this view is kept.
                        if (bundle.containsKey("cupon.address")) {
                            mSelectedAddress = bundle.getString("cupon.address");
                            mButtonPlace.setText(mSelectedAddress);
                        }

                        mSavedData = false;
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                }
            }

        });
        replaceFragment(f, false);
    }

    private void showPhotosSelectionDialog() {
        mOpeningPlacePhotoDetails = true;
        // Passes the current photo list, the photos label as title and the uploaded count. The
        // chosen photos come back through the host activity and are read in loadPendingPhotoList,
        // not through a listener.
        replaceFragment(PhotoPickerFragment.newInstance(
                mPictures, mTextViewPhotosLabel.getText().toString(), uploaded, false), false);
    }

    private void displayWeatherDialog() {
        // The adapter receives the current selection and a flag that is false here for weather and
        // true in displayMoodDialog for mood.
        MoodWeatherAdapter dataAdapter = new MoodWeatherAdapter(
                getActivity(), R.layout.mood_weather_list_item, mSelectedWeatherOption, false, mWeatherTitles);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mChooseWeatherStr);

        builder.setCancelable(true)
                .setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The clicked row position is used directly as the index into
                        // mWeatherTitles, matching the adapter's order.
                        mSelectedWeatherOption = item;
                        mButtonWeather.setText(mWeatherTitles[mSelectedWeatherOption]);
                        mSavedData = false;
                    }
                });

        builder.create().show();
    }

    private void displayMoodDialog() {
        MoodWeatherAdapter dataAdapter = new MoodWeatherAdapter(
                getActivity(), R.layout.mood_weather_list_item, mSelectedMoodOption, true, mMoodTitles);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mChooseMoodStr);

        builder.setCancelable(true)
                .setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Same scheme as weather: the row position becomes the mood index into
                        // mMoodTitles.
                        mSelectedMoodOption = item;
                        mButtonMood.setText(mMoodTitles[mSelectedMoodOption]);
                        mSavedData = false;
                    }
                });

        builder.create().show();
    }

    private void tryDisplayDateValue() {
        if (mDate == null) {
            return;
        }

        // Display format is day.month.year, separate from the storage format in
        // mSimpleDateFormatFrom.
        String text = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(mDate);
        setTitleToView(mButtonDate, text);
    }

    /**
     * @return true if invalid, false if valid
     */
    private boolean validateViews() {
        // Both fields are checked, and either one empty makes the form invalid.
        boolean invalid = false;
        EditText et = mEditTextText;
        if (TextUtils.isEmpty(et.getText().toString())) {
            invalid = true;
        }

        et = mEditTextName;
        if (TextUtils.isEmpty(et.getText().toString())) {
            invalid = true;
        }

        return invalid;
    }

    private void tryCreateNewDiaryEntry(boolean newEntry) {
        try {
            // Without a context, the exception is caught below and logged; nothing is saved and no
            // progress overlay is shown.
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }

            // The current city is used only to set the city reference of new entries.
            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);

            DiaryEntry entry = new DiaryEntry();
            entry.setAddress(mSelectedAddress);
            // mDate can be null only after a restore without a date; saving then falls back to the
            // current moment.
            if (mDate != null) {
                entry.setDate(mSimpleDateFormatFrom.format(mDate));
            } else {
                entry.setDate(mSimpleDateFormatFrom.format(new Date()));
            }

            // unique id
            String id = Utils.md5(mEditTextName.getText().toString() + System.currentTimeMillis());
            // The id is an MD5 of the name plus the current milliseconds, with a random UUID if
            // the hash comes back empty; only new entries use it, because editing keeps the stored
            // id.
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }

            String diaryEntryId = mDiaryEntry != null ? mDiaryEntry.getDiaryEntryId() : id;
            // The diary id comes from mDiary when adding and from the existing entry when editing.
            String diaryId = mDiaryEntry == null ? mDiary.getDiaryId() : mDiaryEntry.getDiaryId();
            // When adding, the order is the diary's entry count plus one, so a diary with 3
            // entries gives the new entry order 4; when editing, the stored order is kept.
            int entryOrder = mDiary != null ? mDiary.getDiaryEntries().size() + 1 : mDiaryEntry.getOrder();

            // create diary entry object
            entry.setDiaryEntryId(diaryEntryId);
            entry.setDiaryId(diaryId);
            entry.setLatitude(mSelectedLatitude);
            entry.setLongitude(mSelectedLongitude);
            // Converts the zero-based indices to the stored one-based types, reversed in
            // loadExistingDiaryEntry.
            entry.setMoodType(mSelectedMoodOption + 1);
            entry.setWeatherType(mSelectedWeatherOption + 1);

            // Uses the entry's city when editing and the diary's city when adding; new entries are
            // overwritten with the current city below.
            entry.setCityRefId(mDiary == null ? mDiaryEntry.getCityRefId() : mDiary.getCityRefId());

            entry.setOrder(entryOrder);
            entry.setText(mEditTextText.getText().toString());
            entry.setTitle(mEditTextName.getText().toString());


            Utils.doLog(" diary entrys   " + entry.toString());

            //create photo list
            List<DiaryPhoto> photos = new ArrayList<DiaryPhoto>();
            // Each path becomes a DiaryPhoto with the same value in both URL fields, and its
            // uploaded flag is set from the "http" prefix.
            for (String fileUrl : mPictures) {
                // url is uploaded on server
                if (fileUrl.startsWith("http")) {
                    photos.add(new DiaryPhoto(fileUrl, fileUrl, 0, true));
                } else {
                    photos.add(new DiaryPhoto(fileUrl, fileUrl, 0, false));
                }

            }
            entry.setPhotos(photos);

            // The overlay stays up until dismissScreen or onPause hides it.
            showProgressLayout(true);

            if (newEntry) {
                entry.setCityRefId(city.getCityId());

                // Both outcomes leave the screen, but only success marks the data saved.
                FragmentUtils.createDiaryEntry(getActivity(), entry, false, new GenericResponseListener() {

                    @Override
                    public void onError() {
                        dismissScreen();
                    }

                    @Override
                    public void onSuccess() {
                        mSavedData = true;
                        dismissScreen();
                    }
                });
            } else {
                FragmentUtils.updateDiaryEntry(getActivity(), entry, false, new GenericResponseListener() {

                    @Override
                    public void onError() {
                        dismissScreen();
                    }

                    @Override
                    public void onSuccess() {
                        mSavedData = true;
                        dismissScreen();
                    }
                });

            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void dismissScreen() {
        // Response callbacks may arrive after the fragment is detached; with no activity there is
        // nothing to pop.
        if (getActivity() == null) {
            return;
        }

        // Runs on the UI thread because the response may arrive on another thread; popping returns
        // to the previous screen, and failures are only logged.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                    showProgressLayout(false);
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        });
    }

    /**
     * Reports saved while a picker is open, so leaving for a picker never prompts about unsaved
     * changes.
     */
    public boolean isSavedData() {
        if (mOpeningPlacePhotoDetails) {
            return true;
        }

        return mSavedData;
    }

    /**
     * Unsaved-changes prompt: the positive button runs saveData, which pops the screen once the
     * response arrives, or stays with a toast if validation fails; the negative button calls the
     * listener's onCancel when one is given.
     */
    public void displayCancelSave(final FragmentReplaceListener frl) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage(mNotSavedAlert);

            alertDialog.setPositiveButton(mOKstr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    bDismissAfterSave = true;
                    saveData();
                }
            });

            alertDialog.setNegativeButton(mCancelStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (frl != null) {
                        frl.onCancel();
                    }
                }
            });

            alertDialog.create().show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        try {
            // Reads the live EditText contents rather than mTitle and mText, so typed but unsaved
            // text is kept.
            outState.putString(KEY_TITLE, mEditTextName.getText().toString());
            outState.putSerializable(KEY_DATE, mDate);
            outState.putString(KEY_TEXT, mEditTextText.getText().toString());
            outState.putStringArrayList(KEY_PHOTOS, mPictures);
            outState.putDouble(KEY_PLACE_LATITUDE, mSelectedLatitude);
            outState.putDouble(KEY_PLACE_LONGITUDE, mSelectedLongitude);
            outState.putString(KEY_PLACE_ADDRESS, mSelectedAddress);
            outState.putInt(KEY_WEATHER_ID, mSelectedWeatherOption);
            outState.putInt(KEY_MOOD_ID, mSelectedMoodOption);
            outState.putBoolean(KEY_SAVED_DATA, mSavedData);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void restoreState(Bundle inState) {
        // Missing keys yield null, 0 or false, so a Bundle without KEY_SAVED_DATA restores the
        // form as unsaved.
        mTitle = inState.getString(KEY_TITLE);
        mDate = (Date) inState.getSerializable(KEY_DATE);
        mText = inState.getString(KEY_TEXT);
        mPictures = inState.getStringArrayList(KEY_PHOTOS);

        // A missing photo list is replaced with an empty one so later code can use mPictures
        // without null checks.
        if (mPictures == null) {
            mPictures = new ArrayList<String>();
        }
        mSelectedLatitude = inState.getDouble(KEY_PLACE_LATITUDE);
        mSelectedLongitude = inState.getDouble(KEY_PLACE_LONGITUDE);
        mSelectedAddress = inState.getString(KEY_PLACE_ADDRESS);
        mSelectedWeatherOption = inState.getInt(KEY_WEATHER_ID);
        mSelectedMoodOption = inState.getInt(KEY_MOOD_ID);
        mSavedData = inState.getBoolean(KEY_SAVED_DATA);
    }

    private void loadExistingDiaryEntry() {
        if (mDiaryEntry == null) {
            return;
        }

        mTitle = mDiaryEntry.getTitle();

        try {
            // If the stored date cannot be parsed, the error is logged and mDate keeps its default
            // of the current moment.
            mDate = mSimpleDateFormatFrom.parse(mDiaryEntry.getDate());
        } catch (Exception e) {
            Utils.doLogException(e);
        }

        mText = mDiaryEntry.getText();

        // The list is rebuilt from the stored photos, and uploaded counts those already flagged as
        // uploaded.
        mPictures.clear();
        if (mDiaryEntry != null) {
            List<DiaryPhoto> photos = mDiaryEntry.getPhotos();
            for (DiaryPhoto photo : photos) {
                mPictures.add(photo.getPhotoUrl());
                if (photo.isUploaded()) {
                    uploaded++;
                }
            }
        }

        mSelectedLatitude = mDiaryEntry.getLatitude();
        mSelectedLongitude = mDiaryEntry.getLongitude();
        mSelectedAddress = mDiaryEntry.getAddress();

        // Stored types are one-based, so for example weather type 1 becomes index 0, the first
        // weather title.
        mSelectedWeatherOption = mDiaryEntry.getWeatherType() - 1;
        mSelectedMoodOption = mDiaryEntry.getMoodType() - 1;
    }

    private void loadPendingPhotoList() {
        try {
            // The photo picker leaves its result on the host activity; a non-null list replaces
            // mPictures, marks the form unsaved, and is cleared on the activity so it is taken
            // only once.
            if (getActivity() != null && getActivity() instanceof BaseDrawerFragmentActivity) {
                ArrayList<String> list = ((BaseDrawerFragmentActivity) getActivity()).getSelectedPhotos();
                if (list != null) {
                    mPictures = list;
                    mSavedData = false;
                    ((BaseDrawerFragmentActivity) getActivity()).setSelectedPhotos(null);

                    // The button may not exist yet if this runs before onCreateView, in which case
                    // displayData shows the count later.
                    if (mButtonPhotos != null) {
                        mButtonPhotos.setText(String.valueOf(mPictures.size()));
                    }
                }
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }
}

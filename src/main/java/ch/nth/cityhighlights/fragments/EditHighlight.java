/*
 * Collects a highlight in form fields and member state, checks it, builds a fresh HItem and sends
 * it with AsyncCreateNewHiglight. When a Uri argument is given, onCreate loads that highlight and
 * copies its values into the members before any view exists. onResume then shows them through
 * displayData. The address, photo and date pickers write back into the members while this view is
 * replaced or covered, and the next displayData shows the new values. mOpeningPicker marks a trip
 * to a replacing picker so that onCreateView does not overwrite the user's typed texts with the
 * stored ones on return.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseDrawerFragmentActivity;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.multipart.AsyncCreateNewHiglight;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.DateTimePickerListener;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.categories.HSubcategory;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingType;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Form to present a new highlight of the current city, or to suggest an update of an existing one. Title,
 * category, description and address are required (and both event times for an event category); the highlight
 * is then sent with AsyncCreateNewHiglight, followed by the secret tip if one was written.
 */
public class EditHighlight extends BaseContentFragment {

    /**
     * Null when creating a highlight. When set, it decides the action bar title, keeps the
     * highlight's own id and city on save, and picks the update success message.
     */
    private HItem mHighlight;
    private List<HCategory> mCategories = new ArrayList<HCategory>();
    private List<TravellingType> mTravellingTypes = new ArrayList<TravellingType>();
    private HCategory mCategory;
    private HSubcategory mSubcategory;
    /**
     * Selected travelling type ids as boxed Integers, so remove(Integer) removes by value rather
     * than by index.
     */
    private ArrayList<Integer> mSelectedTravellingTypes = new ArrayList<Integer>();
    private double mLatitude;
    private double mLongitude;
    private String mAddress = "";
    private Date mEventStart;
    private Date mEventEnd;
    /**
     * Photo URLs from the loaded highlight followed or replaced by paths from the photo picker;
     * each entry becomes one HPhoto on save.
     */
    private ArrayList<String> mPictures = new ArrayList<String>();
    /**
     * Number of photos that came with the loaded highlight, passed to PhotoPickerFragment with the
     * list.
     */
    private int mUploaded = 0;
    /**
     * Set just before a picker replaces this fragment and cleared in onResume, so it is true only
     * while onCreateView runs on the way back.
     */
    private boolean mOpeningPicker = false;

    /**
     * Used only for the event button labels; it is built once with the default locale.
     */
    private SimpleDateFormat mDisplayDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    private EditText mEditTextName;
    private EditText mEditTextDescription;
    private EditText mEditTextWeb;
    private EditText mEditTextEmail;
    private EditText mEditTextPhone;
    private EditText mEditTextTransportLine;
    private EditText mEditTextTransportStation;
    private EditText mEditTextTip;
    private Button mButtonCategory;
    private Button mButtonSubcategory;
    private Button mButtonAddress;
    private Button mButtonSuitableFor;
    private Button mButtonEventStart;
    private Button mButtonEventEnd;
    private Button mButtonPhotos;
    private CheckBox mCheckBoxRelevantTime;
    private View mRootView;

    /**
     * Null until loadViewTitles finds loaded localizations; translate returns "" meanwhile.
     */
    private NSDictionary mLocalizations;

    public static EditHighlight newInstance() {
        return new EditHighlight();
    }

    /**
     * Uri of the highlight to update; onCreate reads it back under "uri".
     */
    public static EditHighlight newInstance(Uri highlightUri) {
        EditHighlight fragment = new EditHighlight();
        Bundle args = new Bundle();
        args.putParcelable("uri", highlightUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Lists come from the database once per fragment instance, so categories or types added
        // later are not shown until it is recreated.
        for (HCategory category : HCategory.getAllWithoutHotel(getActivity(), true, HCategory.PROJECTION_ALL_DATA)) {
            // category -1 is the filter's synthetic "select all" row, not a type of highlight
            if (category.getCategoryId() != -1) {
                mCategories.add(category);
            }
        }
        // Hidden types are never offered or shown, but ids of hidden types already on a loaded
        // highlight stay selected and are sent again on save.
        for (TravellingType type : TravellingType.getAll(getActivity(), TravellingType.PROJECTION_ALL_DATA)) {
            if (!type.isHidden()) {
                mTravellingTypes.add(type);
            }
        }

        // Runs before any view exists, so only the members are filled here; views get them in
        // displayData and onCreateView.
        if (getArguments() != null && getArguments().containsKey("uri")) {
            mHighlight = HItem.get(getActivity(), (Uri) getArguments().getParcelable("uri"), HItem.getQualifiedColumnsForList(false));
            loadExistingHighlight();
        }

        Utils.sendGAScreenView(getActivity(), "Add/Update Highlight");
    }

    private void loadExistingHighlight() {
        if (mHighlight == null) {
            return;
        }
        // The subcategory is searched only inside the matching category. If the stored category is
        // not in mCategories, both stay null and validate then asks for a category.
        for (HCategory category : mCategories) {
            if (category.getCategoryId() == mHighlight.getCategoryRefId()) {
                mCategory = category;
                for (HSubcategory subcategory : category.getSubcategories()) {
                    if (subcategory.getSubcategoryId() == mHighlight.getSubcategoryRefId()) {
                        mSubcategory = subcategory;
                    }
                }
            }
        }
        // Copied so that toggling types never changes the loaded HItem's own list.
        mSelectedTravellingTypes = new ArrayList<Integer>(mHighlight.getTravellingTypes());
        // "From the city manager" is added on the client only (HighlightsLoader), never sent
        mSelectedTravellingTypes.remove(Integer.valueOf(Constants.TRAVEL_TYPE_FROM_CITY_MANAGER));
        mLatitude = mHighlight.getLatitude();
        mLongitude = mHighlight.getLongitude();
        mAddress = mHighlight.getAddress();
        mEventStart = mHighlight.getEventStartTime();
        mEventEnd = mHighlight.getEventEndTime();
        // Each existing photo also raises mUploaded; for example, three stored photos give
        // mUploaded 3 and three entries in mPictures.
        for (HPhoto photo : mHighlight.getPhotos()) {
            mPictures.add(photo.getPhotoUrl());
            mUploaded++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_highlight, container, false);
        // Kept so that loadViewTitles can find the label views by id.
        mRootView = view;

        mEditTextName = (EditText) view.findViewById(R.id.editText_edit_highlight_name);
        mEditTextDescription = (EditText) view.findViewById(R.id.editText_edit_highlight_description);
        mEditTextWeb = (EditText) view.findViewById(R.id.editText_edit_highlight_web);
        mEditTextEmail = (EditText) view.findViewById(R.id.editText_edit_highlight_email);
        mEditTextPhone = (EditText) view.findViewById(R.id.editText_edit_highlight_phone);
        mEditTextTransportLine = (EditText) view.findViewById(R.id.editText_edit_highlight_transport_line);
        mEditTextTransportStation = (EditText) view.findViewById(R.id.editText_edit_highlight_transport_station);
        mEditTextTip = (EditText) view.findViewById(R.id.editText_edit_highlight_tip);
        mButtonCategory = (Button) view.findViewById(R.id.button_edit_highlight_category);
        mButtonSubcategory = (Button) view.findViewById(R.id.button_edit_highlight_subcategory);
        mButtonAddress = (Button) view.findViewById(R.id.button_edit_highlight_address);
        mButtonSuitableFor = (Button) view.findViewById(R.id.button_edit_highlight_suitable_for);
        mButtonEventStart = (Button) view.findViewById(R.id.button_edit_highlight_event_start);
        mButtonEventEnd = (Button) view.findViewById(R.id.button_edit_highlight_event_end);
        mButtonPhotos = (Button) view.findViewById(R.id.button_edit_highlight_photos);
        mCheckBoxRelevantTime = (CheckBox) view.findViewById(R.id.checkBox_edit_highlight_relevant_time);

        for (View v : new View[]{mButtonCategory, mButtonSubcategory, mButtonAddress, mButtonSuitableFor,
                mButtonEventStart, mButtonEventEnd, mButtonPhotos}) {
            // One shared listener that tells the buttons apart by identity.
            v.setOnClickListener(mOnClickListener);
        }

        // The typed texts come back by the views' own saved state when returning from a picker.
        if (mHighlight != null && savedInstanceState == null && !mOpeningPicker) {
            // Stored values are written only on a first creation outside a picker round trip; a
            // non-null savedInstanceState likewise leaves the restored texts alone.
            mEditTextName.setText(mHighlight.getTitle());
            mEditTextDescription.setText(mHighlight.getDescription());
            mEditTextWeb.setText(mHighlight.getWeb());
            mEditTextEmail.setText(mHighlight.getEmail());
            mEditTextPhone.setText(mHighlight.getPhone());
            mEditTextTransportLine.setText(mHighlight.getTransportLine());
            mEditTextTransportStation.setText(mHighlight.getTransportStation());
            mCheckBoxRelevantTime.setChecked(mHighlight.getTimeRelevant());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The return from any picker ends here, so later view creations fill the texts again.
        mOpeningPicker = false;
        // Photos chosen in the photo picker are left on the activity.
        if (getActivity() instanceof BaseDrawerFragmentActivity) {
            ArrayList<String> list = ((BaseDrawerFragmentActivity) getActivity()).getSelectedPhotos();
            if (list != null) {
                // The activity's list replaces the whole current list and is cleared on the
                // activity so that it is taken only once. mUploaded is left unchanged.
                mPictures = list;
                ((BaseDrawerFragmentActivity) getActivity()).setSelectedPhotos(null);
            }
        }
        // Runs on every resume, so an address or photos picked while this fragment was away appear
        // on return.
        displayData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the progress layout whenever the fragment leaves the foreground, including while a
        // save is still in flight.
        showProgressLayout(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
        // The info action is hidden, and the edit item is relabeled as the save action.
        menu.findItem(R.id.action_info).setVisible(false);
        setTitleToMenuItem(menu.findItem(R.id.menu_item_edit), translate("AddHighlight.save"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_edit) {
            // Consumes the click even when validation fails and only a toast is shown.
            saveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadViewTitles() {
        mLocalizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        // Without loaded localizations, every label keeps its layout text.
        if (mLocalizations == null) {
            return;
        }
        // The title key follows the mode: adding when mHighlight is null, updating otherwise.
        createCustomActionBar(translate(mHighlight == null ? "AddHighlight.addTitle" : "Highlights.Details.UpdateHighlight"), false);
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);

        int[] labelIds = {R.id.textView_edit_highlight_name_label, R.id.textView_edit_highlight_category_label,
                R.id.textView_edit_highlight_description_label, R.id.textView_edit_highlight_address_label,
                R.id.textView_edit_highlight_transport_label, R.id.textView_edit_highlight_suitable_for_label,
                R.id.checkBox_edit_highlight_relevant_time, R.id.textView_edit_highlight_event_start_label,
                R.id.textView_edit_highlight_event_end_label, R.id.textView_edit_highlight_photos_label,
                R.id.textView_edit_highlight_tip_label};
        String[] labelKeys = {"AddHighlight.name", "AddHighlight.type", "AddHighlight.description",
                "AddHighlight.typeInAddress", "PresentHighlight.PublicTransport.Label", "AddHighlight.suitableFor",
                "AddHighlight.RelevantTime", "EventStart", "EventEnd", "AddHighlight.photos", "Comments.PostSecretTip"};
        // labelIds and labelKeys are paired by index, so both arrays must keep the same length and
        // order. The checkbox takes its text the same way as the plain labels.
        for (int i = 0; i < labelIds.length; i++) {
            setTitleToView(mRootView.findViewById(labelIds[i]), translate(labelKeys[i]));
        }
        setTitleToView(mEditTextWeb, translate("AddHighlight.web"));
        setTitleToView(mEditTextEmail, translate("AddHighlight.mail"));
        setTitleToView(mEditTextPhone, translate("AddHighlight.phone"));
        setTitleToView(mEditTextTransportLine, translate("PresentHighlight.PublicTransport.Line"));
        setTitleToView(mEditTextTransportStation, translate("PresentHighlight.PublicTransport.Station"));
        setTitleToView(mEditTextTip, translate("SecretTips.textField.placeholder"));
        setTitleToView(mButtonSubcategory, translate("AddHighlight.subcategory"));
        // Rebuilds the options menu so that onCreateOptionsMenu now sets the save title from the
        // loaded localizations.
        getActivity().supportInvalidateOptionsMenu();
    }

    private String translate(String key) {
        // With no localizations this returns "" for every key, which makes travellingTypeName fall
        // back to the stored name.
        return mLocalizations == null ? "" : PlistParser.getStringProperty(mLocalizations, key);
    }

    private void displayData() {
        mButtonCategory.setText(mCategory == null ? "" : mCategory.getCategoryName());
        // The subcategory button is shown only when the chosen category has at least one
        // subcategory.
        mButtonSubcategory.setVisibility(mCategory != null && mCategory.getSubcategories().size() > 0 ? View.VISIBLE : View.GONE);
        mButtonSubcategory.setText(mSubcategory == null ? translate("AddHighlight.subcategory") : mSubcategory.getSubcategoryName());
        mButtonAddress.setText(mAddress);
        mButtonEventStart.setText(mEventStart == null ? "" : mDisplayDateFormat.format(mEventStart));
        mButtonEventEnd.setText(mEventEnd == null ? "" : mDisplayDateFormat.format(mEventEnd));
        // Shows the photo count, for example "2", or nothing when the list is empty.
        mButtonPhotos.setText(mPictures.size() > 0 ? String.valueOf(mPictures.size()) : "");

        // Names are joined in the order of mTravellingTypes, not in the order they were selected.
        // For example, selections [5, 2] with type 2 listed first give "name2, name5".
        StringBuilder types = new StringBuilder();
        for (TravellingType type : mTravellingTypes) {
            if (mSelectedTravellingTypes.contains(type.getTravellingId())) {
                types.append(types.length() > 0 ? ", " : "").append(travellingTypeName(type));
            }
        }
        mButtonSuitableFor.setText(types.toString());
    }

    private String travellingTypeName(TravellingType type) {
        // The key is built from getId, not getTravellingId, for example "Travelling.4". Locale.US
        // keeps the digits ASCII whatever the default locale.
        String name = translate(String.format(Locale.US, "Travelling.%d", type.getId()));
        return TextUtils.isEmpty(name) ? type.getTravellingName() : name;
    }

    private boolean isEventCategory() {
        // A category is an event when its type equals "EVENT", ignoring case; only then are both
        // event times required.
        return mCategory != null && "EVENT".equalsIgnoreCase(mCategory.getCategoryType());
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mButtonCategory) {
                showCategoryDialog();
            } else if (v == mButtonSubcategory) {
                showSubcategoryDialog();
            } else if (v == mButtonAddress) {
                showPlaceSelection();
            } else if (v == mButtonSuitableFor) {
                showSuitableForDialog();
            } else if (v == mButtonEventStart || v == mButtonEventEnd) {
                showDateTimePicker(v == mButtonEventStart);
            } else if (v == mButtonPhotos) {
                // The photo picker replaces this fragment, destroying its view, so the flag keeps
                // the typed texts from being overwritten on return.
                mOpeningPicker = true;
                replaceFragment(PhotoPickerFragment.newInstance(mPictures, translate("AddHighlight.photos"), mUploaded, true), false);
            }
        }
    };

    private void showCategoryDialog() {
        String[] names = new String[mCategories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mCategories.get(i).getCategoryName();
        }
        new AlertDialog.Builder(getActivity()).setTitle(translate("AddHighlight.type"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a different category clears the subcategory, since that
                        // subcategory belongs to the old category; choosing the same category
                        // again keeps it.
                        if (mCategories.get(which) != mCategory) {
                            mCategory = mCategories.get(which);
                            mSubcategory = null;
                        }
                        displayData();
                    }
                }).create().show();
    }

    private void showSubcategoryDialog() {
        // Guards calls made while no category is chosen, when this button is already hidden by
        // displayData.
        if (mCategory == null) {
            return;
        }
        final List<HSubcategory> subcategories = mCategory.getSubcategories();
        String[] names = new String[subcategories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = subcategories.get(i).getSubcategoryName();
        }
        new AlertDialog.Builder(getActivity()).setTitle(translate("AddHighlight.subcategory"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSubcategory = subcategories.get(which);
                        displayData();
                    }
                }).create().show();
    }

    private void showSuitableForDialog() {
        String[] names = new String[mTravellingTypes.size()];
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = travellingTypeName(mTravellingTypes.get(i));
            checked[i] = mSelectedTravellingTypes.contains(mTravellingTypes.get(i).getTravellingId());
        }
        new AlertDialog.Builder(getActivity()).setTitle(translate("AddHighlight.suitableFor"))
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        Integer id = mTravellingTypes.get(which).getTravellingId();
                        // The id is removed first and added back only when checked, so it appears
                        // at most once; as an Integer it is removed by value.
                        mSelectedTravellingTypes.remove(id);
                        if (isChecked) {
                            mSelectedTravellingTypes.add(id);
                        }
                        displayData();
                    }
                }).setPositiveButton(android.R.string.ok, null).create().show();
    }

    private void showPlaceSelection() {
        mOpeningPicker = true;
        // The picker opens at the current coordinates and address, which are 0, 0 and "" for a new
        // highlight.
        PickLocationFragment f = PickLocationFragment.newInstance(mLatitude, mLongitude, mAddress);
        f.addItemSelectedListener(new GenericItemSelectionListener() {
            @Override
            public void onSelectedObject(Object object) {
                if (object instanceof Bundle) {
                    Bundle bundle = (Bundle) object;
                    // Missing keys keep the previous coordinates, and the address changes only
                    // when "cupon.address" is present.
                    mLatitude = bundle.getDouble("latitude", mLatitude);
                    mLongitude = bundle.getDouble("longitude", mLongitude);
                    if (bundle.containsKey("cupon.address")) {
                        mAddress = bundle.getString("cupon.address");
                    }
                }
            }
        });
        // The result arrives while this view is replaced; the next onResume shows it through
        // displayData.
        replaceFragment(f, false);
    }

    private void showDateTimePicker(final boolean start) {
        try {
            // The end picker opens on the end time, or on the start time while no end is set.
            Date date = start ? mEventStart : (mEventEnd != null ? mEventEnd : mEventStart);
            DateTimePickerFragment picker = DateTimePickerFragment.newInstance(date, mCheckBoxRelevantTime.isChecked(),
                    start ? 0 : (mEventStart != null ? mEventStart.getTime() : 0), 0);
            picker.show(getActivity().getSupportFragmentManager(), DateTimePickerFragment.class.toString());
            picker.setDateTimeListener(new DateTimePickerListener() {
                @Override
                public void onDateTimeSelected(Calendar calendar) {
                    if (start) {
                        mEventStart = calendar.getTime();
                    } else {
                        mEventEnd = calendar.getTime();
                    }
                    displayData();
                }
            });
        } catch (Exception e) {
            // Any failure while opening the picker is only logged, and no picker is shown.
            Utils.doLogException(e);
        }
    }

    /**
     * @return the message naming what is missing or wrong, or null when the form can be sent
     */
    private String validate() {
        // Title, category, description and address are required. A location with both coordinates
        // exactly 0 counts as unset.
        if (TextUtils.isEmpty(mEditTextName.getText().toString().trim()) || mCategory == null
                || TextUtils.isEmpty(mEditTextDescription.getText().toString().trim())
                || TextUtils.isEmpty(mAddress) || (mLatitude == 0 && mLongitude == 0)) {
            return translate("Alert.RequiredFieldsEmpty");
        }
        // Event categories need both times present; other categories accept them empty.
        if (isEventCategory() && (mEventStart == null || mEventEnd == null)) {
            return translate("Alert.RequiredFieldsEmpty.Events");
        }
        String email = mEditTextEmail.getText().toString().trim();
        String web = mEditTextWeb.getText().toString().trim();
        // Email and web are optional and are checked against the Android Patterns only when not
        // empty.
        if ((email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
                || (web.length() > 0 && !Patterns.WEB_URL.matcher(web).matches())) {
            return translate("PresentHighlight.Contacts.Errors");
        }
        return null;
    }

    private void saveData() {
        String error = validate();
        if (error != null) {
            Utils.doToast(getActivity(), error);
            return;
        }

        try {
            final boolean isNew = mHighlight == null;
            String title = mEditTextName.getText().toString().trim();
            HItem highlight = new HItem();
            // A new highlight's id is the md5 of its title plus the current milliseconds; an
            // update keeps its id. An empty result falls back to a random UUID.
            String id = isNew ? Utils.md5(title + System.currentTimeMillis()) : mHighlight.getHighlightId();
            highlight.setHighlightId(TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id);
            // A new highlight goes to the city saved under "selected.city.id"; an update keeps its
            // original city.
            highlight.setCityRefId(isNew ? PreferenceHelper.instance(getActivity()).getIntPreference(
                    "city_higlihts_shared_preference", "selected.city.id") : mHighlight.getCityRefId());
            highlight.setTitle(title);
            highlight.setDescription(mEditTextDescription.getText().toString().trim());
            highlight.setCategoryRefId(mCategory.getCategoryId());
            // -1 marks "no subcategory" on the sent highlight.
            highlight.setSubcategoryRefId(mSubcategory == null ? -1 : mSubcategory.getSubcategoryId());
            highlight.setAddress(mAddress);
            highlight.setLatitude(mLatitude);
            highlight.setLongitude(mLongitude);
            highlight.setWeb(mEditTextWeb.getText().toString().trim());
            highlight.setEmail(mEditTextEmail.getText().toString().trim());
            highlight.setPhone(mEditTextPhone.getText().toString().trim());
            highlight.setTransportLine(mEditTextTransportLine.getText().toString().trim());
            highlight.setTransportStation(mEditTextTransportStation.getText().toString().trim());
            highlight.setTravellingTypes(new ArrayList<Integer>(mSelectedTravellingTypes));
            highlight.setTimeRelevant(mCheckBoxRelevantTime.isChecked());
            highlight.setEventStartTime(mEventStart);
            highlight.setEventEndTime(mEventEnd);

            // Stored URLs and newly picked paths are wrapped alike, each in its own HPhoto.
            List<HPhoto> photos = new ArrayList<HPhoto>();
            for (String path : mPictures) {
                HPhoto photo = new HPhoto();
                photo.setPhotoUrl(path);
                photos.add(photo);
            }
            highlight.setPhotos(photos);

            String tip = mEditTextTip.getText().toString().trim();
            // The tip is attached only when not empty and is stamped with the current time, with a
            // numeric zone offset from "Z" such as +0100.
            if (tip.length() > 0) {
                highlight.setSecretTipBody(tip);
                highlight.setSecretTipDateCreated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()));
            }

            // The progress layout is hidden again by either callback, by the catch block or by
            // onPause.
            showProgressLayout(true);
            // The answer to a highlight with a tip comes on the network thread (the tip's GET requestor).
            final Handler main = new Handler(Looper.getMainLooper());
            // Both callbacks post their UI work to this main-thread handler, whichever thread they
            // are called on.
            new AsyncCreateNewHiglight(getActivity(), highlight, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressLayout(false);
                            Utils.doToast(getActivity(), translate(isNew ? "alert.addHighlightSuccess.message" : "alert.updateHighlightSuccess.message"));
                            // The activity can be gone by the time the result arrives; when it
                            // remains, popping the back stack returns to the previous screen.
                            if (getActivity() != null) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressLayout(false);
                            Utils.doToast(getActivity(), translate("alert.addHighlightFailed.message"));
                        }
                    });
                }
            }).run();
        } catch (Exception e) {
            // An exception while building or sending hides the progress layout and is only logged,
            // with no message to the user.
            showProgressLayout(false);
            Utils.doLogException(e);
        }
    }
}

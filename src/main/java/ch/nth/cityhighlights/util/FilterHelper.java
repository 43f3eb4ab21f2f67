/*
 * Builds and runs a slide-down filter panel for highlights or coupons. It inflates the filter
 * layout into a caller's container and puts localized titles on its radius and tab radio groups.
 * One ExpandableListView, fed by a HighlightCategoriesAdapter, shows either a category tree or an
 * "other" list of travelling types, top highlights, coupon visibility and seasons. Clicks write
 * selection state straight to the model classes and shared preferences, and each change reports a
 * new selected-category count to FilterUpdatedListener. Picked trip dates are saved and preselect
 * the summer and winter seasons. toggle animates the panel in and out, and hiding calls
 * onFilterUpdated if anything changed while the panel was shown.
 */
package ch.nth.cityhighlights.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.bookworm.widget.SegmentedControlButton;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightCategoriesAdapter;
import ch.nth.cityhighlights.adapters.HighlightCategoriesAdapter.ContentTypes;
import ch.nth.cityhighlights.adapters.HighlightCategoriesAdapter.DisplayType;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.DatePickerFragment;
import ch.nth.cityhighlights.listeners.FilterUpdatedListener;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.categories.HCategory.InternalCategoryTypes;
import ch.nth.cityhighlights.models.highlight.categories.HSubcategory;
import ch.nth.cityhighlights.models.highlight.seasons.SeasonCategory;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingFakeCategory;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingType;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.TypefaceButton;

import com.dd.plist.NSDictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FilterHelper {

	// Constants
	private static final boolean ALL_CATEGS_EXPANDABLE = true;

	/**
	 * The activity serves as the context for every database and preference call, and its support
	 * fragment manager hosts the date picker dialog.
	 */
	private FragmentActivity mContext;

	// Data
	private HighlightCategoriesAdapter mAdapter = null;

	// State
	private boolean mDisplayVisibilityOptions = false;
	/**
	 * Radius option index, taken from the constructor argument or the stored preference.
	 * loadSelectedTabs passes it through PreferenceHelper.getRadiusIndex to choose which range
	 * button starts checked.
	 */
	private int mSelectedFilterOptionIndex = 0;
	/**
	 * 0 is the categories tab and 1 is the "other" tab. Both click listeners and the async load of
	 * tab 1 branch on this value, and notifyListener saves it.
	 */
	private int mSelectedTabOptionIndex = 0;
	/**
	 * Kilometres for the checked range button (1, 3, 5 or 10), or 0 for any other button, such as
	 * the global option.
	 */
	private int mSearchRadius = 0;
	/**
	 * Start date parts, where -1 means not set. The month is 0-based, as DatePicker delivers it,
	 * so selectSeasonsByCurrentDates counts months 4 to 9 as summer.
	 */
	private int mSelectedEventStartYear = -1;
	private int mSelectedEventStartMonth = -1;
	private int mSelectedEventStartDay = -1;
	/**
	 * End date parts, using the same -1 convention. They are reset whenever a new start date is
	 * picked.
	 */
	private int mSelectedEventEndYear = -1;
	private int mSelectedEventEndMonth = -1;
	private int mSelectedEventEndDay = -1;
	/**
	 * Tells onDateSet whether the picked date is the start date or the end date. The click
	 * listener sets it just before opening the picker.
	 */
	private boolean mSelectingStartDate = true;

	/**
	 * Starts as a dp value from resources. initViews overwrites it once with the converted pixel
	 * width.
	 */
	private int mPopupWidth = 300;

	// Listeners / helpers
	private FilterUpdatedListener mFilterUpdatedListener;

	// Data states
	private boolean mDataChanged = false;

	// Animation
	private boolean isAnimationRunning = false;

	// Views
	private TextView mTextViewRadiusDescription;
	private RadioGroup mRadioGroupRange;
	private RadioGroup mRadioGroupTabs;
	private ExpandableListView mExpandableListView;
	private FrameLayout mMainFrameLayout;
	private LinearLayout mLinearLayoutMain;
	private FrameLayout mFrameLayoutProgress;
	private LinearLayout mLayoutSelectDate;
	private TextView mTextTripStartLabel;
	private TextView mTextTripStart;
	private TextView mTextTripEndLabel;
	private TextView mTextTripEnd;
	private ImageButton mImageButtonRemoveDate;
	private TypefaceButton mButtonApply;
	/**
	 * The caller's container. Its visibility is the panel's shown or hidden state, which toggle
	 * reads.
	 */
	private ViewGroup parentLayout;
	/**
	 * Group positions that were expanded before a select-all rebuild. displayDataInExpandableList
	 * expands them on the new adapter and then clears the list.
	 */
	private List<Integer> mExpandedItems = null;

	// Localizations
	private String mToggleFirstItemTitle;
	/**
	 * Section and item titles filled by loadViewTitles. They stay null if the localization
	 * dictionary is missing, and the list builders use them as header titles.
	 */
	private String mFilterSectionEvents;
	private String mFilterSectionHighlights;
	private String mFilterMoreSeason;
	private String mFilterMoreTopHighlights;
	private String mCouponFilterVisibility;
	/**
	 * Titles for the date picker dialog, chosen by mSelectingStartDate.
	 */
	private String mStartDateTitle;
	private String mEndDateTitle;

	/**
	 * Loads the radius and tab indices saved for the current mode, picks the popup width, then
	 * inflates, wires and loads the panel.
	 */
	public FilterHelper(FragmentActivity activity, int selectedFilterOptionIndex, int selectedTabOptionIndex,
			ViewGroup parentLayout, boolean isHighlight, FilterUpdatedListener filterUpdatedListener) {

		boolean displayVisibilityOptions = !isHighlight;
		// A stored -1 counts as no value, so the caller's index stays. Highlights and coupons keep
		// separate radius keys.
		int savedIndex = PreferenceHelper.instance(activity).getIntPreference("radius_shared_preference",
				isHighlight ? "highlight_radius_pref" : "coupon_radius_pref");
		if (savedIndex != -1) {
			selectedFilterOptionIndex = savedIndex;
		}
		// The tab index is saved per mode, under the same keys that notifyListener writes.
		int savedTabIndex = PreferenceHelper.instance(activity).getIntPreference("filter_tab_shared_preference",
				isHighlight ? "filter_tab_shared_preference" : "filter_coupons_tab_shared_preference");
		if (savedTabIndex != -1) {
			selectedTabOptionIndex = savedTabIndex;
		}

		this.parentLayout = parentLayout;
		this.mSelectedFilterOptionIndex = selectedFilterOptionIndex;
		this.mDisplayVisibilityOptions = displayVisibilityOptions;
		this.mSelectedTabOptionIndex = selectedTabOptionIndex;
		this.mFilterUpdatedListener = filterUpdatedListener;
		this.mContext = activity;

		// Set width
		if (activity.getResources().getBoolean(R.bool.tablet_screen_detected)) {
			this.mPopupWidth = activity.getResources().getInteger(R.integer.filter_popup_window_tablet_width);
		}
		else {
			this.mPopupWidth = activity.getResources().getInteger(R.integer.filter_popup_window_width);
		}

		// The order matters. findViewById in initViews needs the inflated layout, and displayData
		// only posts the data load, so it runs after the constructor returns.
		inflateLayoutInto(parentLayout);
		initViews();
		displayData();
	}

	/**
	 * Inflating with a null root ignores the layout attributes of the XML root, so addView gives
	 * the view the container's default layout params.
	 */
	private void inflateLayoutInto(ViewGroup container) {
		if (container == null) {
			return;
		}
		Context context = container.getContext();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.fragment_filter, null);
		container.addView(view);
	}

	/**
	 * Looks up the views, sizes the main layout and attaches listeners. It must run only once,
	 * because it converts mPopupWidth in place.
	 */
	private void initViews() {
		// Convert popup width to pixels
		this.mPopupWidth = Utils.calculateDIP(this.mPopupWidth, mContext);

		// Views
		mMainFrameLayout = (FrameLayout) parentLayout.findViewById(R.id.filter_popup);
		// Returning true consumes every touch on the panel, so taps on its empty areas never reach
		// views behind it.
		mMainFrameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mTextViewRadiusDescription = (TextView) parentLayout.findViewById(R.id.textView_radius_description);
		mRadioGroupRange = (RadioGroup) parentLayout.findViewById(R.id.radio_group_range_filter);
		mRadioGroupTabs = (RadioGroup) parentLayout.findViewById(R.id.radio_group_tabs);
		mExpandableListView = (ExpandableListView) parentLayout.findViewById(R.id.expandableListView_list);
		// A transparent cache color hint keeps the list from painting a solid background while it
		// scrolls.
		mExpandableListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		mFrameLayoutProgress = (FrameLayout) parentLayout.findViewById(R.id.progress_filter);
		mLinearLayoutMain = (LinearLayout) parentLayout.findViewById(R.id.linearLayout_filter_main);
		// The cast needs mLinearLayoutMain to sit in a FrameLayout. The pixel width set here fixes
		// the panel width.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLinearLayoutMain.getLayoutParams();
		layoutParams.width = this.mPopupWidth;
		mLinearLayoutMain.setLayoutParams(layoutParams);

		mLayoutSelectDate = (LinearLayout) parentLayout.findViewById(R.id.linearLayout_filter_select_date);
		mImageButtonRemoveDate = (ImageButton) parentLayout.findViewById(R.id.button_remove_date_picker);
		mButtonApply = (TypefaceButton) parentLayout.findViewById(R.id.button_apply);

		// Listeners
		mRadioGroupRange.setOnCheckedChangeListener(mRangeFilterListener);
		// The listeners are attached before loadSelectedTabs checks the saved buttons, so that
		// initial check also runs them and loads the chosen tab.
		mRadioGroupTabs.setOnCheckedChangeListener(mTabListener);
		mImageButtonRemoveDate.setOnClickListener(mOnClickListener);
		mButtonApply.setOnClickListener(mOnClickListener);

		mTextTripEndLabel = (TextView) parentLayout.findViewById(R.id.textView_trip_end_label);
		mTextTripEnd = (TextView) parentLayout.findViewById(R.id.textView_trip_end);
		// The label and the value text both open the date picker for their date.
		mTextTripEndLabel.setOnClickListener(mOnClickListener);
		mTextTripEnd.setOnClickListener(mOnClickListener);
		mTextTripStartLabel = (TextView) parentLayout.findViewById(R.id.textView_trip_start_label);
		mTextTripStart = (TextView) parentLayout.findViewById(R.id.textView_trip_start);
		mTextTripStartLabel.setOnClickListener(mOnClickListener);
		mTextTripStart.setOnClickListener(mOnClickListener);

		// Hide the layout until it is created
		parentLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posts to a Handler on the current thread's looper, so displayDataSync runs as a later
	 * message rather than inside the constructor or refreshData.
	 */
	private void displayData() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				displayDataSync();
			}
		});
	}

	/**
	 * Dates load first because loadEvents and the season preselection of tab 1 read them. Titles
	 * load before categories because the list builders use the section header titles. The progress
	 * view shown here is hidden again by loadCategories.
	 */
	private void displayDataSync() {
		// Loading progress
		setProgressLayoutVisibility(true);

		// Load saved values
		loadDateValuesFromPreferences();

		// Titles
		loadViewTitles();

		// Categories
		loadCategories();

		// Render default tab
		loadSelectedTabs();

		// Events
		loadEvents();

		// Initial update
		calculateEnabledFilterCount();
	}

	/**
	 * Calls made during an animation are ignored, so a hide cannot overlap a show.
	 * isAnimationRunning is set and cleared by the animation listener.
	 */
	public void toggle() {
		if (isAnimationRunning || parentLayout == null) {
			// ignore
			return;
		}

		// If the data is missing, rebuild it
		if (mAdapter == null || (mAdapter != null && mAdapter.getGroupCount() == 0)) {
			// Rebuilds when there is no adapter or it has no groups. The categories tab still
			// builds its adapter in a posted runnable, so the list fills in after this call
			// returns.
			displayDataSync();
		}

		// Toggle the visibility|state
		boolean visible = (parentLayout.getVisibility() == View.VISIBLE);

		// When hiding, parentLayout stays visible until the slide-up ends. The animation end
		// handler then notifies the listener and makes it invisible.
		if (visible) {
			animateHideMenu();
		}
		else {
			// The container must be visible for the slide-down to show. Clearing mDataChanged
			// means only changes made while the panel is open trigger onFilterUpdated on hide.
			parentLayout.setVisibility(View.VISIBLE);
			animateShowMenu();
			mDataChanged = false;
		}
	}

	/**
	 * Runs the same deferred reload as the constructor, reading dates, titles and tab data from
	 * storage again.
	 */
	public void refreshData() {
		displayData();
	}

	/**
	 * Hides the progress view at once, even though the list content arrives later from a posted
	 * runnable or an AsyncTask.
	 */
	private void loadCategories() {
		// Loading progress
		setProgressLayoutVisibility(false);

		// Load default tab
		loadTabData(mSelectedTabOptionIndex);
	}

	/**
	 * The date row is shown only in highlights mode, where mDisplayVisibilityOptions is false.
	 */
	private void loadEvents() {
		mLayoutSelectDate.setVisibility(mDisplayVisibilityOptions ? View.GONE : View.VISIBLE);
		if (!mDisplayVisibilityOptions) {
			tryDisplaySavedDataFilterValue();
		}
	}

	/**
	 * The main layout and the progress view are never visible together. When loading, the main
	 * layout goes INVISIBLE so it keeps its size.
	 */
	private void setProgressLayoutVisibility(boolean visible) {
		mLinearLayoutMain.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		mFrameLayoutProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * If the localization dictionary is null, nothing is set and the layout's own texts stay. Any
	 * exception is logged, and titles not yet reached stay unset.
	 */
	protected void loadViewTitles() {
		try {
			NSDictionary localizations = LocalizationLoader.getInstance(mContext).getLocalizations();
			if (localizations != null) {
				// Set radio group options
				String[] identifiers = new String[] { "Filter.Within1km", "Filter.Within3km", "Filter.Within5km", "Filter.Within10km",
						"Filter.Global" };
				// The order of the identifiers must match the child order of the group: five range
				// buttons, then two tab buttons.
				setTitleToRadioGroup(mRadioGroupRange, localizations, identifiers);
				// Set events and current tab titles
				identifiers = new String[] { "Filter.Categories", "Filter.More.Other" };
				setTitleToRadioGroup(mRadioGroupTabs, localizations, identifiers);

				this.mStartDateTitle = PlistParser.getStringProperty(localizations, "Filter.startDate.empty");
				this.mEndDateTitle = PlistParser.getStringProperty(localizations, "Filter.endDate.empty");

				this.mToggleFirstItemTitle = PlistParser.getStringProperty(localizations, "Filter.DeselectAll");
				this.mFilterSectionEvents = PlistParser.getStringProperty(localizations, "Filter.Section.Events");
				this.mFilterSectionHighlights = PlistParser.getStringProperty(localizations, "Filter.Section.Highlights");
				this.mFilterMoreSeason = PlistParser.getStringProperty(localizations, "Filter.More.Season");
				this.mCouponFilterVisibility = PlistParser.getStringProperty(localizations, "CouponFilter.Visibility");
				this.mFilterMoreTopHighlights = PlistParser.getStringProperty(localizations, "Filter.More.TopHighlights");

				// Misc
				String title = PlistParser.getStringProperty(localizations, "Filter.Show");
				setTitleToView(mButtonApply, title);
				title = PlistParser.getStringProperty(localizations, "Filter.Radius.Title");
				setTitleToView(mTextViewRadiusDescription, title);
				title = PlistParser.getStringProperty(localizations, "Filter.StartDate");
				setTitleToView(mTextTripStartLabel, title);
				title = PlistParser.getStringProperty(localizations, "Filter.EndDate");
				setTitleToView(mTextTripEndLabel, title);
			}
		}
		catch (Exception exc) {
			Utils.doLogException(exc);
		}
	}

	/**
	 * Child i gets the title for identifiers[i]. If the group has fewer children, getChildAt
	 * returns null and setText throws, and the caller's catch logs it.
	 */
	private void setTitleToRadioGroup(RadioGroup radioGroup, NSDictionary localizations, String[] identifiers) throws Exception {
		for (int i = 0; i < identifiers.length; i++) {
			SegmentedControlButton radioButton = (SegmentedControlButton) radioGroup.getChildAt(i);
			String title = PlistParser.getStringProperty(localizations, identifiers[i]);
			radioButton.setText(title);
		}
	}

	/**
	 * A null or empty title leaves the current text, and a view that is not a TextView is left
	 * alone.
	 */
	private void setTitleToView(View view, String title) {
		if (!TextUtils.isEmpty(title) && view instanceof TextView) {
			((TextView) view).setText(title);
		}
	}

	/**
	 * The index is stored before loading, so onPostExecute and the click listeners see the new
	 * tab. Any index other than 0 or 1 is only stored.
	 */
	private void loadTabData(int index) {
		mSelectedTabOptionIndex = index;
		switch (index) {
		case 0:
			loadAndDisplayCategoriesData();
			break;
		case 1:
			generateAndDisplayOtherFilter();
			break;
		}
	}

	/**
	 * Builds the categories list on a later main-thread message. Group 0 is the event container
	 * used as "select all", followed by the Events header, the dated events, the Highlights header
	 * and the remaining categories.
	 */
	private void loadAndDisplayCategoriesData() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					enableFilterGroupItems(true);
					if (mContext == null) {
						throw new Exception("Context is null");
					}

					List<Object> listDataHeader = new ArrayList<Object>();
					List<HCategory> categories = HCategory.getAllWithoutEvents(mContext, true, HCategory.PROJECTION_ALL_DATA);
					HCategory eventContainer = HCategory.getEventCategory(mContext, HCategory.PROJECTION_ALL_DATA);
					// Drops the first category from getAllWithoutEvents. If that list is empty,
					// remove throws and the catch logs it, leaving the previous adapter in place.
					categories.remove(0);
					// onSelect treats group position 0 as the select-all row because this
					// container is always added first.
					eventContainer.setInternalType(InternalCategoryTypes.SELECT_ALL);
					listDataHeader.add(eventContainer);
					HCategory eventSectionHeader = new HCategory(mFilterSectionEvents, InternalCategoryTypes.HEADER);
					listDataHeader.add(eventSectionHeader);
					List<HCategory> datedEvents = HCategory.getOnlyEvents(mContext, true, HCategory.PROJECTION_ALL_DATA);
					listDataHeader.addAll(datedEvents);
					// highlights section

					HCategory highlightsSectionHeader = new HCategory(mFilterSectionHighlights, InternalCategoryTypes.HEADER);
					listDataHeader.add(highlightsSectionHeader);
					listDataHeader.addAll(categories);
					if (listDataHeader.size() > 0) {
						DisplayType type = mDisplayVisibilityOptions ? DisplayType.COUPONS : DisplayType.HIGHLIGHTS;
						mAdapter = new HighlightCategoriesAdapter(mContext, listDataHeader, type, ContentTypes.CATEGORIES);
						// The first item is shown with the localized "deselect all" title.
						mAdapter.setToggleFirstItem(true);
						mAdapter.setToggleFirstItemTitle(mToggleFirstItemTitle);
						displayDataInExpandableList(mAdapter);
					}
				}
				catch (Exception exc) {
					Utils.doLogException(exc);
				}
			}
		});
	}

	/**
	 * A newly set adapter shows all groups collapsed, so any groups saved in mExpandedItems are
	 * expanded again here.
	 */
	private void displayDataInExpandableList(HighlightCategoriesAdapter adapter) {
		adapter.setExpandableGroupModeListener(mExpandableGroupModeListener);
		mExpandableListView.setOnChildClickListener(mOnChildClickListener);
		mExpandableListView.setAdapter(adapter);
		// Restore previously expanded groups
		if (ALL_CATEGS_EXPANDABLE) {
			if (this.mExpandedItems != null && this.mExpandedItems.size() > 0) {
				for (int i = 0; i < this.mExpandedItems.size(); i++)
					mExpandableListView.expandGroup(this.mExpandedItems.get(i));
				// Cleared after use, so later adapter changes do not expand the same groups again.
				mExpandedItems = null;
			}
		}
	}

	/**
	 * Builds the "other" tab list in an AsyncTask and shows it on the UI thread when done.
	 */
	private void generateAndDisplayOtherFilter() {
		try {
			enableFilterGroupItems(true);
			// doInBackground reads the database, preferences and localizations off the UI thread,
			// and onPostExecute does all view work.
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				private HighlightCategoriesAdapter mLoadedAdapter = null;

				@Override
				protected Void doInBackground(Void... params) {
					Void result = null;
					try {
						NSDictionary localizations = LocalizationLoader.getInstance(mContext).getLocalizations();
						if (localizations == null) {
							throw new Exception("Localization dictionary is null");
						}
						if (mContext == null) {
							throw new Exception("Context is null");
						}

						List<Object> dataList = new ArrayList<Object>();
						// Differentiate between coupons and highlights
						DisplayType type = mDisplayVisibilityOptions ? DisplayType.COUPONS : DisplayType.HIGHLIGHTS;
						// Fill data
						List<TravellingType> valorenamtUnterhaltungList = new ArrayList<TravellingType>();
						// The rest section. Each travelling category adds a header row followed by
						// its visible types that are not in Constants.ExcludedTravelTypeID.
						List<Object> restList = new ArrayList<Object>();
						List<TravellingFakeCategory> categories = TravellingFakeCategory.getAll(mContext, true,
								TravellingFakeCategory.PROJECTION_ALL_DATA);
						TravellingType specialTravelType = null;
						// Hidden types are skipped. Excluded types go to the first section, except
						// the one with id 556, which is kept apart for insertion.
						for (TravellingFakeCategory category : categories) {
							HCategory travellingCategoryName = new HCategory(category.getTitle(), InternalCategoryTypes.HEADER);
							restList.add(travellingCategoryName);
							for (TravellingType type2 : category.getTravellingTypes()) {
								if (type2.isHidden()) {
									continue;
								}

								if (Constants.ExcludedTravelTypeID.contains(type2.getId())) {
									if (556 == type2.getId()) {
										specialTravelType = type2;
									}
									else {
										valorenamtUnterhaltungList.add(type2);
									}
								}
								else {
									restList.add(type2);
								}
							}
						}
						// Example: excluded ids 12, 30 and 7 sort to 30, 12, 7, and the 556 type
						// then goes in at index 1, giving 30, 556, 12, 7. With no other excluded
						// type, the 556 type is not added.
						if (specialTravelType != null && valorenamtUnterhaltungList.size() > 0) {
							Collections.sort(valorenamtUnterhaltungList, new Comparator<TravellingType>() {
								@Override
								public int compare(TravellingType lhs, TravellingType rhs) {
									if (lhs != null && rhs != null) {
										// Subtracting lhs from rhs orders ids from largest to
										// smallest, and a null entry compares as equal.
										return rhs.getId() - lhs.getId();
									}
									return 0;
								}
							});
							valorenamtUnterhaltungList.add(1, specialTravelType);
						}

						// The season section, with its header, is added only when at least one
						// season exists.
						List<Object> restSeasonaList = new ArrayList<Object>();
						List<SeasonCategory> seasonCategories = SeasonCategory.getAll(mContext);
						// Add season items
						if (seasonCategories.size() > 0) {
							HCategory seasonHeader = new HCategory(mFilterMoreSeason, InternalCategoryTypes.HEADER);
							restSeasonaList.add(seasonHeader);
							restSeasonaList.addAll(seasonCategories);
						}

						// The visibility section is built only in coupon mode.
						List<Object> restVisibilityList = new ArrayList<Object>();
						if (type == DisplayType.COUPONS) {
							// Add visibility options
							List<HCategory> couponVisibilityOptions = generateVisiblityList();
							if (couponVisibilityOptions.size() > 0) {
								HCategory visibilityHeader = new HCategory(mCouponFilterVisibility, InternalCategoryTypes.HEADER);
								restVisibilityList.add(visibilityHeader);
								restVisibilityList.addAll(couponVisibilityOptions);
							}
						}

						List<Object> valorenamtUnterhaltungList2 = new ArrayList<Object>();
						// The first section's header title comes from the localization key
						// "Travelling.Category.2".
						String valorenKategorienTitle = String.format("Travelling.Category.%d", 2);
						HCategory valorenTitle = new HCategory(PlistParser.getStringProperty(localizations, valorenKategorienTitle),
								InternalCategoryTypes.HEADER);
						// The top highlights row reads its checked state from preferences through
						// generateFilterCategory.
						HCategory topHighlughts = generateTopHighlightCategory();
						valorenamtUnterhaltungList2.add(valorenTitle);
						valorenamtUnterhaltungList2.add(topHighlughts);
						if (valorenamtUnterhaltungList.size() > 0) {
							valorenamtUnterhaltungList2.addAll(valorenamtUnterhaltungList);
						}

						// Final order: first section, travelling categories, coupon visibility,
						// then seasons.
						dataList.addAll(valorenamtUnterhaltungList2);
						dataList.addAll(restList);
						dataList.addAll(restVisibilityList);
						dataList.addAll(restSeasonaList);

						// The adapter is built on the background thread and handed to mAdapter in
						// onPostExecute on the UI thread. If an exception is thrown earlier, the
						// previous adapter is displayed again instead.
						mLoadedAdapter = new HighlightCategoriesAdapter(mContext, dataList, type, ContentTypes.OTHER);
					}
					catch (Exception exc) {
						Utils.doLogException(exc);
					}

					return result;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					// If another tab was chosen meanwhile, its adapter stays in place
					if (mSelectedTabOptionIndex != 1) {
						return;
					}
					// If building failed, mLoadedAdapter stays null and the existing mAdapter is
					// shown again.
					if (mLoadedAdapter != null) {
						mAdapter = mLoadedAdapter;
					}
					if (mAdapter != null) {
						displayDataInExpandableList(mAdapter);
						mAdapter.setExpandableGroupModeListener(mExpandableGroupModeListener);
					}

					// Auto select seasons for highlights
					DisplayType type = mDisplayVisibilityOptions ? DisplayType.COUPONS : DisplayType.HIGHLIGHTS;
					// In highlights mode, each load of this tab recomputes the summer and winter
					// rows from the trip dates, replacing earlier manual season picks. With no
					// dates, both are unselected.
					if (type == DisplayType.HIGHLIGHTS) {
						selectSeasonsByCurrentDates();
					}
				}
			};
			task.execute();
		}
		catch (Exception exc) {
			Utils.doLogException(exc);
		}
	}

	/**
	 * Posted to the looper, so the range buttons change state on a later message. Every call
	 * passes true.
	 */
	private void enableFilterGroupItems(final boolean enabled) {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < mRadioGroupRange.getChildCount(); i++) {
					View v = mRadioGroupRange.getChildAt(i);
					v.setEnabled(enabled);
				}
			}
		});
	}

	/**
	 * Checks the saved range button and tab button. Checking a button can run mRangeFilterListener
	 * or mTabListener, which save the radius or load the tab.
	 */
	public void loadSelectedTabs() {
		if (mContext == null) {
			return;
		}

		// getRadiusIndex turns the stored radius value into a child position of the range group.
		int index = PreferenceHelper.instance(mContext).getRadiusIndex(mSelectedFilterOptionIndex, mDisplayVisibilityOptions);
		((SegmentedControlButton) mRadioGroupRange.getChildAt(index)).setChecked(true);

		// A stored tab index larger than the number of tab buttons is lowered by one. Any other
		// index is used as it is.
		if (mRadioGroupTabs.getChildCount() < mSelectedTabOptionIndex) {
			index = mSelectedTabOptionIndex - 1;
		}
		else {
			index = mSelectedTabOptionIndex;
		}
		((SegmentedControlButton) mRadioGroupTabs.getChildAt(index)).setChecked(true);
	}

	/**
	 * Builds the three coupon visibility rows (show all, only unused, only used) with ids 0 to 2,
	 * which are the values onSelect saves.
	 */
	private List<HCategory> generateVisiblityList() {
		List<HCategory> couponVisibilityOptions = new ArrayList<HCategory>();
		// Get base title
		NSDictionary localizations = LocalizationLoader.getInstance(mContext).getLocalizations();
		if (localizations == null) {
			return couponVisibilityOptions;
		}
		// Search for visibility saved option
		int savedOption = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
				"visibility_option_shared_preference");
		// Generate list
		String[] names = new String[3];
		names[0] = PlistParser.getStringProperty(localizations, "CouponFilter.showAll");
		names[1] = PlistParser.getStringProperty(localizations, "CouponFilter.showOnlyUnused");
		names[2] = PlistParser.getStringProperty(localizations, "CouponFilter.showOnlyUsed");
		// With no saved option, "show all" (id 0) starts selected. Only the matching row gets both
		// selected flags set to true.
		if (savedOption == -1) {
			savedOption = 0;
		}
		for (int i = 0; i < names.length; i++) {
			if (i == savedOption) {
				couponVisibilityOptions.add(new HCategory(i, names[i], true, true, InternalCategoryTypes.VISIBILITY_OPTION));
			}
			else {
				couponVisibilityOptions.add(new HCategory(i, names[i], false, false, InternalCategoryTypes.VISIBILITY_OPTION));
			}
		}

		return couponVisibilityOptions;
	}

	/**
	 * Called only when the hide animation ends. It always saves the current tab, but asks for a
	 * reload only after a change made while the panel was open.
	 */
	private void notifyListener() {
		// Save current  tab
		if (mDisplayVisibilityOptions) {
			PreferenceHelper.instance(mContext).writeIntPreference("filter_tab_shared_preference",
					"filter_coupons_tab_shared_preference", mSelectedTabOptionIndex);
		}
		else {
			PreferenceHelper.instance(mContext).writeIntPreference("filter_tab_shared_preference",
					"filter_tab_shared_preference", mSelectedTabOptionIndex);
		}

		if (mFilterUpdatedListener != null && mDataChanged) {
			// User filtered categories or radius: request reload
			mFilterUpdatedListener.onFilterUpdated();
		}
	}

	/**
	 * Any checked change marks the data as changed and saves the radius, so closing the panel
	 * requests a reload.
	 */
	private RadioGroup.OnCheckedChangeListener mRangeFilterListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			mDataChanged = true;
			switch (checkedId) {
			case R.id.button_option_1km:
				mSearchRadius = 1;
				break;
			case R.id.button_option_3km:
				mSearchRadius = 3;
				break;
			case R.id.button_option_5km:
				mSearchRadius = 5;
				break;
			case R.id.button_option_10km:
				mSearchRadius = 10;
				break;
			default:
				mSearchRadius = 0;
			}
			// Saving comes before the count update, so the saved radius matches the button shown.
			saveRadius();
			calculateEnabledFilterCount();
		}
	};

	/**
	 * Stores the kilometre value (1, 3, 5, 10 or 0) under the mode's key. The constructor reads
	 * this same key into selectedFilterOptionIndex.
	 */
	private void saveRadius() {
		if (mDisplayVisibilityOptions) {
			PreferenceHelper.instance(mContext).writeIntPreference("radius_shared_preference",
					"coupon_radius_pref", mSearchRadius);
		}
		else {
			PreferenceHelper.instance(mContext).writeIntPreference("radius_shared_preference",
					"highlight_radius_pref", mSearchRadius);
		}
	}

	/**
	 * Unknown ids are ignored and leave the current tab loaded.
	 */
	private RadioGroup.OnCheckedChangeListener mTabListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.button_option_categories:
				loadTabData(0);
				break;
			case R.id.button_option_other:
				loadTabData(1);
				break;
			}
		}
	};

	/**
	 * Sets the summer and winter season rows from the trip dates. Example: start month 5 and end
	 * month 7 are both summer, so only summer is selected. Start month 5 with end month 11 gives
	 * both.
	 */
	private void selectSeasonsByCurrentDates() {
		boolean hasStartDateSet = false;
		boolean hasEndDateSet = false;
		boolean isStartDateSummerDate = false;
		boolean isEndDateSummerDate = false;
		// A month of 0 or more counts as a set date. Only months 4 to 9 (0-based, so May to
		// October) count as summer.
		hasStartDateSet = mSelectedEventStartMonth >= 0;
		hasEndDateSet = mSelectedEventEndMonth >= 0;
		isStartDateSummerDate = (mSelectedEventStartMonth >= 4 && mSelectedEventStartMonth <= 9);
		isEndDateSummerDate = (mSelectedEventEndMonth >= 4 && mSelectedEventEndMonth <= 9);
		// When the dates span six or more months, the flags are forced to differ, so both seasons
		// get selected whatever the months are.
		if (areBothSeasonsDetected()) {
			isStartDateSummerDate = true;
			isEndDateSummerDate = false;
			hasStartDateSet = true;
			hasEndDateSet = true;
		}
		// Logic for detecting summer/winter dates
		if (hasStartDateSet && hasEndDateSet) {
			// Try to set winter / summer
			if (isStartDateSummerDate != isEndDateSummerDate) {
				// select both
				setSummerSelected(true);
				setWinterSelected(true);
			}
			else if (isStartDateSummerDate) {
				// select summer
				setSummerSelected(true);
				setWinterSelected(false);
			}
			else {
				// select winter
				setSummerSelected(false);
				setWinterSelected(true);
			}
		}
		else if (hasStartDateSet) {
			// Try to set winter / summer
			if (isStartDateSummerDate) {
				// select summer
				setSummerSelected(true);
				setWinterSelected(false);
			}
			else {
				// select winter
				setSummerSelected(false);
				setWinterSelected(true);
			}
		}
		else if (hasEndDateSet) {
			// Try to set winter / summer
			if (isEndDateSummerDate) {
				// select summer
				setSummerSelected(true);
				setWinterSelected(false);
			}
			else {
				// select winter
				setSummerSelected(false);
				setWinterSelected(true);
			}
		}
		else {
			// With no date set, both seasons are cleared in the database and in the adapter.
			setSummerSelected(false);
			setWinterSelected(false);
		}

		// Do updates
		if (mAdapter != null) {
			// Redraws the rows after groupToggle, then reports the new count.
			mAdapter.notifyDataSetChanged();
		}
		calculateEnabledFilterCount();
	}

	/**
	 * Season position 0 is summer. setSeasonSelected uses it as the season id and to look up the
	 * adapter row.
	 */
	private void setSummerSelected(boolean selected) {
		setSeasonSelected(0 /* summer index */, selected);
	}

	/**
	 * Season position 1 is winter.
	 */
	private void setWinterSelected(boolean selected) {
		setSeasonSelected(1 /* winter index */, selected);
	}

	/**
	 * Writes the flag for the season with this id in the current mode. It toggles the adapter row
	 * only if the current adapter has that season, which getSeasonPosition reports as an index of
	 * 0 or more.
	 */
	private void setSeasonSelected(int position, boolean selected) {
		SeasonCategory.setSelected(mContext, String.valueOf(position), selected, mDisplayVisibilityOptions);
		if (mAdapter != null) {
			int seasonIndex = mAdapter.getSeasonPosition(position);
			if (seasonIndex >= 0) {
				mAdapter.groupToggle(seasonIndex, selected);
			}
		}
	}

	/**
	 * One listener for the date texts, the remove-date button and the apply button, told apart by
	 * the view's identity.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mTextTripStart || v == mTextTripStartLabel) {
				mSelectingStartDate = true;
				displayDatePickerFragment();
			}
			else if (v == mTextTripEnd || v == mTextTripEndLabel) {
				mSelectingStartDate = false;
				displayDatePickerFragment();
			}
			else if (v == mImageButtonRemoveDate) {
				// Removing the dates also clears both seasons, since their selection came from the
				// dates.
				resetCurrentDate();
				setSummerSelected(false);
				setWinterSelected(false);

				// All date values are removed, do updates
				calculateEnabledFilterCount();
			}
			else if (v == mButtonApply) {
				// Apply runs toggle while the panel is visible, so it hides the panel and a reload
				// is requested if anything changed.
				toggle();
			}
		}
	};

	/**
	 * Opens the date picker with both dates' parts (-1 when unset) and a flag that is true when
	 * the end date is being edited. The result comes back through mOnDateSetListner.
	 */
	private void displayDatePickerFragment() {
		// Open date picker as a dialog fragment
		String title = this.mSelectingStartDate ? this.mStartDateTitle : this.mEndDateTitle;
		DatePickerFragment newFragment = DatePickerFragment.newInstance(title, mSelectedEventStartYear, mSelectedEventStartMonth,
				mSelectedEventStartDay, !mSelectingStartDate, mSelectedEventEndYear, mSelectedEventEndMonth, mSelectedEventEndDay);
		newFragment.show(mContext.getSupportFragmentManager(), DatePickerFragment.class.toString());
		newFragment.setOnDateSetListener(mOnDateSetListner);
	}

	/**
	 * Example: day 5 of month 0 formats as "05.01." followed by the year. Locale.US fixes the
	 * digits whatever the device language.
	 */
	private String getFormattedDate(boolean start) {
		Calendar calendar = getFormattedCalendarDate(start);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		return sdf.format(calendar.getTime());
	}

	/**
	 * Calendar months are 0-based like DatePicker months, so the stored values go in unchanged.
	 * The time of day stays the current time. Callers check for -1 parts first.
	 */
	private Calendar getFormattedCalendarDate(boolean start) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, start ? mSelectedEventStartYear : mSelectedEventEndYear);
		calendar.set(Calendar.MONTH, start ? mSelectedEventStartMonth : mSelectedEventEndMonth);
		calendar.set(Calendar.DAY_OF_MONTH, start ? mSelectedEventStartDay : mSelectedEventEndDay);
		return calendar;
	}

	/**
	 * Shows the formatted date only when all three parts are set, otherwise "-". Empty titles are
	 * never passed to setTitleToView here.
	 */
	private void tryDisplaySavedDataFilterValue() {
		boolean dateStartValuesPicked = (mSelectedEventStartYear != -1) & (mSelectedEventStartMonth != -1) & (mSelectedEventStartDay != -1);
		setTitleToView(mTextTripStart, dateStartValuesPicked ? getFormattedDate(true) : "-");
		boolean dateEndValuesPicked = (mSelectedEventEndYear != -1) & (mSelectedEventEndMonth != -1) & (mSelectedEventEndDay != -1);
		setTitleToView(mTextTripEnd, dateEndValuesPicked ? getFormattedDate(false) : "-");
	}

	/**
	 * Writes the picked date to fields and preferences, marks the data as changed, then recomputes
	 * seasons, the date texts and the count.
	 */
	private DatePickerDialog.OnDateSetListener mOnDateSetListner = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mDataChanged = true;
			if (mSelectingStartDate) {
				// Save start date
				mSelectedEventStartYear = year;
				mSelectedEventStartMonth = monthOfYear;
				mSelectedEventStartDay = dayOfMonth;
				// Save
				saveDateValuesIntoPreferences(true);
				// Reset end date
				mSelectedEventEndYear = -1;
				// Picking a start date always clears the end date, both in the fields and in the
				// preferences.
				mSelectedEventEndMonth = -1;
				mSelectedEventEndDay = -1;
				saveDateValuesIntoPreferences(false);
			}
			else {
				// Save trip end date
				mSelectedEventEndYear = year;
				mSelectedEventEndMonth = monthOfYear;
				mSelectedEventEndDay = dayOfMonth;
				// Save
				saveDateValuesIntoPreferences(false);
			}

			// Seasons are recomputed from the new dates before the texts and the count are
			// updated.
			selectSeasonsByCurrentDates();
			tryDisplaySavedDataFilterValue();
			calculateEnabledFilterCount();
		}
	};

	/**
	 * Reads all six date parts, and each is stored separately. The rest of the class treats -1 as
	 * not set.
	 */
	private void loadDateValuesFromPreferences() {
		mSelectedEventStartYear = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
				"event_year_start_preference");
		mSelectedEventStartMonth = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
				"event_month_start_preference");
		mSelectedEventStartDay = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
				"event_day_start_preference");
		mSelectedEventEndYear = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
				"event_year_end_preference");
		mSelectedEventEndMonth = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
				"event_month_end_preference");
		mSelectedEventEndDay = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
				"event_day_end_preference");
	}

	/**
	 * Writes the three parts of one date. A reset stores -1, so a reload restores the unset state.
	 */
	private void saveDateValuesIntoPreferences(boolean isStartDate) {
		PreferenceHelper
				.instance(mContext)
				.writeIntPreference("city_higlihts_shared_preference",
						isStartDate ? "event_year_start_preference" : "event_year_end_preference",
						isStartDate ? mSelectedEventStartYear : mSelectedEventEndYear);
		PreferenceHelper
				.instance(mContext)
				.writeIntPreference("city_higlihts_shared_preference",
						isStartDate ? "event_month_start_preference" : "event_month_end_preference",
						isStartDate ? mSelectedEventStartMonth : mSelectedEventEndMonth);
		PreferenceHelper
				.instance(mContext)
				.writeIntPreference("city_higlihts_shared_preference",
						isStartDate ? "event_day_start_preference" : "event_day_end_preference",
						isStartDate ? mSelectedEventStartDay : mSelectedEventEndDay);
	}

	/**
	 * Clears both dates in memory and in preferences, updates the date texts and reports the
	 * count. It counts as a change for the next hide.
	 */
	private void resetCurrentDate() {
		mDataChanged = true;
		// Reset start date
		this.mSelectedEventStartYear = -1;
		this.mSelectedEventStartDay = -1;
		this.mSelectedEventStartMonth = -1;
		saveDateValuesIntoPreferences(true);
		// Reset end date
		this.mSelectedEventEndYear = -1;
		this.mSelectedEventEndMonth = -1;
		this.mSelectedEventEndDay = -1;
		saveDateValuesIntoPreferences(false);
		// Set displayed text
		tryDisplaySavedDataFilterValue();
		// One update
		calculateEnabledFilterCount();
	}

	/**
	 * Handles clicks on group rows. For categories it updates the adapter and the database
	 * together, including the select-all row. For the "other" list it acts on the row's type.
	 */
	private HighlightCategoriesAdapter.ExpandableGroupModeListener mExpandableGroupModeListener = new HighlightCategoriesAdapter.ExpandableGroupModeListener() {
		@Override
		public void onSelect(ViewGroup parent, final int groupPosition) {
			try {
				// Check value
				if (mContext == null) {
					throw new Exception("Context is null");
				}
				mDataChanged = true;
				// Highlights
				if (mSelectedTabOptionIndex == 0) {
					// On the categories tab every group is an HCategory, and position 0 is the
					// event container acting as select-all.
					HCategory group = (HCategory) mAdapter.getGroup(groupPosition);
					// isSelected is the state before the click, so the new state is always its
					// negation.
					boolean isSelected = mDisplayVisibilityOptions ? group.isCouponSelected() : group.isSelected();
					// Check if first group -> select all
					if (groupPosition == 0) {
						// Saves the expanded groups before selectAll swaps in a new adapter, so
						// displayDataInExpandableList can expand them again.
						if (ALL_CATEGS_EXPANDABLE) {
							// Save group state
							for (int i = 0; i < mExpandableListView.getCount(); i++) {
								if (mExpandableListView.isGroupExpanded(i)) {
									if (mExpandedItems == null) {
										mExpandedItems = new ArrayList<Integer>();
									}
									mExpandedItems.add(i);
								}
							}
						}
						// Check / uncheck all
						selectAll(!isSelected);
					}
					// Toggle adapter highlights
					mAdapter.groupToggle(groupPosition, !isSelected);
					// Toggle db highlights
					HCategory.setSelectedSubcategoriesAlso(mContext, group.getId(), !isSelected, mDisplayVisibilityOptions);
					// Row 0 is the select-all category, looked up again for the check below.
					HCategory group2 = (HCategory) mAdapter.getGroup(0);
					// Check with the adapter
					if (isSelected && mAdapter.checkIfFirstGroupShouldBeCollapsed()) {
						// Uncheck select all
						HCategory.setSelected(mContext, group2.getId(), false, mDisplayVisibilityOptions);
						// After a group is deselected, if the adapter says the first group should
						// collapse, select-all is cleared in the database and in the adapter.
						mAdapter.groupToggle(0, false);
					}
				}
				else if (mSelectedTabOptionIndex == 1) {
					// Other list
					Object dataObject = mAdapter.getGroup(groupPosition);
					// Selection state of the clicked item before the click
					boolean isSelected = false;
					// The season alert toggles the item itself once confirmed
					boolean toggleHandledByDialog = false;

					// A travelling type flips its flag for the current mode in the database. The
					// shared toggle below updates the row.
					if (dataObject instanceof TravellingType) {
						TravellingType travellingType = (TravellingType) dataObject;
						isSelected = mDisplayVisibilityOptions ? travellingType.isCouponSelected() : travellingType.isSelected();
						// Save state for travelling type
						TravellingType.setSelected(mContext, travellingType.getId(), !isSelected, mDisplayVisibilityOptions);
					}
					// Season type
					else if (dataObject instanceof SeasonCategory) {
						// A season is written at once when in coupon mode or when neither date has
						// a year above 0. Otherwise the dialog below asks first.
						final SeasonCategory season = (SeasonCategory) dataObject;
						isSelected = mDisplayVisibilityOptions ? season.isCouponSelected() : season.isSelected();
						// Save state for season, unless the alert below asks for confirmation first
						if (mDisplayVisibilityOptions || (mSelectedEventStartYear <= 0 && mSelectedEventEndYear <= 0)) {
							SeasonCategory.setSelected(mContext, String.valueOf(season.getId()), !isSelected, mDisplayVisibilityOptions);
						}

						// Display alert
						if (!mDisplayVisibilityOptions && (mSelectedEventStartYear > 0 || mSelectedEventEndYear > 0)) {
							// With a trip date set in highlights mode, nothing is written until OK
							// is pressed, and cancel leaves everything unchanged.
							NSDictionary localizations = LocalizationLoader.getInstance(mContext).getLocalizations();
							String message = PlistParser.getStringProperty(localizations, "Filter.SeasonAlert.Message");
							String ok = PlistParser.getStringProperty(localizations, "ok");
							String cancel = PlistParser.getStringProperty(localizations, "cancel");
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage(message)
							       .setPositiveButton(ok, new DialogInterface.OnClickListener() {
								       @Override
								       public void onClick(DialogInterface dialog, int id) {
									       // User confirmed: reset the dates
									       resetCurrentDate();
									       // The flag is read again after the dates are reset,
									       // then the season and its row are flipped together.
									       boolean isSeasonSelected = mDisplayVisibilityOptions ? season.isCouponSelected() : season.isSelected();
									       // Save state for season
									       SeasonCategory.setSelected(mContext, String.valueOf(season.getId()), !isSeasonSelected,
											       mDisplayVisibilityOptions);
									       mAdapter.groupToggle(groupPosition, !isSeasonSelected);

									       // Recalculate
									       calculateEnabledFilterCount();
								       }
							       })
							       .setNegativeButton(cancel, null);
							// Create and show the AlertDialog

							AlertDialog dialog = builder.create();
							dialog.show();
							// Stops the shared toggle below, because the dialog does the toggle
							// itself on OK.
							toggleHandledByDialog = true;
						}
						else {
							// The path without the dialog writes the flipped state for this
							// season.
							isSelected = mDisplayVisibilityOptions ? season.isCouponSelected() : season.isSelected();
							// Save state for season
							SeasonCategory.setSelected(mContext, String.valueOf(season.getId()), !isSelected, mDisplayVisibilityOptions);
						}
					}
					else if (dataObject instanceof HCategory) {
						HCategory category = (HCategory) dataObject;
						// Visibility options
						if (category.getInternalType() == InternalCategoryTypes.VISIBILITY_OPTION) {
							// Clicking the option that is already selected returns early, with no
							// write, toggle or count update.
							isSelected = category.isSelected();
							// Do not save anything if the items is already enabled
							if (isSelected) {
								return;
							}
							// The id (0 to 2) is what generateVisiblityList reads back. Clearing
							// all options before the toggle below leaves exactly one selected.
							int id = category.getId();
							PreferenceHelper.instance(mContext).writeIntPreference("city_higlihts_shared_preference",
									"visibility_option_shared_preference", id);
							mAdapter.clearVisibilityOptions();
						}
						else if (category.getInternalType() == InternalCategoryTypes.TOP_HIGHLIGHTS) {
							// Stores 1 when the row becomes selected and 0 when it is cleared.
							// generateFilterCategory turns these back into the row's flags.
							isSelected = mDisplayVisibilityOptions ? category.isCouponSelected() : category.isSelected();
							String key = mDisplayVisibilityOptions ? "coupons_top_highlights_shared_preference"
									: "highlights_top_highlights_shared_preference";
							// Save selection state in preferences
							PreferenceHelper.instance(mContext).writeIntPreference("city_higlihts_shared_preference", key,
									isSelected ? 0 : 1);
						}
					}
					// Flips the clicked row in the adapter unless the season dialog handles it.
					if (!toggleHandledByDialog) {
						mAdapter.groupToggle(groupPosition, !isSelected);
					}
				}
				// Runs after every handled click except an already-selected visibility option.
				calculateEnabledFilterCount();
			}
			catch (Exception exc) {
				Utils.doLogException(exc);
			}
		}
	};

	/**
	 * Handles child row clicks. Each child's new state goes to the database and the adapter, and
	 * on the categories tab a parent is selected when one of its children is.
	 */
	private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			try {
				// Check value
				if (mContext == null) {
					throw new Exception("Context is null");
				}
				mDataChanged = true;

				if (mSelectedTabOptionIndex == 0) {
					HSubcategory child = (HSubcategory) mAdapter.getChild(groupPosition, childPosition);
					// Unlike onSelect, isSelected here already holds the new state.
					boolean isSelected = mDisplayVisibilityOptions ? !child.isCouponSelected() : !child.isSelected();

					// Update category state
					HSubcategory.setSelected(mContext, child.getId(), isSelected, mDisplayVisibilityOptions);
					// Toggle adapter highlights
					mAdapter.childToggle(groupPosition, childPosition, isSelected);
					// Find parent && check if should be selected -> propagate
					HCategory group = (HCategory) mAdapter.getGroup(groupPosition);
					// The parent's state is read after childToggle has run.
					boolean parentIsSelected = mDisplayVisibilityOptions ? group.isCouponSelected() : group.isSelected();

					// Only select the parent, without the child items
					if (!parentIsSelected && isSelected) {
						// Selecting a child under an unselected parent selects only the parent
						// row, so its other children stay as they are.
						mAdapter.onlyGroupToggle(groupPosition, true);
						HCategory.setSelected(mContext, group.getId(), isSelected, mDisplayVisibilityOptions);
					}
				}
				else if (mSelectedTabOptionIndex == 1) {
					// On the "other" tab only TravellingType children are written to the database.
					// Any other child is toggled to false in the adapter.
					Object dataChild = mAdapter.getChild(groupPosition, childPosition);
					boolean isChildObjectSelected = false;
					// Travelling type
					if (dataChild instanceof TravellingType) {
						TravellingType child = (TravellingType) dataChild;
						isChildObjectSelected = mDisplayVisibilityOptions ? !child.isCouponSelected() : !child.isSelected();
						TravellingType.setSelected(mContext, child.getId(), isChildObjectSelected, mDisplayVisibilityOptions);
					}

					// Toggle adapter
					mAdapter.childToggle(groupPosition, childPosition, isChildObjectSelected);
				}
				calculateEnabledFilterCount();
			}
			catch (Exception exc) {
				Utils.doLogException(exc);
			}
			// Returning false leaves the click unconsumed, so ExpandableListView keeps its default
			// handling.
			return false;
		}
	};

	/**
	 * Writes the select-all state to the database, then rebuilds the categories adapter on a later
	 * message. The rebuild expands the groups saved in onSelect again.
	 */
	private void selectAll(boolean selected) {
		HCategory.setSelectAll(mContext, selected, mDisplayVisibilityOptions);
		loadAndDisplayCategoriesData();
	}

	/*
	 * ################################ | Animations | ################################
	 */

	private void animateShowMenu() {
		// The slide-down shows the panel. toggle has already made the container visible.
		runAnimation(mMainFrameLayout, R.anim.filter_slide_down, false);
	}

	private void animateHideMenu() {
		runAnimation(mMainFrameLayout, R.anim.filter_slide_up, true);
	}

	/**
	 * Both animations run on the inner frame. The listener tracks isAnimationRunning, and for a
	 * hide it notifies the listener and hides the container at the end.
	 */
	private void runAnimation(View view, int animId, final boolean hide) {
		if (view == null) {
			return;
		}

		try {
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);
			if (animation == null) {
				return;
			}
			final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Set at the start and cleared at the end, so toggle ignores taps while the
					// animation runs.
					isAnimationRunning = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// notifyListener runs before the container goes invisible, and only for the
					// hide animation.
					isAnimationRunning = false;
					if (hide) {
						notifyListener();
						if (parentLayout != null) {
							parentLayout.setVisibility(View.INVISIBLE);
						}
					}
				}
			};
			animation.setAnimationListener(animationListener);
			view.startAnimation(animation);
		}
		catch (Exception exc) {
			Utils.doLogException(exc);
		}
	}

	/**
	 * When a date is unset, its year, month and day are each -1; if either date is unset this
	 * returns false.
	 */
	public boolean areBothSeasonsDetected() {
		// Measures the span in whole months and ignores days. Example: start month 2 and end month
		// 8 of the same year give 6, so true. Start month 10 and end month 3 of the next year give
		// 5, so false.
		boolean result = false;
		if (mSelectedEventStartMonth < 0 || mSelectedEventEndMonth < 0) {
			return result;
		}
		Calendar startCalendar = getFormattedCalendarDate(true);
		Calendar endCalendar = getFormattedCalendarDate(false);
		// Year times 12 plus the 0-based month gives a running month count, so spans across the
		// new year work.
		int months1 = startCalendar.get(Calendar.YEAR) * 12 + startCalendar.get(Calendar.MONTH);
		int months2 = endCalendar.get(Calendar.YEAR) * 12 + endCalendar.get(Calendar.MONTH);
		int delta = months2 - months1;
		result = (delta >= 6 /* summer + winter months = 6 + 6 */);
		return result;
	}

	/**
	 * A stored 1 selects the row. Any other stored value, including -1 for none, leaves it
	 * unselected. The highlight flag and the coupon flag get the same value.
	 */
	private HCategory generateFilterCategory(String title, InternalCategoryTypes internalType, String preferenceKey) {
		HCategory category = new HCategory(title, internalType);
		int isSelected = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference", preferenceKey);
		boolean shouldDownload = false;
		if (isSelected != -1) {
			shouldDownload = (isSelected == 1);
		}

		category.setSelected(shouldDownload);
		category.setCouponSelected(shouldDownload);

		return category;
	}

	/**
	 * Each mode has its own preference key, the same keys onSelect writes.
	 */
	private HCategory generateTopHighlightCategory() {
		String title = this.mFilterMoreTopHighlights;
		InternalCategoryTypes internalType = InternalCategoryTypes.TOP_HIGHLIGHTS;
		String key = mDisplayVisibilityOptions ? "coupons_top_highlights_shared_preference"
				: "highlights_top_highlights_shared_preference";
		HCategory category = generateFilterCategory(title, internalType, key);
		return category;
	}

	/**
	 * Asks HCategory how many categories are selected for the current mode and passes that number
	 * to onEnabledFilterChanged.
	 */
	private void calculateEnabledFilterCount() {
		// Check
		if (mContext == null) {
			return;
		}
		// Calculate
		int selectedCategoriesCount = HCategory.getSelectedCategoriesCount(mContext, mDisplayVisibilityOptions);
		// Update count
		if (mFilterUpdatedListener != null) {
			mFilterUpdatedListener.onEnabledFilterChanged(selectedCategoriesCount);
		}
	}
}

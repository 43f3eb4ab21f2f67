/*
 * Shows the highlights of the city whose id is stored in shared preferences and filters them by
 * the title typed into a search field. Each text change stores the query and rebuilds the list
 * adapter from a fresh lookup. Tapping an item either hands it straight to the one registered
 * selection listener, or, when picture display is enabled, opens a photo picker whose chosen
 * result is handed on instead. After handing on a selection, the fragment pops one back-stack
 * entry, or two when the picker was shown.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;

import java.util.List;
import java.util.Locale;

public class SearchableHighlightListFragment extends BaseContentFragment {
	private HighlightListAdapter mHighlightsAdapter;

	private EditText mEditTextSearch;
	private Button mButtonCancel;

	private ListView mListView;

	private String mSearchQuery = "";
	private GenericItemSelectionListener mItemSelectedListener;

	/**
	 * Set from the arguments in onCreate. It chooses between direct selection and the photo-picker
	 * step, and makes notifyListener pop a second back-stack entry.
	 */
	private boolean mEnableDisplayHighglightPictures = false;

	public static SearchableHighlightListFragment newInstance(
			boolean enableDisplayHglPictures) {

		SearchableHighlightListFragment shlf = new SearchableHighlightListFragment();
		Bundle args = new Bundle();
		// The key must match the one read in onCreate, or the flag silently stays false.
		args.putBoolean("enable.display.highlight.pictures",
				enableDisplayHglPictures);
		shlf.setArguments(args);
		return shlf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments or no key, the field keeps its default of false.
		if (getArguments() != null
				&& getArguments().containsKey("enable.display.highlight.pictures")) {
			mEnableDisplayHighglightPictures = getArguments().getBoolean("enable.display.highlight.pictures");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container,
			Bundle savedInstance) {

		View v = inf.inflate(R.layout.fragment_searchable_highlights, container,
				false);
		this.mEditTextSearch = (EditText) v
				.findViewById(R.id.editText_searchable_highlights);
		this.mButtonCancel = (Button) v
				.findViewById(R.id.button_searchable_cancel);


		// Tapping the search field reveals the cancel button; the same listener also handles the
		// cancel click itself.
		this.mEditTextSearch.setOnClickListener(mOnClickListener);
		this.mButtonCancel.setOnClickListener(mOnClickListener);
		this.mEditTextSearch.addTextChangedListener(mTextWatcher);

		this.mListView = (ListView) v
				.findViewById(R.id.listView_searchable_highlights);

		// Fills the list at once with the current query, which is "" on first creation.
		this.filterData();

		return v;
	}


	@Override
	public void loadViewTitles() {
		NSDictionary dict = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		// If localizations are not loaded, neither the placeholder nor the action bar title is
		// set.
		if (dict!=null) {
			setTitleToView(mEditTextSearch,
					PlistParser.getStringProperty(dict,
							"highlightPhotoPicker.searchPlaceholder"));
			createCustomActionBar(
					PlistParser.getStringProperty(dict,
							"highlightPhotoPicker.title"), true);
		}
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
	}

	private void findAndDisplayData(String title){
		mSearchQuery = title;
		this.filterData();
	}

	// @TODO maybe optimize the query to only change the results instead of
	// changing the adapter everytime
	private void filterData() {
		
		if(getActivity()!=null) {
			// Lowercasing with Locale.US keeps case mapping independent of the device locale.
			String filter = mSearchQuery
					.toLowerCase(Locale.US);

			// The stored city id selects which content URI is queried.
			int id = PreferenceHelper
					.instance(getActivity())
					.getIntPreference(
							"city_higlihts_shared_preference",
							"selected.city.id");

			List<HItem> his = HItem.getAllByTitle(getActivity(), filter,
					HItem.getContentUriByCityId(getActivity(), id),
					HItem.getQualifiedColumnsForList(true));

			LocationManager lm = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			// This is null when no GPS fix is cached; it is passed to the adapter as is.
			Location myLastLocation = lm
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// A new adapter replaces the old one on every call. Item clicks read from
			// mHighlightsAdapter, so positions always refer to the list currently shown.
			mHighlightsAdapter = new HighlightListAdapter(getActivity(),
					myLastLocation, his, false, false);

			this.mListView.setAdapter(mHighlightsAdapter);
			this.mListView.setOnItemClickListener(mOnItemClickListener);
		}
		else
		{
			Utils.doLog("search's activity is null");
		}
	}

	/**
	 * Only resets the stored query and hides the button; it does not call filterData, so the list
	 * shown is not rebuilt here.
	 */
	private void simulateCancelSearch() {
		mSearchQuery = "";
		this.diplayCancelSearchButton(false);
	}

	private void diplayCancelSearchButton(boolean display) {
		// GONE rather than INVISIBLE, so the button takes no space in the layout while hidden.
		int value = display ? View.VISIBLE : View.GONE;
		this.mButtonCancel.setVisibility(value);
	}

	// =============================================================================
	// // Listener
	// =============================================================================

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			if (mEnableDisplayHighglightPictures) {

				HItem item = mHighlightsAdapter.getItem(position);
				HighlightPhotoPickerFragment fragment = HighlightPhotoPickerFragment.newInstance(
						HItem.getContentUriForHighlightId(getActivity(),
								item.getHighlightId()));
				// The picker's result comes back through mGenericItemSelectionListener, which
				// forwards it to notifyListener.
				fragment.addPictureSelectedListener(
						mGenericItemSelectionListener);
				replaceFragment(fragment, false);

			} else {
				notifyListener(mHighlightsAdapter.getItem(position));
			}

		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View clickEvent) {
			// Compares by identity against the stored views, since one listener serves both.
			if (clickEvent == mButtonCancel) {
				simulateCancelSearch();
				// setText("") fires onTextChanged with an empty sequence, which runs
				// simulateCancelSearch a second time.
				mEditTextSearch.setText("");
			} else if (clickEvent == mEditTextSearch) {
				diplayCancelSearchButton(true);
			}
		}

	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before,
				int count) {

			// Every keystroke with text left triggers a new lookup and adapter; emptying the field
			// takes the cancel path instead.
			if (sequence.length() > 0) {
				findAndDisplayData(sequence.toString());
			} else {
				simulateCancelSearch();
			}

		}
	};

	GenericItemSelectionListener mGenericItemSelectionListener = new GenericItemSelectionListener() {
		@Override
		public void onSelectedObject(Object obj) {
			// A null result from the picker is ignored, so nothing is popped.
			if (obj != null) {
				notifyListener(obj);
				Utils.doLog(" received object in searchable fragment ");
			}
		}
	};

	/* 
	 * LISTENER ZONE
	 */
	
	public void addItemSelectedListener(GenericItemSelectionListener listener) {
		// Holds only one listener; a later call replaces the earlier one.
		mItemSelectedListener = listener;
	}

	public void notifyListener(Object obj) {
		// Back-stack entries are popped only when a listener received the object.
		if (mItemSelectedListener != null) {
			mItemSelectedListener.onSelectedObject(obj);

			if (getActivity() != null) {
				/* Leave the search screen, and the photo picker if it was shown */
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();

				if (mEnableDisplayHighglightPictures) {
					// popBackStackImmediate runs synchronously, so this second pop acts on the
					// stack as the first one left it.
					getActivity().getSupportFragmentManager()
							.popBackStackImmediate();
				}
			}
		} else {
			Utils.doLog("listener is null");
		}

	}



}

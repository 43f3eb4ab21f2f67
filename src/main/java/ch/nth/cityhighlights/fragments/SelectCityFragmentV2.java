/*
 * Shows every offered city in a grid grouped under country headers and lets the user pick the
 * current city. When the activity is ready, the code checks the database for a current country. If
 * there is none, it limits the menu and asks the data service to download countries; if the
 * service is not yet bound, the request waits until binding. SortAndDisplayDataTask builds the
 * grid list in the background, sorted by country name and then city name, and appends a
 * placeholder entry. When a city is tapped and the network is up, the stored city data is replaced
 * and the Main activity opens the find-highlights screen. The list and the one-shot display flag
 * survive recreation through the saved-state bundle.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.CountryCitiesAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.city.Cities;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Generates grid containing all offered cities, grouped by country.
 */
public class SelectCityFragmentV2 extends BaseGPSListenerFragment {

	/**
	 * Used as the key both for the creation argument and for the saved-state entry, so a restored
	 * state overrides the argument.
	 */
	protected static final String KEY_SHOULD_DISPLAY_FIND_HIGHLIGHTS = "should_display_find_highlights";

	private final String KEY_CITY_LIST = "city_list";

	private StickyGridHeadersGridView mGridView;

	private CountryCitiesAdapter mAdapter;

	/**
	 * Holds the cities in grid order, with the placeholder entry last, so a size of 1 means the
	 * database gave no cities.
	 */
	protected Cities mFilteredCityList = new Cities();

	private String mActionBarTitle;

	/**
	 * One-shot flag: while true, displayFindHighlightsScreen opens the find-highlights screen and
	 * then clears it; a city change sets it to true again.
	 */
	private boolean mShouldDisplayMyHighlights = true;

	private String mInternetIsRequredStr;

	public static SelectCityFragmentV2 newInstance(boolean shouldDisplayFindHighlights) {

		SelectCityFragmentV2 fragmet = new SelectCityFragmentV2();

		Bundle args = new Bundle();
		args.putBoolean(KEY_SHOULD_DISPLAY_FIND_HIGHLIGHTS, shouldDisplayFindHighlights);
		fragmet.setArguments(args);

		fragmet.backstackRemove();

		return fragmet;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getBoolean gives false when the key is absent.
			mShouldDisplayMyHighlights = args.getBoolean(KEY_SHOULD_DISPLAY_FIND_HIGHLIGHTS);
		}

		hideHomeIcon();
		createCustomActionBar(" ", false);

		Utils.sendGAScreenView(getActivity(), "Home");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.fragment_select_city_v2, container, false);

		// restoreState runs here and again in onActivityCreated; both read the same bundle, so the
		// second call writes the same values.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		mGridView = (StickyGridHeadersGridView) rootview.findViewById(R.id.grid_country_cities);
		// On tablets the configured column count replaces the layout's own count.
		if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
			mGridView.setNumColumns(getResources().getInteger(R.integer.tablet_screen_grid_view_num_columns));
		}

		mGridView.setHeadersIgnorePadding(true);
		mGridView.setAreHeadersSticky(false);

		return rootview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		tryLoadPreselectedCountryAndCity();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the spinner and shows the grid again when the fragment pauses.
		doShowProgressLayout(false);
	}

	@Override
	public void loadViewTitles() {

		NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (dictionary != null) {
			mInternetIsRequredStr = PlistParser.getStringProperty(dictionary, "common.internetIsRequired");

			mActionBarTitle = PlistParser.getStringProperty(dictionary, "travelling");
		}
	}

	/*
	 * Override functions
	 */

	@Override
	public void onDataServiceConnected() {
		// Carries out a country download that getAllCountriesByIntent deferred because the service
		// was not bound yet.
		if (mPleaseStartDownloadAfterBinding) {
			getAllCountriesByIntent();
		}
	}

	@Override
	public void onDataServiceDisconnected() {
	}

	@Override
	protected void onLocationFound(Location location) {

	}

	@Override
	public void onDataServiceMessageReceived(int command, int preference) {
		Utils.doLog("received command (select city v2) " + command);

		// 401: the session is no longer valid
		if (preference == 401) {
			doShowProgressLayout(false);
			Utils.showLoginActivity(getActivity());
		}

		switch (command) {

		// Command 0 hides the spinner, rebuilds the grid and refreshes the current-city button.
		case 0:
			doShowProgressLayout(false);
			displayCurrentCityName();
			break;

		default:
			break;
		}

	}

	private void doShowProgressLayout(boolean show) {
		showProgressLayout(show);
		// INVISIBLE rather than GONE keeps the grid's space in the layout while the spinner shows.
		mGridView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	}

	/*
	 * Private functions
	 */

	private void tryLoadPreselectedCountryAndCity() {

		// first time loaded will be true when a country cannot be found in db
		Country country = Country.getCurrentCountry(getActivity(), Country.PROJECTION_COUNTRY_LIST);
		// No stored country means no city has been chosen yet, so this is treated as the first
		// run.
		boolean isFirstTimeLoaded = country == null;

		createCustomActionBar(mActionBarTitle, !isFirstTimeLoaded);

		if (isFirstTimeLoaded) {
			hideHomeIcon();
		} else {
			setHomeAsUpIcon(R.drawable.ic_menu_2);
		}

		if (country == null) {

			// On the first run the menu is limited to city selection and the country download is
			// started.
			displayFirstTimeLoadedMenu();
			getAllCountriesByIntent();
		} else {
			Utils.doLog("tryLoadPreselectedCountryAndCity");
			displayCurrentCityName();
		}
	}

	private void displayCurrentCityName() {

		if (getActivity() == null)
			return;

		City city = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);

		// build list if necessary
		if (mFilteredCityList.getCityList().size() > 1) {
			displayDataInGrid();
		} else {
			SortAndDisplayDataTask task = new SortAndDisplayDataTask(new SortAndDisplayDataTask.OnFinishedListener() {

				@Override
				public void onFinished(List<City> cityList) {
					mFilteredCityList.setData(cityList);
					displayDataInGrid();
				}
			});
			task.execute();
		}

		// With a current city already stored, the button is updated and find-highlights opens as a
		// non-change call.
		if (city != null) {
			updateCurrentCityName();

			displayFindHighlightsScreen(false);
		}
	}

	/**
	 * Casting to Main and getActivity() may throw; any exception is logged so the rate dialog and
	 * the rest of the flow are skipped silently.
	 */
	private void displayFindHighlightsScreen(boolean isCityChange) {

		try {

			// open find my highlights automatically when city is changed
			if (mShouldDisplayMyHighlights) {
				((Main) getActivity()).enableSlideInMenu(true);

				// Only on a real city change does the menu switch to the partial-loading layout
				// before find-highlights opens.
				if (isCityChange) {
					displayPartialLoadingMenu();
				}
				((Main) getActivity()).forceDisplayFindMyHighglihts(isCityChange);

				mShouldDisplayMyHighlights = false;
			}

			// The rate dialog is requested on every call, whether or not the flag was set.
			Utils.showRateDialog(getActivity());

		} catch (Exception e) {
			Utils.doLogException(e);
		}

	}

	/**
	 * Downloads all countries through the data service, or defers the download until the service is bound.
	 */
	private void getAllCountriesByIntent() {
		try {

			// Both the bound flag and a non-null service are needed; otherwise the download is
			// deferred to onDataServiceConnected.
			if (mIsDataServiceBound && mDataService != null) {
				showProgressLayout(true);
				mDataService.downloadCountries(-1, 0, false);
				mPleaseStartDownloadAfterBinding = false;
			} else {
				mPleaseStartDownloadAfterBinding = true;
			}

		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void displayDataInGrid() {

		// show generic error dialog
		if (mFilteredCityList.getCityList().size() == 1) {
			displayRetryDialog();
			return;
		}

		// The adapter and click listener are created once; later calls only swap the adapter's
		// data.
		if (mAdapter == null) {
			mAdapter = new CountryCitiesAdapter(getActivity(), mFilteredCityList.getCityList());
			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(mOnItemClickListener);

		} else {
			mAdapter.setData(mFilteredCityList.getCityList());
		}

	}

	private void updateCurrentCityName() {

		City city = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);
		if (city != null) {
			((Main) getActivity()).setCurrentCityButton(city);
		}

	}

	private void displayFirstTimeLoadedMenu() {

		try {

			if (getActivity() == null) {
				// Throwing lets the catch block log a missing activity instead of failing on the
				// cast.
				throw new Exception("Context is null");
			}

			((Main) getActivity()).setMenuDisplayType(MenuFragment.MenuItemDisplayOptions.DISPLAY_ONLY_SELECT_CITY);
			((Main) getActivity()).enableSlideInMenu(false);
		} catch (Exception e) {
			Utils.doLogException(e);
		}

	}

	private void displayPartialLoadingMenu() {
		try {

			if (getActivity() == null) {
				throw new Exception("Context is null");
			}

			((Main) getActivity()).setMenuDisplayType(MenuFragment.MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/*
	 * Others
	 */

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

			if (getActivity() == null) {
				return;
			}

			// Taps are ignored while a city download runs, so a second selection cannot start
			// during the first.
			if (isCityDataInProgress()) {
				return;
			}

			Utils.setShowIntroBanner(getActivity(), true);
			try {
				Context appContext = getActivity().getApplicationContext();

				City previousCity = mFilteredCityList.getCityList().get(position);

				City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);
				// Tapping the city that is already current only reopens find-highlights, without
				// reloading data.
				if (currentCity != null && currentCity.getCityId() == previousCity.getCityId()) {
					((Main) getActivity()).forceDisplayFindMyHighglihts(false);
					return;
				}

				// The placeholder entry with country id -5555 is not a real city and is skipped.
				if (previousCity != null && previousCity.getCountryId() != -5555) {

					Utils.doLog("loading data for city: " + previousCity.getName());

					if (Utils.hasActiveNetworkConnection(getActivity())) {
						// set current city, so we delete a stored version in db

						Utils.deleteCityData(getActivity(), false);
						Utils.initializeCityData(getActivity(), previousCity);
						((Main) getActivity()).setCurrentCityButton(previousCity);

						DataHolder.instance().clearVariables();
						// Setting the flag makes displayFindHighlightsScreen(true) below open the
						// screen once more.
						mShouldDisplayMyHighlights = true;

						FragmentActivity act = getActivity();

						if (act instanceof Main) {
							((Main) act).clearHelpScreenPref();
						}

						displayFindHighlightsScreen(true);
					} else {
						Utils.doToast(getActivity(), mInternetIsRequredStr);
					}

					// The analytics event is sent even when the tap was refused for lack of
					// network.
					Utils.sendGAEvent(appContext, "Change city", "cityName", previousCity.getName());
				}
			} catch (Exception ex) {
				Utils.doLogException(ex);
			}
		}
	};

	private boolean isCityDataInProgress() {
		// With no service this gives false, so taps are accepted.
		return mDataService != null && mDataService.isDownloadCityDataInProgress();
	}

	private void displayRetryDialog() {

		if (getActivity() == null) {
			return;
		}

		// Retry runs the whole load again from the database check; on error the user is logged
		// out.
		FragmentUtils.displayRequestFailedDialog(getActivity(), new GenericResponseListener() {

			@Override
			public void onSuccess() {

				tryLoadPreselectedCountryAndCity();
			}

			@Override
			public void onError() {

				if (getActivity() != null) {
					FragmentUtils.doLogOutGracefully(getActivity());
				}

			}
		});

	}

	private void saveState(Bundle outState) {

		if (outState == null) {
			return;
		}

		// The whole Cities object, placeholder included, is stored as a Serializable.
		outState.putSerializable(KEY_CITY_LIST, mFilteredCityList);
		outState.putBoolean(KEY_SHOULD_DISPLAY_FIND_HIGHLIGHTS, mShouldDisplayMyHighlights);
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		mFilteredCityList = (Cities) savedInstanceState.getSerializable(KEY_CITY_LIST);
		mShouldDisplayMyHighlights = savedInstanceState.getBoolean(KEY_SHOULD_DISPLAY_FIND_HIGHLIGHTS);
	}

	/*
	 * Inner classes
	 */

	public static class SortAndDisplayDataTask extends AsyncTask<Void, Void, List<City>> {

		/**
		 * Receives the finished list on the main thread; it may be null, and then the result is
		 * dropped.
		 */
		private final OnFinishedListener mListener;

		public SortAndDisplayDataTask(OnFinishedListener listener) {

			mListener = listener;
		}

		@Override
		protected List<City> doInBackground(Void... params) {

			// Returned even when the query throws, so a failure gives an empty or partial list.
			List<City> completeList = new ArrayList<City>();

			try {
				List<Country> countryList = Country.getAll(AppContext.get(), Country.PROJECTION_COUNTRY_LIST);
				List<City> cityList = City.getAll(AppContext.get(), City.getContentUri(AppContext.get()),
						City.PROJECTION_ALL_DATA);

				// Countries are ordered by name ignoring case, e.g. "austria" before "Belgium";
				// when either name is empty the comparator returns -1.
				Collections.sort(countryList, new Comparator<Country>() {

					@Override
					public int compare(Country country1, Country country2) {
						if (TextUtils.isEmpty(country1.getName()) || TextUtils.isEmpty(country2.getName())) {
							return -1;
						}

						return country1.getName().compareToIgnoreCase(country2.getName());
					}
				});

				// For each country in sorted order, its cities are sorted by name and appended, so
				// all Austrian cities come before any Belgian one.
				for (Country country : countryList) {
					List<City> filteredList = City.filterCitiesByCountryId(cityList, country);

					Collections.sort(filteredList, new Comparator<City>() {

						@Override
						public int compare(City lhs, City rhs) {
							if (TextUtils.isEmpty(lhs.getName()) || TextUtils.isEmpty(rhs.getName())) {
								return -1;
							}

							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}
					});

					completeList.addAll(filteredList);
				}

			} catch (Exception e) {
				Utils.doLogException(e);
			}

			return completeList;
		}

		@Override
		protected void onPostExecute(List<City> result) {

			// append a placeholder entry (country id -5555) that is ignored on click
			City headerCity = new City();
			headerCity.setCountryId(-5555);
			// The placeholder is added on the main thread after sorting, so it always ends the
			// list.
			result.add(headerCity);

			if (mListener != null) {
				mListener.onFinished(result);
			}
		}

		public interface OnFinishedListener {

			public void onFinished(List<City> cityList);
		}

	}
}

/*
 * Shows the home screen where the user picks a country and a city, then opens city details, the
 * inhabitants' presentation or the highlights search. Country and city choices come from
 * single-choice dialogs filled by Country.getAll and City.getAll, or from the GPS fix kept by
 * onLocationFound. A chosen city is shown, its id and coordinates are written to preferences, and
 * the city buttons and the activity's slide menu are enabled. Data-service messages drive
 * refreshes of the country list and the current city, and a 401 status sends the user to login.
 * The button and menu state depends on the hosting activity being Main, since several methods cast
 * to it.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.db.DatabaseHelper;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.AppRater;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects to be hosted by the Main activity, because several methods cast getActivity() to Main.
 * Click handling is shared through one listener, mOnClickListener.
 */
public class SelectCityFragment extends BaseGPSListenerFragment {

  /**
   * Localized strings below are filled by loadViewTitles and stay null if no localizations are
   * loaded.
   */
  private String mActionBarTitle;
  private Button mButtonCountry;
  private Button mButtonLocation;
  private Button mButtonNearestCity;
  private Button mButtonCityDetails;
  private Button mButtonPresentation;
  private Button mButtonFindHighlights;
  private LinearLayout mSelectCityLayout;
  private TextView mTextViewCity;
  private String mUnableLoadDataStr;
  private String mInternetIsRequredStr;
  private String mLocationIsRequired;
  private TextView mTextViewCountry;
  /**
   * Set when a data-service message of type 2 arrives and not read in this class.
   */
  private boolean mDisplayedCityOptions = false;
  /**
   * Starts true and is reset by displayFindHighlightsScreen, so Main is forced to show the
   * highlights screen only on the first display or after the Find Highlights button re-arms it.
   */
  private boolean mShouldDisplayMyHighlights = true;
  /**
   * True when no current country existed at startup. It suppresses the forced highlights display
   * once, and then displayFindHighlightsScreen clears it.
   */
  private boolean mFirstDisplayAfterLogin = false;
  /**
   * While true, a picked city also sets the current country from the city's country id.
   * selectCountryByCity clears it.
   */
  private boolean mLoadAllCitiesOption = false;
  /**
   * Backs the city dialog, so a dialog index maps straight to the City at the same position.
   */
  private List<City> dbCitiesList = new ArrayList<City>();
  private List<Country> dbCountriesList = new ArrayList<Country>();
  /**
   * Latest GPS fix from onLocationFound. It stays null until the first fix, and selectNearestCity
   * refuses to run while it is null.
   */
  private Location mMyLocation;

  public static SelectCityFragment newInstance() {
    SelectCityFragment f = new SelectCityFragment();
    f.backstackRemove();
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reports the screen view under the name "Home" once per fragment creation.
    Utils.sendGAScreenView(getActivity(), "Home");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_select_city, container, false);

    mButtonCountry = (Button) view.findViewById(R.id.button_select_country);
    mSelectCityLayout =
        (LinearLayout) view.findViewById(R.id.select_city_layout);

    mButtonNearestCity =
        (Button) view.findViewById(R.id.button_select_nearest_city);
    mButtonLocation = (Button) view.findViewById(R.id.button_location);
    mButtonCityDetails = (Button) view.findViewById(R.id.button_city_details);
    mButtonPresentation =
        (Button) view.findViewById(R.id.button_presentation);
    mButtonFindHighlights =
        (Button) view.findViewById(R.id.button_find_highlights);
    mTextViewCity =
        (TextView) view.findViewById(R.id.textView_cityTitle);
    mTextViewCountry =
        (TextView) view.findViewById(R.id.textView_countryTitle);

    // Listeners are attached here because the button fields are only assigned just above.
    initListeners();

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs after the activity exists because the country lookup and Main casts need getActivity().
    tryLoadPreselectedCountryAndCity();

    setHomeAsUpIcon(R.drawable.ic_menu);

    initLocationManagerListener();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the progress indicator and shows the select-city layout again whenever the fragment
    // pauses.
    doShowProgressLayout(false);
  }

  private void initListeners() {
    mButtonNearestCity.setOnClickListener(mOnClickListener);
    mButtonLocation.setOnClickListener(mOnClickListener);
    mButtonCityDetails.setOnClickListener(mOnClickListener);
    mButtonPresentation.setOnClickListener(mOnClickListener);
    mButtonCountry.setOnClickListener(mOnClickListener);
    mButtonFindHighlights.setOnClickListener(mOnClickListener);
  }

  @Override
  public void loadViewTitles() {
    NSDictionary localizations =
        LocalizationLoader.getInstance(getActivity()).getLocalizations();
    // When localizations are missing, the buttons keep their layout text and the message strings
    // stay null.
    if (localizations != null) {
      setTitleToView(mButtonNearestCity,
          PlistParser.getStringProperty(localizations, "nearestCity"));
      setTitleToView(mButtonLocation,
          PlistParser.getStringProperty(localizations, "location"));
      setTitleToView(mButtonCityDetails,
          PlistParser.getStringProperty(localizations, "cityDetails"));
      setTitleToView(mButtonPresentation,
          PlistParser.getStringProperty(localizations,
              "inhabitantsPresentation"));
      setTitleToView(mButtonCountry, PlistParser.getStringProperty(
          localizations, "travelling.country"));
      setTitleToView(mButtonFindHighlights, PlistParser.getStringProperty(
          localizations, "Menu.FindHighlights"));
      mUnableLoadDataStr =
          PlistParser.getStringProperty(localizations,
              "common.requestFailedAlertMessage");
      mInternetIsRequredStr =
          PlistParser.getStringProperty(localizations,
              "common.internetIsRequired");
      mLocationIsRequired =
          PlistParser.getStringProperty(localizations,
              "common.NoGPSLocationFound");
      mActionBarTitle =
          PlistParser.getStringProperty(localizations, "travelling");
      createCustomActionBar(mActionBarTitle);
    }
  }

  @Override
  protected void onLocationFound(Location location) {
    mMyLocation = location;
  }

  @Override
  public void onDataServiceMessageReceived(int messageType, int statusCode) {
    // A 401 status hides the progress layout and opens the login screen, and then the messageType
    // branches below still run.
    if (statusCode == 401) {
      doShowProgressLayout(false);
      Utils.showLoginActivity(getActivity());
    }
    // Type 0 rebuilds the country list, disables the city buttons and then shows the stored
    // current city. Type 2 opens the highlights screen.
    if (messageType == 0) {
      displayCountriesList();
      doShowProgressLayout(false);

      displayCurrentCityName();
    } else if (messageType == 2) {
      mDisplayedCityOptions = true;
      doShowProgressLayout(false);
      displayFindHighlightsScreen();
    }
  }

  private void doShowProgressLayout(boolean show) {
    showProgressLayout(show);
    // INVISIBLE rather than GONE keeps the layout's space while the progress indicator covers it.
    mSelectCityLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
  }

  @Override
  public void onDataServiceConnected() {
    // NO-OP
  }

  @Override
  public void onDataServiceDisconnected() {
    // NO-OP
  }

  /**
   * Toggles the city info buttons first and then Main's slide menu. A missing activity is turned
   * into an exception so the cast is skipped and the problem is only logged.
   */
  private void tryEnableSlideMenu(boolean enabled) {
    try {
      enableCityInfoButtons(enabled);
      if (getActivity() == null) {
        throw new Exception("Context is null");
      }
      ((Main) getActivity()).enableSlideInMenu(enabled);
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  @Deprecated
  private void getAllCities() {
  }

  @Deprecated
  private void getAllCountries() {
  }

  private void tryLoadPreselectedCountryAndCity() {
    Country country =
        Country.getCurrentCountry(getActivity(),
            Country.PROJECTION_COUNTRY_LIST);
    // With no stored country, the city controls are disabled and the next picked city will also
    // set the country.
    if (country == null) {
      mFirstDisplayAfterLogin = true;
      tryEnableSlideMenu(false);
      doShowProgressLayout(false);
      enableCityButton(false);
      getAllCountries();
      mLoadAllCitiesOption = true;
    } else {
      getAllCitiesByCountryId(country.getCountryId());
    }
  }

  @Deprecated
  private void getAllCitiesByCountryId(int countryId) {
  }

  private void loadNearestCityList() {
    Uri uri;
    // -1 leaves no item checked in the single-choice dialog when the current city is not in the
    // list.
    int currentCityPosition = -1;
    try {
      City currentCity =
          City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
      final Country country =
          Country.getCurrentCountry(getActivity(),
              Country.PROJECTION_COUNTRY_LIST);
      // With a current country only its cities are listed, otherwise every city in the database is
      // listed.
      if (country != null) {
        uri = City.getContentUriByCountryId(getActivity(), country.getCountryId());
      } else {
        uri = City.getContentUri(getActivity());
      }
      dbCitiesList =
          City.getAll(getActivity(), uri, City.PROJECTION_CITY_LIST);
      ArrayList<String> citiesNamesList = new ArrayList<String>();
      for (int i = 0; i < dbCitiesList.size(); i++) {
        citiesNamesList.add(dbCitiesList.get(i).getName());
        if (currentCity != null
            && dbCitiesList.get(i).getCityId() == currentCity.getCityId()) {
          currentCityPosition = i;
        }
      }

      // An empty city list opens a dialog offering to reload the current country's cities instead.
      if (citiesNamesList.size() == 0) {
        displayCountriesReloadDialog();
        return;
      }

      new AlertDialog.Builder(getActivity())
          .setCancelable(true)
          .setSingleChoiceItems(
              citiesNamesList.toArray(new CharSequence[citiesNamesList.size()]),
              currentCityPosition, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  try {
                    City city = dbCitiesList.get(which);
                    // Switching to another city requires a network connection
                    boolean shouldDisplayDialog =
                        Utils.hasActiveNetworkConnection(getActivity())
                            || (currentCity != null && currentCity.getCityId() == city
                                .getCityId());
                    // A different city is accepted only with a network connection, while
                    // re-picking the current city also works offline. When neither holds, the
                    // dialog stays open and a toast is shown.
                    if (shouldDisplayDialog) {
                      displayCityName(city);
                      dialog.dismiss();
                    } else {
                      Utils.doToast(getActivity(), mInternetIsRequredStr);
                    }
                    if (mLoadAllCitiesOption) {
                      selectCountryByCity(city);
                    }
                    Utils.sendGAEvent(getActivity(), "Change city",
                        "cityName", city.getName());
                  } catch (Exception e) {
                    Utils.doLogException(e);
                  }
                }
              }).create().show();
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  void saveCurrentCityIdInSharedPref(int cityId) {
    // Stores the id under "selected.city.id". tryLoadCitiesByCounty writes -1 here to clear the
    // selection.
    PreferenceHelper.instance(getActivity()).writeIntPreference(
        "city_higlihts_shared_preference",
        "selected.city.id", cityId);
  }

  void saveCurrentZoomLevel(City city) {
    try {
      // Saves the city's coordinates with the zoom level from resources so the map can open
      // centred on this city.
      PreferenceHelper
          .instance(getActivity())
          .writeCityLocationPreference(
              city.getLatitude(),
              city.getLongitude(),
              getResources().getInteger(R.integer.find_my_highlights_zoom_level));
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  protected void selectNearestCity() {
    City selectedCity = null;
    try {
      // Shows a toast, then throws so the catch block logs the problem and the search never
      // starts.
      if (mMyLocation == null) {
        Utils.doToast(getActivity(), mLocationIsRequired);
        throw new Exception("My location is null");
      }

      if (getActivity() == null) {
        throw new Exception("Context is null");
      }
      showProgressLayout(true);
      Uri uri;
      double minNorm = Double.MAX_VALUE;
      double norm;
      double xc;
      double yc;
      // Must use the same preference file and key as saveCurrentCountryIdInSharedPref. A value of
      // -1 is treated as no country selected, so all cities are searched.
      final int selectedCountryId =
          PreferenceHelper.instance(getActivity()).getIntPreference(
              "city_higlihts_shared_preference",
              "selected_country_id_pref");
      if (selectedCountryId != -1) {
        uri =
            City.getContentUriByCountryId(getActivity(), selectedCountryId);
      } else {
        uri = City.getContentUri(getActivity());
      }

      // Pick the city with the smallest lat/long distance to the current location
      for (City dbCity : City.getAll(getActivity(), uri, City.PROJECTION_CITY_LIST)) {
        // Distance is the plain Euclidean norm of the latitude and longitude differences in
        // degrees. For example, a city at 47,8 seen from 46,7 gives sqrt(1+1) ≈ 1.414. The strict
        // < keeps the first city when two cities are equally close.
        xc = Math.abs(dbCity.getLatitude() - mMyLocation.getLatitude());
        yc = Math.abs(dbCity.getLongitude() - mMyLocation.getLongitude());
        norm = Math.sqrt(xc * xc + yc * yc);
        if (norm < minNorm) {
          minNorm = norm;
          selectedCity = dbCity;
        }
      }

      showProgressLayout(false);
      // An empty city list leaves selectedCity null, so nothing changes on screen.
      if (selectedCity != null) {
        displayCityName(selectedCity);
        if (mLoadAllCitiesOption) {
          selectCountryByCity(selectedCity);
        }
      }
    } catch (Exception e) {
      Utils.doLogException(e);
    }

  }

  /**
   * Updates the label and Main's city button, then persists the id and map position, and then
   * re-enables the city buttons and slide menu.
   */
  private void displayCityName(City city) {
    mTextViewCity.setText(city.getName());
    ((Main) getActivity()).setCurrentCityButton(city);

    saveCurrentCityIdInSharedPref(city.getCityId());
    saveCurrentZoomLevel(city);
    enableCityInfoButtons(true);
    tryEnableSlideMenu(true);
    loadAllDataForCity(true);
  }

  /**
   * Toggles the nearest-city and location buttons together and swaps their text style to match the
   * enabled state.
   */
  private void enableCityButton(boolean enable) {
    mButtonNearestCity.setEnabled(enable);
    mButtonLocation.setEnabled(enable);
    mButtonNearestCity
        .setTextAppearance(
            getActivity(),
            enable ? R.style.CityGenericButton
                : R.style.CityGenericDisabledButton);
    mButtonLocation
        .setTextAppearance(
            getActivity(),
            enable ? R.style.CityGenericButton
                : R.style.CityGenericDisabledButton);
  }

  private void displayCurrentCityName() {
    City city =
        City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);
    // With no current city only the city-picking buttons are enabled. Otherwise the city and its
    // country are shown and the slide menu is enabled.
    if (city == null) {
      tryEnableSlideMenu(false);
      doShowProgressLayout(false);
      enableCityButton(true);
    } else {
      tryEnableSlideMenu(true);
      mTextViewCity.setText(city.getName());
      ((Main) getActivity()).setCurrentCityButton(city);
      loadAllDataForCity();
      final Country country =
          Country.getCurrentCountry(getActivity(),
              Country.PROJECTION_COUNTRY_LIST);
      mTextViewCountry.setText(country.getName());

    }
  }

  /**
   * Tells buttons apart by identity against the fields assigned in onCreateView.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      if (view == mButtonLocation) {
        loadNearestCityList();
      } else if (view == mButtonNearestCity) {
        selectNearestCity();
      } else if (view == mButtonCityDetails) {
        replaceFragment(new CityDetailsFragment());
      } else if (view == mButtonPresentation) {
        replaceFragment(new PresentationByInhabitantsFragment());
      } else if (view == mButtonCountry) {
        selectCountry();
      } else if (view == mButtonFindHighlights) {
        // Re-arms the flag so displayFindHighlightsScreen forces Main to show the highlights
        // screen again.
        mShouldDisplayMyHighlights = true;
        displayFindHighlightsScreen();
      }
    }
  };

  /**
   * Affects the three city info buttons and every menu button in Main. The whole method runs
   * inside try, so a failure such as a missing activity is only logged.
   */
  protected void enableCityInfoButtons(boolean enable) {
    try {
      mButtonCityDetails.setEnabled(enable);
      mButtonPresentation.setEnabled(enable);
      mButtonFindHighlights.setEnabled(enable);
      ((Main) getActivity()).enableAllMenuButtons(enable);
      mButtonCityDetails
          .setTextAppearance(
              getActivity(),
              enable ? R.style.CityGenericButton
                  : R.style.CityGenericDisabledButton);
      mButtonPresentation
          .setTextAppearance(
              getActivity(),
              enable ? R.style.CityGenericButton
                  : R.style.CityGenericDisabledButton);
      mButtonFindHighlights
          .setTextAppearance(
              getActivity(),
              enable ? R.style.CityGenericButton
                  : R.style.CityGenericDisabledButton);
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  private void loadAllDataForCity() {
    loadAllDataForCity(false);
  }

  @Deprecated
  private void loadAllDataForCity(boolean isCityLoad) {
  }

  private void displayFindHighlightsScreen() {
    try {
      // The highlights screen is forced only when re-armed and not on the first display after
      // startup without a country. Both flags are cleared afterwards, and the rate dialog is
      // always considered.
      if (mShouldDisplayMyHighlights && !mFirstDisplayAfterLogin) {
        ((Main) getActivity()).forceDisplayFindMyHighglihts();
      }
      mShouldDisplayMyHighlights = false;
      mFirstDisplayAfterLogin = false;
      showRateDialog();
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  private void displayCountriesList() {
    // Refreshes the cached country list. The city-picking buttons are disabled after each refresh.
    dbCountriesList =
        Country.getAll(getActivity(), Country.PROJECTION_COUNTRY_LIST);
    enableCityButton(false);
  }

  private void displayCountryName(Country country) {
    try {
      // Clears other cities' stored data when online, then shows the country, blanks the city,
      // saves the country id and disables every city-dependent control.
      deleteCityData(true);
      mTextViewCountry.setText(country.getName());
      mTextViewCity.setText("");
      saveCurrentCountryIdInSharedPref(country.getCountryId());
      enableCityInfoButtons(false);
      tryEnableSlideMenu(false);
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  private void selectCountry() {
    int currentCountryPosition = -1;
    try {
      dbCountriesList =
          Country.getAll(getActivity(), Country.PROJECTION_COUNTRY_LIST);
      // With no countries in the database nothing is shown at all.
      if (dbCountriesList.size() == 0) {
        return;
      }

      Country currentCountry =
          Country.getCurrentCountry(getActivity(),
              Country.PROJECTION_COUNTRY_LIST);
      ArrayList<String> countryNamesList = new ArrayList<String>();
      for (int i = 0; i < dbCountriesList.size(); i++) {
        countryNamesList.add(dbCountriesList.get(i).getName());
        if (currentCountry != null
            && dbCountriesList.get(i).getCountryId() == currentCountry
                .getCountryId()) {
          currentCountryPosition = i;
        }
      }
      new AlertDialog.Builder(getActivity())
          .setCancelable(true)
          .setSingleChoiceItems(
              countryNamesList.toArray(new CharSequence[countryNamesList.size()]),
              currentCountryPosition, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  try {
                    Country country = dbCountriesList.get(which);
                    displayCountryName(country);
                    // The country is shown and saved before its cities are loaded, and the dialog
                    // closes only if both calls succeed.
                    tryLoadCitiesByCounty(country.getCountryId());
                    dialog.dismiss();
                  } catch (Exception e) {
                    Utils.doLogException(e);
                  }
                }
              }).create().show();
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  private void tryLoadCitiesByCounty(int countryId) {
    enableCityInfoButtons(false);
    tryEnableSlideMenu(false);
    mTextViewCity.setText("");
    getAllCitiesByCountryId(countryId);
    // The stored city id is cleared only when online, so offline the previous city id remains
    // saved.
    if (Utils.hasActiveNetworkConnection(getActivity())) {
      saveCurrentCityIdInSharedPref(-1);
    }
  }

  void saveCurrentCountryIdInSharedPref(int countryId) {
    PreferenceHelper.instance(getActivity()).writeIntPreference(
        "city_higlihts_shared_preference",
        "selected_country_id_pref", countryId);
  }

  private void displayCountriesReloadDialog() {
    new AlertDialog.Builder(getActivity())
        .setCancelable(true)
        .setMessage(mUnableLoadDataStr)
        .setPositiveButton(getString(android.R.string.ok),
            mOnDialogClickListener)
        .setNegativeButton(getString(android.R.string.cancel), null).create()
        .show();
  }

  /**
   * Positive button of the reload dialog. It reloads cities for the stored current country, and a
   * failure is only logged.
   */
  DialogInterface.OnClickListener mOnDialogClickListener =
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            final Country country =
                Country.getCurrentCountry(getActivity(),
                    Country.PROJECTION_COUNTRY_LIST);
            tryLoadCitiesByCounty(country.getCountryId());
          } catch (Exception e) {
            Utils.doLogException(e);
          }

        }
      };

  private void deleteCityData(boolean deleteCityData) {
    try {
      // Stored city data is removed only with an active network connection, so it stays available
      // offline.
      if (Utils.hasActiveNetworkConnection(this.getActivity())) {
        DatabaseHelper dbHelper =
            DatabaseHelper.instance(this.getActivity());
        dbHelper.clearAllOtherCitiesData(deleteCityData);
      }
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  private void selectCountryByCity(City city) {
    // Writes the city's country id as the current country, looks that country up by URI to show
    // its name, and then stops deriving the country from later city picks.
    saveCurrentCountryIdInSharedPref(city.getCountryId());
    final Uri uri =
        Country.getContentUriforCountryId(getActivity(),
            city.getCountryId());
    final Country country =
        Country.get(getActivity(), uri, Country.PROJECTION_COUNTRY_LIST);
    mTextViewCountry.setText(country.getName());
    mLoadAllCitiesOption = false;
  }

  private void showRateDialog() {
    try {
      // Asks AppRater whether the dialog is due. Without a current city the rating is postponed,
      // and without localizations nothing is shown.
      if (AppRater.shouldDisplayRateDialog(getActivity())) {
        City city =
            City.getCurrentCity(getActivity(),
                City.PROJECTION_CITY_LIST);
        if (city == null) {
          AppRater.postponeRating(getActivity());
          return;
        }
        NSDictionary localizations =
            LocalizationLoader.getInstance(getActivity())
                .getLocalizations();
        if (localizations != null) {
          AppRater.showRateDialog(getActivity(), PlistParser
              .getStringProperty(localizations, "AppRateDialog.Title"),
              PlistParser.getStringProperty(localizations,
                  "AppRateDialog.Message"), PlistParser
                  .getStringProperty(localizations, "AppRateDialog.Rate"),
              PlistParser.getStringProperty(localizations,
                  "AppRateDialog.RemindMeLater"), PlistParser
                  .getStringProperty(localizations,
                      "AppRateDialog.NotAssess"));
        }
      }
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }
}

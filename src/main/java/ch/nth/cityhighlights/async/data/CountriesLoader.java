/*
 * Downloads the country list with its cities as XML, parses it, and syncs the local
 * content-provider tables for countries, cities, city comments and city tutorials. It then reports
 * the outcome to a GenericResponseCodeListener. run checks its inputs and starts the request. The
 * request's success callback stores the stream in a field and calls ParseData, which deserializes
 * it with Simple XML and passes the result to saveCountriesAndCities. The sync matches server
 * records to existing rows by id: matches are updated, new records are bulk-inserted, and rows
 * missing from the download are deleted.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.city.CityTutorial;
import ch.nth.cityhighlights.models.city.UserComment;
import ch.nth.cityhighlights.models.country.Countries;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

public class CountriesLoader {
	private GenericResponseCodeListener mResponseListener;
	private Context mContext;

	/**
	 * Holds the response stream between the request callback and ParseData, which reads it from
	 * this field.
	 */
	private InputStream mISCountries;
	/**
	 * Starts as an empty Countries and is replaced by the parsed result, which
	 * saveCountriesAndCities then walks.
	 */
	private Countries mCountries = new Countries();

	public CountriesLoader(Context context, GenericResponseCodeListener listener)
	{
		mContext = context;
		mResponseListener = listener;
	}


	public void run()
	{
		// Without a listener or a context, nothing is requested and no callback ever fires.
		if (mResponseListener == null || mContext == null)
			return;
		downloadCountries();
	}

	private void downloadCountries()
	{
		Map<String, String> params = new HashMap<String, String>();
		// Cities are always requested with the countries because the sync walks
		// country.getCities(). Disabled cities are added only when the include_disabled_cities
		// resource flag is true.
		params.put("includeCities", Boolean.toString(true));
		if (mContext != null && mContext.getResources().getBoolean(R.bool.include_disabled_cities))
			params.put("includeDisabledCities", Boolean.toString(true));

		// The endpoint comes from the settings value keyed "country". Success continues into
		// parsing, and failure forwards the response code to the listener's onError.
		AsyncGetISRequestor dataLoader = new AsyncGetISRequestor(mContext,
								SettingsLoader.getInstance(mContext).getSettingsValue("country")
								,params,
								new FetchInputStreamListener()
								{

									@Override
									public void onInputStreamAvailable(InputStream is)
									{
										mISCountries = is;
										ParseData();
									}

									@Override
									public void onInputStreamNotAvailable(int responseCode)
									{
										notifyResponseListener(false, responseCode);
									}
								});
		dataLoader.setIncludePlatform(true);

		dataLoader.run();

	}

	private void notifyResponseListener(boolean response) 
	{
		// Supplies 200 as the code, which is used only when response is false, since onSuccess
		// takes no code.
		notifyResponseListener(response, 200);
	}

	private void notifyResponseListener(boolean response, int responseCode) 
	{
		if (mResponseListener != null)
		{
			if (response == true)
				mResponseListener.onSuccess();
			else
				mResponseListener.onError(responseCode);
		}
	}

	private void ParseData()
	{
		Boolean response = false;
		try
		{
			Persister serializer = new Persister();
			mCountries = serializer.read(Countries.class, mISCountries);

			// saveCountriesAndCities catches and logs its own exceptions, so a storage failure
			// still ends with response true. Only a parse failure or an exception from the
			// tutorial flag call reaches the catch below.
			saveCountriesAndCities();
			
		// Marks city tutorials as downloaded, because the sync has just stored them with the
		// cities.
		if (mContext != null)
		    Utils.setDownloadedCityTutorial(mContext, true);

			response = true;
		}
		catch (Exception e)
		{
			Utils.doLogException(e);
		}
		notifyResponseListener(response);
	}

	private void saveCountriesAndCities()
	{
		try
		{
			ContentResolver resolver = mContext.getContentResolver();
			// Current local countries. Entries matched below are removed as the loop runs, so what
			// remains afterwards is the set of countries the server no longer sends.
			List <Country> countries = Country.getAll(mContext, "_id", "country_id");
			List<ContentValues> valuesCountries = new ArrayList<ContentValues>();		
			List<City> cities = City.getAll(mContext, City.getContentUri(mContext), "_id", "city_id");
			List<ContentValues> valuesCities = new ArrayList<ContentValues>();
			List<ContentValues> valuesCitiesComments = new ArrayList<ContentValues>();
			List<ContentValues> valuesCityTutorials = new ArrayList<ContentValues>();
			
			// These counters only feed the log lines.
			int insertedC = 0;
			int updatedC = 0;
			
			int insertedCit = 0;
			int updatedCit = 0;
			int insertCitComments = 0;
			int insertCitTutorials = 0;
			
			boolean bFound = false;
			
			for (Country country : mCountries.getData())
			{	
				bFound = false;
				Iterator<Country> iter = countries.iterator();

				while (iter.hasNext())
				{
					Country counInList = iter.next();
					// Linear search by server id. The code removes the match and breaks at once,
					// because advancing the iterator after List.remove would throw
					// ConcurrentModificationException. Example: local ids {1,2,3} and download
					// {2,4} give an update for 2 and an insert for 4, while 1 and 3 stay in the
					// list and are deleted at the end.
					if (counInList.getCountryId() == country.getCountryId())
					{
						countries.remove(counInList);
						bFound = true;
						break;
					}
				}

				if (bFound == true)
				{
					// Updates leave out _id and country_id so the row keeps its key columns. The
					// row is addressed by appending the server country id to the country URI.
					ContentValues valC = country.getContentValuesExcept(mContext, 
							"_id", 
							"country_id");
					
					resolver.update(ContentUris.withAppendedId(Country.getContentUri(mContext), country.getCountryId()), valC, null, null);					
					
					++updatedC;
				}
				else
				{
					// New countries keep country_id and drop only _id, so the provider assigns the
					// local row id. They are inserted in one batch after the loop.
					valuesCountries.add(
							country.getContentValuesExcept(mContext, 
									"_id")
							);
					
					insertedC++;
				}
				
				for (City cit : country.getCities())
				{
					bFound = false;
					Iterator<City> itCit = cities.iterator();

					while (itCit.hasNext())
					{
						// Same match-and-remove scheme as for countries, but against one list of
						// all local cities, so a city matches regardless of which country it came
						// under.
						City citInList = itCit.next();
						if (citInList.getCityId() == cit.getCityId())
						{
							cities.remove(citInList);
							bFound = true;
							break;
						}
					}

					if (bFound == true)
					{
						ContentValues valC = cit.getContentValuesExcept(mContext, 
								"_id", 
								"city_id");						
						
						resolver.update(ContentUris.withAppendedId(City.getContentUri(mContext), 
								cit.getCityId()), valC, null, null);
						
						++updatedCit;
					}
					else
					{
						valuesCities.add(
								cit.getContentValuesExcept(mContext, 
										"_id")
								);
						++insertedCit;
					}	
					
					//first delete all comments for this city
					
					int iRows = resolver.delete(UserComment.getCommentUriForCityId(mContext, cit.getCityId()), null, null);

					Utils.doLog("cit comment: deleted " + iRows + " for city " + cit.getCityId());
					
					String cityId = String.valueOf(cit.getCityId());
					
					// Comments and tutorials are replaced wholesale. Every stored row for the city
					// is deleted here, and the downloaded ones are bulk-inserted only after the
					// loop, so these deletes cannot remove them.
					iRows = resolver.delete(CityTutorial.getContentUri(mContext),
									"city_id= ?",
									new String[] {cityId});
					
					Utils.doLog("city tutorials: deleted " + iRows + " for city " + cit.getCityId());
					
					for (UserComment userComment : cit.getCityComments()) {
						// Each comment gets the enclosing city's id before its values are taken,
						// so the inserted row carries it.
						userComment.setCityId(cit.getCityId());
						valuesCitiesComments.add(
								userComment.getContentValuesExcept("_id")
								);
						++insertCitComments;
					}
					
					// Tutorials are queued as returned by getCityTutorials(mContext); no city id
					// is set on them here.
					for (CityTutorial cityTutorial : cit.getCityTutorials(mContext)) {
						valuesCityTutorials.add(
								cityTutorial.getContentValuesExcept("_id")
								);
						++insertCitTutorials;
					}
				}
			}	
		
			// Bulk inserts run in this order: countries, cities, comments, tutorials. Each is
			// skipped when its queue is empty.
			if (valuesCountries.isEmpty() == false)	
			{
				ContentValues[] values = new ContentValues[valuesCountries.size()];
				resolver.bulkInsert(Country.getContentUri(mContext), valuesCountries.toArray(values));
			}
			
			Utils.doLog("count: inserted " + insertedC + " updated " + updatedC);
			
			
			if (valuesCities.isEmpty() == false)	
			{
				ContentValues[] values = new ContentValues[valuesCities.size()];
				resolver.bulkInsert(City.getContentUri(mContext), valuesCities.toArray(values));
			}
			
			
			if (valuesCitiesComments.isEmpty() == false)	
			{
				ContentValues[] values = new ContentValues[valuesCitiesComments.size()];
				resolver.bulkInsert(UserComment.getAllCityCommentUri(mContext),
						valuesCitiesComments.toArray(values));
			}

			if (valuesCityTutorials.isEmpty() == false)	
			{
				ContentValues[] values = new ContentValues[valuesCityTutorials.size()];
				resolver.bulkInsert(CityTutorial.getContentUri(mContext),
						valuesCityTutorials.toArray(values));
			}
			
			Utils.doLog("cit: inserted " + insertedCit + " updated " + updatedCit + " old size " + cities.size()
					+ " commment inserted " + insertCitComments + " tutorials inserted " + insertCitTutorials);
			
			int deletedC = 0;
			
			// Cities still in the list were not in the download. Each is deleted by its local _id
			// (getItemId) with one delete call, and deletedC keeps only the latest count.
			if (cities.size() > 0)
			{
				for (City city : cities)
				{
					deletedC = resolver.delete(City.getContentUri(mContext), "_id=" + city.getItemId(), null);

					Utils.doLog("cit: deleted city: " + city.getItemId() + " deleted count " + deletedC);
				}					
			}			
			
			// Countries left unmatched are removed the same way, after their cities.
			if (countries.size() > 0)
			{
				for (Country country : countries)
				{
					deletedC = resolver.delete(Country.getContentUri(mContext), "_id=" + country.getItemId(), null);

					Utils.doLog("count: deleted count: " + country.getItemId() + " deleted count " + deletedC);
				}					
			}			
		} catch (Exception e) {
			// An exception stops the sync where it is, leaving any updates and deletes already
			// made in place, and is only logged.
			Utils.doLogException(e);
		}
	}
}

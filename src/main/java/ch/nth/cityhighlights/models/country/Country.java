/*
 * Maps a country between the server's XML, the local 'countries' table and the app's content
 * provider. Simple XML fills countryId, iso, phone number, six localized names and the city list.
 * getContentValues then reduces those names to a single 'name' column chosen by the device locale.
 * Rows read back through the provider become instances through the Cursor constructor, which sets
 * only the columns the cursor carries. The static getAll, get and getCurrentCountry helpers each
 * run one query, wrap the rows, close the cursor in a finally block, and log and swallow any
 * exception.
 */
package ch.nth.cityhighlights.models.country;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "country", strict = false)
public class Country implements DatabaseContract.CountryEntry {
    /**
     * 'countries' table columns
     */
    public static final String[] PROJECTION_COUNTRY_LIST = new String[] {
	    "country_id", "name", "iso", "phone_number" };

    public static Uri getContentUri(Context context) {
	return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/countries");
    }

    /**
     * Appends the id as a path segment; for id 42 the result is the countries URI followed by /42.
     */
    public static Uri getContentUriforCountryId(Context context, int countryId) {
	return getContentUri(context).buildUpon().appendPath(String.valueOf(countryId)).build();
    }

    /**
     * local DB variables
     */
    private long itemId;
    /**
     * Already-localized name as stored in the table; it has no XML mapping, so it is set only from
     * a cursor or through setName.
     */
    private String name;

    /**
     * server XML variables
     */
    @Element(required = false)
    int countryId;
    @Element(name = "name_en", required = false)
    String nameEn;

    @Element(name = "name_de", required = false)
    String nameDe;

    @Element(name = "name_fr", required = false)
    String nameFr;

    @Element(name = "name_es", required = false)
    String nameEs;

    @Element(name = "name_ru", required = false)
    String nameRu;

    @Element(name = "name_it", required = false)
    String nameIt;

    @Element(name = "phone_number", required = false)
    String phoneNumber;

    @Element(required = false)
    String iso;

    @ElementList(required = false)
    List<City> cities;

    public long getItemId() {
	return itemId;
    }

    public void setItemId(long itemId) {
	this.itemId = itemId;
    }

    public int getCountryId() {
	return countryId;
    }

    public void setCountryId(int countryId) {
	this.countryId = countryId;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getIso() {
	return iso;
    }

    public void setIso(String iso) {
	this.iso = iso;
    }

    public List<City> getCities() {
	return cities;
    }

    public void setCities(List<City> cities) {
	this.cities = cities;
    }

    /**
     * Starts with an empty city list; the Cursor constructor does not set this field.
     */
    public Country() {
	cities = new ArrayList<City>();
    }

    /**
     * Copies columns by name, so any projection works: columns not matched below are ignored and
     * absent ones keep Java defaults (0 or null). cities stays null on instances built here, and a
     * null or empty cursor yields an otherwise empty instance.
     */
    public Country(Cursor cursor) {
	if (cursor != null) {
	    int count = cursor.getColumnCount();
	    if (count > 0) {
		for (int i = 0; i < count; i++) {
		    String columnName = cursor.getColumnName(i);
		    if (columnName.equals("_id")) {
			setItemId(cursor.getLong(i));
		    } else if (columnName.equals("country_id")) {
			setCountryId(cursor.getInt(i));
		    } else if (columnName.equals("name")) {
			setName(cursor.getString(i));
		    } else if (columnName.equals("iso")) {
			setIso(cursor.getString(i));
		    } else if (columnName.equals("phone_number")) {
			setPhoneNumber(cursor.getString(i));
		    }

		}
	    }
	}
    }

    /**
     * Writes itemId as "_id" even when it is 0, as on an instance parsed from XML;
     * getContentValuesExcept can drop it.
     */
    public ContentValues getContentValues(Context context) {
	ContentValues values = new ContentValues();
	values.put("_id", getItemId());
	values.put("country_id", getCountryId());
	values.put("name", getNameByCurrentLocale(context));
	values.put("iso", getIso());
	values.put("phone_number", getPhoneNumber());
	return values;
    }

    /**
     * Compares the current locale string, ignoring case, with each Localizations constant in turn;
     * e.g. a match with FR returns nameFr, and a string matching none of DE, FR, IT, ES or RU
     * returns nameEn. The chosen field is null if the XML lacked that element.
     */
    private String getNameByCurrentLocale(Context context) {
	String localeStr = Utils.getCurrentLocaleStr(context);
	if (localeStr.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
	    return nameDe;
	} else if (localeStr.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
	    return nameFr;
	} else if (localeStr.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
	    return nameIt;
	} else if (localeStr.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
	    return nameEs;
	} else if (localeStr.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
	    return nameRu;
	} else
	    return nameEn;
    }

    /**
     * Builds the full set first and then removes the given keys; ContentValues.remove ignores keys
     * it does not hold.
     */
    public ContentValues getContentValuesExcept(Context ctx, String... args) {
	ContentValues values = getContentValues(ctx);
	for (String key : args) {
	    values.remove(key);
	}
	return values;
    }

    public String getPhoneNumber() {
	return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
	this.phoneNumber = phoneNumber;
    }

    /**
     * Retrieves the {@link List} of parsed data from 'countries' content
     * provider. Calls the ContentProvider directly on the 'countries' table
     * and works on the {@link Cursor} until reaches the last item.
     * 
     * @param ctx
     *            the {@link Context}
     * @param args
     *            the projection
     * @return the {@link List} of {@link Country}
     */
    public static List<Country> getAll(Context ctx, String... args) {
	List<Country> data = new ArrayList<Country>();
	Cursor cursor = null;
	try {
	    cursor = ctx.getContentResolver().query(getContentUri(ctx), args, null, null, null);
	    // If the query returns null, the exception raised here is caught and logged, and the list
	    // stays empty.
	    if (cursor.moveToFirst()) {
		do {
		    data.add(new Country(cursor));
		} while (cursor.moveToNext());
	    }
	} catch (Exception ex) {
	    Utils.doLogException(ex);
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}

	return data;
    }

    /**
     * Returns null when the query fails or the URI matches no row.
     */
    public static Country get(Context ctx, Uri uri, String... args) {
	Cursor cursor = null;
	Country model = null;
	try {
	    cursor = ctx.getContentResolver().query(uri, args, null, null, null);
	    if (cursor.moveToFirst()) {
		model = new Country(cursor);
	    }
	} catch (Exception ex) {
	    Utils.doLogException(ex);
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return model;
    }

    public static Country getCurrentCountry(Context ctx, String... args) {
	// A stored value of -1 is treated as no selected country and returns null without running a
	// query.
	int currentSelectedCountryId = PreferenceHelper.instance(ctx).getIntPreference(
		"city_higlihts_shared_preference", "selected_country_id_pref");
	if (currentSelectedCountryId != -1) {
	    Uri uri = getContentUriforCountryId(ctx, currentSelectedCountryId);
	    Cursor cursor = null;
	    Country model = null;
	    try {
		cursor = ctx.getContentResolver().query(uri, args, null, null, null);
		if (cursor.moveToFirst()) {
		    model = new Country(cursor);
		}
	    } catch (Exception ex) {
		Utils.doLogException(ex);
	    } finally {
		if (cursor != null) {
		    cursor.close();
		}
	    }
	    return model;
	}
	return null;
    }
}

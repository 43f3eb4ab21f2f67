/*
 * Represents one city manager: the Simple XML annotations fill it from a feed, ContentValues write
 * it to a content provider, and a Cursor constructor reads it back. Localized occupation and
 * description come from the XML in six languages. Only the current locale's text is stored, in the
 * plain "occupation" and "description" columns. The id lists of hobbies, souvenirs, highlights,
 * good-to-knows and transport maps are joined into comma-separated strings for the database and
 * split again when read. The static query helpers wrap a ContentResolver query, build instances
 * from rows and always close the cursor.
 */
package ch.nth.cityhighlights.models.citymanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnow;
import ch.nth.cityhighlights.models.goodtoknow.TransportMap;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.hobbies.Hobby;
import ch.nth.cityhighlights.models.souvenirs.Souvenir;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip XML elements that no field here maps to.
 */
@Root(name = "city", strict = false)
public class CityManager implements DatabaseContract.CityManagerEntry {

	/**
	 * Column names read back by the Cursor constructor. "_id" is not listed, so rows read with
	 * this projection leave itemId at 0.
	 */
	public static final String[] PROJECTION_ALL_DATA = new String[] {
		"id",
		"name",
		"description",
		"email",
		"occupation",
		"cityId",
		"thumb_small",
		"thumb_big",
		"hobbies",
		"souvenirs",
		"highlights",
		"good_to_knows",
		"transport_maps",
	};

	/**
	 * Identifier from the XML feed, stored in the "id" column. It is kept apart from itemId, which
	 * holds the database row's "_id".
	 */
	@Element(required = false)
	int id;

	@Element(name = "name", required = false)
	String name;

	@Element(name = "email", required = false)
	String email;

	@Element(name = "occupation_de", required = false)
	String occupationDe;

	@Element(name = "occupation", required = false)
	String occupationEn;

	@Element(name = "occupation_fr", required = false)
	String occupationFr;

	@Element(name = "occupation_it", required = false)
	String occupationIt;

	@Element(name = "occupation_es", required = false)
	String occupationEs;

	@Element(name = "occupation_ru", required = false)
	String occupationRu;

	/**
	 * Not annotated, so the XML never fills it. It is set only from the "occupation" column or by
	 * setOccupation.
	 */
	private String occupation;

	@Element(name = "cityId", required = false)
	int cityId;

	private long itemId;

	@Element(name = "thumb_small", required = false)
	String thumbSmall;

	@Element(name = "thumb_big", required = false)
	String thumbBig;

	@Element(name = "description_de", required = false)
	String descriptionDe;

	@Element(name = "description_en", required = false)
	String descriptionEn;

	@Element(name = "description_fr", required = false)
	String descriptionFr;

	@Element(name = "description_es", required = false)
	String descriptionEs;

	@Element(name = "description_it", required = false)
	String descriptionIt;


	@Element(name = "description_ru", required = false)
	String descriptionRu;

	/**
	 * Like occupation, this is filled only from the "description" column or the setter, never from
	 * the XML.
	 */
	private String description;

	@ElementList(name = "hobbies", required = false)
	private List<Hobby> hobbyObjects;

	@ElementList(name = "souvenirs", required = false)
	private List<Souvenir> souvenirObjects;

	/**
	 * Starts as an empty list, so an absent XML element or an empty database column still joins to
	 * "" rather than failing.
	 */
	@ElementList(entry = "hobbyRefId", inline = false, name = "hobbyRefIds", required = false)
	List<String> hobbyIDs = new ArrayList<String>();

	@ElementList(entry = "souvenirRefId", inline = false, name = "souvenirRefIds", required = false)
	List<String> souvenirIDs = new ArrayList<String>();


	@ElementList(entry = "highlightRefId", name = "highlightRefIds", required = false)
	List<String> highlightIDs = new ArrayList<String>();

	@ElementList(name = "goodToKnows", required = false)
	private List<GoodToKnow> goodToKnows ;

	@ElementList(name = "goodToKnowsRefIds", required = false)
	List<String> goodToKnowIDs = new ArrayList<String> ();

	@ElementList(name = "transportMaps", required = false)
	private List<TransportMap> transportMaps;

	@ElementList(name = "transportMapsRefIds", required = false)
	List<String> transportMapIDs = new ArrayList<String> ();

	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/" + "cityManagers");
	}

	public static Uri getContentUriByCityManagerId(Context context, int cityManagerID) {
		// Appends the id as one more path segment, for example id 5 gives .../cityManagers/5.
		Uri uri = getContentUri(context).buildUpon()
				.appendPath(String.valueOf(cityManagerID))
				.build();
		return uri;
	}

	public CityManager() { };

	/**
	 * Only columns present in the cursor are copied, so a narrow projection leaves the other
	 * fields at their defaults. Unknown column names are ignored. The cursor must already be on
	 * the row to read; the position is not moved here.
	 */
	public CityManager (Cursor c) {
		if (c != null) {
			int colsNum = c.getColumnCount();
			if (colsNum > 0) {
				for (int col = 0; col < colsNum; col++) {
					String colName = c.getColumnName(col);
					// This check sits outside the else-if chain below, so "_id" is matched on its
					// own and the chain still runs for the same column.
					if (colName.equals("_id"))
						this.setItemId(c.getLong(col));
					if (colName.equals("id")) {
						this.setId(c.getInt(col));
					} else if (colName.equals("name")) {
						this.setName(c.getString(col));
					} else if (colName.equals("description")) {
						this.setDescription(c.getString(col));
					} else if (colName.equals("email")) {
						this.setEmail(c.getString(col));
					} else if (colName.equals("occupation")) {
						this.setOccupation(c.getString(col));
					} else if (colName.equals("cityId")) {
						this.setCityId(c.getInt(col));
					} else if (colName.equals("thumb_small")) {
						this.setThumbSmall(c.getString(col));
					} else if (colName.equals("thumb_big")) {
						this.setThumbBig(c.getString(col));
					} else if (colName.equals("hobbies")) {
						this.setHobbiesFromFB(c.getString(col));
					} else if (colName.equals("souvenirs")) {
						this.setSouvenirsFromFB(c.getString(col));
					} else if (colName.equals("highlights")) {
						this.setHighlightsFromFB(c.getString(col));
					} else if (colName.equals("good_to_knows")) {
						this.setGoodToKnowsFromFB(c.getString(col));
					} else if (colName.equals("transport_maps")) {
						this.setTransportMapsFromFB(c.getString(col));
					}
				}
			}
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	/**
	 * Compares the locale string case-insensitively with each localization's toString(). Any
	 * locale other than DE, FR, IT, ES or RU, English included, falls through to the "occupation"
	 * element. The result is null when that language's element was absent.
	 */
	public String getOccupationByCurrentLocale(Context context) {
		String currentLocale = Utils.getCurrentLocaleStr(context);
		if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
			return this.occupationDe;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
			return this.occupationFr;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
			return this.occupationIt;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
			return this.occupationEs;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
			return this.occupationRu;
		}
		return this.occupationEn;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long cityManagerEntryID) {
		this.itemId = cityManagerEntryID;
	}

	public String getThumbSmall() {
		return thumbSmall;
	}

	public void setThumbSmall(String thumbSmall) {
		this.thumbSmall = thumbSmall;
	}

	public String getThumbBig() {
		return thumbBig;
	}

	public void setThumbBig(String thumbBig) {
		this.thumbBig = thumbBig;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Uses the same locale choice as getOccupationByCurrentLocale, with "description_en" as the
	 * fallback.
	 */
	public String getDescriptionByCurrentLocale(Context context) {
		String currentLocale = Utils.getCurrentLocaleStr(context);
		if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
			return this.descriptionDe;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
			return this.descriptionFr;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
			return this.descriptionIt;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
			return this.descriptionEs;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
			return this.descriptionRu;
		}
		return this.descriptionEn;
	}

	public List<String> getHobbies() {
		return hobbyIDs;
	}

	public void setHobbies(List<String> hobbies) {
		this.hobbyIDs = hobbies;
	}

	public List<String> getSouvenirs() {
		return souvenirIDs;
	}

	public void setSouvenirs(List<String> souvenirs) {
		this.souvenirIDs = souvenirs;
	}

	public List<String> getHighlights() {
		return highlightIDs;
	}

	public void setHighlights(List<String> highlights) {
		this.highlightIDs = highlights;
	}

	public List<Hobby> getHobbyObjects() {
		return hobbyObjects;
	}

	public void setHobbyObjects(List<Hobby> hobbyObjects) {
		this.hobbyObjects = hobbyObjects;
	}

	public List<Souvenir> getSouvenirObjects() {
		return souvenirObjects;
	}

	public void setSouvenirObjects(List<Souvenir> souvenirObjects) {
		this.souvenirObjects = souvenirObjects;
	}

	public List<String> getGoodToKnowsIDs() {
		return goodToKnowIDs;
	}

	public void setGoodToKnowIDs(List<String> goodToKnowIDs) {
		this.goodToKnowIDs = goodToKnowIDs;
	}

	public List<GoodToKnow> getGoodToKnowObjects() {
		return goodToKnows;
	}

	public List<String> getTransportMapIDs() {
		return transportMapIDs;
	}

	/**
	 * Sorts the field in place and returns that same list, so later calls to getTransportMapIDs
	 * also see the sorted order. The comparison is by string, so "10" comes before "9". A pair
	 * with a null counts as equal.
	 */
	public List<String> getSortedTransportMapIDs() {
		if (transportMapIDs != null) {
			Collections.sort(transportMapIDs, new Comparator<String>() {
				public int compare(String item1, String item2) {
					if ((item1 != null) && (item2 != null)) return item1.compareTo(item2);
					return 0;
				}
			});
		}
		return transportMapIDs;
	}

	public void setTransportMapIDs(List<String> transportMapIDs) {
		this.transportMapIDs = transportMapIDs;
	}

	public List<TransportMap> getTransportMapObjects() {
		return transportMaps;
	}

	/**
	 * Any exception is logged and swallowed, including one from a null cursor. The caller then
	 * gets the instances built so far, possibly an empty list, never null.
	 */
	public static List<CityManager> getAll(Context context, Uri contentUri, String... projection){
		List<CityManager> cityManagers = new ArrayList<CityManager>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(contentUri, projection, null, null, null);
			if (c.moveToFirst()) {
				do {
					cityManagers.add(new CityManager(c));
				} while(c.moveToNext());
			}
		} catch(Exception e) {
			Utils.doLogException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return cityManagers;  
	}

	/**
	 * Returns only the first row that the URI matches, or null when there is none or the query
	 * fails.
	 */
	public static CityManager get(Context context, Uri contentUri, String... projection){
		return getGeneric(context, contentUri, null, null, projection);
	}

	/**
	 * Selects by the cityId saved in shared preferences. When several rows share that cityId, the
	 * first row returned wins.
	 */
	public static CityManager getCurrentCityManager(Context context, String... projection) {
		String[] args = new String[] {
				String.valueOf(PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "selected.city.id"))
		};
		String selection = "cityId= ?";
		return getGeneric(context, getContentUri(context), selection, args, projection);
	}

	/**
	 * A null selection and null args query everything the URI addresses. The finally block closes
	 * the cursor even when building the instance throws.
	 */
	private static CityManager getGeneric(Context context, Uri contentUri, String selection, String[] args, String... projection){
		CityManager cityManager = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(contentUri, projection, selection, args, null);
			if (c.moveToFirst()) {
				cityManager = new CityManager(c);
			}
		} catch(Exception e) {
			Utils.doLogException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return cityManager;  
	}

	/**
	 * Description and occupation are resolved for the locale at the time of the call. The stored
	 * row therefore keeps a single language, not the plain description and occupation fields. Each
	 * id list is written as one comma-joined string.
	 */
	public ContentValues getContentValues(Context context) {
		ContentValues values = new ContentValues();
		values.put("_id", getItemId());
		values.put("id", getId());
		values.put("name", getName());
		values.put("description", getDescriptionByCurrentLocale(context));
		values.put("email", getEmail());
		values.put("occupation", getOccupationByCurrentLocale(context));
		values.put("cityId", getCityId());
		values.put("thumb_small", getThumbSmall());
		values.put("thumb_big", getThumbBig());
		values.put("hobbies", getHobbiesForDB());
		values.put("souvenirs", getSouvenirsForDB());
		values.put("highlights", getHighlightsForDB());
		values.put("good_to_knows", getGoodToKnowsForDB());
		values.put("transport_maps", getTransportMapsForDB());
		return values;
	}

	/**
	 * Builds the full set and then drops the named keys. For example, passing "_id" leaves the row
	 * id out of the values.
	 */
	public ContentValues getContentValuesExcept(Context context, String...fields) {
		ContentValues allValues = getContentValues(context);
		for (String field : fields) {
			allValues.remove(field);
		}
		return allValues;
	}

	// ID lists are stored in the database as comma-separated strings
	private String getHobbiesForDB() {
		// For example, ["3","7"] becomes "3,7" and an empty list becomes "".
		return TextUtils.join(",", hobbyIDs);
	}

	private void setHobbiesFromFB(String hobbyIDsProperty) {
		// An empty or null column keeps the current list unchanged, which is the empty default for
		// a freshly built instance.
		if (TextUtils.isEmpty(hobbyIDsProperty)) return;
		String[] hobbyList = hobbyIDsProperty.split(",");
		// Arrays.asList returns a fixed-size list backed by the array. Adding to or removing from
		// this list later throws UnsupportedOperationException.
		hobbyIDs = Arrays.asList(hobbyList);
	}

	private String getSouvenirsForDB() {
		return TextUtils.join(",", souvenirIDs);
	}

	private void setSouvenirsFromFB(String souvenirIDsProperty) {
		if (TextUtils.isEmpty(souvenirIDsProperty)) return;
		String[] souvenirList = souvenirIDsProperty.split(",");
		souvenirIDs = Arrays.asList(souvenirList);
	}

	private String getHighlightsForDB() {
		return TextUtils.join(",", highlightIDs);
	}

	private void setHighlightsFromFB(String highlightsIDsProperty) {
		if (TextUtils.isEmpty(highlightsIDsProperty)) return;
		String[] highlightsList = highlightsIDsProperty.split(",");
		highlightIDs = Arrays.asList(highlightsList);
	}

	private String getGoodToKnowsForDB() {
		return TextUtils.join(",", goodToKnowIDs);
	}

	private void setGoodToKnowsFromFB(String goodToKnowProperty) {
		if (TextUtils.isEmpty(goodToKnowProperty)) return;
		String[] goodToKnowList = goodToKnowProperty.split(",");
		goodToKnowIDs = Arrays.asList(goodToKnowList);
	}

	private String getTransportMapsForDB() {
		return TextUtils.join(",", transportMapIDs);
	}

	private void setTransportMapsFromFB(String transportMapsProperty) {
		if (TextUtils.isEmpty(transportMapsProperty)) return;
		String[] transportMapsList = transportMapsProperty.split(",");
		transportMapIDs = Arrays.asList(transportMapsList);
	}

	/**
	 * Looks up each stored highlight id through HItem, keeping the stored order and skipping ids
	 * that find no highlight. Integer.valueOf throws NumberFormatException for an id that is not
	 * numeric, and that exception is not caught here.
	 */
	public List<HItem> getHighlights(Context context) {
		List<HItem> itemList = new ArrayList<HItem>();
		List<String> highlights = this.getHighlights();
		for (String highlightID : highlights) {
			HItem highlight = HItem.getHighlightById(context, Integer.valueOf(highlightID), HItem.PROJECTION_HIGHLIGHT_DETAILS);
			if (highlight != null)
				itemList.add(highlight);
		}
		return itemList;
	}
}

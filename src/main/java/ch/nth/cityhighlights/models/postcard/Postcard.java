package ch.nth.cityhighlights.models.postcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One record type serves XML parsing, cursor reading and ContentValues writing, so the XML names,
 * Java fields and column names must be kept in step by hand.
 */
@Root(name = "postcard", strict = false)
public class Postcard implements Serializable, DatabaseContract.PostcardEntry {

	private static final long serialVersionUID = 5384088640047319884L;

	/**
	 * Unqualified names; getQualifiedColumnsForList prefixes them with "postcards." for queries
	 * that join other tables.
	 */
	private static final String[] PROJECTION_POSTCARDS_LIST = new String[] {
			"_id", "id", "postcard_thumb", "content", "postcard_id", "position" };

	public static final String[] PROJECTION_POSTCARD_DETAILS = new String[] {
			"id", "layout", "postcard_id", "content", "address", "city_id", "country",
			"layout_type", "weather_type", "mood_type", "postcard_thumb", "position",
			"first_name", "last_name", "street", "zip", "postcard_city", "company",
			"origin_city", "origin_country", "should_update", "should_delete" };

	@Attribute(name = "id", required = false)
	private int id;

	@Attribute(name = "layout", required = false)
	private String layout;

	@Element(name = "postcardId", required = false)
	private String postcardId;

	@Element(name = "text", required = false)
	private String text;

	@Element(name = "address", required = false)
	private String address;

	@Element(name = "cityId", required = false)
	private int cityId;

	@Element(name = "country", required = false)
	private String country;

	@Element(name = "layoutType", required = false)
	private int layoutType;

	@Element(name = "weatherType", required = false)
	private int weatherType;

	@Element(name = "moodType", required = false)
	private int moodType;

	@Element(name = "postcardThumb", required = false)
	private String postcardThumb;

	@Element(name = "order", required = false)
	private int order;

	@Element(name = "originCity", required = false)
	private String originCity;

	@Element(name = "originCountry", required = false)
	private String originCountry;

	@ElementList(name = "photos", required = false)
	private List<PostcardPhoto> photos = new ArrayList<PostcardPhoto>();

	@Element(name = "firstName", required = false)
	private String firstName;

	@Element(name = "lastName", required = false)
	private String lastName;

	@Element(name = "street", required = false)
	private String street;

	@Element(name = "zip", required = false)
	private String zip;

	@Element(name = "postcardCity", required = false)
	private String postcardCity;

	@Element(name = "company", required = false)
	private String company;

	/**
	 * These flags travel as booleans here but are stored as 1/0 in the should_update and
	 * should_delete columns.
	 */
	@Element(required = false)
	private boolean mustUpdate;

	@Element(required = false)
	private boolean mustDelete;

	// Database ----------------------------------------------------

	// Database fields
	private long itemId;

	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/postcards");
	}

	public static Uri getContentUriForPostcardId(Context context, String postcardId) {
		return getContentUri(context).buildUpon().appendPath(postcardId).build();
	}

	public static Uri getContentUriByCityId(Context context, int cityId) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context))
				.buildUpon().appendPath("city_postcards")
				.appendPath(String.valueOf(cityId))
				.build();
	}

	/**
	 * Returns the same input string appending the table name and a dot as a prefix
	 */
	public static String addTablePrefix(String field) {
		// For example, "position" becomes "postcards.position".
		return "postcards" + "." + field;
	}

	public static String[] getQualifiedColumnsForList() {
		String[] qualifiedList = new String[PROJECTION_POSTCARDS_LIST.length];
		for (int i = 0; i < PROJECTION_POSTCARDS_LIST.length; i++) {
			qualifiedList[i] = addTablePrefix(PROJECTION_POSTCARDS_LIST[i]);
		}
		return qualifiedList;
	}

	public Postcard() {

	}

	/**
	 * Fills only the fields whose columns the cursor carries, so a narrow projection leaves the
	 * rest at defaults; a null cursor yields an empty Postcard. Photos are not loaded here.
	 */
	public Postcard(Cursor cursor) {
		if (cursor != null) {
			int columnsNameLength = cursor.getColumnCount();
			if (columnsNameLength > 0) {
				for (int i = 0; i < columnsNameLength; i++) {
					String columnName = cursor.getColumnName(i);
					if (columnName.equals("_id")) {
						setItemId(cursor.getInt(i));
					} else if (columnName.equals("id")) {
						setId(cursor.getInt(i));
					} else if (columnName.equals("layout")) {
						setLayout(cursor.getString(i));
					} else if (columnName.equals("postcard_id")) {
						setPostcardId(cursor.getString(i));
					} else if (columnName.equals("content")) {
						setText(cursor.getString(i));
					} else if (columnName.equals("address")) {
						setAddress(cursor.getString(i));
					} else if (columnName.equals("city_id")) {
						setCityId(cursor.getInt(i));
					} else if (columnName.equals("country")) {
						setCountry(cursor.getString(i));
					} else if (columnName.equals("layout_type")) {
						setLayoutType(cursor.getInt(i));
					} else if (columnName.equals("weather_type")) {
						setWeatherType(cursor.getInt(i));
					} else if (columnName.equals("mood_type")) {
						setMoodType(cursor.getInt(i));
					} else if (columnName.equals("postcard_thumb")) {
						setPostcardThumb(cursor.getString(i));
					} else if (columnName.equals("position")) {
						setOrder(cursor.getInt(i));
					} else if (columnName.equals("first_name")) {
						setFirstName(cursor.getString(i));
					} else if (columnName.equals("last_name")) {
						setLastName(cursor.getString(i));
					} else if (columnName.equals("street")) {
						setStreet(cursor.getString(i));
					} else if (columnName.equals("zip")) {
						setZip(cursor.getString(i));
					} else if (columnName.equals("postcard_city")) {
						setPostcardCity(cursor.getString(i));
					} else if (columnName.equals("should_update")) {
						// Any stored value other than 1 reads as false.
						setMustUpdate(cursor.getInt(i) == 1);
					} else if (columnName.equals("should_delete")) {
						setMustDelete(cursor.getInt(i) == 1);
					} else if (columnName.equals("company")) {
						setCompany(cursor.getString(i));
					} else if (columnName.equals("origin_city")) {
						setOriginCity(cursor.getString(i));
					} else if (columnName.equals("origin_country")) {
						setOriginCountry(cursor.getString(i));
					}
				}
			}
		}
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getPostcardId() {
		return postcardId;
	}

	public void setPostcardId(String postcardId) {
		this.postcardId = postcardId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPostcardCity() {
		return postcardCity;
	}

	public void setPostcardCity(String postcardCity) {
		this.postcardCity = postcardCity;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}

	public int getWeatherType() {
		return weatherType;
	}

	public void setWeatherType(int weatherType) {
		this.weatherType = weatherType;
	}

	public String getPostcardThumb() {
		return postcardThumb;
	}

	public void setPostcardThumb(String postcardThumb) {
		this.postcardThumb = postcardThumb;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<PostcardPhoto> getPhotos() {
		return photos;
	}

	public void setPhotos(List<PostcardPhoto> photos) {
		this.photos = photos;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public int getMoodType() {
		return moodType;
	}

	public void setMoodType(int moodType) {
		this.moodType = moodType;
	}

	public boolean isMustDelete() {
		return mustDelete;
	}

	public void setMustDelete(boolean mustDelete) {
		this.mustDelete = mustDelete;
	}

	public boolean isMustUpdate() {
		return mustUpdate;
	}

	public void setMustUpdate(boolean mustUpdate) {
		this.mustUpdate = mustUpdate;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getOriginCity() {
		return originCity;
	}

	public void setOriginCity(String originCity) {
		this.originCity = originCity;
	}

	public String getOriginCountry() {
		return originCountry;
	}

	public void setOriginCountry(String originCountry) {
		this.originCountry = originCountry;
	}

	// Extras ------------------------------------------------------------------

	public PostcardPhoto getPhotoAtPosition(int photoPosition) {
		for (PostcardPhoto photo : photos) {
			if (photo.getOrder() == photoPosition) {
				return photo;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		for (PostcardPhoto p : photos) {
			strBuilder.append("<").append(p.getId()).append(",")
					.append(p.getImage()).append(",").append(p.getOrder())
					.append(">, ");
		}
		return "id=" + id + "; " + "layout=" + layout + "; " + "postcardId="
				+ postcardId + "; " + "text=" + text + "; " + "address="
				+ address + "; " + "cityId=" + cityId + "; " + "country="
				+ country + "; " + "layoutType=" + layoutType + "; "
				+ "moodType=" + moodType + "; " + "weatherType=" + weatherType
				+ "; " + "postcardThumb=" + postcardThumb + "; " + "order="
				+ order + "; " + "firstName=" + firstName + "; " + "lastName="
				+ lastName + "; " + "street=" + street + "; " + "zip=" + zip
				+ "; " + "postcardCity=" + postcardCity + "; " + "pictures="
				+ strBuilder.toString() + "; ";
	}

	/**
	 * Includes "_id" from itemId, so callers inserting a new row strip it with
	 * getContentValuesExcept to avoid sending 0 as the key.
	 */
	public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", getItemId());
        values.put("id", getId());
        values.put("layout", getLayout());
        values.put("postcard_id", getPostcardId());
        values.put("content", getText());
        values.put("address", getAddress());
        values.put("city_id", getCityId());
        values.put("country", getCountry());
        values.put("layout_type", getLayoutType());
        values.put("weather_type", getWeatherType());
        values.put("mood_type", getMoodType());
        values.put("postcard_thumb", getPostcardThumb());
        values.put("position", getOrder());
		values.put("first_name", getFirstName());
		values.put("last_name", getLastName());
		values.put("street", getStreet());
		values.put("zip", getZip());
		values.put("postcard_city", getPostcardCity());
		values.put("company", getCompany());
		values.put("origin_city", getOriginCity());
		values.put("origin_country", getOriginCountry());
		// Stored as int 1/0 to match the cursor read, which treats only 1 as true.
		values.put("should_update", isMustUpdate() ? 1 : 0);
		values.put("should_delete", isMustDelete() ? 1 : 0);
        return values;
    }

	/**
	 * Gets all the postcards that match the specified postcard query Uri.
	 *
	 * @param context    The context to be used.
	 * @param postcards  The Uri that corresponds to a postcard query.
	 * @param projection The database columns to return.
	 * @return A collection of Postcard objects.
	 */
	public static List<Postcard> getAll(Context context, Uri postcards, String... projection) {
		return getGenericList(context, postcards, null, null, projection);
	}

	/**
	 * Gets a list of postcards filtered by the SHOULD_DELETE flag. If shouldBeDeleted is true,
	 * the postcards with SHOULD_DELETE set to 0 are returned, otherwise those with the flag set to 1.
	 *
	 * @param context         The context to be used.
	 * @param postcards       The URI that points to a postcard collection.
	 * @param shouldBeDeleted Selects which flag value to look for, as described above.
	 * @param projection      The database columns to return.
	 * @return A list of Postcard objects that satisfy the conditions being looked for.
	 */
	public static List<Postcard> getPostcardsWithStatus(Context context, Uri postcards, boolean shouldBeDeleted, String... projection) {
		// Qualified with the table name so the filter stays unambiguous if the Uri resolves to a
		// joined query.
		String whereClause = "postcards.should_delete = ?";
		String[] whereParams = new String[] {
				shouldBeDeleted ? "0" : "1"
		};
		return getGenericList(context, postcards, whereClause, whereParams, projection);
	}

	/**
	 * Gets a list of postcards by a specified criteria. If the criteria and arguments are
	 * null, this function will get all the postcard from the specified query.
	 *
	 * @param context       The context to be used.
	 * @param postcards     The Uri referred to the querying.
	 * @param criteria      A String object that corresponds to the criteria to look for specific postcards.
	 * @param criteriaParam The parameter to look for within the criteria, if required.
	 * @param projection    The database columns to return.
	 * @return A collection of Postcard objects.
	 */
	private static List<Postcard> getGenericList(Context context, Uri postcards,
	                                             String criteria,
	                                             String[] criteriaParam,
	                                             String... projection) {

		List<Postcard> result = new ArrayList<Postcard>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(postcards,
					projection, criteria,
					criteriaParam, null);
			// A null cursor throws here and is caught below, so the caller gets an empty list
			// rather than an exception.
			if (cursor.moveToFirst()) {
				do {
					// Each row issues a separate photo query keyed by postcard_id, so the
					// projection must include postcard_id or photos are looked up with null.
					Postcard postcard = new Postcard(cursor);
					// process the postcard photos and add the result to the list
					postcard.setPhotos(PostcardPhoto.getAll(context,
							PostcardPhoto.getPhotoWithPostcardIdUri(context,
									postcard.getPostcardId()), PostcardPhoto.PROJECTION_POSTCARD_DETAILS));
					result.add(postcard);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure, including one partway through, is only logged; the list returned holds
			// the postcards read so far.
			Utils.doLogException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns Postcard object after making query to database
	 *
	 * @param context    The context to be used
	 * @param uri        The Uri to query.
	 * @param projection The database columns to return.
	 * @return a object of Postcard or null.
	 */
	public static Postcard get(Context context, Uri uri, String... projection) {
		Cursor cursor = null;
		Postcard result = null;
		try {
			cursor = context.getContentResolver().query(uri,
					projection,
					null,
					null, null);
			// Only the first row is used; with no rows, or on an error, null is returned.
			if (cursor.moveToFirst()) {
				result = new Postcard(cursor);
				Uri postcardPhotosUri = PostcardPhoto.getPhotoWithPostcardIdUri(context, result.getPostcardId());
				List<PostcardPhoto> postcardPhotos = PostcardPhoto.getAll
						(context, postcardPhotosUri, PostcardPhoto.PROJECTION_POSTCARD_DETAILS);
				result.setPhotos(postcardPhotos);
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Gets the content values of the postcard without the given columns.
	 *
	 * @return The content values of the current postcard.
	 */
	public ContentValues getContentValuesExcept(String... columnsToExclude) {
		ContentValues cv = getContentValues();
		// Removing a key that is absent leaves the values unchanged.
		for (String columnToExclude : columnsToExclude) {
			cv.remove(columnToExclude);
		}
		return cv;
	}

	/**
	 * Marks a specific postcard as safe or to delete.
	 *
	 * @param context   The context to be used.
	 * @param postcardId The postcard ID of the postcard to set as safe or to delete.
	 * @param shouldDelete The value for the SHOULD_DELETE flag. The flag will be set to 0 if the parameter is set to false, otherwise will be set to 1.
	 * @return A boolean value that indicates if the operation was successful.
	 */
	public static boolean setPostcardDelete(Context context, String postcardId, boolean shouldDelete) {
		ContentValues postcardContentValues = new ContentValues();
		// Written as a string "1"/"0" while getContentValues writes ints.
		postcardContentValues.put("should_delete", shouldDelete ? "1" : "0");
		return genericPostcardValuesSetter(context, postcardId, postcardContentValues);
	}

	/**
	 * Marks a specific postcard as safe to update or to be updated by specifying the SHOULD_UPDATE flag.
	 *
	 * @param context   The context to be used.
	 * @param postcardId The postcard ID of the postcard to mark.
	 * @param shouldUpdate The value for the SHOULD_UPDATE flag. If set to false, the flag value will be 0, otherwise it will be 1.
	 * @return A boolean value that indicates if the operation was successful.
	 */
	public static boolean setPostcardUpdate(Context context, String postcardId, boolean shouldUpdate) {
		ContentValues postcardContentValues = new ContentValues();
		postcardContentValues.put("should_update", shouldUpdate ? "1" : "0");
		return genericPostcardValuesSetter(context, postcardId, postcardContentValues);
	}

	/**
	 * Updates the postcard order to the new position marking it at the same
	 * time as to be updated.
	 *
	 * @param context           The context to be used.
	 * @param postcardId        The postcard ID of the postcard to update it index position.
	 * @param newOrderNumber    The new position index for the postcard object.
	 * @return A boolean value that indicates if the operation was successful.
	 */
	public static boolean updatePostcardOrder(Context context, String postcardId, int newOrderNumber) {
		ContentValues cv = new ContentValues();
		// A position change also sets should_update so the change is picked up by
		// getAllByUpdateDelete.
		cv.put("position", newOrderNumber);
		cv.put("should_update", String.valueOf(1));
		return genericPostcardValuesSetter(context, postcardId, cv);
	}

	/**
	 * Sets the postcard content values depending the passed ContentValues.
	 *
	 * @param context   The context to be used.
	 * @param postcardId The postcard ID of the postcard to modify.
	 * @param postcardValues The ContentValued containing the new values of the specified post-card.
	 * @return A boolean value that indicates if the operation was successful.
	 */
	private static boolean genericPostcardValuesSetter(Context context, String postcardId,
	                                                   ContentValues postcardValues) {
		// Matches by postcard_id through the Uri path; returns false when no row has that id.
		int rowsUpdated = context.getContentResolver().update(
				getContentUriForPostcardId(context, postcardId),
				postcardValues, null, null);

		return rowsUpdated > 0;
	}

	public static void insertNewPostcard(Context context, Postcard postcard) {
		// "_id" is left out so the row gets a new key on insert.
		ContentValues mainPostcardValues = postcard.getContentValuesExcept("_id");
		ContentResolver resolver = context.getContentResolver();
		// Set after building the values so a new postcard is always flagged for update, whatever
		// mustUpdate holds.
		mainPostcardValues.put("should_update", "1");
		resolver.insert(getContentUri(context),
				mainPostcardValues);

		List<ContentValues> insertableValueList = new ArrayList<ContentValues>();
		for (PostcardPhoto photo : postcard.getPhotos()) {
			// Each photo is tied to the parent by postcard_id, overwriting whatever it held; this
			// also changes the caller's photo objects.
			photo.setPostcardId(postcard.getPostcardId());
			insertableValueList.add(photo.getContentValuesExcept("_id"));
		}

		// bulkInsert is skipped when the postcard has no photos.
		if (!insertableValueList.isEmpty()) {
			ContentValues[] insertableValueArray = new ContentValues[insertableValueList.size()];
			resolver.bulkInsert(PostcardPhoto.getContentUri(context), insertableValueList.toArray(insertableValueArray));
		}
	}

	/**
	 * Updates the specified post-card into the Postcard table and also will update its photos. For this
	 * will first delete the photos and then insert them as new values.
	 *
	 * @param context   The context to be used.
	 * @param postcard   The postcard to update.
	 */
	public static void updatePostcard(Context context, Postcard postcard) {
		// Unlike insertNewPostcard, the should_update flag is taken from the object as it stands
		// rather than forced to 1.
		ContentValues mainPostcardValues = postcard.getContentValuesExcept("_id");
		ContentResolver resolver = context.getContentResolver();

		int updated = context.getContentResolver().update(
				getContentUriForPostcardId(context, postcard.getPostcardId()),
				mainPostcardValues, null, null);

		Utils.doLog(" postcard rows updated " + updated);
		// Delete the postcard photos from the current post card
		resolver.delete(PostcardPhoto.getPhotoWithPostcardIdUri(context, postcard.getPostcardId()), null, null);

		// Bulk insert the new postcard photos
		List<ContentValues> insertableValueList = new ArrayList<ContentValues>();
		for (PostcardPhoto photo : postcard.getPhotos()) {
			photo.setPostcardId(postcard.getPostcardId());
			insertableValueList.add(photo.getContentValuesExcept("_id"));
		}

		if (!insertableValueList.isEmpty()) {
			ContentValues[] insertableValueArray = new ContentValues[insertableValueList.size()];
			resolver.bulkInsert(PostcardPhoto.getContentUri(context), insertableValueList.toArray(insertableValueArray));
		}
	}

	/**
	 * Deletes the given post-card.
	 *
	 * @param context   The context to be used.
	 * @param postcard   The postcard object to delete.
	 * @return A boolean value that indicates if the operation was successful.
	 */
	public static boolean deletePostcard(Context context, Postcard postcard) {
		// Only the postcard row is deleted through this Uri; photos are not deleted in this
		// method.
		int postcardsDeleted = context.getContentResolver().delete(
				getContentUriForPostcardId(context, postcard.getPostcardId()),
				null, null);

		return postcardsDeleted > 0;
	}

	/**
	 * Gets the post-cards that are marked to be updated or deleted.
	 *
	 * @param context   The context to be used.
	 * @param projection The database columns to return.
	 * @return a list of Postcard object.
	 */
	public static List<Postcard> getAllByUpdateDelete(Context context, String... projection) {
		// Selects rows flagged for either update or deletion.
		String whereCondition = "postcards.should_update = ? OR postcards.should_delete = ?";
		String[] whereConditionValues = new String[] { "1", "1" };

		return getGenericList(context, getContentUri(context), whereCondition, whereConditionValues, projection);
	}

}

package ch.nth.cityhighlights.models.highlight.travellingtypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets XML parsing skip elements that have no matching field.
 */
@Root(strict = false)
public class TravellingType implements DatabaseContract.TravelTypeEntry {

	/**
	 * Projection with all columns
	 */
	public static final String[] PROJECTION_ALL_DATA = new String[] { "id",
			"travelling_id", "name", "hidden", "selected", "coupon_selected",
			"parent_id" };

	/**
	 * Command to get the Base URL from the Application Context
	 * 
	 * @param context
	 *            application context
	 * @return the Uri base path
	 */
	public static Uri getContentUri(Context context) {
		return Uri.parse("content://"
				+ DataContentProvider.getAuthority(context) + "/travel_type");
	}

	/**
	 * Command to get the Entry URL from the Application Context and the given
	 * id
	 * 
	 * @param context
	 *            application context
	 * @param id
	 *            the id of the specific element
	 * @return the Uri path
	 */
	public static Uri getContentUriById(Context context, int id) {
		return getContentUri(context).buildUpon().appendPath(String.valueOf(id))
				.build();
	}

	@Attribute(required = false, name = "id")
	private int id;

	@Element(required = false, name = "travellingId")
	private int travellingId;

	@Element(required = false, name = "travellingName")
	private String travellingName;

	@Element(required = false, name = "hidden")
	private boolean hidden;

	/**
	 * Row key of the local table, separate from the server id.
	 */
	private long itemId;

	private boolean selected;

	private int parentId;

	/**
	 * No name is given, so the XML element name is taken from the field name "isCouponSelected".
	 */
	@Element(required = false)
	private boolean isCouponSelected;

	/**
	 * Empty class constructor
	 */
	public TravellingType() {
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the travellingId
	 */
	public int getTravellingId() {
		return travellingId;
	}

	/**
	 * @param travellingId
	 *            the travellingId to set
	 */
	public void setTravellingId(int travellingId) {
		this.travellingId = travellingId;
	}

	/**
	 * @return the travellingName
	 */
	public String getTravellingName() {
		return travellingName;
	}

	/**
	 * @param travellingName
	 *            the travellingName to set
	 */
	public void setTravellingName(String travellingName) {
		this.travellingName = travellingName;
	}

	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * @param hidden
	 *            the hidden value setted
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return the itemId
	 */
	public long getItemId() {
		return itemId;
	}

	/**
	 * @param itemId
	 *            the itemId to set
	 */
	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return the parent id
	 */
	public int getParentId() {
		return parentId;
	}

	/**
	 * @param parentId
	 *            the parent id to set
	 */
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * @return the couponSelected
	 */
	public boolean isCouponSelected() {
		return isCouponSelected;
	}

	/**
	 * @param isCouponSelected
	 *            the couponSelected to set
	 */
	public void setCouponSelected(boolean isCouponSelected) {
		this.isCouponSelected = isCouponSelected;
	}

	/**
	 * Called to loads the data from internal database.
	 * 
	 * @param cursor
	 *            internal database
	 */
	public TravellingType(Cursor cursor) {

		// A null cursor leaves every field at its default.
		if (cursor != null) {

			int count = cursor.getColumnCount();
			if (count > 0) {

				for (int i = 0; i < count; i++) {

					String column = cursor.getColumnName(i);

					if (column.equals("_id"))
						this.setItemId(cursor.getInt(i));
					else if (column.equals("id"))
						this.setId(cursor.getInt(i));
					else if (column.equals("travelling_id"))
						this.setTravellingId(cursor.getInt(i));
					else if (column.equals("name"))
						this.setTravellingName(cursor.getString(i));
					else if (column.equals("hidden")) {
						// The database stores booleans as integers, and only 1 reads as true. Any
						// other value, including 2, reads as false.
						int test = cursor.getInt(i);
						this.setHidden((test == 1) ? true : false);
					} else if (column.equals("selected")) {
						int test = cursor.getInt(i);
						this.setSelected((test == 1) ? true
								: false);
					} else if (column.equals("coupon_selected")) {
						int test = cursor.getInt(i);
						this.setCouponSelected((test == 1) ? true
								: false);
					} else if (column.equals("parent_id"))
						this.setParentId(cursor.getInt(i));
				}
			}
		}
	}

	/**
	 * Get all available columns in the class and put all the class properties
	 * in a map
	 * 
	 * @return all the values of the internal properties
	 */
	public ContentValues getContentValues() {

		final ContentValues values = new ContentValues();

		// "_id" is always written, 0 when unset. Exclude it with getContentValuesExcept when the
		// database should assign the key.
		values.put("_id", this.getItemId());
		values.put("id", this.getId());
		values.put("travelling_id", this.getTravellingId());
		values.put("name", this.getTravellingName());
		// Booleans are written as 1 or 0 so they read back correctly through the cursor
		// constructor.
		values.put("hidden", this.isHidden() ? 1 : 0);
		values.put("selected", this.isSelected() ? 1
				: 0);
		values.put("coupon_selected",
				this.isCouponSelected() ? 1 : 0);
		values.put("parent_id", this.getParentId());

		return values;

	}

	/**
	 * Get all available columns in the class and put all the class properties
	 * in a map, execept the input column names
	 * 
	 * @return all the values of the internal properties
	 */
	public ContentValues getContentValuesExcept(String... fields) {
		// Removes each named column. Names that are not present are ignored.
		ContentValues values = getContentValues();
		String[] exceptions = fields;
		for (String field : exceptions) {
			values.remove(field);
		}
		return values;
	}

	/**
	 * getAll method, return a list of all the existing items in the database
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param projection
	 *            which columns to return in the query.
	 * 
	 * @return the list of travelling types with all their info
	 */
	public static List<TravellingType> getAll(final Context context,
			String... projection) {

		Uri baseUri = getContentUri(context);

		return getGenericList(context, baseUri, null, null, projection);
	}

	/**
	 * Get all available columns of all unhidden types, except the given ids
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param projection
	 *            which columns to return in the query.
	 * @param ids
	 *            the ids to exclude from the full list
	 * 
	 * @return the list of travelling types with all their info
	 */
	public static List<TravellingType> getAllUnhidden(
			final Context context, Object[] ids, String... projection) {

		// The list is bound to the single placeholder as one string such as "3,5". SQL therefore
		// compares id against that text, not against each number. With an empty array the bound
		// value is "" and no numeric id is excluded.
		String whereClause = "hidden = ? AND id NOT IN (?)";

		String[] whereArgs = new String[2];
		whereArgs[0] = "0";
		whereArgs[1] = TextUtils.join(",", ids);

		Uri baseUri = getContentUri(context);

		return getGenericList(context, baseUri, whereClause, whereArgs,
				projection);
	}

	/**
	 * Get all available rows of travelling type table filtered per hidden and
	 * parent id
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param projection
	 *            which columns to return in the query.
	 * @param parentId
	 *            the parent category id
	 * 
	 * @return the list of travelling types with all their info
	 */
	public static List<TravellingType> getAllUnhiddenWithParentId(
			final Context context, int parentId, String... projection) {

		// Hidden is stored as 0/1, so "0" selects visible rows only.
		String whereClause = "hidden = ? AND parent_id = ? ";

		String[] whereArgs = new String[2];
		whereArgs[0] = "0";
		whereArgs[1] = String.valueOf(parentId);

		Uri baseUri = getContentUri(context);

		return getGenericList(context, baseUri, whereClause, whereArgs,
				projection);
	}

	/**
	 * Get all available rows of travelling type table filtered per parent id
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param projection
	 *            which columns to return in the query.
	 * @param parentId
	 *            the parent category id
	 * 
	 * @return the list of travelling types with all their info
	 */

	public static List<TravellingType> getAllByParentId(
			final Context context, int parentId, String... projection) {

		// Hidden rows are included here, unlike getAllUnhiddenWithParentId.
		String whereClause = "parent_id = ?";

		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(parentId);

		Uri baseUri = getContentUri(context);

		return getGenericList(context, baseUri, whereClause, whereArgs,
				projection);
	}

	/**
	 * getGenericList method, return a list of all the existing items in the
	 * database
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param baseUri
	 *            the base URI(DB_URI)
	 * @param selection
	 *            An optional restriction to apply to rows when querying, so it
	 *            is possible to get the right entry. Passing null will return
	 *            all rows for the given URI.
	 * @param selectionArgs
	 *            You may include ?s in selection, which will be replaced by the
	 *            values from selectionArgs, in order that they appear in the
	 *            selection. The values will be bound as Strings.
	 * @param projection
	 *            a nullable projection (list of database columns to fill in the
	 *            object)
	 * 
	 * @return the generic list of travellings types inside the custom Array
	 *         List
	 */
	private static List<TravellingType> getGenericList(
			final Context context, Uri baseUri, String selection,
			String[] selectionArgs, String... projection) {
		List<TravellingType> list = new ArrayList<TravellingType>();

		Cursor cursor = null;

		TravellingType data = null;

		try {

			// No sort order is passed, so row order is whatever the provider returns.
			cursor = context.getContentResolver().query(baseUri, projection,
					selection, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {

				do {

					data = new TravellingType(cursor);

					list.add(data);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			// Errors are logged and the rows read so far are returned. Callers never see an
			// exception.
			Utils.doLogException(e);
		} finally {
			// Closed in finally so the cursor is released on both success and failure.
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	/**
	 * Set a type as selected in the data DB
	 * 
	 * @param context
	 *            application context used to call the ContentResolver
	 * @param id
	 *            the id of the type to set as selected
	 * @param value
	 *            boolean value to set the selection
	 * @param couponSelection
	 *            true if it is called by couponselectionpage, false otherwise
	 * @return true if the setting of selected is performed correctly, false
	 *         otherwise
	 */
	public static boolean setSelected(Context context, int id, boolean value,
			boolean couponSelection) {

		ContentValues valuesToUpdate = new ContentValues();
		// Only one flag column is written, so the other selection flag stays unchanged.
		valuesToUpdate.put((couponSelection) ? "coupon_selected" : "selected",
				value ? 1 : 0);

		return genericValuesSetter(context, id, valuesToUpdate);

	}

	/**
	 * Set generic types as selected in the data DB
	 * 
	 * @param context
	 *            application context used to call the ContentResolver
	 * @param id
	 *            the id of the type to set as selected
	 * @param valuesToUpdate
	 *            values to set in the special db row entry
	 * @return true if the setting of selected is performed correctly, false
	 *         otherwise
	 */
	private static boolean genericValuesSetter(Context context, int id,
			ContentValues valuesToUpdate) {
		Uri uri = getContentUriById(context, id);

		// The row is addressed by the id path segment with no extra where clause. An unknown id
		// updates 0 rows and yields false. Exceptions from the resolver are not caught here.
		int updatedRows = context.getContentResolver().update(uri,
				valuesToUpdate, null, null);

		return (updatedRows > 0) ? true : false;

	}

	/**
	 * Verify if all the categories are deselected in the data DB
	 * 
	 * @param context
	 *            application context used to call the ContentResolver
	 * @param couponSelection
	 *            true if it is called by couponselectionpage, false otherwise
	 * @return true if all the categories of travelling types are deselected,
	 *         false otherwise
	 */
	public static boolean areAllCategoriesDeselected(Context context,
			boolean couponSelection) {
		// Select unhidden rows where selected or coupon_selected is set to
		// true
		String whereClause = ((couponSelection) ? "coupon_selected" : "selected")
				+ " = ? AND " + "hidden" + " = ? ";

		// Bind order matches the clause: selected (or coupon_selected) = 1 and hidden = 0.
		String[] whereArgs = new String[2];

		whereArgs[0] = "1";
		whereArgs[1] = "0";

		Uri baseUri = getContentUri(context);

		List<TravellingType> listSelected = getGenericList(context, baseUri,
				whereClause, whereArgs, PROJECTION_ALL_DATA);

		// An empty result also comes back when the query fails, because getGenericList swallows
		// errors. In that case this method returns true.
		return (listSelected.size() == 0) ? true : false;
	}

	/**
	 * Get all travelling categories, generate and fill them with their
	 * travellingTypes list
	 * 
	 * @param context
	 *            application context used to call the ContentResolver
	 * @return the list of categories with their travelling types
	 */
	public static List<TravellingFakeCategory> getTravellingWithCats(
			Context context) {

		List<TravellingType> travellingTypes = TravellingType.getAll(context,
				PROJECTION_ALL_DATA);

		return generateTravellingWithCats(context, travellingTypes);
	}

	/**
	 * Creates the category list for our Travelling menu: the first three
	 * types go into category 0, the rest into category 1
	 * 
	 * @param context
	 *            application context used to load the localizations
	 * @param travellingTypes
	 *            the list with all the travelling types to set inside the
	 *            category
	 * @return the list of categories with their travelling types
	 */
	public static List<TravellingFakeCategory> generateTravellingWithCats(
			Context context, List<TravellingType> travellingTypes) {

		List<TravellingFakeCategory> categories = new ArrayList<TravellingFakeCategory>();
		NSDictionary localization = LocalizationLoader.getInstance(context)
				.getLocalizations();

		// Needs at least three types: subList(0, 3) throws IndexOutOfBoundsException for fewer.
		// With 5 types, category 0 gets indices 0 to 2 and category 1 gets 3 and 4. The sublists
		// are views backed by travellingTypes.
		TravellingFakeCategory category = new TravellingFakeCategory(
				0, PlistParser
						.getStringProperty(localization, String.format(
								"Travelling.Category.%d",
								0)),
				travellingTypes.subList(0, 3));
		categories.add(category);

		category = new TravellingFakeCategory(
				1, PlistParser
						.getStringProperty(localization, String.format(
								"Travelling.Category.%d",
								1)),
				travellingTypes.subList(3, travellingTypes.size()));
		categories.add(category);

		return categories;
	}

	/**
	 * isCategorySelected method that returns if a travel type was selected or
	 * not
	 * 
	 * @param context
	 *            the app context
	 * @param id
	 *            the id of the travel type to check
	 * @return true if the travel type exists and is selected, false otherwise
	 */
	public static boolean isCategorySelected(Context context, int id) {

		// Returns null when the id is not found or the query fails, and both cases end as false.
		TravellingType item = get(context, id, TravellingType.PROJECTION_ALL_DATA);

		if (item != null)
			return item.isSelected();

		return false;

	}

	/**
	 * Get method, return a single item in the database
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param id
	 *            which item we want to return in the query
	 * @param projection
	 *            which columns to return in the query.
	 * 
	 * @return the travel types with all their info
	 */
	public static TravellingType get(Context context, int id,
			String... projection) {

		Cursor cursor = null;

		TravellingType object = null;

		try {

			cursor = context.getContentResolver().query(
					getContentUriById(context, id), projection, null, null,
					null);

			// Only the first row is used, even if the URI matches more than one.
			if (cursor != null && cursor.moveToFirst()) {
				object = new TravellingType(cursor);
			}

		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return object;
	}

	/**
	 * getAllUnhiddenSelectedIDs method, return a list of all the existing items
	 * the user selected enabled in the database
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param couponSelection
	 *            true if it is called by couponselectionpage, false otherwise
	 * 
	 * @return the list of different travelling types 'highlight' that the
	 *         system should use to filter the items
	 */
	public static List<Integer> getAllUnhiddenSelectedIDs(
			final Context context, boolean couponSelection) {

		List<Integer> ids = new ArrayList<Integer>();

		try {

			// The empty id array excludes nothing, so every unhidden row is returned.
			List<TravellingType> list = TravellingType.getAllUnhidden(context,
					new Object[] {}, TravellingType.PROJECTION_ALL_DATA);

			for (TravellingType type : list) {

				if (couponSelection) {
					if (type.isCouponSelected())
						ids.add(type.getTravellingId());
				} else {
					if (type.isSelected())
						ids.add(type.getTravellingId());
				}
			}

		} catch (Exception e) {
			Utils.doLogException(e);
		}

		return ids;
	}

	/**
	 * isSelectedTravTypeFound method that returns if every travelling type of
	 * the first list is also contained in the list of selected travelling
	 * types
	 * 
	 * @param listTravellingTypesOfHighlightPositioning
	 *            travelling types to check
	 * @param selectedTravellingTypes
	 *            travelling types selected by the user
	 * @return true if all are found or one of the lists is null, false
	 *         otherwise
	 */
	public static boolean isSelectedTravTypeFound(
			List<Integer> listTravellingTypesOfHighlightPositioning,
			List<Integer> selectedTravellingTypes) {
		// A null list on either side counts as a match and returns true.
		if (listTravellingTypesOfHighlightPositioning != null
				&& selectedTravellingTypes != null) {
			for (Integer selectedTravelType : listTravellingTypesOfHighlightPositioning) {
				// Both branches apply the same rule: every id in the first list must appear among
				// the selected ids. An empty first list returns true.
				if (Constants.ExcludedTravelTypeID
						.contains(selectedTravelType)) {
					// Excluded travel type must be among the selected ones
					if (!selectedTravellingTypes.contains(selectedTravelType))
						return false;
				} else {
					// Any other travel type must be among the selected ones
					if (!selectedTravellingTypes.contains(selectedTravelType))
						return false;

				}
			}
			return true;
		}
		return true;
	}
}

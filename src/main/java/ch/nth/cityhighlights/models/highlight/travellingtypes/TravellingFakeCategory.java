package ch.nth.cityhighlights.models.highlight.travellingtypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups travelling types under a category id and title. Rows come from the travel_type_category
 * table, and the grouping is also built in memory by TravellingType.generateTravellingWithCats.
 */
public class TravellingFakeCategory implements DatabaseContract.TravelTypeCategoryEntry {

	/**
	 * Projection with all columns
	 */
	public static final String[] PROJECTION_ALL_DATA = new String[] { "id",
			"title" };

	/**
	 * Command to get the Base URL from the Application Context
	 * 
	 * @param context
	 *            application context
	 * @return the Uri base path
	 */
	public static Uri getContentUri(Context context) {
		// The authority is resolved from the context, so the same code serves any build that
		// registers the provider under a different authority.
		return Uri.parse("content://" + DataContentProvider.getAuthority(context)
				+ "/travel_type_category");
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
		// The id is appended as the last path segment, e.g. id 7 gives
		// ".../travel_type_category/7".
		return getContentUri(context).buildUpon().appendPath(String.valueOf(id))
				.build();
	}

	private long itemId;

	private int id;

	private String title;

	private List<TravellingType> travellingTypes;

	/**
	 * Class constructor, to avoid null pointer on lists
	 */
	public TravellingFakeCategory() {

		// Starts with an empty list so that getTravellingTypes never returns null after this
		// constructor.
		this.travellingTypes = new ArrayList<TravellingType>();

	}

	/**
	 * Custom Class Constructor
	 * 
	 * @param id
	 *            the category id
	 * @param title
	 *            the category title
	 * @param types
	 *            the list of category travelling types
	 * 
	 */
	public TravellingFakeCategory(int id, String title, List<TravellingType> types) {

		// Runs the no-argument constructor first, but the list it creates is then replaced by
		// types, which may be null.
		this();

		this.id = id;
		this.title = title;
		this.travellingTypes = types;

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
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the travellingTypes
	 */
	public List<TravellingType> getTravellingTypes() {
		return travellingTypes;
	}

	/**
	 * @param travellingTypes
	 *            the travellingTypes to set
	 */
	public void setTravellingTypes(List<TravellingType> travellingTypes) {
		this.travellingTypes = travellingTypes;
	}

	/**
	 * Called to loads the data from internal database.
	 * 
	 * @param cursor
	 *            internal database
	 */
	public TravellingFakeCategory(Cursor cursor) {

		// A null cursor leaves every field at its default: ids 0, title null and travellingTypes
		// null, because this constructor does not call this().
		if (cursor != null) {

			int count = cursor.getColumnCount();
			if (count > 0) {

				for (int i = 0; i < count; i++) {

					String column = cursor.getColumnName(i);

					// Matching is by column name, so the projection may hold any subset and in any
					// order. Unknown columns are ignored. "_id" is read with getInt, so values
					// beyond the int range are truncated.
					if (column.equals("_id"))
						this.setItemId(cursor.getInt(i));
					else if (column.equals("id"))
						this.setId(cursor.getInt(i));
					else if (column.equals("title"))
						this.setTitle(cursor.getString(i));

				}
			}
		}

	}

	public ContentValues getContentValues() {

		final ContentValues values = new ContentValues();

		// "_id" is always included, 0 when unset. Use getContentValuesExcept("_id") to let the
		// database assign one on insert.
		values.put("_id", this.getItemId());
		values.put("id", this.getId());
		values.put("title", this.getTitle());

		return values;

	}

	/**
	 * Removes each named column from the full map. Names that are not present are ignored.
	 */
	public ContentValues getContentValuesExcept(String... fields) {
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
	 * @param everything
	 *            true if you need to get all the subdata (travel types), false
	 *            otherwise
	 * @param projection
	 *            which columns to return in the query.
	 * 
	 * @return the list of categories with all their info and travel types list
	 */
	public static List<TravellingFakeCategory> getAll(final Context context,
			boolean everything, String... projection) {

		Uri baseUri = getContentUri(context);
		// Newest ids come first, assuming ids grow over time.
		String sortOrder = "id DESC";

		return getGenericList(context, everything, baseUri, null, null,
				sortOrder, projection);

	}

	/**
	 * getGenericList method, return a list of all the existing items in the
	 * database
	 * 
	 * @param context
	 *            the current context used to call the ContentResolver
	 * @param everything
	 *            true if you need to get all the subdata (travel types), false
	 *            otherwise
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
	 * @param sortOrder
	 *            How to order the rows, formatted as an SQL ORDER BY clause.
	 * @param projection
	 *            a nullable projection (list of database columns to fill in the
	 *            object)
	 * 
	 * @return the generic list of categories inside the custom Array List
	 */
	private static List<TravellingFakeCategory> getGenericList(
			final Context context, boolean everything, Uri baseUri,
			String selection, String[] selectionArgs, String sortOrder,
			String... projection) {
		List<TravellingFakeCategory> list = new ArrayList<TravellingFakeCategory>();

		Cursor cursor = null;

		TravellingFakeCategory data = null;

		try {

			cursor = context.getContentResolver().query(baseUri, projection,
					selection, selectionArgs, sortOrder);

			if (cursor != null && cursor.moveToFirst()) {

				do {

					// Each row is mapped through the cursor constructor, so only the projected
					// columns are filled.
					data = new TravellingFakeCategory(cursor);
					// When everything is set, one extra query per category loads its unhidden
					// types, keyed by the category id column. That id must be in the projection,
					// otherwise 0 is used.
					if (everything)
						data.setTravellingTypes(TravellingType
								.getAllUnhiddenWithParentId(context,
										data.getId(),
										TravellingType.PROJECTION_ALL_DATA));

					list.add(data);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			// Any failure is logged and the rows read so far are returned, so callers get a
			// partial or empty list rather than an exception.
			Utils.doLogException(e);
		} finally {
			// Closed in finally so the cursor is released on both success and failure.
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	/**
	 * Verify if any travelling type of the given categories is selected and
	 * its travelling id is contained in the given id list
	 * 
	 * @param context
	 *            application context
	 * @param categories
	 *            the categories to check
	 * @param userSelectedTypesID
	 *            the travelling ids to look for
	 * @param forNewsTicker
	 *            true to check the coupon selection, false to check the normal
	 *            selection
	 * @return true if a matching selected travelling type is found, false
	 *         otherwise
	 */
	@Deprecated
	public static boolean approvedFilterItem(Context context,
			List<TravellingFakeCategory> categories,
			List<Integer> userSelectedTypesID, boolean forNewsTicker) {
		// True as soon as any type in any category matches. The break exits only the innermost
		// loop, so the outer loops keep running and the result does not change.
		boolean check = false;
		for (TravellingFakeCategory category : categories) {

			for (TravellingType travellingType : category.getTravellingTypes()) {
				for (Integer userSelectedTypeID : userSelectedTypesID) {
					if (forNewsTicker) {
						if (travellingType.isCouponSelected()
								&& travellingType.getTravellingId() == userSelectedTypeID) {
							check = true;
							break;
						}
					} else {
						if (travellingType.isSelected()
								&& travellingType.getTravellingId() == userSelectedTypeID) {
							check = true;
							break;
						}
					}
				}
			}
		}
		return check;
	}

}

/*
 * Maps city tutorial rows between a content provider and Java objects. Rows arrive as cursors, and
 * the cursor constructor matches their columns to fields by name. Objects go out as ContentValues
 * for writes, optionally with chosen columns removed. getForCurrentCity reads the selected city id
 * from shared preferences and passes a filter to get, which queries the city_tutorials URI and
 * builds one object per row.
 */
package ch.nth.cityhighlights.models.city;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.TutorialMarker;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class CityTutorial implements
		DatabaseContract.CityTutorialEntry, Serializable, TutorialMarker {

	private long itemId;
	private long cityId;
	private String image;
	private String description;
	/**
	 * Position of the tutorial, stored in the order_index column.
	 */
	private int index;

	/**
	 * Column set for queries; it leaves out _id, so objects built from a cursor with this
	 * projection keep itemId 0.
	 */
	public static final String[] PROJECTION_ALL_DATA = { "city_id",
			"image", "description",
			"order_index" };
	
	/**
	 * This method will return the contentUri to be used for the CityTutorial
	 * model.
	 * 
	 * @param context
	 * @return
	 */
	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context) +
				"/city_tutorials");
	}

	public CityTutorial() {

	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getCityId() {
		return cityId;
	}

	public void setCityId(long cityId) {
		this.cityId = cityId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * Copies the cursor's current row into the fields by matching column names. Columns not named
	 * here are ignored, and absent ones keep their defaults of 0 or null. A null cursor gives an
	 * object with every field at its default. The cursor is neither moved nor closed here.
	 */
	public CityTutorial(Cursor cursor) {

		if (cursor != null) {

			int count = cursor.getColumnCount();
			if (count > 0) {
				for (int iterate = 0; iterate < count; iterate++) {
					String columnName = cursor.getColumnName(iterate);

					if (columnName.equals("_id"))
						setItemId(cursor.getInt(iterate));
					else if (columnName
							.equals("city_id"))
						setCityId(cursor.getInt(iterate));
					else if (columnName
							.equals("image"))
						setImage(cursor.getString(iterate));
					else if (columnName
							.equals("description"))
						setDescription(cursor.getString(iterate));
					else if (columnName
							.equals("order_index"))
						setIndex(cursor.getInt(iterate));
				}
			}
		}
	}

	/**
	 * Always includes _id, even when it is 0; for example, getContentValuesExcept("_id") yields
	 * only city_id, image, description and order_index.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("_id", getItemId());
		values.put("city_id", getCityId());
		values.put("image", getImage());
		values.put("description", getDescription());
		values.put("order_index", getIndex());
		return values;
	}


	/**
	 * Removes each named column from the full set, and names that are not present have no effect;
	 * for example, ("_id", "image") leaves city_id, description and order_index.
	 */
	public ContentValues getContentValuesExcept(String... fields) {
		ContentValues values = getContentValues();
		for (String field : fields) {
			values.remove(field);
		}
		return values;
	}

	/**
	 * This method will retrieve the tutorials of the currently selected city.
	 * 
	 * @param context
	 * @param projection
	 * @return
	 */
	public static List<CityTutorial> getForCurrentCity(Context context,
			String... projection) {
		// The city id is bound as a selection argument rather than written into the string; with a
		// stored id of 7, the arguments are {"7"}.
		String selection = "city_id" + "= ?";
		int currentCityId = PreferenceHelper.instance(context)
				.getIntPreference("city_higlihts_shared_preference",
						"selected.city.id");
		String[] selectionArgs = { String.valueOf(currentCityId) };
		return get(context, getContentUri(context), selection, selectionArgs,
				projection);
	}

	/**
	 * This method will return a list of tutorials matching the selection.
	 * 
	 * @param context
	 * @param uri
	 * @param selection
	 * @param selectionArgs
	 * @param projection
	 * @return
	 */
	public static List<CityTutorial> get(Context context, Uri uri,
			String selection, String[] selectionArgs, String... projection) {
		List<CityTutorial> tutorialList = new ArrayList<CityTutorial>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					uri,
					projection,
					selection,
					selectionArgs,
					null);
			// For an empty result, moveToFirst returns false and the list stays empty; otherwise
			// each row becomes one CityTutorial.
			if (cursor.moveToFirst()) {
				do {
					tutorialList.add(new CityTutorial(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure while querying or reading is logged and not rethrown, so callers get
			// whatever rows were read before it, possibly none.
			Utils.doLogException(e);
		} finally {
			// Closing in finally releases the cursor on both the normal path and the exception
			// path.
			if (cursor != null) {
				cursor.close();
			}
		}
		return tutorialList;
	}
}

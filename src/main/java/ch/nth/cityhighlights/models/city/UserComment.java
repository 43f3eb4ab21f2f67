/*
 * Represents a user's comment on a city, both as XML text read by the Simple framework and as a
 * row of the city_comments content provider. getUserComment turns rows into objects by matching
 * column names, and getContentValues turns objects into values for writes. get queries any given
 * URI, such as the per-city URI from getCommentUriForCityId, while getAll queries the base URI.
 * Both log failures and return the rows read up to that point.
 */
package ch.nth.cityhighlights.models.city;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.db.DatabaseHelper;
import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Text;

public class UserComment implements Serializable,
		DatabaseContract.CityCommentEntry {

	private static final long serialVersionUID = 637294887479556010L;
	/**
	 * Omits _id, so comments loaded with this projection keep id 0.
	 */
	public static final String[] PROJECTION_ALL_DATA = {
			"city_id",
			"comment" };
	private long id;
	private int cityId;
	/**
	 * Receives the element's text content when parsed from XML, and holds the comment column when
	 * read from the database.
	 */
	@Text
	String value;

	public static Uri getAllCityCommentUri(final Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context) +
				"/city_comments");
	}

	public static Uri getCommentUriForCityId(final Context context, int cityId) {
		return getAllCityCommentUri(context).buildUpon()
				.appendPath(String.valueOf(cityId)).build();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	/**
	 * Always returns a new object, even for a null cursor, in which case every field keeps its
	 * default. Only the current row is read, and the cursor is not moved.
	 */
	public static UserComment getUserComment(Cursor cursor) {
		UserComment userComment = new UserComment();
		if (cursor != null) {
			int count = cursor.getColumnCount();
			if (count > 0) {
				for (int iterate = 0; iterate < count; iterate++) {
					String columnName = cursor.getColumnName(iterate);
					if (columnName.equals("_id")) {
						userComment.setId(cursor.getInt(iterate));
					} else if (columnName
							.equals("city_id")) {
						userComment.setCityId(cursor.getInt(iterate));
					} else if (columnName
							.equals("comment")) {
						userComment.setValue(cursor.getString(iterate));
					}
				}
			}
		}
		return userComment;
	}

	/**
	 * Passes no selection, so any filtering comes from the URI alone.
	 */
	public static ArrayList<UserComment> get(Context context, Uri uri,
			String... projection) {
		ArrayList<UserComment> userComments = new ArrayList<UserComment>();
		Cursor cursor = null;
		try {
			DatabaseHelper.instance(context).getReadableDatabase();
			cursor = context.getContentResolver().query(
					uri,
					projection,
					null,
					null,
					null);
			if (cursor.moveToFirst()) {
				do {
					userComments.add(getUserComment(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Errors are logged instead of thrown, so the returned list holds any rows read before
			// the failure.
			Utils.doLogException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return userComments;
	}

	/**
	 * Works like get, but over the base URI, covering the comments of every city.
	 */
	public static List<UserComment> getAll(Context context,
			String... projection) {
		List<UserComment> userComments = new ArrayList<UserComment>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					getAllCityCommentUri(context),
					projection,
					null,
					null,
					null);
			if (cursor.moveToFirst()) {
				do {
					userComments.add(getUserComment(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return userComments;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// _id is always included, so getContentValuesExcept("_id") yields only city_id and
		// comment.
		values.put("_id", getId());
		values.put("city_id", getCityId());
		values.put("comment", getValue());
		return values;
	}

	/**
	 * Removes each named column; names that are not present have no effect.
	 */
	public ContentValues getContentValuesExcept(String... fields) {
		ContentValues values = getContentValues();
		for (String field : fields) {
			values.remove(field);
		}
		return values;
	}

}

/*
 * Represents a season category row in the content provider's season categories table, with two
 * independent selection flags: one for the normal search and one for the coupon search. Rows are
 * read through getGenericList, which queries the resolver and builds each object with the cursor
 * constructor; getAll and getSelectedCategoriesIndex are thin wrappers over it. setSelected writes
 * a single flag back for one category through its id URI, and containsSeason tests a set of
 * selected ids against a list.
 */
package ch.nth.cityhighlights.models.highlight.seasons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeasonCategory implements DatabaseContract.SeasonCategoryEntry {
	/**
	 * Numeric _id of the row, kept apart from the string id used in URIs and selection sets.
	 */
	private long itemId;
	private String id;
	private String title;
	private boolean selected;
	private boolean couponSelected;
	
	/**
	 * Leaves out _id, so objects read with this projection keep itemId 0.
	 */
	public static final String[] PROJECTION_ALL_DATA = new String[] { "id", "title", "selected", "coupon_selected" };

	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/season_categories");
	}

	/**
	 * Appends the given value as one path segment, e.g. "3" gives a URI ending in
	 * /season_categories/3.
	 */
	public static Uri getContentUriById(Context context, String sessionId) {
		return getContentUri(context).buildUpon().appendPath(sessionId).build();
	}
	
	public SeasonCategory(){}
	
	public SeasonCategory(String id, String title, boolean selected, boolean couponSelected) {
		this.id = id;
		this.title = title;
		this.selected = selected;
		this.couponSelected = couponSelected;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
	
	public boolean isCouponSelected() {
		return couponSelected;
	}

	public void setCouponSelected(boolean couponSelected) {
		this.couponSelected = couponSelected;
	}

	public SeasonCategory(Cursor c){
		if (c != null) {
			final int columns = c.getColumnCount();
			if (columns > 0) {
				for (int i = 0; i < columns; i++) {
					final String column = c.getColumnName(i);
					if (column.equals("_id")) {
						this.setItemId(c.getInt(i));
					} else if (column.equals("id")) {
						this.setId(c.getString(i));
					} else if (column.equals("title")) {
						this.setTitle(c.getString(i));
					} else if (column.equals("selected")) {
						// Only a stored 1 counts as selected; any other value reads as false.
						this.setSelected(c.getInt(i)==1);
					} else if (column.equals("coupon_selected")) {
						this.setCouponSelected(c.getInt(i)==1);
					} 
				}
			}
		}
	}
	
	public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Includes _id even when it is 0; getContentValuesExcept("_id") drops it.
        values.put("_id", this.getItemId());
        values.put("id", this.getId());
        values.put("title", this.getTitle());
        values.put("selected", this.isSelected() ? 1 : 0);
        values.put("coupon_selected", this.isCouponSelected() ? 1 : 0);
        return values;
    }
	
	public ContentValues getContentValuesExcept(String... exceptions) {
		final ContentValues values = getContentValues();
		for (String except : exceptions) {
			values.remove(except);
		}
		return values;
	}
	
	/**
	 * Checks the cursor for null before moving, so a failed query yields an empty list; an
	 * exception during mapping is logged and the rows gathered so far are returned.
	 */
	private static List<SeasonCategory> getGenericList(Context context, Uri uri, String where, String[] selectionArgs, String... projection) {
		List<SeasonCategory> categories = new ArrayList<SeasonCategory>();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, where, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					SeasonCategory category = new SeasonCategory(cursor);
					categories.add(category);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return categories;
	}
	
	public static List<SeasonCategory> getAll(Context context, String... projection) {
		return getGenericList(context, getContentUri(context), null, null, projection);
	}
	
	/**
	 * Collects the string ids of every category whose chosen flag is 1; repeated ids collapse in
	 * the set, and a null context gives an empty set.
	 */
	public static Set<String> getSelectedCategoriesIndex(Context context, boolean couponSearchType) {
		Set<String> categories = new HashSet<String>();
		if (context != null) {
			// e.g. couponSearchType true builds "coupon_selected = ? " with the argument "1".
			String where = (couponSearchType ? "coupon_selected" : "selected") + " = ? ";
			String[] selectionArgs = new String[]{"1"};
			
			List<SeasonCategory> categoryList = getGenericList(context, getContentUri(context), where, selectionArgs, SeasonCategory.PROJECTION_ALL_DATA);
			for (SeasonCategory category : categoryList) {
				categories.add(category.getId());
			}
		}

		return categories;
	}
	
	/**
	 * Returns true if at least one category is included in the list.
	 */
	public static boolean containsSeason(Set<String> seasons, List<String> seasonsList) {
		// A null set or list means no match; the loop stops at the first shared id, e.g. {"a","b"}
		// against ["c","b"] is true on "b".
		if (seasons != null && seasonsList != null) {
			for (String category : seasons) {
				if (seasonsList.contains(category)) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Writes only the chosen flag, leaving the other flag and the title unchanged.
	 */
	public static boolean setSelected(Context context, String seasonId, boolean selected, boolean couponSearchType) {
		ContentValues values = new ContentValues();
		values.put(couponSearchType ? "coupon_selected" : "selected", selected ? 1 : 0);
		return genericValuesSetter(context, seasonId, values);
	}
	
	private static boolean genericValuesSetter(Context context, String seasonId, ContentValues values) {
		// Passes no extra selection, so the id URI alone picks the rows; the result is true when
		// the provider reports at least one changed row.
		return context.getContentResolver().update(getContentUriById(context, seasonId), values, null, null) > 0;
	}
}

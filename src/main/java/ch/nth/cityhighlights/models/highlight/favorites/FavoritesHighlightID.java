/*
 * Links a highlight to a favorites group, both as an XML element read by Simple XML and as a row
 * of the favorites_highlights table behind the app's content provider. The id attribute and the
 * element text map to the id and highlight_id columns, while the group id and the row's _id are
 * set only from code or from a cursor. Static helpers build the provider URIs, read rows into
 * objects through the cursor constructor, and insert or delete rows. Inserts drop _id from the
 * values, and both query helpers close their cursor in a finally block.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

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
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class FavoritesHighlightID implements Serializable, DatabaseContract.FavoritesHighlightEntry {

    private static final long serialVersionUID = 2505435967089697953L;

    @Attribute
    public String id;
    public String text;

    private String favoriteId;

    /**
     * Row key from the _id column; stays 0 unless set or read from a cursor that includes _id, and
     * getContentValues writes it as it is.
     */
    private long itemId;

    /**
     * Column list for queries; it leaves out _id, so objects built from rows read with it keep
     * itemId at 0.
     */
    public static final String[] PROJECTION_FAVORITES_HIGHLIGHTS = new String[]{
            "id",
            "favorites_id",
            "highlight_id"
    };

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/favorites_highlights");
    }

    /**
     * Appends the group id as one more path segment; deleteFavoritesHighlightByFavoritesId deletes
     * through this URI with no selection.
     */
    public static Uri getHighglightsWithFavoritesIDUri(Context context, String favorites_id) {
        return getContentUri(context).buildUpon().appendPath(favorites_id).build();
    }

    /**
     * Uses the singular favorites_highlight path rather than the base URI, with the id appended as
     * a segment.
     */
    public static Uri getHighglightIDsWithIDUri(Context context, String id) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/favorites_highlight").buildUpon().appendPath(id).build();
    }

    public FavoritesHighlightID() {
    }

    public FavoritesHighlightID(String id, String text) {
        this.id = id;
        this.text = text;
    }

    /**
     * Copies only id and text; itemId and the group id keep their defaults.
     */
    public FavoritesHighlightID(FavoritesHighlightID hId) {
        this.id = hId.getId();
        this.text = hId.getText();
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFavoritesId() {
        return favoriteId;
    }

    public void setFavoritesId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    /**
     * The element's text content is the highlight id, kept in text and written to the highlight_id
     * column.
     */
    @Text
    public String getText() {
        return text;
    }

    @Text
    public void setText(String text) {
        this.text = text;
    }

    public String getId() {
        return id;
    }

    /**
     * Reads the current row by column name, so column order does not matter and unknown columns
     * are skipped; a null cursor or one with no columns leaves every field at its default.
     */
    public FavoritesHighlightID(Cursor cursor) {
        if (cursor != null) {
            int columnCount = cursor.getColumnCount();
            if (columnCount > 0) {
                for (int idx = 0; idx < columnCount; idx++) {
                    String columnName = cursor.getColumnName(idx);
                    if (columnName.equals("_id")) {
                        setItemId(cursor.getLong(idx));
                    } else if (columnName.equals("id")) {
                        setId(cursor.getString(idx));
                    } else if (columnName.equals("highlight_id")) {
                        setText(cursor.getString(idx));
                    } else if (columnName.equals("favorites_id")) {
                        setFavoritesId(cursor.getString(idx));
                    }
                }
            }
        }
    }

    /**
     * Runs the query and builds one object per row; any error, including a null cursor, is logged
     * and the rows read so far are returned, so the result is never null.
     */
    public static List<FavoritesHighlightID> getAll(Context context, Uri uri, String... projection) {
        List<FavoritesHighlightID> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c.moveToFirst()) {
                do {
                    list.add(new FavoritesHighlightID(c));
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    /**
     * Maps all four fields to columns, the reverse of the cursor constructor; null fields are put
     * as null values.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", getItemId());
        values.put("id", getId());
        values.put("highlight_id", getText());
        values.put("favorites_id", getFavoritesId());

        return values;
    }

    /**
     * Returns an object for the first row only, or null when the query yields no rows or fails.
     */
    public static FavoritesHighlightID get(Context context, Uri uri, String... projection) {
        FavoritesHighlightID favoritesUtils = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c.moveToFirst()) {
                favoritesUtils = new FavoritesHighlightID(c);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return favoritesUtils;
    }

    /**
     * Builds the full value set, then removes each named column; names that are not present are
     * ignored.
     */
    public ContentValues getContentValuesExcept(String... columns) {
        ContentValues values = getContentValues();
        for (String col : columns) {
            values.remove(col);
        }
        return values;
    }

    /**
     * Drops _id so the insert carries no row key taken from the object.
     */
    public static void insertFavoritesHighlight(Context context, FavoritesHighlightID f) {
        ContentValues values = f.getContentValuesExcept("_id");
        context.getContentResolver().insert(getContentUri(context), values);
    }

    /**
     * Stamps each highlight of the group with the group's id, which changes the passed objects,
     * then inserts all rows in one bulkInsert call; an empty group makes no call, and any
     * exception is logged, not thrown.
     */
    public static void bulkInsertFavoritesHighlight(Context context, HFavoritesGroup f) {
        try {
            ContentResolver contentResolver = context.getContentResolver();

            List<ContentValues> contentValues = new ArrayList<>();

            for (FavoritesHighlightID highlightID : f.getHighlights()) {
                highlightID.setFavoritesId(f.getId());
                ContentValues values = highlightID.getContentValuesExcept("_id");
                contentValues.add(values);
            }

            if (!contentValues.isEmpty()) {
                ContentValues[] array = new ContentValues[contentValues.size()];
                contentResolver.bulkInsert(getContentUri(context), contentValues.toArray(array));
            }

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Returns true when at least one row matched both the highlight id and the group id.
     */
    public static boolean deleteFavoritesHighlight(Context context, FavoritesHighlightID f) {
        String where = "id = ? AND favorites_id = ?";
        // Rows are read without _id, so the highlight's id and its group's id pick its row.
        String[] whereArguments = {String.valueOf(f.getId()), String.valueOf(f.getFavoritesId())};
        return context.getContentResolver().delete(getContentUri(context), where, whereArguments) > 0;
    }

    /**
     * Removes every link row of one group; returns false when none was deleted.
     */
    public static boolean deleteFavoritesHighlightByFavoritesId(Context context, String favorites_id) {
        Uri uri = getHighglightsWithFavoritesIDUri(context, favorites_id);
        return context.getContentResolver().delete(uri, null, null) > 0;
    }

}

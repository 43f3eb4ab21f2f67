/*
 * Maps a postcard photo between three forms: XML parsed by Simple XML into the annotated fields,
 * rows read from the app's content provider through the Cursor constructor, and ContentValues
 * built for writing back. Static helpers build the photos URI, optionally narrowed to one postcard
 * id, and query it, turning each row into an instance. getContentValues and getContentValuesExcept
 * go the other way. The XML "order" attribute and the database "position" column both fill the
 * same order field, and the uploaded flag is shared by the "uploaded" and "should_update" columns.
 */
package ch.nth.cityhighlights.models.postcard;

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
import org.simpleframework.xml.Root;

@Root(name = "photo", strict = false)
public class PostcardPhoto implements Serializable, DatabaseContract.PostcardPhotoEntry {

    /**
     * Column set for detail queries; it has no "_id", so photos built from it keep itemId at 0.
     */
    public static final String[] PROJECTION_POSTCARD_DETAILS = {
            "id",
            "position",
            "postcard_id",
            "image",
            "uploaded",
    };
    private static final long serialVersionUID = 6716022128582243452L;


    /**
     * @see DatabaseContract.PostcardPhotoEntry
     */
    @Attribute(name = "id", required = false)
    private int id;

    /**
     * @see DatabaseContract.PostcardPhotoEntry
     */
    @Element(required = false)
    private boolean uploaded = true;

    /**
     * @see DatabaseContract.PostcardPhotoEntry
     */
    @Element(name = "image", required = false)
    private String image;

    /**
     * @see DatabaseContract.PostcardPhotoEntry
     */
    @Attribute(name = "order", required = false)
    private int order;


    /**
     * @see android.provider.BaseColumns
     */
    private long itemId;
    /**
     * @see DatabaseContract.PostcardPhotoEntry
     */
    private boolean shouldDelete;
    /**
     * @see DatabaseContract.PostcardPhotoEntry
     */
    private String postcardId;

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/postcards_photos");
    }

    /**
     * Appends postcardId as one extra path segment, e.g. id "42" gives .../postcards_photos/42;
     * Uri.Builder encodes characters such as "/" so the id stays a single segment.
     */
    public static Uri getPhotoWithPostcardIdUri(Context context, String postcardId) {
        return getContentUri(context).buildUpon().appendPath(postcardId).build();
    }

    public PostcardPhoto() {
    }

    public PostcardPhoto(String aPhoto, int aOrder, boolean aUploaded) {
        image = aPhoto;
        order = aOrder;
        uploaded = aUploaded;
    }

    /**
     * Fills fields by column name, so it works with any projection and any column order. Unknown
     * columns are skipped and missing ones keep their defaults, which leaves uploaded true because
     * of its field initializer. A null cursor, or one with no columns, yields an all-default
     * photo. The cursor must already be positioned on a row.
     */
    public PostcardPhoto(Cursor cursor) {
        if (cursor != null) {
            int col_index = 0;
            int cols = cursor.getColumnCount();
            // The do-while would read column 0 even when there are no columns, so this guard keeps
            // it from touching a column that does not exist.
            if (cols > 0) {
                do {
                    String col_name = cursor.getColumnName(col_index);
                    if (col_name.equals("_id")) {
                        setItemId(cursor.getInt(col_index));
                    } else if (col_name.equals("id")) {
                        setId(cursor.getInt(col_index));
                    } else if (col_name.equals("postcard_id")) {
                        setPostcardId(cursor.getString(col_index));
                    } else if (col_name.equals("position")) {
                        setOrder(cursor.getInt(col_index));
                    } else if (col_name.equals("uploaded")) {
                        setUploaded(cursor.getInt(col_index) == 1);
                    } else if (col_name.equals("image")) {
                        setImage(cursor.getString(col_index));
                    } else if (col_name.equals("should_update")) {
                        // Both "uploaded" and "should_update" write the same flag; when a cursor
                        // carries both, the one later in column order decides the value.
                        setUploaded(cursor.getInt(col_index) == 1);
                    } else if (col_name.equals("should_delete")) {
                        setShouldDelete(cursor.getInt(col_index) == 1);
                    }

                    col_index++;
                } while (col_index < cols);
            }
        }
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getPostcardId() {
        return postcardId;
    }

    public void setPostcardId(String postcardId) {
        this.postcardId = postcardId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String value) {
        image = value;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean value) {
        uploaded = value;
    }

    public boolean isShouldDelete() {
        return shouldDelete;
    }

    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }

    /**
     * Runs the query with no selection or sort order and builds one photo per row, in cursor
     * order. Any exception, including one from a null cursor returned by the resolver, is logged
     * through Utils.doLogException and whatever was collected so far is returned, so callers get
     * an empty or partial list rather than an error.
     */
    public static List<PostcardPhoto> getAll(Context context, Uri uri, String... projection) {
        List<PostcardPhoto> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(new PostcardPhoto(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;

    }

    /**
     * Get a ContentValues of the object, using BaseColumns convention
     */
    public ContentValues getContentValues() {
        // Booleans are stored as 1/0 integers, matching the == 1 checks in the Cursor constructor,
        // and "_id" is always included, even when itemId is still 0.
        ContentValues cv = new ContentValues();
        cv.put("_id", getItemId());
        cv.put("id", getId());
        cv.put("postcard_id", getPostcardId());
        cv.put("position", getOrder());
        cv.put("uploaded", isUploaded() ? 1 : 0);
        cv.put("image", getImage());
        // should_update takes the uploaded flag, so it always holds the same value as the
        // "uploaded" column.
        cv.put("should_update", isUploaded() ? 1 : 0);
        cv.put("should_delete", isShouldDelete() ? 1 : 0);

        return cv;
    }


    /**
     * Same query and row handling as getAll; the two differ only in name.
     */
    public static List<PostcardPhoto> get(Context context, Uri uri, String... projection) {
        List<PostcardPhoto> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(new PostcardPhoto(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;

    }

    /**
     * Get a ContentValues of the object without the given columns
     */
    public ContentValues getContentValuesExcept(String... excludeColumns) {
        // Removing a name that is not among the keys changes nothing, and with no arguments the
        // full set is returned; for example, getContentValuesExcept("_id") keeps the other seven
        // columns.
        ContentValues cv = getContentValues();
        for (String item : excludeColumns)
            cv.remove(item);
        return cv;
    }
}

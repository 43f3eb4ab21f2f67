/*
 * Maps one hobby between lenient XML (an id attribute, name and image elements), content-provider
 * rows and ContentValues. The static helpers query the hobbies URI through the ContentResolver and
 * build each object from a cursor row with the cursor constructor. getContentValues goes the other
 * way for writes.
 */
package ch.nth.cityhighlights.models.hobbies;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "hobby", strict = false)
public class Hobby implements DatabaseContract.HobbyEntry {

    private long itemId;

    @Attribute(name="id", required = false)
    private int id;

    @Element(name="name", required = false)
    private String name;

    @Element(name="image", required = false)
    private String image;

    public static Uri getContentUri(Context context) {
        String authority = DataContentProvider.getAuthority(context);
        return Uri.parse("content://" + authority + "/hobbies");
    }

    public static Uri getContentUriForId(Context context, int id) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(id)).build();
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Leaves out _id, so objects loaded with this projection keep itemId at 0.
     */
    public static final String[] PROJECTION_ALL_DATA = {
            "id",
            "name",
            "image"
    };

    public Hobby () {
    }

    /**
     * Copies only the columns the cursor actually holds, matched by name; unknown columns are
     * skipped and missing ones keep their defaults. A null or column-less cursor leaves an empty
     * object.
     */
    public Hobby(Cursor cursor) {
        if (cursor != null) {
            int column_count = cursor.getColumnCount();
            if (column_count > 0) {

                for (int i = 0; i < column_count; i++) {

                    String columnName = cursor.getColumnName(i);

                    if (columnName.equals("_id")) {
                        setItemId(cursor.getInt(i));
                    } else if (columnName.equals("id")) {
                        setId(cursor.getInt(i));
                    } else if (columnName.equals("name")) {
                        setName(cursor.getString(i));
                    } else if (columnName.equals("image")) {
                        setImage(cursor.getString(i));
                    }

                }
            }
        }
    }

    /**
     * Puts every field under its column name, including _id taken from itemId.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("_id",   getItemId());
        values.put("id",    getId());
        values.put("name",  getName());
        values.put("image", getImage());

        return values;

    }

    /**
     * For example, getContentValuesExcept("_id") keeps id, name and image, so the provider can
     * assign the row key on insert.
     */
    public ContentValues getContentValuesExcept(String... columnNames) {
        ContentValues values = getContentValues();
        for (String columnName : columnNames) {
            values.remove(columnName);
        }
        return values;
    }

    /**
     * Looks up the row whose URI ends in the given id, using stringArray as the projection, and
     * returns the first row or null.
     */
    public static Hobby getById(Context context, int id, String... stringArray) {
        return genericGet(context, getContentUriForId(context, id), null, null, stringArray);
    }

    /**
     * Any failure, including a null cursor that makes moveToFirst throw, is logged and yields
     * null. The finally block closes the cursor either way.
     */
    private static Hobby genericGet(Context context, Uri uri, String whereClause, String[] selectionArgs,
                                    String... stringArray) {
        Hobby object = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, stringArray, whereClause, selectionArgs, null);
            if (cursor.moveToFirst()) {
                object = new Hobby(cursor);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return object;
    }

    public static List<Hobby> getAll(Context context, Uri uri, String... stringArray) {
        return getGenericHobbyList(context, uri, null, null, stringArray);
    }

    /**
     * Builds one Hobby per row in cursor order. On an exception the rows read so far are returned,
     * and a null cursor gives an empty list.
     */
    private static List<Hobby> getGenericHobbyList(Context context, Uri uri, String whereClause,
                                                           String[] selectionArgs, String... stringArray) {
        List<Hobby> requestList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, stringArray, whereClause, selectionArgs, null);
            if (cursor.moveToFirst()) {
                do {
                    requestList.add(new Hobby(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requestList;
    }
}

/*
 * Represents one country from the webstamp list, filled either from XML child elements or from a
 * content-provider row, and turned back into ContentValues for writing. Queries for many rows go
 * through getGenericList, which getAll calls with no selection, while get keeps only the first row
 * of its query. URIs are the webstamp_countries path, optionally followed by a numeric id segment.
 * The cursor reader and getContentValues use the same column names.
 */
package ch.nth.cityhighlights.models.postcard.webstamp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "webstamp_country", strict = false)
public class WebstampCountry implements DatabaseContract.WebstampCountryEntry {

    /**
     * Lacks "_id", so rows read with this projection leave itemId at 0.
     */
    public static final String[] PROJECTION_LIST = {
            "id",
            "title",
            "title_en",
            "zone",
            "iso"
    };

    /**
     * @see DatabaseContract.WebstampCountryEntry
     */
    @Element(name = "id", required = false)
    private int id;

    /**
     * @see DatabaseContract.WebstampCountryEntry
     */
    @Element(name = "title", required = false)
    private String title;

    /**
     * Filled from the <title_en> element or column, independently of title.
     */
    @Element(name = "title_en", required = false)
    private String titleEn;

    /**
     * @see DatabaseContract.WebstampCountryEntry
     */
    @Element(name = "zone", required = false)
    private int zone;

    /**
     * @see DatabaseContract.WebstampCountryEntry
     */
    @Element(name = "iso", required = false)
    private String iso;


    /**
     * @see android.provider.BaseColumns
     */
    private long itemId;


    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/webstamp_countries");

    }

    /**
     * Appends the numeric id as a path segment, e.g. 7 gives .../webstamp_countries/7.
     */
    public static Uri getContentUriById(Context context, int aId) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(aId)).build();
    }

    public WebstampCountry() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    /**
     * Matches columns by name, so any projection or column order works. Unknown columns are
     * ignored and absent ones keep Java defaults (0 or null). A null cursor, or one with no
     * columns, gives an all-default object; the cursor must already be on a row.
     */
    public WebstampCountry(Cursor cursor) {
        if (cursor != null) {
            int col_index = 0;
            int cols = cursor.getColumnCount();
            // Guards the do-while, which would otherwise read column 0 of a cursor that has no
            // columns.
            if (cols > 0) {
                do {
                    String col_name = cursor.getColumnName(col_index);
                    if (col_name.equals("_id")) {
                        setItemId(cursor.getInt(col_index));
                    } else if (col_name.equals("id")) {
                        setId(cursor.getInt(col_index));
                    } else if (col_name.equals("title")) {
                        setTitle(cursor.getString(col_index));
                    } else if (col_name.equals("title_en")) {
                        setTitleEn(cursor.getString(col_index));
                    } else if (col_name.equals("iso")) {
                        setIso(cursor.getString(col_index));
                    } else if (col_name.equals("zone")) {
                        setZone(cursor.getInt(col_index));
                    }

                    col_index++;
                } while (col_index < cols);
            }
        }
    }

    /**
     * Get a ContentValues of the object, using BaseColumns convention
     */
    public ContentValues getContentValues()
    {
        // "_id" is always put, even when itemId is 0; drop it with getContentValuesExcept when
        // that column should not be written.
        ContentValues cv = new ContentValues();
        cv.put("_id", getItemId());
        cv.put("id", getId());
        cv.put("title", getTitle());
        cv.put("title_en", getTitleEn());
        cv.put("iso", getIso());
        cv.put("zone", getZone());

        return cv;
    }

    /**
     * Get a ContentValues of the object without the given columns
     */
    public ContentValues getContentValuesExcept(String...excludeColumns)
    {
        // Names that are absent are ignored by remove, and calling with no arguments returns every
        // column.
        ContentValues cv = getContentValues();
        for(String item : excludeColumns)
            cv.remove(item);
        return cv;
    }

    public static List<WebstampCountry> getAll(Context context, Uri uri, String... projection) {
        // Passes null selection and selection arguments, so no extra filter is applied beyond what
        // the URI selects.
        return getGenericList(context, uri, null, null, projection);
    }

    /**
     * Builds one country per row in cursor order. If the query throws or returns no cursor, the
     * exception is logged via Utils.doLogException and the rows gathered so far, usually none, are
     * returned. The cursor is closed in every case.
     */
    private static List<WebstampCountry> getGenericList(Context context, Uri uri, String selection, String[] selection_args, String... projection)
    {
        List<WebstampCountry> list = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selection_args, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(new WebstampCountry(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch(Exception e)
        {
            Utils.doLogException(e);
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }
        return list;
    }

    /**
     * Reads only the first row, e.g. of a getContentUriById query, and ignores any others. Returns
     * null when the query finds no row, yields no cursor or throws; in the last two cases the
     * exception is logged.
     */
    public static WebstampCountry get(Context context, Uri uri, String...projection)
    {
        WebstampCountry value = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                value = new WebstampCountry(cursor);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return value;
    }
}

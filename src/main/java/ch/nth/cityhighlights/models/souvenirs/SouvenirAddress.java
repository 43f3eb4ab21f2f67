/*
 * Represents one address of a souvenir, parsed from XML as element text with an optional
 * highlightRefId attribute and stored as a row of the souvenir_address content provider table. The
 * XML carries no souvenir id, so souvenirId stays 0 until it is set, and getContentValues writes
 * that value as the link to the owning souvenir. The Cursor constructor reads the link back.
 * Souvenir.getById loads a souvenir's addresses through getSouvenirAddressBySouvenirId, which
 * filters on souvenir_id and sorts by the address text.
 */
package ch.nth.cityhighlights.models.souvenirs;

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
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class SouvenirAddress implements DatabaseContract.SouvenirAddressEntry {
    private long itemId;
    @Attribute(name = "highlightRefId", required = false)
    private String highlightRefId;

    public String text;

    /**
     * Id of the owning souvenir, matching Souvenir.getId; it is not part of the XML.
     */
    private int souvenirId;

    public static Uri getContentUri(Context ctx) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(ctx) + "/souvenir_address");
    }

    public static Uri getContentUriForId(Context ctx, long id) {
        return getContentUri(ctx).buildUpon().appendPath(String.valueOf(id)).build();
    }

    public SouvenirAddress() {
    }

    /* getters and setters */
    @Text
    public String getText() {
        return text;
    }

    @Text
    public void setText(String text) {
        this.text = text;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public int getSouvenirId() {
        return souvenirId;
    }

    public void setSouvenirId(int souvenirId) {
        this.souvenirId = souvenirId;
    }

    public String getHighlightRefId() {
        return highlightRefId;
    }

    public void setHighlightRefId(String highlightRefId) {
        this.highlightRefId = highlightRefId;
    }
    /* end of getters and setters */


    /* database access helper methods */


    public SouvenirAddress(Cursor data) {
        if (data != null) {
            int numCols = data.getColumnCount();
            if (numCols > 0) {
                for (int i = 0; i < numCols; i++) {
                    // Columns are matched by exact name; unknown columns are skipped and missing
                    // ones leave their defaults.
                    String colName = data.getColumnName(i);
                    if (colName.equals("_id")) {
                        setItemId(data.getInt(i));
                    } else if (colName.equals("souvenir_id"))
                        setSouvenirId(data.getInt(i));
                    else if (colName.equals("highlight_ref_id"))
                        setHighlightRefId(data.getString(i));
                    else if (colName.equals("address"))
                        setText(data.getString(i));
                }
            }
        }
    }

    public ContentValues getContentValues(Context ctx) {
        ContentValues values = new ContentValues();
        // _id is put even when it is 0; pass it to getContentValuesExcept to leave it out.
        values.put("_id", getItemId());
        values.put("souvenir_id", getSouvenirId());
        values.put("highlight_ref_id", getHighlightRefId());
        values.put("address", getText());
        return values;
    }

    public ContentValues getContentValuesExcept(Context ctx, String... excludedCols) {
        ContentValues values = getContentValues(ctx);
        for (String excludedCol : excludedCols)
            values.remove(excludedCol);
        return values;
    }

    /**
     * Excludes _id, so addresses read with this projection keep itemId 0.
     */
    public static final String[] PROJECTION_ALL_DATA = { "souvenir_id", "highlight_ref_id", "address" };

    public static List<SouvenirAddress> getAll(Context ctx, Uri uri, String ...projection) {
        return getGenericSouvenirAddressList(ctx, uri, null, null, projection);
    }

    public static List<SouvenirAddress> getSouvenirAddressBySouvenirId(Context appContext, int souvenirId, String ...projection) {
        // The souvenir id is bound as a ? argument instead of being joined into the selection
        // string.
        String selection = "souvenir_id = ?";
        String[] selectionArgs = { String.valueOf(souvenirId) };
        return getGenericSouvenirAddressList(appContext, getContentUri(appContext), selection, selectionArgs, projection);
    }

    private static List<SouvenirAddress> getGenericSouvenirAddressList(Context appContext, Uri uri, String selection, String[] selectionArgs, String... projection) {
        List<SouvenirAddress> items = new ArrayList<SouvenirAddress>();
        Cursor rowItems = null;
        try {
            // Rows are sorted by address text in ascending order. An empty result gives an empty
            // list, and a failure is logged and returns whatever was read before it.
            rowItems = appContext.getContentResolver().query(uri, projection, selection, selectionArgs, "address asc");
            if (rowItems.moveToFirst()) {
                do {
                    SouvenirAddress item = new SouvenirAddress(rowItems);
                    items.add(item);
                } while (rowItems.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (rowItems != null) {
                // The finally block closes the cursor on every path.
                rowItems.close();
            }
        }
        return items;
    }
    /* end of database access helper methods */
}

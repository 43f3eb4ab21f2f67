/*
 * Models one address attached to a good-to-know item. From XML it takes the element text as the
 * address and the highlightRefId attribute. In the database it is a row linked to its item by
 * good_to_know_id. Both list readers pass through getGenericGoodToKnowAddressList, which queries
 * the provider, sorts by address, and turns each row into an object through the Cursor
 * constructor.
 */
package ch.nth.cityhighlights.models.goodtoknow;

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

@Root(strict=false)
public class GoodToKnowAddress implements DatabaseContract.GoodToKnowAddressEntry {

    /**
     * Leaves out _id, so objects read with this projection keep itemId at 0.
     */
    public final static String[] PROJECTION_ALL_DATA = { "good_to_know_id", "highlight_ref_id", "address" };

    private long itemId;

    /**
     * Not mapped from XML; it comes from the cursor or the setter. If it is never set, the stored
     * row links to id 0.
     */
    private int goodToKnowId;

    @Attribute(name = "highlightRefId", required = false)
    private String highlightRefId;

    public String text;

    public GoodToKnowAddress() {
    }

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

    public int getGoodToKnowId() {
        return goodToKnowId;
    }

    public void setGoodToKnowId(int goodToKnowId) {
        this.goodToKnowId = goodToKnowId;
    }

    public String getHighlightRefId() {
        return highlightRefId;
    }

    public void setHighlightRefId(String highlightRefId) {
        this.highlightRefId = highlightRefId;
    }

    /**
     * Copies _id, good_to_know_id, highlight_ref_id and address by name from the current row.
     * Unknown columns are ignored, and a null cursor leaves all fields unset.
     */
    public GoodToKnowAddress(Cursor cursor) {
        if (cursor != null) {
            int cursorCount = cursor.getColumnCount();
            if (cursorCount > 0) {
                for (int i = 0; i < cursorCount; i++) {
                    String name = cursor.getColumnName(i);
                    if (name.equals("_id")) {
                        setItemId(cursor.getInt(i));
                    }
                    else if (name.equals("good_to_know_id")) {
                        setGoodToKnowId(cursor.getInt(i));
                    }
                    else if (name.equals("highlight_ref_id")) {
                        setHighlightRefId(cursor.getString(i));
                    }
                    else if (name.equals("address")) {
                        setText(cursor.getString(i));
                    }
                }
            }
        }
    }

    /**
     * Always includes _id, even 0 for a new row. getContentValuesExcept can leave it out.
     */
    public ContentValues getContentValues(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("_id", getItemId());
        cv.put("good_to_know_id", getGoodToKnowId());
        cv.put("highlight_ref_id", getHighlightRefId());
        cv.put("address", getText());
        return cv;
    }

    public ContentValues getContentValuesExcept(Context context, String... columnNames) {
        ContentValues cv = getContentValues(context);
        for (String columnName : columnNames) {
            cv.remove(columnName);
        }

        return cv;
    }

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/good_to_know_address");
    }

    public static Uri getContentUriForId(Context context, long itemId) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(itemId)).build();
    }

    public static List<GoodToKnowAddress> getAll(Context context, Uri uri, String... projection) {
        return getGenericGoodToKnowAddressList(context, uri, null, null, projection);
    }

    /**
     * Binds the key through the ? placeholder against the whole address path. For example, key 12
     * runs the selection good_to_know_id = ? with the argument "12".
     */
    public static List<GoodToKnowAddress> getGoodToKnowAddressByGoodToKnowId(Context context, int key, String... projection) {
        String[] args = { String.valueOf(key) };
        return getGenericGoodToKnowAddressList(context, GoodToKnowAddress.getContentUri(context),
                "good_to_know_id = ?", args, projection);
    }

    /**
     * Rows come back in ascending address order. Exceptions are logged, the cursor is closed, and
     * whatever rows were read are returned, so the list is never null.
     */
    private static List<GoodToKnowAddress> getGenericGoodToKnowAddressList(Context context, Uri uri, String selection,
            String[] selectionArgs, String... projection) {

        List<GoodToKnowAddress> goodToKnowAddresses = new ArrayList<GoodToKnowAddress>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, "address asc");
            if (cursor.moveToFirst()) {
                do {
                    goodToKnowAddresses.add(new GoodToKnowAddress(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return goodToKnowAddresses;
    }
}

/*
 * Maps one tour-to-highlight link. Simple XML reads it from an element whose id attribute and text
 * body fill id and text, and a content provider table stores it as a row whose highlight_id column
 * holds that text. Static helpers build the provider URIs and turn query cursors into objects
 * through the Cursor constructor. getContentValues writes objects back, and inserts drop _id so
 * the provider assigns it. bulkInsertTourHighlight stamps each highlight with its tour's id before
 * inserting, so rows can later be deleted by tour. The two query helpers log failures and return
 * an empty list or null instead of throwing.
 */
package ch.nth.cityhighlights.models.tours;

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
public class TourHighlightID implements Serializable, DatabaseContract.TourHighlightEntry {

    private static final long serialVersionUID = 2505435967089697953L;

    /**
     * Holds the provider's _id. Neither this field nor tourId is annotated, so XML never fills
     * them; the Cursor constructor or bulkInsertTourHighlight sets them.
     */
    private long itemId;

    @Attribute
    public String id;

    public String text;

    private String tourId;


    /**
     * Uses the same column names the Cursor constructor matches. It leaves out _id, so objects
     * read with this projection keep itemId at 0.
     */
    public static final String[] PROJECTION_TOUR_HIGHLIGHTS = new String[]{
            "id",
            "tour_id",
            "highlight_id"
    };


    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" +
                DataContentProvider.getAuthority(context) +
                "/tours_highlights");
    }

    /**
     * Appends the tour id as the last path segment, for example .../tours_highlights/42 for tour
     * "42".
     */
    public static Uri getHighglightsWithTourIDUri(Context context, String tourID) {
        return getContentUri(context).buildUpon().appendPath(tourID).build();
    }

    /**
     * Uses the singular path tours_highlight, not the tours_highlights path of getContentUri, with
     * the highlight id appended.
     */
    public static Uri getHighglightIDsWithIDUri(Context context, String highlightID) {
        return Uri.parse("content://" +
                DataContentProvider.getAuthority(context) +
                "/tours_highlight"
        ).buildUpon().appendPath(highlightID).build();
    }

    public TourHighlightID() {
        // Do nothing
    }

    public TourHighlightID(String id, String text) {
        this.id = id;
        this.text = text;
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

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    @Text
    public String getText() {
        return this.text;
    }

    @Text
    public void setText(String text) {
        this.text = text;
    }

    public String getId() {
        return id;
    }

    /**
     * Matches columns by name, so column order does not matter and unknown columns are skipped. It
     * reads only the row the cursor is on, so the caller must position it first. A null or
     * zero-column cursor leaves every field at its default.
     */
    public TourHighlightID(Cursor cursor) {
        if (cursor != null && cursor.getColumnCount() > 0) {
            int columnCount = cursor.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                String columnName = cursor.getColumnName(i);
                //itemId
                if (columnName.equals("_id"))
                    setItemId(cursor.getLong(i));
                    //Tour Highlight id
                else if (columnName.equals("id"))
                    setId(cursor.getString(i));
                    // Highlight id
                else if (columnName.equals("highlight_id"))
                    setText(cursor.getString(i));
                    // Tour id
                else if (columnName.equals("tour_id"))
                    setTourId(cursor.getString(i));

            }
        }
    }

    /**
     * A null projection asks the resolver for all columns. If the query returns null, moveToFirst
     * throws; the catch logs it and the method returns the empty list.
     */
    public static List<TourHighlightID> getAll(Context context, Uri contentUri, String... projection) {
        List<TourHighlightID> list = new ArrayList<TourHighlightID>();
        Cursor cursor = null;
        try {

            cursor = context.getContentResolver().query(
                    contentUri,
                    projection,
                    null,
                    null,
                    null);

            // moveToFirst is false for an empty result, so no rows yield an empty list, never
            // null.
            if (cursor.moveToFirst()) {
                do {
                    list.add(new TourHighlightID(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        } finally {

            // Runs after a failure too, so the cursor is closed whether or not reading finished.
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Uses the same column names the Cursor constructor reads, so a row round-trips. itemId is put
     * as _id even when it is still 0; inserts strip it through getContentValuesExcept.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", getItemId());
        values.put("id", getId());
        values.put("highlight_id", getText());
        values.put("tour_id", getTourId());

        return values;
    }

    /**
     * Builds an object from the first row only and ignores the rest. It returns null when there
     * are no rows or when the query fails.
     */
    public static TourHighlightID get(Context context, Uri contentUri, String... projection) {
        Cursor cursor = null;
        TourHighlightID entity = null;
        try {
            cursor = context.getContentResolver().query(
                    contentUri,
                    projection,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                entity = new TourHighlightID(cursor);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        } finally {

            if (cursor != null)
                cursor.close();
        }
        return entity;
    }

    /**
     * Each named key is removed from a fresh ContentValues; names that are not present are
     * ignored.
     */
    public ContentValues getContentValuesExcept(String... excludeFields) {
        ContentValues list = getContentValues();
        for (String field : excludeFields) {
            list.remove(field);
        }
        return list;
    }


    /**
     * @param context                 the context
     * @param objectTourHighlightEntry the tourHighlightID object
     */
    public static void insertTourHighlight(Context context, TourHighlightID
            objectTourHighlightEntry) {
        // Leaving out _id lets the provider assign the row id instead of inserting 0.
        ContentValues tourHighlightValues = objectTourHighlightEntry.getContentValuesExcept("_id");
        context.getContentResolver().insert(getContentUri(context), tourHighlightValues);
    }

    /**
     * Sets tourId on each of the tour's own highlight objects, so the caller's objects are
     * changed. With no highlights the bulkInsert call is skipped. Any exception, such as one from
     * a null highlight list, is logged and not rethrown.
     */
    public static void bulkInsertTourHighlight(Context context, Tour objectTour) {
        try {

            ContentResolver contentResolver = context.getContentResolver();
            List<ContentValues> allTourHightLights = new ArrayList<>();

            for (TourHighlightID tourHighlightID : objectTour.getHighlights()) {
                tourHighlightID.setTourId(objectTour.getId());
                allTourHightLights.add(tourHighlightID.getContentValuesExcept("_id"));
            }

            if (!allTourHightLights.isEmpty()) {
                // The array is sized exactly, so toArray fills and returns this same array.
                ContentValues[] theArray = new ContentValues[allTourHightLights.size()];
                contentResolver.bulkInsert(getContentUri(context), allTourHightLights.toArray(theArray));
            }

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    public static boolean deleteTourHighlight(Context context, TourHighlightID tourHighlightID) {
        String selectionStatement = "id = ? AND tour_id = ?";
        // Rows are read without _id, so the highlight's id and its tour's id pick its row.
        String[] selectionArgs = new String[]{String.valueOf(tourHighlightID.getId()), String.valueOf(tourHighlightID.getTourId())};
        // Returns true when at least one row was deleted. String.valueOf turns a null id into the
        // text "null" rather than failing.
        return context.getContentResolver().delete(getContentUri(context), selectionStatement, selectionArgs) > 0;
    }

    public static boolean deleteTourHighlightByTourId(Context context, String tourId) {
        // Passes no selection, so which rows go depends on how the provider handles the
        // tour-scoped URI. Returns true when any row was removed.
        return context.getContentResolver().delete(getHighglightsWithTourIDUri(context, tourId), null, null) > 0;
    }
}

/*
 * Maps one diary photo between three forms: the XML photo element read by Simple XML, a row read
 * through a Cursor, and ContentValues written back through the app's content provider. The static
 * URI builders point queries at the provider's photo paths. get and getAll run a query, turn each
 * row into a DiaryPhoto through the Cursor constructor, and close the cursor before returning.
 * Column names are plain string literals here, so the constructor, getContentValues and
 * PROJECTION_DIARY_ENTY_LIST must be changed together when a column changes.
 */
package ch.nth.cityhighlights.models.diary;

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

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "photo", strict = false)
public class DiaryPhoto implements Serializable, DatabaseContract.DiaryItemPhotoEntry {

    private static final long serialVersionUID = 4343341118218301407L;

    /**
     * Columns read for photo lists. It leaves out _id, so objects built from it keep itemId at 0
     * unless the query also selects _id, as getQualifiedColumnsForList does.
     */
    public static final String[] PROJECTION_DIARY_ENTY_LIST = {
            "diary_entry_id",
            "photo_url",
            "photo_thumb_url",
            "photo_index",
            "uploaded" };

    /**
     * Local row key taken from the _id column. It has no XML mapping, so photos parsed from XML
     * keep 0 until it is set.
     */
    private long itemId;

    /**
     * Filled only from the cursor or the setter; XML parsing never sets it.
     */
    private String diaryEntryId;

    /**
     * Defaults to true, so a photo parsed from XML counts as uploaded unless the element says
     * otherwise. The database stores it as 1 or 0.
     */
    @Element(required = false)
    private boolean uploaded = true;

    @Element(name = "photoUrl", required = false)
    private String photoUrl;

    @Element(name = "photoThumbUrl", required = false)
    private String photoThumbUrl;

    @Element(name = "photoIndex", required = false)
    private int photoIndex;

    public DiaryPhoto() {

    }

    /**
     * Copies each recognised column of the cursor's current row by name and ignores the rest, so
     * it works with any projection. Fields without a column keep their defaults, for example
     * uploaded stays true. A null cursor, or one with no columns, yields an empty object. The
     * cursor must already be positioned on a row.
     */
    public DiaryPhoto(Cursor cursor) {
        if (cursor != null) {
            int columnCount = cursor.getColumnCount();
            if (columnCount > 0) {
                for (int i = 0; i < columnCount; i++) {
                    String name = cursor.getColumnName(i);
                    if (name.equals("_id")) {
                        setItemId(cursor.getInt(i));
                    }
                    else if (name.equals("diary_entry_id")) {
                        setDiaryEntryId(cursor.getString(i));
                    }
                    else if (name.equals("photo_url")) {
                        setPhotoUrl(cursor.getString(i));
                    }
                    else if (name.equals("photo_thumb_url")) {
                        setPhotoThumbUrl(cursor.getString(i));
                    }
                    else if (name.equals("photo_index")) {
                        setPhotoIndex(cursor.getInt(i));
                    }
                    else if (name.equals("uploaded")) {
                        // Only the stored value 1 reads as true; 0 or any other number reads as
                        // false.
                        setUploaded(cursor.getInt(i) == 1);
                    }
                }
            }
        }
    }

    public DiaryPhoto(String photoUrl, String thumbUrl, int photoIndex, boolean uploaded) {
        this.photoUrl = photoUrl;
        this.photoThumbUrl = thumbUrl;
        this.photoIndex = photoIndex;
        this.uploaded = uploaded;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getDiaryEntryId() {
        return diaryEntryId;
    }

    public void setDiaryEntryId(String diaryEntryId) {
        this.diaryEntryId = diaryEntryId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoThumbUrl() {
        return photoThumbUrl;
    }

    public void setPhotoThumbUrl(String photoThumbUrl) {
        this.photoThumbUrl = photoThumbUrl;
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    public void setPhotoIndex(int photoIndex) {
        this.photoIndex = photoIndex;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * Writes every field, including _id even when it is still 0 for a photo never stored. Callers
     * that must not set the key can use getContentValuesExcept("_id").
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getItemId());
        cv.put("diary_entry_id", getDiaryEntryId());
        cv.put("photo_url", getPhotoUrl());
        cv.put("photo_thumb_url", getPhotoThumbUrl());
        cv.put("photo_index", getPhotoIndex());
        cv.put("uploaded", isUploaded() ? 1 : 0);
        return cv;
    }

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/diary_photos");
    }

    public static Uri getContentUriByDiaryId(Context context, int diaryId) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(diaryId)).build();
    }

    /**
     * Uses the separate diary_entry_photos path, keyed by the string entry id rather than a
     * number.
     */
    public static Uri getContentUriByDiaryEntryId(Context context, String diaryEntryId) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/diary_entry_photos")
                .buildUpon().appendPath(diaryEntryId).build();
    }

    /**
     * Uses the singular diary_entry_photo path with the row key appended.
     */
    public static Uri getContentUriById(Context context, int itemId) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/diary_entry_photo")
                .buildUpon().appendPath(String.valueOf(itemId)).build();
    }

    /**
     * Returns the first row of the query as a DiaryPhoto. It returns null when the query has no
     * rows or when any exception is thrown; the exception is logged, not rethrown. The cursor is
     * closed in every case.
     */
    public static DiaryPhoto get(Context context, Uri uri, String... projection) {
        DiaryPhoto diaryPhoto = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                diaryPhoto = new DiaryPhoto(cursor);
            }
        }
        catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return diaryPhoto;
    }

    /**
     * Follows the same pattern as get but collects every row in cursor order. On an exception it
     * returns what was collected so far, possibly an empty list, never null.
     */
    public static List<DiaryPhoto> getAll(Context context, Uri uri, String... projection) {
        List<DiaryPhoto> result = new ArrayList<DiaryPhoto>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    result.add(new DiaryPhoto(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Removing a name that is not present does nothing, so unknown column names are harmless.
     */
    public ContentValues getContentValuesExcept(String... columnNames) {
        ContentValues cv = getContentValues();
        for (String columnName : columnNames) {
            cv.remove(columnName);
        }

        return cv;
    }

    public static String addTablePrefix(String column) {
        return "diary_photos." + column;
    }

    /**
     * Builds PROJECTION_DIARY_ENTY_LIST plus the row key, each prefixed with "diary_photos.". With
     * the five listed columns the result has six entries, and the last is diary_photos._id.
     */
    public static String[] getQualifiedColumnsForList() {
        String[] cols = new String[PROJECTION_DIARY_ENTY_LIST.length + 1];
        for (int i=0; i<PROJECTION_DIARY_ENTY_LIST.length; i++) {
            cols[i] = addTablePrefix(PROJECTION_DIARY_ENTY_LIST[i]);
        }
        cols[PROJECTION_DIARY_ENTY_LIST.length] = "diary_photos._id";
        return cols;
    }
}

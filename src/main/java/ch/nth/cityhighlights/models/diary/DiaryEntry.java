/*
 * DiaryEntry is one diary entry that can be read from XML through Simple XML annotations and
 * stored as a row through the app's content provider. Reads (getAll, get, getAllByUpdateDelete)
 * query the provider, turn each cursor row into an entry by matching column names, and then run a
 * second query per entry to attach its photos. Writes (insertDiaryEntry, updateDiaryEntry) set the
 * update flag, build ContentValues without the keys the table should not receive, write the entry
 * row, and then write its photos stamped with the entry's diaryEntryId. The should_update and
 * should_delete columns act as row flags, which the setter helpers change and getAllByUpdateDelete
 * later selects on.
 */
package ch.nth.cityhighlights.models.diary;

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

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, XML elements that match no field are ignored, and because every
 * element is optional, any missing element leaves its field at the Java default.
 */
@Root(strict = false)
public class DiaryEntry implements Serializable, DatabaseContract.DiaryItemEntry {

    private static final long serialVersionUID = -2446533319389805939L;

    @Element(name = "order", required = false)
    private int order;

    @Element(name = "realId", required = false)
    private int realId;

    @Element(name = "title", required = false)
    private String title;

    @Element(name = "text", required = false)
    private String text;

    @Element(name = "address", required = false)
    private String address;

    @Element(name = "lat", required = false)
    private double latitude;

    @Element(name = "lon", required = false)
    private double longitude;

    /**
     * Starts as a non-null value, but the cursor constructor overwrites it with whatever the
     * diary_id column holds, which may be null.
     */
    @Element(name = "diaryId", required = false)
    private String diaryId = "";

    /**
     * Starts as an empty list so toString and the photo loops in insert and update can iterate
     * over a new entry; setPhotos replaces the reference with the one it is given.
     */
    @ElementList(name = "photos", required = false)
    private List<DiaryPhoto> photos = new ArrayList<DiaryPhoto>();

    @Element(name = "markedForRemoval", required = false)
    private boolean markedForRemoval;

    @Element(name = "weatherType", required = false)
    private int weatherType;

    @Element(name = "moodType", required = false)
    private int moodType;

    @Element(name = "date", required = false)
    private String date;

    /**
     * Has no explicit name, so Simple XML uses the field name as the element name; this flag is
     * stored as 1 or 0 in should_delete.
     */
    @Element(required = false)
    private boolean mustDelete;

    /**
     * Also named after the field in XML; this flag is stored as 1 or 0 in should_update, and
     * insert, update and reorder all force it on.
     */
    @Element(required = false)
    private boolean mustUpdate;

    @Element(name = "diaryEntryId", required = false)
    private String diaryEntryId;
    
    /**
     * Holds the provider's _id; it has no XML annotation and is dropped from the values written on
     * insert and update.
     */
    private long itemId;

    /**
     * Filled only when the query projection contains photo_thumb_url (getQualifiedColumnsForList
     * with isWithPhotos); insert and update both drop it from the values they write.
     */
    private String mPhotoThumbnail = new String();

    /**
     * getQualifiedColumnsForList prefixes this column with the diaries table, not diary_entries;
     * insert and update leave it out of what they write.
     */
    public static final String CITY_REF_ID = "city_ref_id";
    private int mCityRefId;

    /**
     * The authority comes from DataContentProvider for the given context, so every URI built here
     * depends on that lookup.
     */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/diary_entries");
    }

    public static Uri getContentUriByDiaryId(Context context, String diaryId) {
        return getContentUri(context).buildUpon().appendPath(diaryId).build();
    }

    /**
     * Uses the singular diary_entry path; update, flag changes, reorder and delete address a
     * single entry through this URI.
     */
    public static Uri getContentUriByDiaryEntryId(Context context, String diaryEntryId) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/diary_entry")
                .buildUpon().appendPath(diaryEntryId).build();
    }

    private static final String[] PROJECTION_DIARY_ENTRY_IMAGE = new String[] { "photo_thumb_url" };

    private static final String[] PROJECTION_DIARY_LIST = new String[] { DiaryEntry.CITY_REF_ID };

    /**
     * The order here is the order of the first columns in getQualifiedColumnsForList's result, and
     * the names match the keys the cursor constructor and getContentValues use.
     */
    public static final String[] PROJECTION_DIARY_ENTRIEY_LIST = new String[] {
            "diary_entry_id", "diary_id", "real_id",
            "title", "content", "address",
            "mood_type", "weather_type", "lat",
            "lon", "position", "date",
            "should_update", "should_delete"
    };

    /**
     * Worked example with both flags true: length is 14 + 1 + 1 = 16, where slots 0 to 13 hold
     * diary_entries.*, slot 14 holds diary_photos.photo_thumb_url and slot 15 holds
     * diaries.city_ref_id; with only isDiaryList the array has 15 slots and city_ref_id lands in
     * slot 14.
     */
    public static String[] getQualifiedColumnsForList(boolean isWithPhotos, boolean isDiaryList) {
        String[] qualifiedColumns = new String[PROJECTION_DIARY_ENTRIEY_LIST.length
                + (isDiaryList ? PROJECTION_DIARY_LIST.length : 0)
                + (isWithPhotos ? PROJECTION_DIARY_ENTRY_IMAGE.length : 0)];

        for (int i = 0; i < PROJECTION_DIARY_ENTRIEY_LIST.length; i++) {
            qualifiedColumns[i] = addTablePrefix(PROJECTION_DIARY_ENTRIEY_LIST[i]);
        }
        if (isWithPhotos) {
            for (int i = 0; i < PROJECTION_DIARY_ENTRY_IMAGE.length; i++) {
                qualifiedColumns[i + PROJECTION_DIARY_ENTRIEY_LIST.length] = new StringBuilder("diary_photos")
                        .append(".")
                        .append(PROJECTION_DIARY_ENTRY_IMAGE[i])
                        .toString();
            }
        }
        if (isDiaryList) {
            // The offset skips the photo slot only when that slot was allocated, so the diary
            // columns always follow directly after whatever came before.
            int offset = (isWithPhotos ? PROJECTION_DIARY_ENTRIEY_LIST.length + PROJECTION_DIARY_ENTRY_IMAGE.length
                    : PROJECTION_DIARY_ENTRIEY_LIST.length);
            for (int i = 0; i < PROJECTION_DIARY_LIST.length; i++) {
                qualifiedColumns[i + offset] = new StringBuilder("diaries").append(".")
                        .append(PROJECTION_DIARY_LIST[i]).toString();
            }
        }

        return qualifiedColumns;
    }

    /**
     * Matches columns by name, not position, so any projection order or subset works: unknown
     * columns are ignored and absent ones keep their defaults. It reads only the row the cursor is
     * already on, and a null cursor or one with zero columns gives an all-default entry.
     */
    public DiaryEntry(Cursor cursor) {
        super();
        if (cursor != null) {
            final int columnCount = cursor.getColumnCount();
            if (columnCount > 0) {
                for (int i = 0; i < columnCount; i++) {
                    final String columnName = cursor.getColumnName(i);
                    if (columnName.equals("_id")) {
                        // _id is read as an int and widened to the long field.
                        this.setItemId(cursor.getInt(i));
                    } else if (columnName.equals("diary_entry_id")) {
                        this.setDiaryEntryId(cursor.getString(i));
                    } else if (columnName.equals("diary_id")) {
                        this.setDiaryId(cursor.getString(i));
                    } else if (columnName.equals("real_id")) {
                        this.setRealId(cursor.getInt(i));
                    } else if (columnName.equals("title")) {
                        this.setTitle(cursor.getString(i));
                    } else if (columnName.equals("content")) {
                        this.setText(cursor.getString(i));
                    } else if (columnName.equals("address")) {
                        this.setAddress(cursor.getString(i));
                    } else if (columnName.equals("mood_type")) {
                        this.setMoodType(cursor.getInt(i));
                    } else if (columnName.equals("weather_type")) {
                        this.setWeatherType(cursor.getInt(i));
                    } else if (columnName.equals("lat")) {
                        // Latitude and longitude are read with getFloat and widened to double.
                        this.setLatitude(cursor.getFloat(i));
                    } else if (columnName.equals("lon")) {
                        this.setLongitude(cursor.getFloat(i));
                    } else if (columnName.equals("position")) {
                        this.setOrder(cursor.getInt(i));
                    } else if (columnName.equals("date")) {
                        this.setDate(cursor.getString(i));
                    } else if (columnName.equals("should_update")) {
                        // Only the exact value 1 counts as true; 0, other numbers or a null column
                        // read as 0 all give false.
                        this.setMustUpdate(cursor.getInt(i) == 1 ? true : false);
                    } else if (columnName.equals("should_delete")) {
                        this.setMustDelete(cursor.getInt(i) == 1 ? true : false);
                    } else if (columnName.equals("photo_thumb_url")) {
                        this.setPhotoThumbnail(cursor.getString(i));
                    } else if (columnName.equals(DiaryEntry.CITY_REF_ID)) {
                        this.setCityRefId(cursor.getInt(i));
                    } 
                }
            }
        }
    }

    public DiaryEntry() {
        super();
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
    
    public String getDiaryId() {
        return diaryId;
    }

    public void setDiaryId(String diaryId) {
        this.diaryId = diaryId;
    }

    public int getRealId() {
        return realId;
    }

    public void setRealId(int realId) {
        this.realId = realId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDiaryEntryId() {
        return diaryEntryId;
    }

    public void setDiaryEntryId(String diaryEntryId) {
        this.diaryEntryId = diaryEntryId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isMarkedForRemoval() {
        return markedForRemoval;
    }

    public void setMarkedForRemoval(boolean markedForRemoval) {
        this.markedForRemoval = markedForRemoval;
    }

    public int getMoodType() {
        return moodType;
    }

    public void setMoodType(int moodType) {
        this.moodType = moodType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWeatherType() {
        return weatherType;
    }

    public void setWeatherType(int weatherType) {
        this.weatherType = weatherType;
    }

    public List<DiaryPhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(List<DiaryPhoto> photos) {
        this.photos = photos;
    }

    public boolean isMustDelete() {
        return mustDelete;
    }

    public void setMustDelete(boolean mustDelete) {
        this.mustDelete = mustDelete;
    }

    public boolean isMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(boolean mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    public String getPhotoThumbnail() {
        return mPhotoThumbnail;
    }

    public void setPhotoThumbnail(String photoThumbnail) {
        this.mPhotoThumbnail = photoThumbnail;
    }
    
    

    public int getCityRefId() {
        return mCityRefId;
    }

    public void setCityRefId(int cityRefId) {
        this.mCityRefId = cityRefId;
    }

    /**
     * Produces "key=value; " pairs, then every photo as <index,url,thumbUrl>, separated by commas;
     * it leaves out itemId, the two flags and the thumbnail.
     */
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("diaryEntryId=" + diaryEntryId + "; ");
        strBuilder.append("diaryId=" + diaryId + "; ");
        strBuilder.append("realId=" + realId + "; ");
        strBuilder.append("title=" + title + "; ");
        strBuilder.append("text=" + text + "; ");
        strBuilder.append("cityRefId=" + mCityRefId + "; ");
        strBuilder.append("address=" + address + "; ");
        strBuilder.append("moodType=" + moodType + "; ");
        strBuilder.append("weatherType=" + weatherType + "; ");
        strBuilder.append("lat=" + latitude + "; ");
        strBuilder.append("lon=" + longitude + "; ");
        strBuilder.append("order=" + order + "; ");
        strBuilder.append("date=" + date + "; ");

        StringBuilder photos = new StringBuilder();
        for (DiaryPhoto photo : this.photos) {
            photos.append("<" + photo.getPhotoIndex() + "," + photo.getPhotoUrl() + "," + photo.getPhotoThumbUrl()
                    + ">, ");
        }
        strBuilder.append("photos=" + photos.toString() + "; ");

        return strBuilder.toString();
    }

    // provider helpers
    public static List<DiaryEntry> getAll(Context context, boolean ommitDeleted, Uri uri, String... columns) {
        return ommitDeleted ? getGenericList(context, uri, "diary_entries.should_delete" + " = ?",
                new String[] { "0" }, columns) : getGenericList(context, uri, null, null, columns);
    }

    /**
     * Builds one entry per row and issues one extra photo query per entry, so N rows cost N + 1
     * queries. Any exception is logged and swallowed, and the entries collected up to that point
     * are returned, possibly none. The cursor is closed in finally on every path.
     */
    private static List<DiaryEntry> getGenericList(Context context, Uri uri, String selection,
            String[] selectionArgs, String... columns) {
        final List<DiaryEntry> result = new ArrayList<DiaryEntry>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
            // ContentResolver.query can return null; in that case moveToFirst throws a
            // NullPointerException, which the catch below logs, so the result is an empty list.
            if (cursor.moveToFirst()) {
                do {
                    final DiaryEntry entry = new DiaryEntry(cursor);
                    entry.setPhotos(DiaryPhoto.getAll(context,
                            DiaryPhoto.getContentUriByDiaryEntryId(context, entry.getDiaryEntryId()),
                            DiaryPhoto.getQualifiedColumnsForList()));
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Includes every column, including _id, photo_thumb_url and city_ref_id, with the booleans
     * stored as 1 or 0; the write paths strip some of these keys with getContentValuesExcept.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getItemId());
        cv.put("diary_entry_id", getDiaryEntryId());
        cv.put("diary_id", getDiaryId());
        cv.put("real_id", getRealId());
        cv.put("title", getTitle());
        cv.put("content", getText());
        cv.put("address", getAddress());
        cv.put("mood_type", getMoodType());
        cv.put("weather_type", getWeatherType());
        cv.put("lat", getLatitude());
        cv.put("lon", getLongitude());
        cv.put("position", getOrder());
        cv.put("date", getDate());
        cv.put("should_update", isMustUpdate() ? 1 : 0);
        cv.put("should_delete", isMustDelete() ? 1 : 0);
        cv.put("photo_thumb_url", getPhotoThumbnail());
        cv.put(DiaryEntry.CITY_REF_ID, getCityRefId());

        return cv;
    }

    /**
     * Returns only the first row, with its photos attached, or null when there is no row or the
     * query fails. The uri parameter is reused to hold the photo URI once the entry has been read.
     */
    public static DiaryEntry get(Context context, Uri uri, String... columns) {
        DiaryEntry result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor.moveToFirst()) {
                result = new DiaryEntry(cursor);
                String diaryEntryId = result.getDiaryEntryId();
                uri = DiaryPhoto.getContentUriByDiaryEntryId(context, diaryEntryId);
                List<DiaryPhoto> photos = DiaryPhoto.getAll(context, uri, DiaryPhoto.getQualifiedColumnsForList());
                Utils.doLog(" diary entry photos " + photos.size() + " "
                        + DiaryPhoto.getContentUriByDiaryEntryId(context, result.getDiaryEntryId()));
                result.setPhotos(photos);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Removing a key that is not present has no effect, so callers can pass keys that
     * getContentValues did not add.
     */
    public ContentValues getContentValuesExcept(String... keys) {
        ContentValues cv = getContentValues();
        for (String key : keys) {
            cv.remove(key);
        }
        return cv;
    }

    public static String addTablePrefix(String column) {
        return new StringBuilder("diary_entries").append(".").append(column).toString();
    }

    // CRUD
    public static void insertDiaryEntry(Context context, DiaryEntry entry) {
        final ContentResolver cr = context.getContentResolver();
        List<ContentValues> values = new ArrayList<ContentValues>();
        entry.setMustUpdate(true);
        ContentValues cv = entry.getContentValuesExcept("_id", "photo_thumb_url", DiaryEntry.CITY_REF_ID);
        cr.insert(getContentUri(context), cv);

        for (DiaryPhoto photo : entry.getPhotos()) {
            photo.setDiaryEntryId(entry.getDiaryEntryId());
            cv = photo.getContentValuesExcept("_id");
            values.add(cv);
        }

        // The bulk insert is skipped when the entry has no photos, so no call is made with an
        // empty array.
        if (!values.isEmpty()) {
            ContentValues[] cvs = new ContentValues[values.size()];
            cr.bulkInsert(DiaryPhoto.getContentUri(context), values.toArray(cvs));
        }
    }

    /**
     * Rewrites the row addressed by diaryEntryId, then deletes every photo row for that id and
     * re-inserts the current list, so photos dropped from the list are removed from storage. The
     * boolean from the row update is only logged and does not change what happens next.
     */
    public static void updateDiaryEntry(Context context, DiaryEntry entry) {
        final ContentResolver cr = context.getContentResolver();
        entry.setMustUpdate(true);
        ContentValues cv = entry.getContentValuesExcept("_id", DiaryEntry.CITY_REF_ID, "photo_thumb_url");
        boolean rowsUpdated = genericDiaryEntryValuesSetter(context, entry.getDiaryEntryId(), cv);
        Utils.doLog(" diary entry rows updated " + rowsUpdated);
        cr.delete(DiaryPhoto.getContentUriByDiaryEntryId(context, entry.getDiaryEntryId()), null, null);

        List<ContentValues> values = new ArrayList<ContentValues>();
        for (DiaryPhoto photo : entry.getPhotos()) {
            photo.setDiaryEntryId(entry.getDiaryEntryId());
            cv = photo.getContentValuesExcept("_id");
            values.add(cv);
        }

        if (!values.isEmpty()) {
            ContentValues[] cvs = new ContentValues[values.size()];
            cr.bulkInsert(DiaryPhoto.getContentUri(context), values.toArray(cvs));
        }
    }

    /**
     * The flag is written as the string "1" or "0"; the method returns true only if at least one
     * row changed.
     */
    public static boolean setDiaryEntryUpdate(Context context, String diaryEntryId, boolean isUpdate) {
        final ContentValues cv = new ContentValues();
        cv.put("should_update", (isUpdate ? "1" : "0"));
        return genericDiaryEntryValuesSetter(context, diaryEntryId, cv);
    }

    public static boolean setDiaryEntryDelete(Context context, String diaryEntryId, boolean isDelete) {
        final ContentValues cv = new ContentValues();
        cv.put("should_delete", (isDelete ? "1" : "0"));
        return genericDiaryEntryValuesSetter(context, diaryEntryId, cv);
    }

    /**
     * No selection is passed, so the URI alone decides which rows the update touches.
     */
    private static boolean genericDiaryEntryValuesSetter(Context context, String diaryEntryId, ContentValues cv) {
        return context.getContentResolver().update(getContentUriByDiaryEntryId(context, diaryEntryId), cv, null, null) > 0;
    }

    /**
     * Also sets should_update, so a reordered entry is included in what getAllByUpdateDelete
     * returns.
     */
    public static boolean updateDiaryEntryOrder(Context context, String diaryEntryId, int order) {
        final ContentValues cv = new ContentValues();
        cv.put("position", order);
        cv.put("should_update", "1");
        return genericDiaryEntryValuesSetter(context, diaryEntryId, cv);
    }

    /**
     * Get diary entries that must be deleted/updated
     **/
    public static List<DiaryEntry> getAllByUpdateDelete(Context context, String... columns) {
        // A row matches if either flag is 1; both columns are table-qualified, and both
        // placeholders are bound to "1".
        String selection = "diary_entries.should_update" + " = ? OR " + "diary_entries.should_delete"
                + " = ?";
        String[] selectionArgs = { "1", "1" };
        return getGenericList(context, DiaryEntry.getContentUri(context), selection, selectionArgs, columns);
    }

    /**
     * Deletes only the entry row through the single-entry URI; this method issues no delete for
     * the entry's photo rows.
     */
    public static boolean deleteDiaryEntry(Context context, DiaryEntry diaryEntry) {
        final ContentResolver cr = context.getContentResolver();
        return cr.delete(DiaryEntry.getContentUriByDiaryEntryId(context, diaryEntry.getDiaryEntryId()), null, null) > 0;
    }
}

/*
 * Maps a diary both from XML, through Simple annotations, and to and from rows of a content
 * provider table named "diaries". An instance is filled from a Cursor by matching column names,
 * and getContentValues writes it back under the same column names. Static helpers build content
 * URIs from the provider authority and query diary lists, with optional filters on should_delete
 * and should_update. Other helpers load one diary together with its entries, and update or delete
 * a row addressed by diaryId in the URI. The two flags are stored as 1 or 0, and a flag reads as
 * true only when the column holds 1.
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
import org.simpleframework.xml.Root;

/**
 * The Class Diary.
 */
@Root(name = "diary", strict = false)
public class Diary implements Serializable, DatabaseContract.DiaryRootEntry {

    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -5292375678052890495L;

    /**
     * Columns used for list queries. getQualifiedColumnsForList turns each name into table.column
     * form. "_id" is not among them, so diaries read with this projection keep itemId at 0.
     */
    public static final String[] PROJECTION_DIARY_LIST
            = {
            "id",
            "diary_id",
            "city_ref_id",
            "position",
            "title",
            "should_delete",
            "should_update"
    };


    /**
     * Gets the content uri.
     *
     * @return the content uri
     */
    public static Uri getContentUri(Context context) {
        StringBuilder sb = new StringBuilder()
                .append(ContentResolver.SCHEME_CONTENT)
                .append("://")
                .append(DataContentProvider.getAuthority(context))
                .append("/").append("diaries");
        return Uri.parse(sb.toString());
    }

    /**
     * Gets the content uri of the diaries of a city.
     *
     * @param context
     *            the context
     * @param id
     *            the city id
     * @return the content uri
     */
    public static Uri getContentUriByCityId(Context context, int id) {

        Uri.Builder builder = Uri.parse(new StringBuilder()
                .append(ContentResolver.SCHEME_CONTENT).append("://")
                .append(DataContentProvider.getAuthority(context))
                .toString())
                .buildUpon()
                .appendPath("city_diaries")
                .appendPath(String.valueOf(id));
        return builder.build();
    }

    /**
     * Gets the content uri of a single diary.
     *
     * @param context
     *            the context
     * @param diaryId
     *            the diary id
     * @return the content uri
     */
    public static Uri getContentUriByDiaryId(Context context, String diaryId) {
        // appendPath encodes diaryId as one path segment, for example ".../diaries/abc".
        Uri content = Diary.getContentUri(context);
        Uri diaryIndex = content.buildUpon().appendPath(diaryId).build();
        return diaryIndex;
    }

    /**
     * Returns a new array on each call, in the same order as PROJECTION_DIARY_LIST. For example,
     * "position" becomes "diaries.position".
     */
    public static String[] getQualifiedColumnsForList() {
        String[] qualifiedColumnsForList
                = new String[PROJECTION_DIARY_LIST.length];
        for (int i = 0; i < PROJECTION_DIARY_LIST.length; i++) {
            qualifiedColumnsForList[i] = addTablePrefix(PROJECTION_DIARY_LIST[i]);
        }
        return qualifiedColumnsForList;
    }

    /** The id. */
    @Element(name = "id", required = false)
    private int id;

    /**
     * Local row key taken from the "_id" column. It has no XML binding, so a diary parsed from XML
     * keeps 0 here until it is read from a cursor.
     */
    private long itemId;

    /** The diary id. */
    @Element(name = "diaryId", required = false)
    private String diaryId = "";

    /** The title. */
    @Element(name = "title", required = false)
    private String title;

    /** the id city referenced */
    @Element(name = "cityRefId", required = false)
    private int cityRefId;

    /** The order. */
    @Element(name = "order", required = false)
    private int order;

    /** The is should delete. */
    @Element(required = false)
    private boolean mustDelete;

    /** The is should Update. */
    @Element(required = false)
    private boolean mustUpdate;

    /**
     * The diary entries.
     */
    private List<DiaryEntry> diaryEntries = new ArrayList<DiaryEntry>();

    /**
     * Leaves every field at its default: diaryId is empty, title is null, both flags are false and
     * the entry list is empty.
     */
    public Diary() {

    }

    /**
     * Reads only the cursor's current row and never moves the cursor. Each column is matched by
     * name, so any projection order works and unknown columns are ignored. A null cursor, or one
     * with no columns, leaves the defaults in place. Entries are not loaded here.
     */
    public Diary(Cursor cursor) {

        if (cursor != null) {
            int columns = cursor.getColumnCount();
            if (columns > 0) {
                for (int i = 0; i < columns; i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName.equals("_id")) {
                        // "_id" is read as an int and widened to the long itemId.
                        setItemId(cursor.getInt(i));
                    } else if (columnName.equals("id")) {
                        setId(cursor.getInt(i));
                    } else if (columnName.equals("diary_id")) {
                        setDiaryId(cursor.getString(i));
                    } else if (columnName.equals("city_ref_id")) {
                        setCityRefId(cursor.getInt(i));
                    } else if (columnName.equals("position")) {
                        setOrder(cursor.getInt(i));
                    } else if (columnName.equals("title")) {
                        setTitle(cursor.getString(i));
                    } else if (columnName.equals("should_update")) {
                        // Any stored value other than 1, including 0, reads as false.
                        setMustUpdate(cursor.getInt(i) == 1);
                    } else if (columnName.equals("should_delete")) {
                        setMustDelete(cursor.getInt(i) == 1);
                    }
                }
            }
        }
    }

    /**
     * @return the itemId
     */
    public long getItemId() {
        return itemId;
    }

    /**
     * @param itemId
     *            the itemId to set
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the id.
     *
     * @param id
     *            the new id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the diary id.
     *
     * @return the diary id
     */
    public String getDiaryId() {
        return diaryId;
    }

    /**
     * Sets the diary id.
     *
     * @param diaryId
     *            the new diary id
     */
    public void setDiaryId(String diaryId) {
        this.diaryId = diaryId;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     *
     * @param title
     *            the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the city ref id.
     *
     * @return the cityRefId
     */
    public int getCityRefId() {
        return cityRefId;
    }

    /**
     * Sets the city ref id.
     *
     * @param cityRefId
     *            the cityRefId to set
     */
    public void setCityRefId(int cityRefId) {
        this.cityRefId = cityRefId;
    }

    /**
     * Gets the order.
     *
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the order.
     *
     * @param order
     *            the new order
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Gets the diary entries.
     *
     * @return the diary entries
     */
    public List<DiaryEntry> getDiaryEntries() {
        return diaryEntries;
    }

    /**
     * Sets the diary entries.
     *
     * @param diaryEntries
     *            the new diary entries
     */
    public void setDiaryEntries(List<DiaryEntry> diaryEntries) {
        this.diaryEntries = diaryEntries;
    }

    /**
     * Checks if is must delete.
     *
     * @return the mustDelete
     */
    public boolean isMustDelete() {
        return mustDelete;
    }

    /**
     * Sets the must delete.
     *
     * @param mastDelete
     *            the new must delete
     */
    public void setMustDelete(boolean mastDelete) {
        this.mustDelete = mastDelete;
    }

    /**
     * Checks if is must update.
     *
     * @return the mustUpdate
     */
    public boolean isMustUpdate() {
        return mustUpdate;
    }

    /**
     * Sets the must update.
     *
     * @param mastUpdate
     *            the new must update
     */
    public void setMustUpdate(boolean mastUpdate) {
        this.mustUpdate = mastUpdate;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append("id=" + this.id + "; ");
        toString.append("diaryId=" + this.diaryId + "; ");
        toString.append("title=" + this.title + "; ");
        toString.append("cityRefId=" + this.cityRefId + "; ");
        toString.append("order=" + this.order + "; ");
        toString.append("mustDelete=" + this.mustDelete + "; ");
        toString.append("mustUpdate=" + this.mustUpdate + "; ");
        StringBuilder temp = new StringBuilder();
        // Each entry is written as "<entry>, ". The loop needs diaryEntries to be non-null.
        for (DiaryEntry entry : this.diaryEntries) {
            temp.append("<" + entry.toString() + ">, ");
        }
        toString.append("diaryEntries=" + temp.toString() + "; ");
        return toString.toString();
    }

    /**
     * Compares entry ids case-insensitively and stops at the first match. An empty entry list
     * gives false.
     */
    public boolean doesContainDiaryEntry(DiaryEntry diaryEntry) {
        boolean contains = false;
        for (DiaryEntry diaryEntry1 : diaryEntries) {
            if (diaryEntry1.getDiaryEntryId()
                    .equalsIgnoreCase(diaryEntry.getDiaryEntryId())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * The keys are the same column names the cursor constructor reads, and the booleans are stored
     * as 1 or 0. "_id" is included, so inserts and full updates remove it with
     * getContentValuesExcept.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getItemId());
        contentValues.put("id", getId());
        contentValues.put("diary_id", getDiaryId());
        contentValues.put("city_ref_id", getCityRefId());
        contentValues.put("position", getOrder());
        contentValues.put("title", getTitle());
        contentValues.put("should_update", isMustUpdate() ? 1 : 0);
        contentValues.put("should_delete", isMustDelete() ? 1 : 0);
        return contentValues;
    }

    /**
     * No selection, so this returns every row the URI yields.
     */
    public static List<Diary> getAll(Context context, Uri content, String... projection) {
        return getGenericDiaryList(context, content, null, null, projection);

    }

    /**
     * unDeleted true selects rows with should_delete = 0, and false selects rows with
     * should_delete = 1. The column is left unqualified here, unlike in getAllActive.
     */
    public static List<Diary> getDiariesWithStatus(Context context, Uri content, boolean unDeleted, String... projection) {
        String selection = "should_delete" + " = ?";
        String[] selectionArgs = {unDeleted ?"0" : "1"};
        return getGenericDiaryList(context, content, selection, selectionArgs, projection);

    }

    /**
     * Runs the query with no sort order and builds one Diary per row, in cursor order, without
     * loading entries. Any exception, including a null cursor reaching moveToFirst, is logged and
     * the diaries collected so far are returned. The cursor is always closed in the finally block.
     */
    private static List<Diary> getGenericDiaryList(Context context, Uri content, String selection, String[] selectionArgs, String... projection) {

        List<Diary> localDiaries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                        .query(content, projection, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                do {
                    Diary localDiary = new Diary(cursor);
                    localDiaries.add(localDiary);
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localDiaries;
    }

    public static List<Diary> getAllActive(Context context, Uri content, String... projection) {
        // Qualifies the column with the table name and keeps only rows with should_delete = 0.
        String selection = "diaries" + "." + "should_delete" + " = ?";
        String[] selectionArgs = {"0"};
        return getGenericDiaryList(context, content, selection, selectionArgs, projection);

    }

    /**
     * Uses only the first row of the query. It then loads that diary's entries through DiaryEntry
     * by its diaryId and passes activeEntries through. Returns null when the query yields no row
     * or any step throws.
     */
    public static Diary get(Context context, boolean activeEntries, Uri content, String... projection) {
        Diary localDiary = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(content, projection, null, null, null);
            if (cursor.moveToFirst()) {
                localDiary = new Diary(cursor);
                Uri contentUriByDiaryId = DiaryEntry.getContentUriByDiaryId(context, localDiary.getDiaryId());
                List<DiaryEntry> list = DiaryEntry.getAll(context, activeEntries, contentUriByDiaryId, DiaryEntry.getQualifiedColumnsForList(false, true));
                localDiary.setDiaryEntries(list);
            }
        } catch(Exception e){
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localDiary;

    }
    /**
     * Starts from the full column set and removes each named key. A name that is not present is
     * simply ignored.
     */
    public ContentValues getContentValuesExcept(String... fieldsToExclude) {

        ContentValues contentValues = getContentValues();
        for (String or : fieldsToExclude) {
            contentValues.remove(or);
        }
        return contentValues;
    }

    /**
     * ******************
     *
     * STATIC METHODS
     *
     * ********************
     */

    public static String addTablePrefix(String field) {
        // For example, "title" becomes "diaries.title".
        return "diaries" + "." + field;
    }

    public static void insertDiary(Context context, Diary diary) {
        // Drops "_id" so the provider assigns the row key.
        ContentValues content = diary.getContentValuesExcept("_id");
        // Forces should_update to "1" whatever the diary's own flag is, so every newly inserted
        // diary starts flagged for update.
        content.put("should_update", "1");
        context.getContentResolver().insert(getContentUri(context), content);
    }

    /**
     * Update diaries values.
     *
     * @param context
     *            the context
     * @param diaryId
     *            the diary id
     * @param shouldUpdate
     *            the should update
     * @return true, if successful
     */
    public static boolean setDiaryUpdate(Context context, String diaryId,
            boolean shouldUpdate) {
        // Changes only should_update and leaves the other columns of the row as they are.
        ContentValues localCv = new ContentValues();
        localCv.put("should_update", shouldUpdate ? "1" : "0");
        return genericDiaryValuesSetter(context, diaryId, localCv);
    }

    /**
     * Updates the diary with the given values.
     *
     * @return true, if at least one row was updated
     */
    private static boolean genericDiaryValuesSetter(Context context,
            String diaryId, ContentValues localCv) {
        // The row is addressed by diaryId in the URI, with no selection. The result is true only
        // if the provider reports at least one changed row.
        return context.getContentResolver()
                .update(getContentUriByDiaryId(context, diaryId), localCv,
                        null, null) > 0;
    }

    /**
     * Sets the order and title of a diary and marks it for update.
     *
     * @return true, if successful
     */
    public static boolean updateDiaryOrder(Context context, String diaryId,
            int order, String correctTitle) {
        // The new position and title are stored together, and should_update is set to 1 so the
        // change is flagged.
        ContentValues localCv = new ContentValues();
        localCv.put("position", order);
        localCv.put("should_update", "1");
        localCv.put("title", correctTitle);
        return genericDiaryValuesSetter(context, diaryId, localCv);
    }

    public static boolean updateDiary(Context context, Diary remoteDiary,
            boolean shouldUpdate) {
        // Copies every column of remoteDiary except "_id" and then overrides should_update. The
        // row is matched by remoteDiary's diaryId, so the local key is kept.
        ContentValues cvs = remoteDiary.getContentValuesExcept("_id");
        cvs.put("should_update", shouldUpdate ? "1" : "0");
        return genericDiaryValuesSetter(context, remoteDiary.getDiaryId(), cvs);
    }

    public static boolean setDiaryDelete(Context context, String diaryId,
            boolean shouldDelete) {
        ContentValues localCv = new ContentValues();
        // Sets only the should_delete flag, and the row stays in the table until deleteDiary
        // removes it.
        localCv.put("should_delete", shouldDelete ? "1" : "0");
        return genericDiaryValuesSetter(context, diaryId, localCv);
    }

    public static boolean deleteDiary(Context context, Diary localDiary) {
        // Removes the row addressed by the diary's diaryId. The result is true if the provider
        // reports at least one deleted row.
        return context.getContentResolver()
                .delete(getContentUriByDiaryId(context, localDiary.getDiaryId()) , null, null) > 0;
    }

    /**
     * Gets all diaries marked for update or deletion.
     */
    public static List<Diary> getAllByUpdateDelete(Context context, String... projection) {
        // Selects rows where either flag is 1, using table-qualified column names against the base
        // diaries URI.
        String selection = "diaries.should_update" + " = ? OR " + "diaries.should_delete" + " = ?";
        String[] selectionArgs = {"1", "1"};
        return getGenericDiaryList(context, getContentUri(context), selection, selectionArgs, projection);
    }

    /**
     * Sorts positions in descending order and reads the first one. For positions 1, 4 and 2, the
     * result is 4. It returns 0 when the table is empty or the query fails, so those cases look
     * the same as a highest position of 0.
     */
    public static int getMaxOrderValue(Context context) {

        int order = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                        .query(getContentUri(context), new String[] {"position"}, null, null, "position" +" "+ "DESC");
            if (cursor.moveToFirst()) {
                order = cursor.getInt(0);
            }
        } catch(Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return order;
    }
}

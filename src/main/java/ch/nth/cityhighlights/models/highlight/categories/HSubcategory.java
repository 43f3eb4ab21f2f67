package ch.nth.cityhighlights.models.highlight.categories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.db.DatabaseHelper;
import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, XML elements and attributes that have no matching field are ignored
 * rather than failing the whole parse.
 */
@Root(name = "subcategory", strict = false)
public class HSubcategory implements Serializable, DatabaseContract.HighlightSubcategoryEntry {

    private static final long serialVersionUID = 4769543820165712688L;

    /**
     * These are the column names the Cursor constructor recognises, except "_id". Passing this
     * projection fills every persisted field except the row id.
     */
    public static final String[] PROJECTION_ALL_DATA = {"id", "subcategory_id", "parent_id", "sequence", "name",
            "selected", "coupon_selected", "data_mandatory"};

    @Attribute(name = "id", required = false)
    private int id;
    @Element(name = "subcategoryId", required = false)
    private int subcategoryId;
    @Element(name = "subcategoryName", required = false)
    private String subcategoryName;
    @Element(name = "checked", required = false)
    private boolean checked;

    @Element(required = false)
    private boolean isCouponSelected;

    @Element(name = "extraDataIsMandatory", required = false)
    private boolean extraDataIsMandatory;

    @Element(name = "sequence", required = false)
    private int sequence;

    /**
     * Neither this field, itemId nor parentId is read from XML. They are only filled from a Cursor
     * or through the setters.
     */
    private boolean isSelected;
    private long itemId;
    private int parentId;

    /**
     * The authority comes from the provider at runtime, so the URI is built on each call rather
     * than held as a constant.
     */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context)
                + "/highlight_subcategory");
    }

    /**
     * The row id is added as the last path segment, and get() and genericValuesSetter() use it to
     * address one row by its "_id".
     */
    public static Uri getContentUriById(Context context, int id) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(id)).build();
    }

    public HSubcategory() {

    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getSubcategoryId() {
        return subcategoryId;
    }
    public void setSubcategoryId(int subcategoryId) {
        this.subcategoryId = subcategoryId;
    }
    public String getSubcategoryName() {
        return subcategoryName;
    }
    public void setSubcategoryName(String subcategoryName) {
        this.subcategoryName = subcategoryName;
    }
    public boolean isSelected() {
        return isSelected;
    }
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    public long getItemId() {
        return itemId;
    }
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
    public int getParentId() {
        return parentId;
    }
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    public int getSequence() {
        return sequence;
    }
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isCouponSelected() {
        return isCouponSelected;
    }

    public void setCouponSelected(boolean isCouponSelected) {
        this.isCouponSelected = isCouponSelected;
    }

    public boolean isExtraDataIsMandatory() {
        return extraDataIsMandatory;
    }

    public void setExtraDataIsMandatory(boolean extraDataIsMandatory) {
        this.extraDataIsMandatory = extraDataIsMandatory;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Fills fields by column name, so any projection works. Columns it does not know are skipped,
     * and fields whose columns are absent keep their Java defaults (0, false, null). A null cursor
     * yields an all-default object. The cursor must already be positioned on a row.
     */
    public HSubcategory(Cursor cursor) {
        if (cursor != null) {
            int columnCount = cursor.getColumnCount();
            if(columnCount > 0){
                for(int i = 0; i < columnCount; i++){
                    String columnName = cursor.getColumnName(i);
                    if(columnName.equals("_id")){
                        // "_id" is read with getInt and widened to long, so ids beyond the int
                        // range would not come back intact.
                        setItemId(cursor.getInt(i));
                    }else if(columnName.equals("id")){
                        setId(cursor.getInt(i));
                    }else if(columnName.equals("subcategory_id")){
                        setSubcategoryId(cursor.getInt(i));
                    }else if(columnName.equals("parent_id")){
                        setParentId(cursor.getInt(i));
                    }else if(columnName.equals("sequence")){
                        setSequence(cursor.getInt(i));
                    } else if(columnName.equals("name")){
                        setSubcategoryName(cursor.getString(i));
                    } else if(columnName.equals("selected")){
                        // Booleans are stored as integers. Only exactly 1 counts as true, so 2 or
                        // -1 read back as false.
                        setSelected(cursor.getInt(i) == 1);
                    } else if (columnName.equals("coupon_selected")){
                        setCouponSelected(cursor.getInt(i) == 1);
                    } else if (columnName.equals("data_mandatory")){
                        setExtraDataIsMandatory(cursor.getInt(i) == 1);
                    }
                }
            }
        }
    }
    /**
     * Writes every persisted column, including "_id". Use getContentValuesExcept("_id") when
     * inserting a new row whose id the database should assign.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", getItemId());
        values.put("id", getId());
        values.put("subcategory_id", getSubcategoryId());
        values.put("parent_id", getParentId());
        values.put("sequence", getSequence());
        values.put("name", getSubcategoryName());
        // Booleans are stored as 1 or 0 to match the "== 1" test in the Cursor constructor.
        values.put("selected", isSelected() ? 1 : 0);
        values.put("coupon_selected", isCouponSelected() ? 1 : 0);
        values.put("data_mandatory", isExtraDataIsMandatory()? 1 : 0);
        return values;
    }

    /**
     * Gets the ContentValues, except the specified ones
     * @param columns the columns to exclude
     * @return the ContentValues without the specified columns
     */
    public ContentValues getContentValuesExcept(String... columns) {
        ContentValues values = getContentValues();
        for (String column : columns) {
            values.remove(column);
        }
        return values;
    }

    /**
     * Retrieves one subcategory based on the _id value
     * @param context the context
     * @param dbId the _id db value
     * @param projection the fields to return
     * @return the subcategory
     */
    public static HSubcategory get(Context context, int dbId, String... projection) {
        // Selection and arguments are null because the row is already chosen by the id in the URI
        // path.
        return HSubcategory.genericGet(context, HSubcategory.getContentUriById(context, dbId),
                null, null, projection);
    }

    /**
     * Retrieves one subcategory based on the subcategory_id value
     * @param context the context
     * @param subcategoryId the subcategory_id db value
     * @param subcategoryParentId the parent_id (subcategory) db value
     * @param projection the fields to return
     * @return the subcategory
     */
    public static HSubcategory getSubcategoryBySubcategoryId(Context context, int subcategoryId,
                                                             int subcategoryParentId,
                                                             String... projection) {
        // Both ids are bound as arguments in the same order as the two placeholders. A subcategory
        // id is looked up within one parent, not on its own.
        String[] selectionArgs = new String[] { String.valueOf(subcategoryId), String.valueOf(subcategoryParentId) };
        return HSubcategory.genericGet(context, HSubcategory.getContentUri(context),
                "subcategory_id = ? AND parent_id = ?", selectionArgs,
                projection);
    }

    /**
     * Returns the first matching row only, even when the query matches several. Returns null when
     * nothing matches, when the provider returns no cursor, or when the query throws. The
     * exception is logged and not rethrown.
     */
    public static HSubcategory genericGet(Context context, Uri uri, String selection,
                                    String[] selectionArgs, String... projection) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                HSubcategory subcategory = new HSubcategory(cursor);
                return subcategory;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            // The cursor is closed on every path, including the early return inside try.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Retrieves all HSubcategory rows
     * @param context the context
     * @param projection the fields to return
     * @return the list of all HSubcategory
     */
    public static List<HSubcategory> getAll(Context context, String... projection) {
        return HSubcategory.getGenericList(context, HSubcategory.getContentUri(context),
                null, null, projection);
    }

    /**
     * Gets the list of subcategories by parent id
     * @param context the context
     * @param subcategoryParentId the subcategory_id parent value
     * @param projection the fields to return
     * @return the list of subcategories with the same parent id
     */
    public static List<HSubcategory> getSubcategoriesByParentId(Context context,
                                                                int subcategoryParentId, String... projection) {
        String[] selectionArgs = new String[]{String.valueOf(subcategoryParentId)};
        return HSubcategory.getGenericList(context, HSubcategory.getContentUri(context),
                "parent_id = ?", selectionArgs, projection);
    }

    /**
     * Synchronized on the class, so concurrent list queries from this class run one at a time.
     * Failures are logged, and the list gathered so far is returned, which may be empty, and never
     * null.
     */
    private static synchronized List<HSubcategory> getGenericList(Context context, Uri uri,
                                                                  String selection,
                                                                  String[] selectionArgs,
                                                                  String... projection) {
        List<HSubcategory> list = new ArrayList<HSubcategory>();
        Cursor cursor = null;
        try {
            // The writable database is opened before querying, so the database exists or is
            // upgraded before the provider is hit. The returned handle itself is not used.
            DatabaseHelper.instance(context).getWritableDatabase();
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // do/while after moveToFirst adds the first row before advancing. A
                // while(moveToNext()) loop alone would skip that first row.
                do {
                    list.add(new HSubcategory(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Sets the subcategory "is selected" or "is coupon selected" status
     * @param context the context
     * @param dbId the db _id
     * @param val true for checked, false for unchecked
     * @param isCoupon true for coupon, false for highlight subcategory
     * @return true if there was a db update, false if nothing got updated
     */
    public static boolean setSelected(Context context, int dbId, boolean val, boolean isCoupon) {
        ContentValues values = new ContentValues();
        // The flag column is chosen by isCoupon. The highlight and coupon selections are stored
        // and changed independently.
        values.put( isCoupon ? "coupon_selected" : "selected",
                val ? 1 : 0);
        return genericValuesSetter(context, dbId, values);
    }

    /**
     * Helper function for some basic setFoo(int dbId, val) operations
     * @param context the context
     * @param dbId the db _id
     * @param values the ContentValues to update
     * @return true if there was a db update, false if nothing got updated
     */
    private static boolean genericValuesSetter(Context context, int dbId, ContentValues values) {
        int updated =  context.getContentResolver().update(
                HSubcategory.getContentUriById(context, dbId), values, null, null);
        // A false result means no row had that _id, not that an error was caught. Provider
        // exceptions propagate to the caller.
        return updated > 0;
    }

    /**
     * Updates multiple rows at a time
     * @param context the context
     * @param dbParentId the parent_id value
     * @param val true for set all selected values, false for unselected values
     * @param isCoupon true for coupon, false for highlight subcategory
     * @return true if update occurred, false if not
     */
    public static boolean setMultipleSelected( Context context,int dbParentId, boolean val,
                                               boolean isCoupon){

        ContentValues values = new ContentValues();
        // One update sets the same flag on every child of the parent. An unknown parent updates
        // nothing and returns false.
        values.put( isCoupon ? "coupon_selected" : "selected",
                val ? 1 : 0);
        String[] selectionArgs = new String[]{String.valueOf(dbParentId)};
        int updated =  context.getContentResolver().update(
                HSubcategory.getContentUri(context), values,
                "parent_id = ?",
                selectionArgs);
        return updated > 0;
    }


    /**
     * Gets subcategory selection value based on the category, subcategory id and the current data filtering
     * @param context the context
     * @param category the category to get from
     * @param id the subcategory id
     * @param searchCouponData whether to search based on coupons or highlights data
     * @return a boolean indicating the selection state
     */
    public static boolean isSubcategorySelected(Context context, HCategory category,
                                                             int id, boolean searchCouponData) {
        if (category != null) {
            int categoryId = category.getId();
            String[] whereSelectionArgs = new String[]{String.valueOf(categoryId),
                    String.valueOf(id)};
            // The argument order here is parent first, then subcategory, which is the reverse of
            // getSubcategoryBySubcategoryId. It must match the placeholder order.
            HSubcategory subcategory = HSubcategory.genericGet(context, HSubcategory.getContentUri(context),
                    "parent_id = ? AND subcategory_id = ? ",
                    whereSelectionArgs, PROJECTION_ALL_DATA);
            if (subcategory != null) {
                return searchCouponData ? subcategory.isCouponSelected() :
                        subcategory.isSelected();
            }
        }
        // A null category, or a missing row, is reported as not selected.
        return false;
    }



    /**
     * Checks whether no subcategory of the category is selected, based on the data filtering strategy
     * @param context the context
     * @param category the category to get from
     * @param filterCoupons whether to filter coupon or highlight data
     * @return true if no subcategory is selected
     */
    public static boolean isAllSubcategoriesDeselected(Context context,
                                                              HCategory category, boolean filterCoupons) {
        // The column name is put into the SQL text only from the two fixed literals. The caller's
        // value never reaches the clause itself.
        String whereClause = "parent_id = ? AND " +
                (filterCoupons ? "coupon_selected" :
                        "selected") + " = ?";
        // "1" is compared against the stored integer flag. An empty result means no child has this
        // flag set.
        String[] selectionArgs = new String[]{String.valueOf(category.getId()), "1"};
        List<HSubcategory> list =  HSubcategory.getGenericList(context,
                HSubcategory.getContentUri(context), whereClause, selectionArgs, PROJECTION_ALL_DATA);
        return list.size() == 0;
    }


}

package ch.nth.cityhighlights.models.highlight.categories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.db.DatabaseHelper;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "category", strict = false)
public class HCategory implements Serializable, DatabaseContract.HighlightCategoryEntry {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -3912628063291776892L;

    /**
     * Column names read by the cursor constructor; "_id" is left out, so rows loaded with this
     * projection keep itemId at 0.
     */
    public static final String[] PROJECTION_ALL_DATA = new String[] {
            "id",
            "category_id",
            "name",
            "type",
            "sequence",
            "data_mandatory",
            "selected",
            "coupon_selected"
    };

    public static Uri getContentUri(Context context) {
        // Base URI of the category table; the authority comes from the provider so it matches the
        // installed package.
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/highlight_category");
    }

    public static Uri getContentUriById(Context context, int itemId) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(itemId)).build();
    }

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml. Attribute annotation tags for elements.
     */
    // category id. fetch with: //@attribute name
    @Attribute(name="id", required = false)
    private int id = 0;

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml.
     */
    @Element(name="categoryId", required = false)
    private int categoryId = 0;

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml.
     */
    @Element(name="categoryName", required = false)
    private String categoryName;

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml.
     */
    @Element(name="categoryType", required = false)
    private String categoryType;

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml. The subcategories of a category in the xml are found in
     * a list in a subcategories tag. Therefore I use the ElementList tag to have a list of the
     * subcategories extract in an xml subcategory field.
     */
    @ElementList(name="subcategories", required = false)
    private List<HSubcategory> subcategories;

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml.
     */
    @Element(name="checked", required = false)
    private boolean checked = true;

    @Element(required = false)
    private boolean isSelected;

    @Element(required = false)
    private boolean isCouponSelected;

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml.
     */
    @Element(name="extraDataIsMandatory", required = false)
    private boolean extraDataIsMandatory;

    /**
     * Simple framework xml serializer annotation. Will set the value of this field to the value
     * of the matching element in the xml.
     */
    @Element(name="sequence", required = false)
    private int sequence;

    public enum InternalCategoryTypes {
        NORMAL,
        SELECT_ALL,
        HEADER,
        VISIBILITY_OPTION,
        TOP_HIGHLIGHTS,
        FROM_CITY_MANAGER
    }

    private InternalCategoryTypes internalType = InternalCategoryTypes.NORMAL;

    private long itemId;

    public InternalCategoryTypes getInternalType() {
        return internalType;
    }

    public void setInternalType(InternalCategoryTypes internalType) {
        this.internalType = internalType;
    }

    /**
     * Get entity unique id.
     *
     * @return the entity's unique id
     */
    public long getItemId() {
        return itemId;
    }

    /**
     * Set entity unique id.
     *
     * @param itemId the unique id.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    /**
     * Public empty constructor by default.
     */
    public HCategory() {
        // Starts with an empty list so code that loops over subcategories does not fail on a
        // category that was built without any.
        subcategories = new ArrayList<>();
    }

    /**
     * Create a category by reading the contenValues from a cursor.
     *
     * @param cursor the cursor containing the content value
     */
    public HCategory(Cursor cursor) {
        this();
        if(cursor != null) {
            // Only columns present in the cursor are copied, so a narrow projection leaves every
            // other field at its default: 0, false, null, or NORMAL for the internal type.
            final int LENGTH = cursor.getColumnCount();
            if(LENGTH > 0) {
                for(int i = 0; i < LENGTH; i++) {
                    String name = cursor.getColumnName(i);
                    // "_id" is the row id and fills itemId, while "id" is a separate column; the
                    // two must not be confused when changing the projection.
                    if(name.equals("_id")) {
                        setItemId(cursor.getInt(i));
                    } else if(name.equals("id")) {
                        setId(cursor.getInt(i));
                    } else if(name.equals("category_id")) {
                        setCategoryId(cursor.getInt(i));
                    } else  if(name.equals("name")) {
                        setCategoryName(cursor.getString(i));
                    } else if(name.equals("type")) {
                        setCategoryType(cursor.getString(i));
                    } else if(name.equals("sequence")) {
                        setSequence(cursor.getInt(i));
                    } else if(name.equals("data_mandatory")) {
                        // Booleans are stored as integers; only exactly 1 reads as true, so any
                        // other stored value reads as false.
                        setExtraDataIsMandatory(cursor.getInt(i) == 1);
                    } else if(name.equals("selected")) {
                        setSelected(cursor.getInt(i) == 1);
                    } else if(name.equals("coupon_selected")) {
                        setCouponSelected(cursor.getInt(i) == 1);
                    }
                }
            }
        }
    }

    public HCategory(String categoryName, InternalCategoryTypes internalCategoryTypes) {
        this();
        this.categoryName = categoryName;
        this.internalType = internalCategoryTypes;
    }

    /**
     * Constructor for building a single category.
     *
     * @param categoryName the name fro this category.
     * @param isSelected see this.isSelected
     * @param isCouponSelected see this.isCouponSelected
     */
    public HCategory(int id, String categoryName, boolean isSelected, boolean isCouponSelected) {
        this();
        this.id = id;
        this.categoryName = categoryName;
        this.isSelected = isSelected;
        this.isCouponSelected = isCouponSelected;
    }

    /**
     * Constructor for building a single category.
     *
     * @param categoryName the name fro this category.
     * @param isSelected see this.isSelected
     * @param isCouponSelected see this.isCouponSelected
     */
    public HCategory(String categoryName, boolean isSelected, boolean isCouponSelected, InternalCategoryTypes internalType) {
        this();
        // The id parameter is absent here, so this assigns the field to itself and id keeps its
        // default of 0.
        this.id = id;
        this.categoryName = categoryName;
        this.isSelected = isSelected;
        this.isCouponSelected = isCouponSelected;
        this.internalType = internalType;
    }

    /**
     * Constructor for building a single category.
     *
     * @param id the category id value.
     * @param categoryName the name fro this category.
     * @param isSelected see this.isSelected
     * @param isCouponSelected see this.isCouponSelected
     */
    public HCategory(int id, String categoryName, boolean isSelected, boolean isCouponSelected, InternalCategoryTypes internalType) {
        this();
        this.id = id;
        this.categoryName = categoryName;
        this.isSelected = isSelected;
        this.isCouponSelected = isCouponSelected;
        this.internalType = internalType;
    }

    /**
     * Constructor for building a single category.
     *
     * @param id the category id value.
     * @param categoryId the category id value.
     * @param categoryName the name fro this category.
     * @param isSelected see this.isSelected
     * @param isCouponSelected see this.isCouponSelected
     */
    public HCategory(int id, int categoryId, String categoryName, String categoryType, boolean isSelected, boolean isCouponSelected) {
        this();
        this.id = id;
        this.categoryName = categoryName;
        this.isSelected = isSelected;
        this.isCouponSelected = isCouponSelected;
        this.categoryId = categoryId;
        this.categoryType = categoryType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public List<HSubcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(List<HSubcategory> subcategories) {
        this.subcategories = subcategories;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isExtraDataIsMandatory() {
        return extraDataIsMandatory;
    }

    public void setExtraDataIsMandatory(boolean extraDataIsMandatory) {
        this.extraDataIsMandatory = extraDataIsMandatory;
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

    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets the category's selected status and the subcategories' selected status to the given value.
     *
     * @param selected see this.isSelected
     */
    public void setSelectedAndUpdateChildren(boolean selected) {
        setSelected(selected);
        // Throws a NullPointerException if the subcategories were set to null through
        // setSubcategories.
        for(HSubcategory subcategory : subcategories) {
            subcategory.setSelected(selected);
        }
    }

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // The row id is always written, so an inserted or updated row carries itemId, which is 0
        // unless it was set.
        contentValues.put("_id", getItemId());
        contentValues.put("id", getId());
        contentValues.put("category_id", getCategoryId());
        contentValues.put("name", getCategoryName());
        contentValues.put("type", getCategoryType());
        contentValues.put("sequence", getSequence());
        contentValues.put("data_mandatory", isExtraDataIsMandatory()? 1 : 0);
        contentValues.put("selected", isSelected()? 1 : 0);
        contentValues.put("coupon_selected", isCouponSelected()? 1 : 0);
        return contentValues;
    }

    /**
     * Columns not in the stored values are ignored when removed, so unknown names are harmless;
     * leaving out "_id" keeps an insert from carrying the row id.
     */
    public ContentValues getContentValuesExcept(String... excluded) {
        ContentValues contentValues = getContentValues();
        for(String columnName : excluded) {
            contentValues.remove(columnName);
        }
        return contentValues;
    }

    /**
     * Loads the category stored under the given row id, or null if there is none.
     */
    public static HCategory get(Context context, int itemId, boolean includeSubcategories, String... projection) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getContentUriById(context, itemId), projection, null, null, null);
            // Only the first matching row is used; further rows are ignored.
            if(cursor != null && cursor.moveToFirst()) {
                HCategory category = new HCategory(cursor);
                if (includeSubcategories) {
                    // Subcategories are linked through this category's id column, not through
                    // category_id or the row id.
                    category.setSubcategories(HSubcategory.getSubcategoriesByParentId(context, category.getId(), HSubcategory.PROJECTION_ALL_DATA));
                }
                return category;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static HCategory getByCategoryId(Context context, int categoryId, String... projection) {
        return getByCategoryId(context, categoryId, false, projection);
    }

    /**
     * Loads the first category with the given category id, or null if there is none.
     */
    public static HCategory getByCategoryId(Context context, int categoryId, boolean includeSubcategories, String... projection) {
        String where = "category_id = ?";
        String[] whereArgs = new String[]{String.valueOf(categoryId)};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getContentUri(context), projection, where, whereArgs, null);
            // When several rows share the category id, the first row returned by the provider
            // wins.
            if(cursor != null && cursor.moveToFirst()) {
                HCategory category = new HCategory(cursor);
                if (includeSubcategories) {
                    category.setSubcategories(HSubcategory.getSubcategoriesByParentId(context, category.getId(), HSubcategory.PROJECTION_ALL_DATA));
                }
                return category;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static List<HCategory> getAll(Context context, boolean includeSubcategories, String... projection) {
        return getGenericList(context, getContentUri(context), null, null, includeSubcategories, projection);
    }

    public static List<HCategory> getAllWithoutHotel(Context context, boolean includeSubcategories, String... projection) {
        return getAllGenericWithout(context, includeSubcategories, new String[]{"HOTEL"}, projection);
    }

    public static List<HCategory> getOnlyEvents(Context context, boolean includeSubcategories, String... projection) {
        // "IS" compares like "=" but also treats NULL as a matchable value, so rows whose type is
        // NULL take part in the comparison instead of being dropped as unknown.
        String condition = "type IS ? ";
        String[] where = new String[]{"EVENT"};
        return getGenericList(context, getContentUri(context), condition, where, includeSubcategories, projection);
    }

	/**
	 * Simply get the category representing all the events.
	 *
	 * @param context the application context.
	 * @param projection the projection to use.
	 * @return the category stored under id -1, including its subcategories.
	 */
	public static HCategory getEventCategory(Context context, String... projection) {
		// The event category lives under the fixed row id -1, so this query goes by row id and not
		// by category_id.
		return HCategory.get(context, -1, true, projection);
	}

    public static List<HCategory> getAllWithoutEvents(Context context, boolean includeSubcategories, String... projection) {
        return getAllGenericWithout(context, includeSubcategories, new String[]{"EVENT"}, projection);
    }

    public static List<HCategory> getAllGenericWithout(Context context, boolean includeSubcategories, String[] where, String... projection) {
        // With "IS NOT", rows whose type is NULL are kept in the result; only a type equal to the
        // given value is excluded. The condition has one placeholder, so where must hold exactly
        // one value.
        String condition = "type IS NOT ? ";
        return getGenericList(context, getContentUri(context), condition, where, includeSubcategories, projection);
    }

    private static List<HCategory> getGenericList(Context context, Uri uri, String condition, String[] where, boolean includeSubcategories, String...projection) {
        List<HCategory> list = new ArrayList<>();
        Cursor query = null;
        try {
            // Opens the writable database before querying the content provider; the returned
            // handle is not kept.
            DatabaseHelper.instance(context).getWritableDatabase();
            query = context.getContentResolver().query(uri, projection, condition, where, null);
            if(query != null && query.moveToFirst()) {
                do {
                    HCategory category = new HCategory(query);
                    if (includeSubcategories) {
                        category.setSubcategories(HSubcategory.getSubcategoriesByParentId(context, category.getId(), HSubcategory.PROJECTION_ALL_DATA));
                    }
                    list.add(category);
                } while (query.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if(query != null) {
                query.close();
            }
        }
        return list;
    }

    /**
     * Update the selected column of this category.
     *
     * @param context the application context.
     * @param id the category id.
     * @param select the new value for the selection.
     * @param updateCoupon if true it updates the coupon_selected column.
     * @return true if at least one row was updated.
     */
    public static boolean setSelected(Context context, int id, boolean select, boolean updateCoupon) {
        ContentValues contentValues = new ContentValues();
        // Only one of the two selection columns is written, chosen by updateCoupon; the other
        // keeps its stored value.
        contentValues.put(updateCoupon? "coupon_selected" : "selected", select? 1 : 0);
        return genericValuesSetter(context, id, contentValues, null, null);
    }

    /**
     * Update this category's and its subcategories values
     * this must be done manually and not with a simple query.
     *
     * @param context the application context.
     * @return true id the update succeeded, false if not.
     */
    public static boolean setSelectedSubcategoriesAlso(Context context, int id, boolean select, boolean updateCoupon) {
        //update the main category row
        ContentValues contentValues = new ContentValues();
        contentValues.put(updateCoupon? "coupon_selected" : "selected", select ? 1 : 0);
        // The && short-circuits, so subcategories are only updated when the category row update
        // changed at least one row.
        return  genericValuesSetter(context, id, contentValues, null, null)
                //update the subcategories of all values of the main category
                && (HSubcategory.setMultipleSelected(context, id, select, updateCoupon));
    }

    /**
     * The simple values update.
     *
     * @param context the application context.
     * @param contentValues the data to update.
     * @param selection the selection query.
     * @param selectionArgs the args to insert into the selection.
     * @return the result of the query, true if more than 0 items are updated.
     */
    private static boolean genericValuesSetter(Context context, int id, ContentValues contentValues, String selection, String[] selectionArgs) {
        // The row is addressed through the id in the URI, and the update counts as a success when
        // any row changed. No exception is caught here, unlike in the read methods.
        return context.getContentResolver().update(getContentUriById(context, id), contentValues, selection, selectionArgs) > 0;
    }

    public static boolean isSelectedOnlyEventsCategory(Context context, boolean isCoupon) {
        // Rows with category_id -1 or lower are excluded, so the category stored under -1 never
        // counts toward this check.
        String selection = (isCoupon ? "coupon_selected" : "selected") + " = ? AND " + "category_id" + " > ? ";
        String[] selectionArgs = new String[]{"1", "-1"};
        List<HCategory> categories = getGenericList(context, getContentUri(context), selection, selectionArgs, false, PROJECTION_ALL_DATA);
        for(HCategory category: categories) {
            if(!TextUtils.isEmpty(category.getCategoryType()) && category.getCategoryType().equalsIgnoreCase("EVENT")) {
                // Only reports true when the event category is the single selected category with
                // category_id above -1; any other selected category makes it false.
                return (isCoupon ? category.isCouponSelected : category.isSelected) && categories.size() == 1;
            }
        }
        return false;
    }

    public static int getEventsCategoryId(Context context, boolean isCoupon) {
        String selection = (isCoupon ? "coupon_selected" : "selected") + " = ? AND " + "category_id" + " > ? ";
        String[] selectionArgs = new String[]{"1", "-1"};
        List<HCategory> categories = getGenericList(context, getContentUri(context), selection, selectionArgs, false, PROJECTION_ALL_DATA);
        for(HCategory category: categories) {
            if(!TextUtils.isEmpty(category.getCategoryType()) && category.getCategoryType().equalsIgnoreCase("EVENT")) {
                return category.getCategoryId();
            }
        }
        return -1;
    }

    /**
     * Get a boolean value telling us if all the selected values are false.
     *
     * @param context the application context.
     * @param useCouponSelected if true it checks the coupon_selected column.
     * @return true if all the values are 0, false if at least 1 is 1.
     */
    public static boolean areAllCategoriesDeselected(Context context, boolean useCouponSelected) {
        String selection = (useCouponSelected ? "coupon_selected" : "selected") + " = ? ";
        String[] selectionArgs = new String[]{"1"};
        List<HCategory> list = getGenericList(context, getContentUri(context), selection, selectionArgs, false, PROJECTION_ALL_DATA);
        return list.size() == 0;
    }

    /**
     * Get a map with the categories selected as int (categoryID) and the subcategories as a set of int (subcategoryID).
     *
     * @param context the application context.
     * @param useCouponSelected if true it reads the coupon_selected column.
     * @return the map of the currently selected categories.
     */
    public static HashMap<Integer, Set<Integer>> getSelectedCategoriesIndex(Context context, boolean useCouponSelected) {
        String selection = (useCouponSelected ? "coupon_selected" : "selected") + " = ? ";
        String[] selectionArgs = new String[]{"1"};
        List<HCategory> list = getGenericList(context, getContentUri(context), selection, selectionArgs, true, PROJECTION_ALL_DATA);
        HashMap<Integer, Set<Integer>> map = new HashMap<>();
        for(HCategory category: list) {
            Set<Integer> subcategoriesID = new HashSet<>();
            // Subcategories are loaded along with the categories above, so this set reflects what
            // is in the database rather than what is held in memory.
            for(HSubcategory s: category.getSubcategories()) {
                if(useCouponSelected) {
                    if(s.isCouponSelected()) {
                        subcategoriesID.add(s.getSubcategoryId());
                    }
                } else {
                    if(s.isSelected()) {
                        subcategoriesID.add(s.getSubcategoryId());
                    }
                }
            }
            // A selected category with no selected subcategories still gets an entry, mapped to an
            // empty set. Categories with the same category id overwrite each other's entry.
            map.put(category.getCategoryId(), subcategoriesID);
        }
        return map;
    }

    /**
     * Sets the selection of all categories and subcategories to the given value.
     *
     * @param context the application context.
     * @param useCouponSelected if true it updates the coupon_selected column.
     * @return true if both categories and subcategories were updated, false otherwise.
     */
    public static boolean setSelectAll(Context context, boolean selectAll, boolean useCouponSelected) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(useCouponSelected? "coupon_selected" : "selected", selectAll? 1 : 0);
        int updatedCategories = context.getContentResolver().update(getContentUri(context), contentValues, null, null);
        int updatedSubcategories = context.getContentResolver().update(HSubcategory.getContentUri(context), contentValues, null, null);
        // Both tables must report at least one updated row; an empty subcategory table makes this
        // return false even though the categories were updated.
        return updatedCategories > 0 && updatedSubcategories > 0;
    }

    /**
     * Gets the sum of the selected categories, subcategories, the visibility options chosen and the top highlights.
     *
     * @param context the application context.
     * @param useCoupon there are different values when you change from coupons and highlights.
     *
     * @return the total sum of the selected travel types and season categories, and also considers the visibility options and the top n highlights chosen.
     */
    public static int getSelectedCategoriesCount(Context context, boolean useCoupon) {
        // A null context yields 0 rather than throwing, so callers can run this before the context
        // is available.
        if(context == null){
            return 0;
        }

        int count = 0;
        count += Utils.getGenericCount(context, useCoupon? "coupon_selected" : "selected", "travel_types");
        count += Utils.getGenericCount(context, useCoupon? "coupon_selected" : "selected", "season_categories");
        // The visibility preference only counts for coupons; for highlights it is read but never
        // added to the count.
        int visibilityCount = PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "visibility_option_shared_preference");

        //for the coupons a visibility value above 0 counts as one selection
        if(useCoupon && visibilityCount > 0){
            count += 1;
        }

        int topHighlights = PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", useCoupon? "coupons_top_highlights_shared_preference" : "highlights_top_highlights_shared_preference");
        // A stored -1 stands for no top-highlights limit and adds nothing; otherwise the stored
        // number is added as it is, so a value of 10 adds 10 to the count.
        count += topHighlights == -1? 0 : topHighlights;

        return count;
    }
}

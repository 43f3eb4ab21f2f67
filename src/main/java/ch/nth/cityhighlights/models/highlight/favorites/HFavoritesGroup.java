/*
 * One class serves three sources: Simple XML from the server, the Cursor constructor from provider
 * rows, and the copy constructor. getContentValues writes a group back as a row. All static reads
 * go through getGenericList, which builds one group per row and then, for each group with an id,
 * runs one more query for its highlight ids through FavoritesHighlightID, so reading n groups
 * costs n + 1 queries. mustUpdate and mustDelete live in the should_update and should_delete
 * columns: the personal and collection reads hide groups marked for deletion, and
 * getAllByUpdateDelete returns only marked ones. Dates move between Date and text through
 * mDateFormat.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A favourites group of a city: a user's own (type PERSONAL) or a city manager's collection (type
 * COLLECTION, sold under its token). Its highlights are rows of favorites_highlights whose
 * favorites_id is the group's id.
 */
@Root(name = "favorites", strict = false)
public class HFavoritesGroup implements Serializable, DatabaseContract.FavoritesGroupsEntry {

    /**
     * Fixed, so serialized groups stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 3517018412553043211L;

    private static final String TYPE_PERSONAL = "PERSONAL";

    private static final String TYPE_COLLECTION = "COLLECTION";

    /**
     * This list projection has no should_update or should_delete, so groups read with it always
     * have both flags false.
     */
    private static final String[] PROJECTION_FAVORITES_GROUP_LIST = {"id", "favorites_group_id", "name",
            "type", "token", "purchased", "city_id", "last_modified"};

    public static final String[] PROJECTION_FAVORITES_GROUP_DETAILS = {"id", "favorites_group_id", "name",
            "type", "token", "purchased", "city_id", "last_modified", "should_update", "should_delete"};

    /**
     * An XML attribute, unlike the other fields, which are elements; it is stored in
     * favorites_group_id.
     */
    @Attribute(name = "favoritesGroupId", required = false)
    private int favoritesGroupId;

    @Element(name = "id", required = false)
    private String id;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "type", required = false)
    private String type;

    @Element(name = "token", required = false)
    private String token;

    @Element(name = "purchased", required = false)
    private boolean purchased;

    @Element(name = "lastModified", required = false)
    private Date lastModified;

    @Element(name = "cityId", required = false)
    private int cityId;

    @ElementList(name = "highlights", required = false)
    private List<FavoritesHighlightID> highlights = new ArrayList<FavoritesHighlightID>();

    /**
     * Without a name, Simple XML uses the field names mustDelete and mustUpdate; the database
     * stores them as should_delete and should_update.
     */
    @Element(required = false)
    private boolean mustDelete;

    @Element(required = false)
    private boolean mustUpdate;

    /**
     * The provider's _id row id, filled only from a cursor; 0 means the group has no stored row
     * yet.
     */
    private long itemId;

    /**
     * last_modified is stored as text in the pattern of the XML dates.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/favorites_groups");
    }

    public static Uri getDetailsContentUri(Context context, String id) {
        return getContentUri(context).buildUpon().appendPath(id).build();
    }

    public static Uri getContentUriByCityId(Context context, int cityId) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context)).buildUpon()
                .appendPath("city_favorites_groups")
                .appendPath(String.valueOf(cityId)).build();
    }

    public HFavoritesGroup() {
    }

    /**
     * A new group with the content of another (name, type, city, date and a copy of its highlight
     * list); id, token and purchase state are left for the new group to get.
     */
    public HFavoritesGroup(HFavoritesGroup group) {
        this.name = group.getName();
        this.type = group.getType();
        this.cityId = group.getCityId();
        this.lastModified = group.getLastModified();
        if (group.getHighlights() != null) {
            for (FavoritesHighlightID highlightID : group.getHighlights()) {
                // Each id is copied, so later changes to the new group's ids leave the source
                // group unchanged.
                highlights.add(new FavoritesHighlightID(highlightID));
            }
        }
    }

    public HFavoritesGroup(Cursor cursor) {
        if (cursor != null) {
            // Columns are matched by name, so any projection works; a column that is absent leaves
            // the field at its default.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                if (columnName.equals("_id")) {
                    setItemId(cursor.getLong(i));
                } else if (columnName.equals("id")) {
                    setId(cursor.getString(i));
                } else if (columnName.equals("favorites_group_id")) {
                    setFavoritesGroupId(cursor.getInt(i));
                } else if (columnName.equals("name")) {
                    setName(cursor.getString(i));
                } else if (columnName.equals("type")) {
                    setType(cursor.getString(i));
                } else if (columnName.equals("token")) {
                    setToken(cursor.getString(i));
                } else if (columnName.equals("purchased")) {
                    // Only the stored value 1 counts as true.
                    setPurchased(cursor.getInt(i) == 1);
                } else if (columnName.equals("city_id")) {
                    setCityId(cursor.getInt(i));
                } else if (columnName.equals("last_modified")) {
                    try {
                        // A null or malformed text makes parse throw, and the date becomes null.
                        setLastModified(mDateFormat.parse(cursor.getString(i)));
                    } catch (Exception e) {
                        setLastModified(null);
                    }
                } else if (columnName.equals("should_update")) {
                    setMustUpdate(cursor.getInt(i) == 1);
                } else if (columnName.equals("should_delete")) {
                    setMustDelete(cursor.getInt(i) == 1);
                }
            }
        }
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public int getFavoritesGroupId() {
        return favoritesGroupId;
    }

    public void setFavoritesGroupId(int favoritesGroupId) {
        this.favoritesGroupId = favoritesGroupId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public List<FavoritesHighlightID> getHighlights() {
        return highlights;
    }

    public void setHighlights(Collection<FavoritesHighlightID> highlights) {
        // The collection is copied into a new list, so later changes to the argument do not reach
        // the group; a null argument throws.
        this.highlights = new ArrayList<FavoritesHighlightID>(highlights);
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

    /**
     * The stored highlights of the group, in the group's order; ids without a stored highlight
     * are skipped.
     */
    public List<HItem> getHighlightList(Context context) {
        List<HItem> list = new ArrayList<HItem>();
        if (highlights != null) {
            for (FavoritesHighlightID highlightID : highlights) {
                // One query per id, kept in the group's order; getText is the highlight id passed
                // to HItem's URI.
                HItem highlight = HItem.get(context, HItem.getContentUriForHighlightId(context, highlightID.getText()),
                        HItem.getQualifiedColumnsForList(true));
                if (highlight != null) {
                    list.add(highlight);
                }
            }
        }
        return list;
    }

    /**
     * "_id" is put only once the row id is known, so new groups can be inserted together.
     */
    public ContentValues getContentValues(Context context) {
        ContentValues values = new ContentValues();
        // For example, itemId 0 puts no _id and lets the provider assign one, while itemId 12
        // writes _id 12.
        if (getItemId() > 0) {
            values.put("_id", getItemId());
        }
        values.put("id", getId());
        values.put("favorites_group_id", getFavoritesGroupId());
        values.put("name", getName());
        values.put("type", getType());
        values.put("token", getToken());
        values.put("purchased", isPurchased() ? 1 : 0);
        values.put("city_id", getCityId());
        // A missing date is stored as null and reads back as null.
        values.put("last_modified", getLastModified() != null ? mDateFormat.format(getLastModified()) : null);
        values.put("should_update", isMustUpdate() ? 1 : 0);
        values.put("should_delete", isMustDelete() ? 1 : 0);
        return values;
    }

    public ContentValues getContentValuesExcept(Context context, String... columns) {
        ContentValues values = getContentValues(context);
        // getContentValuesExcept(context, "_id") drops that key; removing a name that is not
        // present changes nothing.
        for (String column : columns) {
            values.remove(column);
        }
        return values;
    }

    /**
     * Only the first row is used, with its highlights; null when there is none.
     */
    public static HFavoritesGroup get(Context context, Uri uri, String... projection) {
        // All rows and each row's highlights are loaded before the first group is picked.
        List<HFavoritesGroup> list = getGenericList(context, uri, null, null, projection);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<HFavoritesGroup> getAll(Context context, Uri uri, String... projection) {
        return getGenericList(context, uri, null, null, projection);
    }

    public static List<HFavoritesGroup> getAllPersonal(Context context, Uri uri, String... projection) {
        // The selection names columns with the favorites_group prefix, so the query behind the URI
        // must expose that table name.
        return getGenericList(context, uri, "favorites_group.type = ? AND favorites_group.should_delete = ?",
                new String[]{TYPE_PERSONAL, "0"}, projection);
    }

    public static List<HFavoritesGroup> getAllCityManagers(Context context, Uri uri, String... projection) {
        return getGenericList(context, uri, "favorites_group.type = ? AND favorites_group.should_delete = ?",
                new String[]{TYPE_COLLECTION, "0"}, projection);
    }

    public static List<HFavoritesGroup> getAllByUpdateDelete(Context context, Uri uri, String... projection) {
        // A group marked for update, for deletion or for both is returned.
        return getGenericList(context, uri, "favorites_group.should_update = ? OR favorites_group.should_delete = ?",
                new String[]{"1", "1"}, projection);
    }

    /**
     * Each group's highlights are read with one more query; failures are logged and the groups
     * read so far returned.
     */
    private static List<HFavoritesGroup> getGenericList(Context context, Uri uri, String selection,
                                                        String[] selectionArgs, String... projection) {
        List<HFavoritesGroup> list = new ArrayList<HFavoritesGroup>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // A null cursor throws inside the try; the failure is logged and the list comes back
            // empty.
            if (cursor.moveToFirst()) {
                do {
                    HFavoritesGroup group = new HFavoritesGroup(cursor);
                    // A group without an id skips the highlight query and keeps an empty list.
                    if (group.getId() != null) {
                        group.setHighlights(FavoritesHighlightID.getAll(context,
                                FavoritesHighlightID.getHighglightsWithFavoritesIDUri(context, group.getId()),
                                FavoritesHighlightID.PROJECTION_FAVORITES_HIGHLIGHTS));
                    }
                    list.add(group);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static String addTablePrefix(String column) {
        // "name" becomes "favorites_group.name", which tells the column apart when the query joins
        // other tables.
        return "favorites_group." + column;
    }

    public static String[] getQualifiedColumnsForList() {
        // Applies addTablePrefix to every column of the list projection, keeping its order.
        String[] columns = new String[PROJECTION_FAVORITES_GROUP_LIST.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = addTablePrefix(PROJECTION_FAVORITES_GROUP_LIST[i]);
        }
        return columns;
    }

    public static String[] getQualifiedColumnsForDetails() {
        String[] columns = new String[PROJECTION_FAVORITES_GROUP_DETAILS.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = addTablePrefix(PROJECTION_FAVORITES_GROUP_DETAILS[i]);
        }
        return columns;
    }

    @Override
    public String toString() {
        // Shows how many highlights the group has, not their ids.
        return " id: " + id + ", cityId: " + cityId + ", name: " + name + ", type: " + type + ", token: " + token
                + ", highlights: " + (highlights != null ? highlights.size() : 0)
                + ", delete? " + mustDelete + ", update? " + mustUpdate;
    }
}

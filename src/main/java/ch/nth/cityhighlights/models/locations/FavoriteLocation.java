/*
 * Models a user's favorite location, read from lenient userLocation XML and mirrored in a
 * favorite_locations content-provider table. Objects are built from cursor rows and written back
 * through ContentValues that use the same column names. The should_update and should_delete flags
 * mark rows for later syncing, which getAllByUpdateDelete collects. The city-scoped queries read
 * the selected city id from shared preferences. sortFavoriteLocations groups a loaded list into
 * FavoriteLocations by identical coordinates.
 */
package ch.nth.cityhighlights.models.locations;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "userLocation", strict = false)
public class FavoriteLocation implements DatabaseContract.FavoriteLocationEntry {

    @Element(name = "userLocationId", required = false)
    private String id;

    @Element(name ="title", required = false)
    private String title;

    @Element(name = "address", required = false)
    private String address;

    @Element(name = "lat", required = false)
    private double latitude;

    @Element(name = "lon", required = false)
    private double longitude;

    @Element(name = "cityId", required = false)
    private long cityId;

    /**
     * Stored in the database as text in the mSimpleDateFormatFrom pattern.
     */
    @Element(name = "timeCreated", required = false)
    private Date timeCreated;

    /**
     * mustDelete and mustUpdate map to the should_delete and should_update columns as 1 or 0.
     */
    @Element(required = false)
    private boolean mustDelete;

    @Element(required = false)
    private boolean mustUpdate;

    /**
     * Local row key (_id), kept apart from the id string in the id column.
     */
    private long itemId;

    /**
     * One pattern, yyyy-MM-dd HH:mm:ss Z with a US locale, is used both to format time_created on
     * write and to parse it on read, so stored dates round-trip. Each instance has its own
     * formatter.
     */
    private SimpleDateFormat mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    public static Uri getContentUri(Context context) {
        String authority = DataContentProvider.getAuthority(context);
        return Uri.parse("content://" + authority + "/favorite_locations");
    }

    /**
     * Appends the given id string as the last path segment of the favorite_locations URI.
     */
    public static Uri getContentUriById(Context context, String id) {
        return getContentUri(context).buildUpon().appendPath(id).build();
    }

    public FavoriteLocation() {

    }

    /**
     * Sets fields only for columns present in the cursor, matched by name. A null or column-less
     * cursor leaves an empty object.
     */
    public FavoriteLocation(Cursor cursor) {
        if (cursor != null) {
            int column_count = cursor.getColumnCount();
            if (column_count > 0) {

                for (int i = 0; i < column_count; i++) {

                    String columnName = cursor.getColumnName(i);

                    if (columnName.equals("_id")) {
                        setItemId(cursor.getInt(i));
                    }

                    if (columnName.equals("id")) {
                        setId(cursor.getString(i));
                    }

                    if (columnName.equals("city_id")) {
                        setCityId(cursor.getInt(i));
                    } else if (columnName.equals("title")) {
                        setTitle(cursor.getString(i));
                    } else if (columnName.equals("address")) {
                        setAddress(cursor.getString(i));
                    } else if (columnName.equals("latitude")) {
                        setLatitude(cursor.getFloat(i));
                    } else if (columnName.equals("longitude")) {
                        setLongitude(cursor.getFloat(i));
                    } else if (columnName.equals("time_created")) {
                        try {
                            if (!TextUtils.isEmpty(cursor.getString(i)))
                                setTimeCreated(mSimpleDateFormatFrom.parse(cursor.getString(i)));
                        } catch (Exception e) {
                            Utils.doLogException(e);
                        }
                    } else if (columnName.equals("should_update")) {
                        // Only the value 1 counts as true; 0 or any other value gives false.
                        setMustUpdate(cursor.getInt(i) == 1);
                    } else if (columnName.equals("should_delete")) {
                        setMustDelete(cursor.getInt(i) == 1);
                    }
                }
            }
        }
    }

    /**
     * Omits _id, so objects loaded with this projection keep itemId at 0.
     */
    public final static String[] PROJECTION_LIST = {
            "id",
            "city_id",
            "title",
            "address",
            "latitude",
            "longitude",
            "time_created",
            "should_delete",
            "should_update"
    };


    public String getId() {
        return  id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    /**
     * Builds a new LatLng on each call; sortFavoriteLocations uses it as a set key.
     */
    public LatLng getLocation() {
        return new LatLng(latitude, longitude);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    /**
     * Writes booleans as 1 or 0. A null timeCreated is stored as an empty string, which the cursor
     * constructor skips, so a missing date stays null after reloading.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("_id", getItemId());
        values.put("id", getId());
        values.put("city_id", getCityId());
        values.put("title", getTitle());
        values.put("address", getAddress());
        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        try {
            values.put("time_created", getTimeCreated() != null ? mSimpleDateFormatFrom.format(getTimeCreated()) : "");
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        values.put("should_update", isMustUpdate()? 1 : 0);
        values.put("should_delete", isMustDelete()? 1 : 0);

        return values;
    }

    public ContentValues getContentValuesExcept(String... columnNames) {
        ContentValues values = getContentValues();
        for (String columnName : columnNames) {
            values.remove(columnName);
        }
        return values;
    }

    /**
     * Filters on the city id saved in preferences and sorts by _id descending, so the most
     * recently inserted rows come first.
     */
    public static List<FavoriteLocation> getAllByCurrentCity(final Context context, String... stringArray) {
        int currentCityId = PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
        String whereArgsString = "city_id = ? ";
        String[]  whereArgs = { String.valueOf(currentCityId)  };
        return getGenericList(context, getContentUri(context), whereArgsString, whereArgs, "_id DESC", stringArray);
    }

    /**
     * Same city filter as getAllByCurrentCity, but it also leaves out rows flagged for deletion
     * (should_delete = 0).
     */
    public static List<FavoriteLocation> getAllActive(final Context context, String... stringArray) {
        int currentCityId = PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
        String whereArgsString = "city_id = ? AND should_delete = ? ";
        String[] whereArgs = { String.valueOf(currentCityId), "0"  };
        return getGenericList(context, getContentUri(context), whereArgsString, whereArgs, "_id DESC", stringArray);
    }

    /**
     * The query runs outside the try block, so its exceptions reach the caller. Exceptions while
     * reading rows are logged and return the rows read so far. A null cursor gives an empty list.
     */
    private static List<FavoriteLocation> getGenericList(Context context, Uri url, String whereClause, String[] whereArgs, String sortOrder, String... stringArray) {

        List<FavoriteLocation> locations = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(url, stringArray, whereClause, whereArgs, sortOrder);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        locations.add(new FavoriteLocation(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return locations;
    }

    /**
     * Sets mustUpdate on the object passed in, so the row is marked for syncing. Dropping _id lets
     * the provider assign the row key.
     */
    public static void insertNew(Context context, FavoriteLocation favoriteLocation) {

        final ContentResolver contentResolver = context.getContentResolver();

        favoriteLocation.setMustUpdate(true);
        ContentValues contentValues = favoriteLocation.getContentValuesExcept("_id");
        contentResolver.insert(getContentUri(context), contentValues);

    }

    /**
     * Also marks the row for syncing, and addresses it by the id string, not by _id. It returns
     * true when at least one row changed, and false on any exception.
     */
    public static boolean update(Context context, FavoriteLocation favoriteLocation) {
        try {

            favoriteLocation.setMustUpdate(true);
            ContentValues values = favoriteLocation.getContentValuesExcept("_id");
            return genericFavoriteLocationValuesSetter(context, favoriteLocation.getId(), values);

        } catch (Exception e) {
            Utils.doLogException(e);
            return false;
        }
    }

    /**
     * Only the should_delete column changes; the value is written as the string "1" or "0".
     */
    public static boolean setFavoriteLocationDelete(Context context, String locationServiceId, boolean mustDelete) {
        ContentValues values = new ContentValues();
        values.put("should_delete", mustDelete ? "1" : "0");
        return genericFavoriteLocationValuesSetter(context, locationServiceId, values);
    }

    public static boolean setFavoriteLocationUpdate(Context context, String locationServiceId, boolean mustUpdate) {
        ContentValues values = new ContentValues();
        values.put("should_update", mustUpdate ? "1" : "0");
        return genericFavoriteLocationValuesSetter(context, locationServiceId, values);
    }

    public static boolean delete(Context context, FavoriteLocation location) {
        Uri deleteUri = getContentUriById(context, location.getId());
        int rows = context.getContentResolver().delete(deleteUri, null, null);
        return rows > 0;
    }

    /**
     * Shared by the update paths: it sends the values to the URI for the given id and reports
     * whether any row was affected.
     */
    private static boolean genericFavoriteLocationValuesSetter(Context context, String locationServiceId, ContentValues values) {
        Uri updateUri = getContentUriById(context, locationServiceId);
        int rows = context.getContentResolver().update(updateUri, values, null, null);
        return rows > 0;
    }

    /**
     * Groups locations that have exactly equal latitude and longitude, in order of first
     * appearance. For example, A(1,2), B(3,4), C(1,2) gives [[A, C], [B]]: A's group pulls in C,
     * the set records (1,2), and C is skipped when its turn comes. The inner loop compares every
     * pair, so the cost grows with the square of the list size.
     */
    public static List<FavoriteLocations> sortFavoriteLocations(List<FavoriteLocation> locations) {

        List<FavoriteLocations> locationsList = new ArrayList<>();
        Set<LatLng> bookmarkedLocationSet = Collections.synchronizedSet(new HashSet<LatLng>());

        for (FavoriteLocation location : locations) {
            if (bookmarkedLocationSet.contains(location.getLocation())) {
                continue;
            }

            FavoriteLocations getLocations = new FavoriteLocations();
            List<FavoriteLocation> locationList = new ArrayList<>();
            locationList.add(location);
            for (FavoriteLocation location1 : locations) {
                // FavoriteLocation does not override equals, so this skips only the same object,
                // which is already first in its group.
                if (location.equals(location1)) {
                    continue;
                }
                if ((location.getLatitude() == location1.getLatitude()) && (location.getLongitude() == location1.getLongitude())) {
                    locationList.add(location1);
                }
            }
            getLocations.setLocations(locationList);
            bookmarkedLocationSet.add(location.getLocation());
            locationsList.add(getLocations);
        }
        return locationsList;
    }

    /**
     * Returns rows with either sync flag set, across all cities, sorted by id descending.
     */
    public static List<FavoriteLocation> getAllByUpdateDelete(final Context context, String... stringArray) {
        String whereArgsString = "favorite_locations.should_update = ? OR " +
                "favorite_locations.should_delete = ?";
        String[]  whereArgs = { "1", "1"  };
        return getGenericList(context, getContentUri(context), whereArgsString, whereArgs, "id DESC", stringArray);
    }

}

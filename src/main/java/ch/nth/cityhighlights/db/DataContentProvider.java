/*
 * Maps each content URI to a row of ROUTES and runs the query, insert, update or delete on that
 * row's table in DatabaseHelper's database. The UriMatcher code set up in onCreate is the row's
 * index. An id in the second path segment becomes the first bound argument of the row's selection,
 * ahead of the caller's arguments. Queries add LEFT OUTER JOINs from JOINS when the request text
 * names a joined table's columns. Inserts keep only the values that name real columns, which are
 * read once per table and cached. Writes notify the URI's observers, and bulk inserts and batches
 * each run in one transaction.
 */
package ch.nth.cityhighlights.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the tables of DatabaseHelper under content://&lt;package&gt;.provider/&lt;path&gt;, with the
 * paths the models build: a collection path, its row path (path/&lt;id&gt;, matched on the column
 * the model's id stands for) and the by-city or by-parent paths.
 */
public class DataContentProvider extends ContentProvider {

    /**
     * onCreate registers every path under this authority, so a URI built with any other authority
     * matches nothing and makes route() throw.
     */
    public static String getAuthority(Context ctx) {
        return ctx.getPackageName() + ".provider";
    }

    private static final String DIR = "vnd.android.cursor.dir/";
    private static final String ITEM = "vnd.android.cursor.item/";

    /**
     * path, table, selection for the id in the second path segment (null for a collection), MIME type.
     */
    private static final String[][] ROUTES = {
            {"countries", "countries", null, DatabaseContract.CountryEntry.CONTENT_TYPE},
            {"countries/*", "countries", "countries.country_id = ?", DatabaseContract.CountryEntry.CONTENT_ITEM_TYPE},
            {"cities", "cities", null, DatabaseContract.CityEntry.CONTENT_TYPE},
            {"cities/*", "cities", "cities.city_id = ?", DatabaseContract.CityEntry.CONTENT_ITEM_TYPE},
            {"country_cities/*", "cities", "cities.country_id = ?", DatabaseContract.CityEntry.CONTENT_TYPE},
            {"city_comments", "city_comments", null, DatabaseContract.CityCommentEntry.CONTENT_TYPE},
            {"city_comments/*", "city_comments", "city_comments.city_id = ?", DatabaseContract.CityCommentEntry.CONTENT_TYPE},
            {"city_tutorials", "city_tutorials", null, DatabaseContract.CityTutorialEntry.CONTENT_TYPE},
            {"user", "user", null, DatabaseContract.UserEntry.CONTENT_TYPE},
            {"highlights", "highlights", null, DatabaseContract.HighlightEntry.CONTENT_TYPE},
            {"highlights/*", "highlights", "highlights.highlight_id = ?", DatabaseContract.HighlightEntry.CONTENT_ITEM_TYPE},
            {"highlights/*/photo", "highlight_photos", "highlight_photos.highlight_id = ?", DatabaseContract.HighlightImageEntry.CONTENT_TYPE},
            {"city_highlights/*", "highlights", "highlights.city_ref_id = ?", DatabaseContract.HighlightEntry.CONTENT_TYPE},
            {"highlight_photos", "highlight_photos", null, DatabaseContract.HighlightImageEntry.CONTENT_TYPE},
            {"highlight_tips", "highlight_tips", null, DatabaseContract.HighlightTipEntry.CONTENT_TYPE},
            {"highlight_tips/*", "highlight_tips", "highlight_tips.highlight_ref_id = ?", DatabaseContract.HighlightTipEntry.CONTENT_TYPE},
            {"highlight_tip/*", "highlight_tips", "highlight_tips.secret_tip_id = ?", DatabaseContract.HighlightTipEntry.CONTENT_ITEM_TYPE},
            {"highlight_comments", "highlight_comments", null, DatabaseContract.HighlightCommentEntry.CONTENT_TYPE},
            {"highlight_comments/*", "highlight_comments", "highlight_comments.highlight_ref_id = ?", DatabaseContract.HighlightCommentEntry.CONTENT_TYPE},
            {"highlight_comment/*", "highlight_comments", "highlight_comments.comment_id = ?", DatabaseContract.HighlightCommentEntry.CONTENT_ITEM_TYPE},
            {"coupons", "coupons", null, DatabaseContract.CouponEntry.CONTENT_TYPE},
            {"coupons/*", "coupons", "coupons.coupon_id = ?", DatabaseContract.CouponEntry.CONTENT_ITEM_TYPE},
            {"city_coupons/*", "coupons", "coupons.highlight_id IN (SELECT highlight_id FROM highlights WHERE city_ref_id = ?)", DatabaseContract.CouponEntry.CONTENT_TYPE},
            {"tours", "tours", null, DatabaseContract.ToursEntry.CONTENT_TYPE},
            {"tours/*", "tours", "tours.id = ?", DatabaseContract.ToursEntry.CONTENT_ITEM_TYPE},
            {"city_tours/*", "tours", "tours.city_id = ?", DatabaseContract.ToursEntry.CONTENT_TYPE},
            {"tours_highlights", "tour_highlights", null, DatabaseContract.TourHighlightEntry.CONTENT_TYPE},
            {"tours_highlights/*", "tour_highlights", "tour_highlights.tour_id = ?", DatabaseContract.TourHighlightEntry.CONTENT_TYPE},
            {"tours_highlight/*", "tour_highlights", "tour_highlights.highlight_id = ?", DatabaseContract.TourHighlightEntry.CONTENT_TYPE},
            {"favorites_groups", "favorites_group", null, DatabaseContract.FavoritesGroupsEntry.CONTENT_TYPE},
            {"favorites_groups/*", "favorites_group", "favorites_group.id = ?", DatabaseContract.FavoritesGroupsEntry.CONTENT_ITEM_TYPE},
            {"city_favorites_groups/*", "favorites_group", "favorites_group.city_id = ?", DatabaseContract.FavoritesGroupsEntry.CONTENT_TYPE},
            {"favorites_highlights", "favorites_highlights", null, DatabaseContract.FavoritesHighlightEntry.CONTENT_TYPE},
            {"favorites_highlights/*", "favorites_highlights", "favorites_highlights.favorites_id = ?", DatabaseContract.FavoritesHighlightEntry.CONTENT_TYPE},
            {"favorites_highlight/*", "favorites_highlights", "favorites_highlights.id = ?", DatabaseContract.FavoritesHighlightEntry.CONTENT_ITEM_TYPE},
            {"postcards", "postcards", null, DatabaseContract.PostcardEntry.CONTENT_TYPE},
            {"postcards/*", "postcards", "postcards.postcard_id = ?", DatabaseContract.PostcardEntry.CONTENT_ITEM_TYPE},
            {"city_postcards/*", "postcards", "postcards.city_id = ?", DatabaseContract.PostcardEntry.CONTENT_TYPE},
            {"postcards_photos", "postcard_photos", null, DatabaseContract.PostcardPhotoEntry.CONTENT_TYPE},
            {"postcards_photos/*", "postcard_photos", "postcard_photos.postcard_id = ?", DatabaseContract.PostcardPhotoEntry.CONTENT_TYPE},
            {"webstamp_countries", "webstamp_countries", null, DatabaseContract.WebstampCountryEntry.CONTENT_TYPE},
            {"webstamp_countries/*", "webstamp_countries", "webstamp_countries.id = ?", DatabaseContract.WebstampCountryEntry.CONTENT_ITEM_TYPE},
            {"diaries", "diaries", null, DatabaseContract.DiaryRootEntry.CONTENT_TYPE},
            {"diaries/*", "diaries", "diaries.diary_id = ?", DatabaseContract.DiaryRootEntry.CONTENT_ITEM_TYPE},
            {"city_diaries/*", "diaries", "diaries.city_ref_id = ?", DatabaseContract.DiaryRootEntry.CONTENT_TYPE},
            {"diary_entries", "diary_entries", null, DatabaseContract.DiaryItemEntry.CONTENT_TYPE},
            {"diary_entries/*", "diary_entries", "diary_entries.diary_id = ?", DatabaseContract.DiaryItemEntry.CONTENT_TYPE},
            {"diary_entry/*", "diary_entries", "diary_entries.diary_entry_id = ?", DatabaseContract.DiaryItemEntry.CONTENT_ITEM_TYPE},
            {"diary_photos", "diary_photos", null, DatabaseContract.DiaryItemPhotoEntry.CONTENT_TYPE},
            {"diary_photos/*", "diary_photos", "diary_photos.diary_entry_id IN (SELECT diary_entry_id FROM diary_entries WHERE diary_id IN (SELECT diary_id FROM diaries WHERE id = ?))", DatabaseContract.DiaryItemPhotoEntry.CONTENT_TYPE},
            {"diary_entry_photos/*", "diary_photos", "diary_photos.diary_entry_id = ?", DatabaseContract.DiaryItemPhotoEntry.CONTENT_TYPE},
            {"diary_entry_photo/*", "diary_photos", "diary_photos._id = ?", DatabaseContract.DiaryItemPhotoEntry.CONTENT_ITEM_TYPE},
            {"favorite_locations", "favorite_locations", null, DatabaseContract.FavoriteLocationEntry.CONTENT_TYPE},
            {"favorite_locations/*", "favorite_locations", "favorite_locations.id = ?", DatabaseContract.FavoriteLocationEntry.CONTENT_ITEM_TYPE},
            {"cityManagers", "city_managers", null, DatabaseContract.CityManagerEntry.CONTENT_TYPE},
            {"cityManagers/*", "city_managers", "city_managers.id = ?", DatabaseContract.CityManagerEntry.CONTENT_ITEM_TYPE},
            {"hobbies", "hobbies", null, DatabaseContract.HobbyEntry.CONTENT_TYPE},
            {"hobbies/*", "hobbies", "hobbies.id = ?", DatabaseContract.HobbyEntry.CONTENT_ITEM_TYPE},
            {"souvenirs", "souvenirs", null, DatabaseContract.SouvenirEntry.CONTENT_TYPE},
            {"souvenirs/*", "souvenirs", "souvenirs.id = ?", DatabaseContract.SouvenirEntry.CONTENT_ITEM_TYPE},
            {"souvenir_address", "souvenir_addresses", null, DatabaseContract.SouvenirAddressEntry.CONTENT_TYPE},
            {"souvenir_address/*", "souvenir_addresses", "souvenir_addresses._id = ?", DatabaseContract.SouvenirAddressEntry.CONTENT_ITEM_TYPE},
            {"good_to_knows", "good_to_knows", null, DatabaseContract.GoodToKnowEntry.CONTENT_TYPE},
            {"good_to_knows/*", "good_to_knows", "good_to_knows.id = ?", DatabaseContract.GoodToKnowEntry.CONTENT_ITEM_TYPE},
            {"good_to_know_address", "good_to_know_addresses", null, DatabaseContract.GoodToKnowAddressEntry.CONTENT_TYPE},
            {"good_to_know_address/*", "good_to_know_addresses", "good_to_know_addresses._id = ?", DatabaseContract.GoodToKnowAddressEntry.CONTENT_ITEM_TYPE},
            {"transport_maps", "transport_maps", null, DatabaseContract.TransportMapEntry.CONTENT_TYPE},
            {"transport_maps/*", "transport_maps", "transport_maps.id = ?", DatabaseContract.TransportMapEntry.CONTENT_ITEM_TYPE},
            {"highlight_category", "highlight_categories", null, DatabaseContract.HighlightCategoryEntry.CONTENT_TYPE},
            {"highlight_category/*", "highlight_categories", "highlight_categories.id = ?", DatabaseContract.HighlightCategoryEntry.CONTENT_ITEM_TYPE},
            {"highlight_subcategory", "highlight_subcategories", null, DatabaseContract.HighlightSubcategoryEntry.CONTENT_TYPE},
            {"highlight_subcategory/*", "highlight_subcategories", "highlight_subcategories.id = ?", DatabaseContract.HighlightSubcategoryEntry.CONTENT_ITEM_TYPE},
            {"travel_type_category", "travel_type_categories", null, DatabaseContract.TravelTypeCategoryEntry.CONTENT_TYPE},
            {"travel_type_category/*", "travel_type_categories", "travel_type_categories.id = ?", DatabaseContract.TravelTypeCategoryEntry.CONTENT_ITEM_TYPE},
            {"travel_type", "travel_types", null, DatabaseContract.TravelTypeEntry.CONTENT_TYPE},
            {"travel_type/*", "travel_types", "travel_types.id = ?", DatabaseContract.TravelTypeEntry.CONTENT_ITEM_TYPE},
            {"season_categories", "season_categories", null, DatabaseContract.SeasonCategoryEntry.CONTENT_TYPE},
            {"season_categories/*", "season_categories", "season_categories.id = ?", DatabaseContract.SeasonCategoryEntry.CONTENT_ITEM_TYPE},
    };

    /**
     * Tables joined into a query only when the projection, selection or order names one of their
     * columns (table, prefix, join, group by): the models' qualified column lists ask for them.
     */
    private static final String[][] JOINS = {
            {"highlights", "highlight_photos.", " LEFT OUTER JOIN highlight_photos ON highlights.highlight_id = highlight_photos.highlight_id", "highlights.id"},
            {"coupons", "highlights.", " LEFT OUTER JOIN highlights ON coupons.highlight_id = highlights.highlight_id", null},
            {"diary_entries", "diaries.", " LEFT OUTER JOIN diaries ON diary_entries.diary_id = diaries.diary_id", null},
            {"diary_entries", "diary_photos.", " LEFT OUTER JOIN diary_photos ON diary_entries.diary_entry_id = diary_photos.diary_entry_id", "diary_entries._id"},
    };

    private UriMatcher mUriMatcher;

    private DatabaseHelper mDbHelper;

    private final Map<String, Set<String>> mTableColumns = new ConcurrentHashMap<String, Set<String>>();

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = getAuthority(getContext());
        // Each row's index is its match code, which route() uses to pick the row back.
        for (int i = 0; i < ROUTES.length; i++) {
            mUriMatcher.addURI(authority, ROUTES[i][0], i);
        }
        return true;
    }

    private String[] route(Uri uri) {
        // An unknown path throws IllegalArgumentException, so every public method below fails the
        // same way for URIs that are not in ROUTES.
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ROUTES[match];
    }

    /**
     * The route's own selection (with the id from the path) and the caller's, joined with AND.
     */
    private static String whereOf(String[] route, String selection) {
        // Collection routes pass the caller's selection through unchanged, possibly null. Example:
        // cities/7 with the selection name = ? gives (cities.city_id = ?) AND (name = ?).
        if (route[2] == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? route[2] : "(" + route[2] + ") AND (" + selection + ")";
    }

    private static String[] argsOf(Uri uri, String[] route, String[] selectionArgs) {
        if (route[2] == null) {
            return selectionArgs;
        }
        // The path id is bound first because the route's placeholder comes first in whereOf:
        // cities/7 with the args {x} gives {7, x}. For highlights/5/photo, segment 1 is still 5.
        int size = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[size + 1];
        args[0] = uri.getPathSegments().get(1);
        for (int i = 0; i < size; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] route = route(uri);
        String where = whereOf(route, selection);

        // used holds the projection, final where and sort order as plain text, only to decide
        // which joins to add. A null where or sort order appends the word null, which matches no
        // prefix.
        StringBuilder used = new StringBuilder();
        if (projection != null) {
            used.append(TextUtils.join(",", projection));
        }
        used.append(' ').append(where).append(' ').append(sortOrder);

        StringBuilder tables = new StringBuilder(route[1]);
        String groupBy = null;
        for (String[] join : JOINS) {
            // A join is added when the route's table matches and its prefix, such as
            // highlight_photos., appears anywhere in that text, even inside a string literal. For
            // diary_entries the diaries join sets no group by, and the later photos join sets
            // diary_entries._id.
            if (join[0].equals(route[1]) && used.indexOf(join[1]) >= 0) {
                tables.append(join[2]);
                if (join[3] != null) {
                    groupBy = join[3];
                }
            }
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables.toString());
        // Arguments come from argsOf with the same route as the where clause, so the placeholders
        // and the arguments stay in step.
        Cursor cursor = builder.query(mDbHelper.getReadableDatabase(), projection, where,
                argsOf(uri, route, selectionArgs), groupBy, null, sortOrder);
        // Observers registered through this cursor hear the notifyChange calls that insert,
        // bulkInsert, update and delete send for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes from the matched row, and an unknown URI throws instead of returning
        // null.
        return route(uri)[3];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        // Returns the given URI with the new row id appended, for example .../highlights/42.
        // Observers are notified after every insert.
        long rowId = insertRow(mDbHelper.getWritableDatabase(), route[1], values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String[] route = route(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int inserted = 0;
        // All rows go in one transaction. If any row throws, endTransaction runs without success,
        // so no row is kept and the exception reaches the caller before any notification. A single
        // notification follows the commit.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                insertRow(db, route[1], value);
                inserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    /**
     * Inserts the values that are columns of the table through DatabaseHelper.createInsert; the
     * models' values may carry more (a highlight's photo_thumb_url belongs to highlight_photos).
     */
    private long insertRow(SQLiteDatabase db, String table, ContentValues values) {
        // Keys that are not columns of the table are dropped. Columns and bind positions share one
        // list, so the i-th column gets the i-th bound value, starting at index 1.
        List<String> columns = new ArrayList<String>();
        Set<String> tableColumns = columnsOf(db, table);
        for (String key : values.keySet()) {
            if (tableColumns.contains(key)) {
                columns.add(key);
            }
        }
        SQLiteStatement statement = db.compileStatement(
                DatabaseHelper.createInsert(table, columns.toArray(new String[columns.size()])));
        try {
            for (int i = 0; i < columns.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(columns.get(i)));
            }
            // The statement is closed in finally, even when binding or inserting throws.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    // not synchronized: a transaction holding the database connection may call this while another
    // thread waits here for that connection (a cache miss only repeats the read)
    private Set<String> columnsOf(SQLiteDatabase db, String table) {
        Set<String> columns = mTableColumns.get(table);
        if (columns == null) {
            columns = new HashSet<String>();
            // The table name only ever comes from ROUTES, and the set is stored in the cache only
            // after the full read.
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            } finally {
                cursor.close();
            }
            mTableColumns.put(table, columns);
        }
        return columns;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // super.applyBatch runs each operation through this provider's insert, update and
            // delete, which use the writable database of the same helper inside this transaction.
            // If one operation throws, every earlier change is rolled back. Their notifications go
            // out as each operation runs, before the commit.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        int count = mDbHelper.getWritableDatabase().update(route[1], values, whereOf(route, selection),
                argsOf(uri, route, selectionArgs));
        // Observers are told only when rows changed. A row path limits the update to rows whose
        // column matches the path id.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        int count = mDbHelper.getWritableDatabase().delete(route[1], whereOf(route, selection),
                argsOf(uri, route, selectionArgs));
        // The same notification rule as update applies. A collection path with a null selection
        // deletes every row of the table.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}

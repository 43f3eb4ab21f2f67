/*
 * Defines and owns the app's local SQLite schema: thirty-three tables plus delete triggers that
 * remove child rows when a parent row is deleted. A shared instance comes from instance(), and
 * SQLiteOpenHelper calls onCreate on a fresh database or onUpgrade when DATABASE_VERSION rises.
 * onUpgrade drops every table, rebuilds the schema through onCreate, and resets stored selections
 * when it has a context. The three table-name arrays together cover every table, so clearAllTables
 * can empty all of them while clearAllOtherCitiesData empties only the per-city group and,
 * optionally, cities. createInsert builds parameterised INSERT text for other code, and
 * copyDbToExternal copies the database file to external storage on debuggable builds.
 */
package ch.nth.cityhighlights.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * SQLiteOpenHelper opens CityHighlight.db lazily on the first getWritableDatabase call and picks
 * onCreate or onUpgrade by comparing the stored schema version with DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared prefix for the trigger bodies and the bulk clears. The table name is appended
     * directly, without quoting, so it must be a plain identifier.
     */
    private static final String DELETE_FROM_STRING = "DELETE FROM ";

    /**
     * IF EXISTS lets onUpgrade drop a table that an older schema never had without raising an
     * error.
     */
    private static final String DROP_TABLE_STRING = "DROP TABLE IF EXISTS ";

    public static final String TABLE_COUNTRIES = "countries";

    private static final String TABLE_COUNTRIES_CREATE_STRING = "CREATE TABLE " + TABLE_COUNTRIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, country_id INTEGER, name TEXT, iso TEXT, phone_number TEXT );";

    public static final String TABLE_CITIES = "cities";

    /**
     * city_id, not the autoincrement _id, is the value triggerCityDelete uses to find a city's
     * rows in city_comments.
     */
    private static final String TABLE_CITIES_CREATE_STRING = "CREATE TABLE " + TABLE_CITIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER, name TEXT, " + "name_en TEXT, description TEXT, lat REAL, lon REAL, " + "zip TEXT, image TEXT, country_id INTEGER, banner_image_url TEXT, banner_web_url TEXT, " + "mas_keys TEXT, sponsor_image TEXT, sponsor_link TEXT, distance_min INTEGER, distance_max INTEGER, " + "inline_ad_key TEXT, inline_ad_type TEXT " + ");";

    public static final String TABLE_CITY_COMMENTS = "city_comments";

    /**
     * Rows belong to a city through city_id and are removed by triggerCityDelete when the matching
     * cities row is deleted.
     */
    private static final String TABLE_CITY_COMMENTS_CREATE_STRING = "CREATE TABLE " + TABLE_CITY_COMMENTS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER, comment TEXT );";

    public static final String TABLE_HIGHLIGHTS = "highlights";

    /**
     * highlight_id is TEXT, and this value, not the integer id or _id, is what the photo, tip and
     * comment tables and the three highlight delete triggers match against. INTEGER(1) flag
     * columns become 0 when an insert leaves them out.
     */
    private static final String TABLE_HIGHLIGHTS_CREATE_STRING = "CREATE TABLE " + TABLE_HIGHLIGHTS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, highlight_id TEXT, title TEXT, " + "description TEXT, phone TEXT, email TEXT, address TEXT, web TEXT, lon REAL, lat REAL, " + "read_only INTEGER(1) DEFAULT 0, category_ref_id INTEGER, subcategory_ref_id INTEGER, city_ref_id INTEGER, " + "event_start_time TEXT, event_end_time TEXT, travelling_types TEXT, item_rate REAL, number_of_rates INTEGER," + " top_highlight TEXT, inappropriate INTEGER, is_fav INTEGER(1) DEFAULT 0 , rate REAL, avg_rate REAL," + " comment_count INTEGER, secret_tip_count INTEGER, report_highlight TEXT, " + "should_update INTEGER(1) DEFAULT 0, " + "time_relevant TEXT, transport_line TEXT, transport_station TEXT, " + "booking_id TEXT, price_level TEXT, seasons TEXT" + ");";

    public static final String TABLE_HIGHLIGHT_PHOTOS = "highlight_photos";

    /**
     * The cascade clause only acts when SQLite foreign-key enforcement is on, and this helper
     * never turns it on; triggerHighlightDelete removes the same photos either way.
     */
    private static final String TABLE_HIGHLIGHT_PHOTOS_CREATE_STRING = "CREATE TABLE " + TABLE_HIGHLIGHT_PHOTOS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, highlight_id " + "TEXT REFERENCES highlights(highlight_id) ON UPDATE CASCADE ON DELETE CASCADE, photo_url TEXT, " + "photo_thumb_url TEXT, uploaded INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_HIGHLIGHT_TIPS = "highlight_tips";

    /**
     * highlight_ref_id holds a highlights.highlight_id value, as triggerHighlightTipsDelete shows,
     * so tips go away with their highlight.
     */
    private static final String TABLE_HIGHLIGHT_TIPS_CREATE_STRING = "CREATE TABLE " + TABLE_HIGHLIGHT_TIPS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, highlight_ref_id TEXT, secret_tip_id TEXT, " + "secret_tip_body TEXT, date_created TEXT, user_name TEXT, " + "user_id TEXT, user_image_url TEXT, " + "should_update INTEGER(1) DEFAULT 0, like TEXT, numberOfLikes INTEGER, numberOfDislikes INTEGER );";

    public static final String TABLE_HIGHLIGHT_COMMENTS = "highlight_comments";

    public static final String TABLE_COUPONS = "coupons";

    /**
     * Coupons keep both a TEXT highlight_id and an INTEGER highlight_id2. No trigger removes them
     * when a highlight is deleted, so only the bulk clears empty this table.
     */
    private static final String TABLE_COUPONS_CREATE_STRING = "CREATE TABLE " + TABLE_COUPONS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, coupon_id INTEGER, highlight_id TEXT, " + "highlight_id2 INTEGER, lon REAL, lat REAL, total_coupons INTEGER, coupon_name TEXT, " + "coupon_description TEXT, coupon_image_url TEXT, coupon_thumb_image_url TEXT, " + "start_date TEXT, expiration_date TEXT, date_created TEXT, coupon_price TEXT, is_fav " + "INTEGER(1) DEFAULT 0, activated INTEGER(1) DEFAULT 0, coupon_number REAL, " + "remaining_count INTEGER, " + "should_update INTEGER(1) DEFAULT 0 );";

    /**
     * Like the tips table, highlight_ref_id matches highlights.highlight_id, and
     * triggerHighlightCommentsDelete removes these rows when their highlight is deleted.
     */
    private static final String TABLE_HIGHLIGHT_COMMENTS_CREATE_STRING = "CREATE TABLE " + TABLE_HIGHLIGHT_COMMENTS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, highlight_ref_id TEXT, comment_id TEXT, " + "comment_body TEXT, " + "date_created TEXT, " + "user_name TEXT, " + "user_id TEXT, " + "user_image_url TEXT, should_update INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_FAVORITES_GROUP = "favorites_group";

    /**
     * The TEXT id column, not favorites_group_id, is what favorites_highlights.favorites_id refers
     * to, as triggerFavoritesGroupDelete shows.
     */
    private static final String TABLE_FAVORITES_GROUP_CREATE_STRING = "CREATE TABLE " + TABLE_FAVORITES_GROUP + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, favorites_group_id INTEGER, " + "type TEXT, token TEXT, purchased INTEGER(1) DEFAULT 0, name TEXT, id TEXT, city_id INTEGER, last_modified TEXT, " + "should_update INTEGER(1) DEFAULT 0, should_delete INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_FAVORITES_HIGHLIGHTS = "favorites_highlights";

    /**
     * Rows are removed together with their group when the favorites_group row whose id equals
     * favorites_id is deleted.
     */
    private static final String TABLE_FAVORITES_HIGHLIGHTS_CREATE_STRING = "CREATE TABLE " + TABLE_FAVORITES_HIGHLIGHTS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, favorites_id TEXT, " + "highlight_id TEXT );";

    public static final String TABLE_TOURS = "tours";

    /**
     * tour_highlights rows point at the TEXT id column here, not at the integer tour_id, so
     * inserts must fill id for triggerTourDelete to find them.
     */
    private static final String TABLE_TOURS_CREATE_STRING = "CREATE TABLE " + TABLE_TOURS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, tour_id INTEGER, name TEXT, id TEXT, city_id INTEGER, position INTEGER, start_lat REAL, start_lon REAL, end_lat REAL, end_lon REAL, " + "should_update INTEGER(1) DEFAULT 0, should_delete INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_TOUR_HIGHLIGHTS = "tour_highlights";

    private static final String TABLE_TOUR_HIGHLIGHTS_CREATE_STRING = "CREATE TABLE " + TABLE_TOUR_HIGHLIGHTS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, tour_id TEXT, " + "highlight_id TEXT );";

    public static final String TABLE_POSTCARDS = "postcards";

    private static final String TABLE_POSTCARDS_CREATE_STRING = "CREATE TABLE " + TABLE_POSTCARDS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, layout TEXT, postcard_id TEXT, content TEXT, " + "address TEXT, city_id INTEGER, country TEXT, layout_type INTEGER, weather_type INTEGER, " + "mood_type INTEGER, postcard_thumb TEXT, position INTEGER, first_name TEXT, last_name TEXT, " + "street TEXT, zip TEXT, postcard_city TEXT, company TEXT, origin_city TEXT, " + "origin_country TEXT, should_update INTEGER(1) DEFAULT 0, should_delete INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_POSTCARD_PHOTOS = "postcard_photos";

    /**
     * Unlike highlight and diary photos, uploaded defaults to 1 here, so a row inserted without
     * that column counts as uploaded.
     */
    private static final String TABLE_POSTCARD_PHOTOS_CREATE_STRING = "CREATE TABLE " + TABLE_POSTCARD_PHOTOS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, position INTEGER, postcard_id TEXT, image TEXT, uploaded INTEGER(1) DEFAULT 1 );";

    public static final String TABLE_DIARIES = "diaries";

    /**
     * diary_id is the TEXT key that diary_entries rows carry and that triggerDiaryDelete matches
     * on.
     */
    private static final String TABLE_DIARIES_CREATE_STRING = "CREATE TABLE " + TABLE_DIARIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, diary_id TEXT, city_ref_id INTEGER, position INTEGER, title TEXT, " + "should_update INTEGER(1) DEFAULT 0, should_delete INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_DIARY_ENTRIES = "diary_entries";

    /**
     * diary_id links an entry to its diary, and diary_entry_id is the key diary_photos rows carry;
     * both links are enforced only by the delete triggers.
     */
    private static final String TABLE_DIARY_ENTRIES_CREATE_STRING = "CREATE TABLE " + TABLE_DIARY_ENTRIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, diary_entry_id TEXT, " + "diary_id TEXT, real_id INTEGER, title TEXT, content TEXT, address TEXT, mood_type INTEGER, weather_type INTEGER, " + "lat REAL, " + "lon REAL, position INTEGER, date TEXT, should_update INTEGER(1) DEFAULT 0, should_delete INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_DIARY_PHOTOS = "diary_photos";

    private static final String TABLE_DIARY_PHOTOS_CREATE_STRING = "CREATE TABLE " + TABLE_DIARY_PHOTOS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, diary_entry_id TEXT, photo_url TEXT, photo_thumb_url TEXT, " + "photo_index INTEGER, uploaded INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_WEBSTAMP_COUNTRIES = "webstamp_countries";

    private static final String TABLE_WEBSTAMP_COUNTIES_CREATE_STRING = "CREATE TABLE " + TABLE_WEBSTAMP_COUNTRIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT, title_en TEXT, zone INTEGER, iso TEXT );";

    public static final String TABLE_USER = "user";
    /**
     * Unlike the other tables, user has no _id column and no primary key, so the schema does not
     * stop several rows from existing at once.
     */
    private static final String TABLE_USER_CREATE_STRING = "CREATE TABLE " + TABLE_USER + " (" + "userId TEXT, nickname TEXT, birthDate TEXT, gender TEXT, relationshipStatus " + "TEXT, email TEXT, slug_url TEXT, registrationType TEXT, xSessionId TEXT, photoUrl TEXT, " + "should_update INTEGER(1) DEFAULT 0, force_logoff INTEGER(1) DEFAULT 0, " + "removePhoto INTEGER(1) DEFAULT 0, user_type TEXT );";

    public static final String TABLE_CITY_MANAGERS = "city_managers";

    /**
     * The city column is spelled cityId here, while most tables use city_id; queries must use the
     * name as written.
     */
    private static final String TABLE_CITY_MANAGERS_CREATE_STRING = "CREATE TABLE " + TABLE_CITY_MANAGERS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, description TEXT, " + "email TEXT, occupation TEXT, cityId INTEGER, thumb_small TEXT, thumb_big TEXT, hobbies " +
            "TEXT, " + "souvenirs TEXT, highlights TEXT, good_to_knows TEXT, " + "transport_maps TEXT );";

    public static final String TABLE_HIGHLIGHT_CATEGORIES = "highlight_categories";

    private static final String TABLE_HIGHLIGHT_CATEGORIES_CREATE_STRING = "CREATE TABLE " + TABLE_HIGHLIGHT_CATEGORIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, category_id INTEGER, name TEXT, type TEXT, sequence INTEGER, " + "data_mandatory INTEGER(1) DEFAULT 0, selected INTEGER(1) DEFAULT 0, coupon_selected INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_HIGHLIGHT_SUBCATEGORIES = "highlight_subcategories";

    /**
     * parent_id holds a highlight_categories.id value, and triggerHighlightCategoryDelete removes
     * the subcategories when their category row is deleted.
     */
    private static final String TABLE_HIGHLIGHT_SUBCATEGORIES_CREATE_STRING = "CREATE TABLE " + TABLE_HIGHLIGHT_SUBCATEGORIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, subcategory_id INTEGER, " + "parent_id INTEGER, name TEXT, sequence INTEGER, selected INTEGER(1) DEFAULT 0, " + "coupon_selected INTEGER(1) DEFAULT 0, data_mandatory INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_TRAVEL_TYPE_CATEGORIES = "travel_type_categories";

    private static final String TABLE_TRAVEL_TYPE_CATEGORIES_CREATE_STRING = "CREATE TABLE " + TABLE_TRAVEL_TYPE_CATEGORIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT );";

    public static final String TABLE_TRAVEL_TYPES = "travel_types";

    /**
     * parent_id holds a travel_type_categories.id value, and triggerTravellingtCategoryDelete
     * removes these rows together with their category.
     */
    private static final String TABLE_TRAVEL_TYPES_CREATE_STRING = "CREATE TABLE " + TABLE_TRAVEL_TYPES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, travelling_id INTEGER, name TEXT, " + "hidden INTEGER(1) DEFAULT 0, selected INTEGER(1) DEFAULT 0, coupon_selected " + "INTEGER(1) DEFAULT 0, parent_id INTEGER );";

    public static final String TABLE_SOUVENIRS = "souvenirs";

    private static final String TABLE_SOUVENIRS_CREATE_STRING = "CREATE TABLE " + TABLE_SOUVENIRS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, description TEXT, " + "image TEXT, city_id INTEGER );";

    public static final String TABLE_SOUVENIR_ADDRESSES = "souvenir_addresses";

    /**
     * No trigger ties these rows to souvenirs, so deleting a souvenir leaves its addresses behind;
     * the bulk clears empty the table as a whole.
     */
    private static final String TABLE_SOUVENIR_ADDRESSES_CREATE_STRING = "CREATE TABLE " + TABLE_SOUVENIR_ADDRESSES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, souvenir_id INTEGER, highlight_ref_id INTEGER, " + "address TEXT );";

    public static final String TABLE_HOBBIES = "hobbies";

    private static final String TABLE_HOBBIES_CREATE_STRING = "CREATE TABLE " + TABLE_HOBBIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, " + "image TEXT );";

    public static final String TABLE_FAVORITE_LOCATIONS = "favorite_locations";

    private static final String TABLE_FAVORITE_LOCATIONS_CREATE_STRING = "CREATE TABLE " + TABLE_FAVORITE_LOCATIONS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, city_id INTEGER, title TEXT, " + "address TEXT, longitude REAL, latitude " + "REAL, " + "time_created TEXT, should_update INTEGER(1) DEFAULT 0, should_delete INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_GOOD_TO_KNOWS = "good_to_knows";

    private static final String TABLE_GOOD_TO_KNOWS_CREATE_STRING = "CREATE TABLE " + TABLE_GOOD_TO_KNOWS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, question TEXT, answer TEXT );";

    public static final String TABLE_GOOD_TO_KNOW_ADDRESSES = "good_to_know_addresses";

    /**
     * As with souvenir addresses, nothing in this schema removes these rows when a good_to_knows
     * row is deleted.
     */
    private static final String TABLE_GOOD_TO_KNOW_ADDRESSES_CREATE_STRING = "CREATE TABLE " + TABLE_GOOD_TO_KNOW_ADDRESSES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, good_to_know_id INTEGER, highlight_ref_id INTEGER, " + "address TEXT );";

    public static final String TABLE_TRANSPORT_MAPS = "transport_maps";

    private static final String TABLE_TRANSPORT_MAPS_CREATE_STRING = "CREATE TABLE " + TABLE_TRANSPORT_MAPS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, image TEXT, image_thumb TEXT );";

    public static final String TABLE_SEASON_CATEGORIES = "season_categories";

    /**
     * id is TEXT here, while most lookup tables use an INTEGER id.
     */
    private static final String TABLE_SEASON_CATEGORIES_CREATE_STRING = "CREATE TABLE " + TABLE_SEASON_CATEGORIES + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, selected INTEGER(1) DEFAULT 0, " + "coupon_selected INTEGER(1) DEFAULT 0 );";

    public static final String TABLE_CITY_TUTORIALS = "city_tutorials";

    private static final String TABLE_CITY_TUTORIALS_CREATE_STRING = "CREATE TABLE " + TABLE_CITY_TUTORIALS + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER, image TEXT, description TEXT, " + "order_index INTEGER );";


    private static final String TRIGGER_DELETE_CITY_NAME = "triggerCityDelete";

    /**
     * BEFORE DELETE ... FOR EACH ROW runs once per deleted city, including each row removed by a
     * bulk DELETE FROM, and clears the comments whose city_id equals that city's.
     */
    private static final String TRIGGER_DELETE_CITY_CREATE_STRING = "create trigger " + TRIGGER_DELETE_CITY_NAME + " " + "BEFORE DELETE ON " + TABLE_CITIES + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_CITY_COMMENTS + " " + "WHERE city_id = OLD.city_id; " + "END;";

    private static final String TRIGGER_DELETE_TOUR_NAME = "triggerTourDelete";

    /**
     * Matches tour_highlights.tour_id against the deleted tour's TEXT id column.
     */
    private static final String TRIGGER_DELETE_TOUR_CREATE_STRING = "create trigger " + TRIGGER_DELETE_TOUR_NAME + " " + "BEFORE DELETE ON " + TABLE_TOURS + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_TOUR_HIGHLIGHTS + " " + "WHERE tour_id = OLD.id; " + "END;";

    private static final String TRIGGER_DELETE_POSTCARD_NAME = "triggerPostcardDelete";

    private static final String TRIGGER_DELETE_POSTCARD_CREATE_STRING = "create trigger " + TRIGGER_DELETE_POSTCARD_NAME + " " + "BEFORE DELETE ON " + TABLE_POSTCARDS + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_POSTCARD_PHOTOS + " " + "WHERE postcard_id = OLD.postcard_id; " + "END;";

    private static final String TRIGGER_DELETE_DIARY_NAME = "triggerDiaryDelete";

    /**
     * Each diary entry deleted here fires triggerDiaryPhotoDelete in turn, so deleting one diary
     * removes its entries and their photos.
     */
    private static final String TRIGGER_DELETE_DIARY_CREATE_STRING = "create trigger " + TRIGGER_DELETE_DIARY_NAME + " " + "BEFORE DELETE ON " + TABLE_DIARIES + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_DIARY_ENTRIES + " " + "WHERE diary_id = OLD.diary_id; " + "END;";

    private static final String TRIGGER_DELETE_DIARY_PHOTO_NAME = "triggerDiaryPhotoDelete";

    private static final String TRIGGER_DELETE_DIARY_PHOTO_CREATE_STRING = "create trigger " + TRIGGER_DELETE_DIARY_PHOTO_NAME + " " + "BEFORE DELETE ON " + TABLE_DIARY_ENTRIES + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_DIARY_PHOTOS + " " + "WHERE diary_entry_id = OLD.diary_entry_id; " + "END;";

    private static final String TRIGGER_DELETE_HIGHLIGHT_NAME = "triggerHighlightDelete";

    /**
     * Three triggers run on each highlight delete, one per child table: photos here, then tips and
     * comments below, all keyed by the old highlight_id.
     */
    private static final String TRIGGER_DELETE_HIGHLIGHT_CREATE_STRING = "create trigger " + TRIGGER_DELETE_HIGHLIGHT_NAME + " " + "BEFORE DELETE ON " + TABLE_HIGHLIGHTS + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_HIGHLIGHT_PHOTOS + " " + "WHERE highlight_photos.highlight_id = OLD.highlight_id; " + "END;";

    private static final String TRIGGER_DELETE_HIGHLIGHT_TIPS_NAME = "triggerHighlightTipsDelete";

    private static final String TRIGGER_DELETE_HIGHLIGHT_TIPS_CREATE_STRING = "create trigger " + TRIGGER_DELETE_HIGHLIGHT_TIPS_NAME + " " + "BEFORE DELETE ON " + TABLE_HIGHLIGHTS + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_HIGHLIGHT_TIPS + " " + "WHERE highlight_tips.highlight_ref_id = OLD.highlight_id; " + "END;";

    private static final String TRIGGER_DELETE_HIGHLIGHT_COMMENTS_NAME = "triggerHighlightCommentsDelete";

    private static final String TRIGGER_DELETE_HIGHLIGHT_COMMENTS_CREATE_STRING = "create trigger " + TRIGGER_DELETE_HIGHLIGHT_COMMENTS_NAME + " " + "BEFORE DELETE ON " + TABLE_HIGHLIGHTS + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_HIGHLIGHT_COMMENTS + " " + "WHERE highlight_comments.highlight_ref_id = OLD.highlight_id; " + "END;";

    private static final String TRIGGER_DELETE_HIGHLIGHT_CATEGORY_NAME = "triggerHighlightCategoryDelete";

    /**
     * Deletes the subcategories whose parent_id equals the deleted category's id.
     */
    private static final String TRIGGER_DELETE_HIGHLIGHT_CATEGORY_STRING = "create trigger " + TRIGGER_DELETE_HIGHLIGHT_CATEGORY_NAME + " " + "BEFORE DELETE ON " + TABLE_HIGHLIGHT_CATEGORIES + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_HIGHLIGHT_SUBCATEGORIES + " " + "WHERE parent_id = OLD.id; " + "END;";

    private static final String TRIGGER_DELETE_TRAVELLING_CATEGORY_NAME = "triggerTravellingtCategoryDelete";

    private static final String TRIGGER_DELETE_TRAVELLING_CATEGORY_STRING = "create trigger " + TRIGGER_DELETE_TRAVELLING_CATEGORY_NAME + " " + "BEFORE DELETE ON " + TABLE_TRAVEL_TYPE_CATEGORIES + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_TRAVEL_TYPES + " " + "WHERE parent_id = OLD.id; " + "END;";

    private static final String TRIGGER_DELETE_FAVORITES_GROUP_NAME = "triggerFavoritesGroupDelete";

    /**
     * Matches favorites_highlights.favorites_id against the deleted group's TEXT id column.
     */
    private static final String TRIGGER_DELETE_FAVORITES_GROUP_CREATE_STRING = "create trigger " + TRIGGER_DELETE_FAVORITES_GROUP_NAME + " " + "BEFORE DELETE ON " + TABLE_FAVORITES_GROUP + " " + "FOR EACH ROW BEGIN " + " " + DELETE_FROM_STRING + TABLE_FAVORITES_HIGHLIGHTS + " " + "WHERE favorites_id = OLD.id; " + "END;";

    /**
     * Also used by copyDbToExternal, both to find the live file and to name the copy.
     */
    private static final String DATABASE_NAME = "CityHighlight.db";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * discards all stored data; lowering it reaches SQLiteOpenHelper's default onDowngrade, which
     * throws.
     */
    private static final int DATABASE_VERSION = 103;

    /**
     * Used only by onUpgrade to reset preferences. The shared instance keeps whichever context its
     * first caller passed.
     */
    private Context mMyContext;

    /**
     * Emptied only by clearAllTables; clearAllOtherCitiesData keeps countries and deletes cities
     * only on request.
     */
    private static String[] COUNTRY_CITY_TABLE_LIST = {TABLE_COUNTRIES, TABLE_CITIES};

    /**
     * Tables that hold the user's own data and filter settings. clearAllTables empties them, while
     * clearAllOtherCitiesData leaves them alone.
     */
    private static String[] USER_SETTINGS_TABLE_LIST = {TABLE_USER, TABLE_WEBSTAMP_COUNTRIES, TABLE_FAVORITE_LOCATIONS, TABLE_SEASON_CATEGORIES, TABLE_HIGHLIGHT_CATEGORIES, TABLE_HIGHLIGHT_SUBCATEGORIES, TABLE_TRAVEL_TYPE_CATEGORIES, TABLE_TRAVEL_TYPES};

    /**
     * Tables emptied by both clear methods. The three arrays together name each of the 33 tables
     * created in onCreate, so a new table must be added to one of them to be cleared.
     */
    private static String[] CITY_SPECIFIC_TABLE_LIST = {TABLE_CITY_COMMENTS, TABLE_HIGHLIGHTS, TABLE_HIGHLIGHT_PHOTOS, TABLE_HIGHLIGHT_TIPS, TABLE_HIGHLIGHT_COMMENTS, TABLE_COUPONS, TABLE_TOURS, TABLE_TOUR_HIGHLIGHTS, TABLE_POSTCARDS, TABLE_POSTCARD_PHOTOS, TABLE_DIARIES, TABLE_DIARY_ENTRIES, TABLE_DIARY_PHOTOS, TABLE_CITY_MANAGERS, TABLE_HOBBIES, TABLE_SOUVENIRS, TABLE_SOUVENIR_ADDRESSES, TABLE_GOOD_TO_KNOWS, TABLE_GOOD_TO_KNOW_ADDRESSES, TABLE_TRANSPORT_MAPS, TABLE_CITY_TUTORIALS, TABLE_FAVORITES_GROUP, TABLE_FAVORITES_HIGHLIGHTS};

    /**
     * Lazily created by instance() and never reset, so it lives for the rest of the process.
     */
    private static DatabaseHelper sINSTANCE;

    /**
     * Static synchronized on the class, so concurrent first calls create only one helper; later
     * calls ignore their context argument.
     */
    public static synchronized DatabaseHelper instance(Context context) {

        if (sINSTANCE == null) {
            sINSTANCE = new DatabaseHelper(context);
        }
        return sINSTANCE;
    }

    /**
     * Public, so callers can also build helpers apart from the shared one; each such helper opens
     * the same database file.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mMyContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database has no stored version yet, so these
        // statements run against an empty file.
        db.execSQL(TABLE_COUNTRIES_CREATE_STRING);
        db.execSQL(TABLE_CITIES_CREATE_STRING);
        db.execSQL(TABLE_CITY_COMMENTS_CREATE_STRING);
        db.execSQL(TABLE_HIGHLIGHTS_CREATE_STRING);
        db.execSQL(TABLE_HIGHLIGHT_PHOTOS_CREATE_STRING);
        db.execSQL(TABLE_HIGHLIGHT_TIPS_CREATE_STRING);
        db.execSQL(TABLE_HIGHLIGHT_COMMENTS_CREATE_STRING);
        db.execSQL(TABLE_COUPONS_CREATE_STRING);
        db.execSQL(TABLE_TOURS_CREATE_STRING);
        db.execSQL(TABLE_TOUR_HIGHLIGHTS_CREATE_STRING);
        db.execSQL(TABLE_POSTCARDS_CREATE_STRING);
        db.execSQL(TABLE_POSTCARD_PHOTOS_CREATE_STRING);
        db.execSQL(TABLE_DIARIES_CREATE_STRING);
        db.execSQL(TABLE_DIARY_ENTRIES_CREATE_STRING);
        db.execSQL(TABLE_DIARY_PHOTOS_CREATE_STRING);
        db.execSQL(TABLE_WEBSTAMP_COUNTIES_CREATE_STRING);
        db.execSQL(TABLE_USER_CREATE_STRING);
        db.execSQL(TABLE_CITY_MANAGERS_CREATE_STRING);
        db.execSQL(TABLE_HIGHLIGHT_CATEGORIES_CREATE_STRING);
        db.execSQL(TABLE_HIGHLIGHT_SUBCATEGORIES_CREATE_STRING);
        db.execSQL(TABLE_TRAVEL_TYPE_CATEGORIES_CREATE_STRING);
        db.execSQL(TABLE_TRAVEL_TYPES_CREATE_STRING);
        db.execSQL(TABLE_SOUVENIRS_CREATE_STRING);
        db.execSQL(TABLE_SOUVENIR_ADDRESSES_CREATE_STRING);
        db.execSQL(TABLE_HOBBIES_CREATE_STRING);
        db.execSQL(TABLE_FAVORITE_LOCATIONS_CREATE_STRING);
        db.execSQL(TABLE_GOOD_TO_KNOWS_CREATE_STRING);
        db.execSQL(TABLE_GOOD_TO_KNOW_ADDRESSES_CREATE_STRING);
        db.execSQL(TABLE_TRANSPORT_MAPS_CREATE_STRING);
        db.execSQL(TABLE_SEASON_CATEGORIES_CREATE_STRING);
        db.execSQL(TABLE_CITY_TUTORIALS_CREATE_STRING);
        db.execSQL(TABLE_FAVORITES_GROUP_CREATE_STRING);
        db.execSQL(TABLE_FAVORITES_HIGHLIGHTS_CREATE_STRING);

        // Triggers come after all tables because each CREATE TRIGGER needs its ON table to exist.
        // Without IF NOT EXISTS, a trigger that already exists would make this fail.
        db.execSQL(TRIGGER_DELETE_CITY_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_TOUR_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_POSTCARD_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_DIARY_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_DIARY_PHOTO_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_HIGHLIGHT_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_HIGHLIGHT_TIPS_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_HIGHLIGHT_COMMENTS_CREATE_STRING);
        db.execSQL(TRIGGER_DELETE_HIGHLIGHT_CATEGORY_STRING);
        db.execSQL(TRIGGER_DELETE_TRAVELLING_CATEGORY_STRING);
        db.execSQL(TRIGGER_DELETE_FAVORITES_GROUP_CREATE_STRING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Dropping a table also drops the triggers attached to it, which lets onCreate below
        // recreate the triggers without a name clash.
        db.execSQL(DROP_TABLE_STRING + TABLE_COUNTRIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_CITIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_CITY_COMMENTS);
        db.execSQL(DROP_TABLE_STRING + TABLE_HIGHLIGHTS);
        db.execSQL(DROP_TABLE_STRING + TABLE_HIGHLIGHT_PHOTOS);
        db.execSQL(DROP_TABLE_STRING + TABLE_HIGHLIGHT_TIPS);
        db.execSQL(DROP_TABLE_STRING + TABLE_HIGHLIGHT_COMMENTS);
        db.execSQL(DROP_TABLE_STRING + TABLE_COUPONS);
        db.execSQL(DROP_TABLE_STRING + TABLE_TOURS);
        db.execSQL(DROP_TABLE_STRING + TABLE_TOUR_HIGHLIGHTS);
        db.execSQL(DROP_TABLE_STRING + TABLE_POSTCARDS);
        db.execSQL(DROP_TABLE_STRING + TABLE_POSTCARD_PHOTOS);
        db.execSQL(DROP_TABLE_STRING + TABLE_DIARIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_DIARY_ENTRIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_DIARY_PHOTOS);
        db.execSQL(DROP_TABLE_STRING + TABLE_WEBSTAMP_COUNTRIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_USER);
        db.execSQL(DROP_TABLE_STRING + TABLE_CITY_MANAGERS);
        db.execSQL(DROP_TABLE_STRING + TABLE_HIGHLIGHT_CATEGORIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_HIGHLIGHT_SUBCATEGORIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_TRAVEL_TYPE_CATEGORIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_TRAVEL_TYPES);
        db.execSQL(DROP_TABLE_STRING + TABLE_SOUVENIRS);
        db.execSQL(DROP_TABLE_STRING + TABLE_HOBBIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_SOUVENIR_ADDRESSES);
        db.execSQL(DROP_TABLE_STRING + TABLE_FAVORITE_LOCATIONS);
        db.execSQL(DROP_TABLE_STRING + TABLE_GOOD_TO_KNOWS);
        db.execSQL(DROP_TABLE_STRING + TABLE_GOOD_TO_KNOW_ADDRESSES);
        db.execSQL(DROP_TABLE_STRING + TABLE_TRANSPORT_MAPS);
        db.execSQL(DROP_TABLE_STRING + TABLE_SEASON_CATEGORIES);
        db.execSQL(DROP_TABLE_STRING + TABLE_CITY_TUTORIALS);
        db.execSQL(DROP_TABLE_STRING + TABLE_FAVORITES_GROUP);
        db.execSQL(DROP_TABLE_STRING + TABLE_FAVORITES_HIGHLIGHTS);
        // Recreates all tables and triggers, so after any upgrade the schema matches onCreate
        // exactly and every table is empty.
        onCreate(db);

        // The constructor stores whatever context it is given, so this check skips the preference
        // resets when it is null.
        if (mMyContext != null) {
            // clear selected filter tab in case the database was updated
            PreferenceHelper.instance(mMyContext).writeIntPreference("filter_tab_shared_preference", "filter_tab_shared_preference", -1);
            // clear selected coupon filter tab in case the database was updated
            PreferenceHelper.instance(mMyContext).writeIntPreference("filter_tab_shared_preference", "filter_coupons_tab_shared_preference", -1);
            // clear selected city in case the database was updated
            if (!mMyContext.getResources().getBoolean(R.bool.city_screen_enabled)) {
                // The stored city is cleared only when the city_screen_enabled resource is false;
                // otherwise the selected city id survives the upgrade even though its rows are
                // gone.
                PreferenceHelper.instance(mMyContext).writeIntPreference("city_higlihts_shared_preference", "selected.city.id", -1);
            }
        }
    }

    /**
     * Deletes every row from all tables but keeps the schema. Returns false if any statement
     * throws, and true otherwise.
     */
    public synchronized boolean clearAllTables() {

        try {
            // The method opens no transaction of its own, so if a delete throws partway, the
            // tables already emptied stay empty and the rest keep their rows.
            SQLiteDatabase db = this.getWritableDatabase();

            for (int i = 0; i < COUNTRY_CITY_TABLE_LIST.length; i++) {
                String deleteSQL = DELETE_FROM_STRING + COUNTRY_CITY_TABLE_LIST[i];
                db.execSQL(deleteSQL);
            }

            for (int i = 0; i < USER_SETTINGS_TABLE_LIST.length; i++) {
                String deleteSQL = DELETE_FROM_STRING + USER_SETTINGS_TABLE_LIST[i];
                db.execSQL(deleteSQL);
            }

            // DELETE FROM fires the per-row triggers, so deleting highlights first also removes
            // their photos, tips and comments before those tables are emptied outright.
            for (int i = 0; i < CITY_SPECIFIC_TABLE_LIST.length; i++) {
                String deleteSQL = DELETE_FROM_STRING + CITY_SPECIFIC_TABLE_LIST[i];
                db.execSQL(deleteSQL);
            }
        } catch (Exception e) {
            // The exception is logged and turned into a false result instead of being rethrown.
            Utils.doLogException(e);
            return false;
        }

        return true;
    }


    /**
     * Empties every per-city table and, when deleteAllCities is true, the cities table as well;
     * countries and user settings are kept. Returns false on the first failing statement.
     */
    public synchronized boolean clearAllOtherCitiesData(boolean deleteAllCities) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Same order as in clearAllTables, so parent deletes fire their triggers before the
            // child tables are emptied directly.
            for (int i = 0; i < CITY_SPECIFIC_TABLE_LIST.length; i++) {
                String deleteSQL = DELETE_FROM_STRING + CITY_SPECIFIC_TABLE_LIST[i];
                db.execSQL(deleteSQL);
            }

            // Deleting cities fires triggerCityDelete for each row, though city_comments has
            // already been emptied by the loop above.
            if (deleteAllCities) {
                String deleteSQL = DELETE_FROM_STRING + TABLE_CITIES;
                db.execSQL(deleteSQL);
            }

        } catch (Exception e) {
            Utils.doLogException(e);
            return false;
        }

        return true;
    }

    /**
     * Builds the text for a compiled INSERT with one positional placeholder per column, so bind
     * index n (from 1) fills columnNames[n-1]. Names are concatenated as given, with no quoting.
     */
    public static String createInsert(String tableName, String[] columnNames) {

        // A null table, a null array or an empty array throws IllegalArgumentException with no
        // message, since an empty column list would leave no text to trim.
        if (tableName == null || columnNames == null || columnNames.length == 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder s = new StringBuilder();
        s.append("INSERT INTO ").append(tableName).append(" (");
        for (String column : columnNames) {
            s.append(column).append(" ,");
        }
        // delete last ','
        int length = s.length();
        // Each column was followed by " ,", so removing the last two characters leaves the list
        // ending on the final column name, e.g. "(a ,b ," becomes "(a ,b".
        s.delete(length - 2, length);
        s.append(") VALUES( ");
        // One " ? ," per column keeps the placeholder count equal to the column count.
        for (int i = 0; i < columnNames.length; i++) {
            s.append(" ? ,");
        }
        // delete last ','
        length = s.length();
        // For table t and columns a, b the builder holds "INSERT INTO t (a ,b) VALUES(  ? , ? ,";
        // trimming the final " ," and closing gives "INSERT INTO t (a ,b) VALUES(  ? , ?)".
        s.delete(length - 2, length);
        s.append(")");
        return s.toString();
    }

    /**
     * Copies the database file byte for byte to the root of external storage under the same file
     * name, and only if that directory is writable and the app is a debuggable build; otherwise it
     * does nothing. Any failure is
     * printed and swallowed, so callers get no sign the copy failed.
     */
    public static void copyDbToExternal(Context mMyContext) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // canWrite checks the external storage root itself, and the flag test lets only builds
            // marked debuggable reach the copy.
            if (sd.canWrite() && (mMyContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // The path is resolved under the system data directory from
                // Environment.getDataDirectory(), using the app's package name.
                String currentDBPath = "//data//" + mMyContext.getApplicationContext().getPackageName() + "//databases//" + DATABASE_NAME;
                String backupDBPath = DATABASE_NAME;
                File currentDB = new File(data, currentDBPath);
                // The copy lands directly in the external storage root under the database's own
                // name; FileOutputStream truncates an older copy there.
                File backupDB = new File(sd, backupDBPath);

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies from position 0 for the source's current size in a single call, with no
                // lock on the live database.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Utils.doLog("DB copied to: " + backupDB.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Groups the string constants that name each stored entity's columns and its Android cursor MIME
 * types, one nested interface per entity. Every interface extends either BaseColumns, which
 * contributes _ID and _COUNT, or BaseUpdateDeleteColumns, which adds the should_update and
 * should_delete flag names on top of those. Nothing here holds state or runs code: the string
 * values are the whole contract. Callers that read or write an entity must pass these exact
 * strings. Editing one value changes the name that every user of that constant reads and writes,
 * while older stored data keeps the old name.
 */
package ch.nth.cityhighlights.db;

import android.provider.BaseColumns;

/**
 * Final, so it cannot be subclassed; its only members are the nested interfaces, whose implicit
 * static fields are reached as, for example, DatabaseContract.CityEntry.NAME.
 */
public final class DatabaseContract {

    /**
     * COUNTRY_ID is a column name of its own beside the inherited _ID ("_id").
     * CityEntry.COUNTRY_ID holds the same string "country_id", so a country id is stored under one
     * name in both entries.
     */
    public interface CountryEntry extends BaseColumns {
        /**
         * The prefixes follow Android's cursor MIME convention: vnd.android.cursor.dir/ marks a
         * result of many rows and vnd.android.cursor.item/ a single row. Both types of an entry
         * share the subtype after the slash, which keeps each entity's pair distinct from every
         * other entry's.
         */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.country";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.country";
        String COUNTRY_ID = "country_id";
        String ISO = "iso";
        String PHONE_NUMBER = "phone_number";
        String NAME = "name";
    }

    /**
     * The city entity carries its own CITY_ID next to _ID, and NAME and NAME_EN give two separate
     * name columns. CITY_ID reads "city_id", the same string CityCommentEntry, ToursEntry and
     * others use, but CityManagerEntry uses "cityId".
     */
    public interface CityEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.city";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.city";
        String CITY_ID = "city_id";
        String NAME = "name";
        String NAME_EN = "name_en";
        String DESCRIPTION = "description";
        String ZIP = "zip";
        String IMAGE = "image";
        String COUNTRY_ID = "country_id";
        /**
         * Coordinates here are named lat and lon, the same strings HighlightEntry, CouponEntry and
         * DiaryItemEntry use; FavoriteLocationEntry spells them out as latitude and longitude.
         */
        String LAT = "lat";
        String LON = "lon";
        String BANNER_IMAGE_URL = "banner_image_url";
        String BANNER_WEB_URL = "banner_web_url";
        String SPONSOR_IMAGE = "sponsor_image";
        String SPONSOR_LINK = "sponsor_link";
        /**
         * DISTANCE_MIN and DISTANCE_MAX are two independent columns; nothing in this contract ties
         * one to the other.
         */
        String DISTANCE_MIN = "distance_min";
        String DISTANCE_MAX = "distance_max";
        String MAS_KEYS = "mas_keys";
        String INLINE_AD_TYPE = "inline_ad_type";
        String INLINE_AD_KEY = "inline_ad_key";
    }

    /**
     * CITY_ID is the same "city_id" string as CityEntry.CITY_ID, so a comment row and its city are
     * keyed by one column name.
     */
    public interface CityCommentEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.citycomment";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.citycomment";
        String CITY_ID = "city_id";
        String COMMENT = "comment";
    }

    /**
     * The public static final modifiers are implicit for interface fields, so these constants
     * behave exactly like the bare declarations in the other entries.
     */
    public interface HighlightEntry extends BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.highlight";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.highlight";
        /**
         * ID ("id") is a separate column from the inherited _ID ("_id"), and both differ from
         * HIGHLIGHT_ID, so the three must not be swapped in queries.
         */
        public static final String ID = "id";
        public static final String HIGHLIGHT_ID = "highlight_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        /**
         * These _ref_id strings differ from the names the category, subcategory and city entries
         * use for their own ids (category_id, subcategory_id, city_id). Code that matches rows
         * across those entries must pair the right constants instead of assuming equal names.
         */
        public static final String CATEGORY_REF_ID = "category_ref_id";
        public static final String SUBCATEGORY_REF_ID = "subcategory_ref_id";
        public static final String CITY_REF_ID = "city_ref_id";
        public static final String ADDRESS = "address";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String SEASONS = "seasons";
        public static final String TRAVELLING_TYPES = "travelling_types";
        public static final String TRANSPORT_LINE = "transport_line";
        public static final String TRANSPORT_STATION = "transport_station";
        public static final String PHONE = "phone";
        public static final String EMAIL = "email";
        public static final String WEB = "web";
        public static final String PRICE_LEVEL = "price_level";
        /**
         * READ_ONLY, TIME_RELEVANT and TOP_HIGHLIGHT are separate flag columns; EVENT_START_TIME
         * and EVENT_END_TIME form a second pair of independent values.
         */
        public static final String READ_ONLY = "read_only";
        public static final String ITEM_RATE = "item_rate";
        public static final String NUMBER_OF_RATES = "number_of_rates";
        public static final String EVENT_START_TIME = "event_start_time";
        public static final String EVENT_END_TIME = "event_end_time";
        public static final String TIME_RELEVANT = "time_relevant";
        public static final String TOP_HIGHLIGHT = "top_highlight";
        public static final String BOOKING_ID = "booking_id";
    }

    /**
     * Through BaseUpdateDeleteColumns this entry also carries should_update and should_delete
     * besides _ID. HIGHLIGHT_ID is the same "highlight_id" string as HighlightEntry.HIGHLIGHT_ID.
     */
    public interface HighlightInfoEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.highlight.info";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.highlight.info";
        String ID = "id";
        String HIGHLIGHT_ID = "highlight_id";
        String IS_FAV = "is_fav";
        /**
         * RATE and AVG_RATE are distinct columns, as are ITEM_RATE and NUMBER_OF_RATES in
         * HighlightEntry; none of these names is shared across the two entries.
         */
        String RATE = "rate";
        String AVG_RATE = "avg_rate";
        String SECRET_TIP_COUNT = "secret_tip_count";
        String INAPPROPRIATE = "inappropriate";
        String REPORT_HIGHLIGHT = "report_highlight";
        String COMMENT_COUNT = "comment_count";
    }

    /**
     * Extends only BaseColumns, so this entry has no should_update or should_delete names;
     * UPLOADED is its own flag column. HIGHLIGHT_ID matches HighlightEntry's "highlight_id".
     */
    public interface HighlightImageEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.highlight.photo";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.highlight.photo";
        String HIGHLIGHT_ID = "highlight_id";
        String PHOTO_URL = "photo_url";
        String PHOTO_THUMB_URL = "photo_thumb_url";
        String UPLOADED = "uploaded";
    }

    /**
     * The tip row points at its highlight through HIGHLIGHT_REF_ID ("highlight_ref_id"), not
     * through the "highlight_id" string that HighlightEntry and HighlightInfoEntry use.
     */
    public interface HighlightTipEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.highlight.tip";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.highlight.tip";
        String SECRET_TIP_ID = "secret_tip_id";
        String HIGHLIGHT_REF_ID = "highlight_ref_id";
        String SECRET_TIP_BODY = "secret_tip_body";
        String USER_IMAGE_URL = "user_image_url";
        String USER_NAME = "user_name";
        /**
         * These two values are camelCase while the rest of the entry is snake_case. Callers pass
         * the strings verbatim, so this exact spelling and case are the column names.
         */
        String NUMBER_OF_LIKES = "numberOfLikes";
        String NUMBER_OF_DISLIKES = "numberOfDislikes";
        String DATE_CREATED = "date_created";
        String USER_ID = "user_id";
        String LIKE = "like";
    }

    /**
     * Repeats the tip entry's user and date column strings, so the same constant value serves both
     * entries, but it has no like or dislike columns.
     */
    public interface HighlightCommentEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.highlight.comment";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.highlight.comment";
        String COMMENT_ID = "comment_id";
        String HIGHLIGHT_REF_ID = "highlight_ref_id";
        String COMMENT_BODY = "comment_body";
        String USER_IMAGE_URL = "user_image_url";
        String USER_NAME = "user_name";
        String DATE_CREATED = "date_created";
        String USER_ID = "user_id";
    }

    /**
     * HIGHLIGHT_ID and HIGHLIGHT_ID2 are two distinct columns, which lets one coupon row hold two
     * highlight ids at once.
     */
    public interface CouponEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.coupon";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.coupon";
        String COUPON_ID = "coupon_id";
        String COUPON_NAME = "coupon_name";
        String COUPON_DESCRIPTION = "coupon_description";
        String COUPON_PRICE = "coupon_price";
        String COUPON_IMAGE_URL = "coupon_image_url";
        String COUPON_THUMB_IMAGE_URL = "coupon_thumb_image_url";
        /**
         * EXPIRATION_DATE, DATE_CREATED and START_DATE are three independent columns; this
         * contract sets no format or order among them.
         */
        String EXPIRATION_DATE = "expiration_date";
        String DATE_CREATED = "date_created";
        String HIGHLIGHT_ID = "highlight_id";
        String HIGHLIGHT_ID2 = "highlight_id2";
        String TOTAL_COUPONS = "total_coupons";
        String LAT = "lat";
        String LON = "lon";
        String START_DATE = "start_date";
    }

    /**
     * Holds the per-coupon fields that change on the device, and through BaseUpdateDeleteColumns
     * it also carries should_update and should_delete. Apart from the inherited _ID, COUPON_NUMBER
     * is its only identifier.
     */
    public interface CouponInfoEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.coupon.info";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.coupon.info";
        String COUPON_NUMBER = "coupon_number";
        String IS_FAV = "is_fav";
        String ACTIVATED = "activated";
        String REMAINING_COUNT = "remaining_count";
    }

    /**
     * Each row pairs one TOUR_ID with one HIGHLIGHT_ID. The strings match ToursEntry.TOUR_ID and
     * HighlightEntry.HIGHLIGHT_ID, so one column name serves both sides.
     */
    public interface TourHighlightEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.tour.highlight";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.tour.highlight";
        String ID = "id";
        String TOUR_ID = "tour_id";
        String HIGHLIGHT_ID = "highlight_id";
    }

    /**
     * Start and end coordinates are stored as four separate columns, each lon and lat on its own,
     * next to POSITION. CITY_ID uses the shared "city_id" string.
     */
    public interface ToursEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.tour";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.tour";
        String ID = "id";
        String TOUR_ID = "tour_id";
        String NAME = "name";
        String CITY_ID = "city_id";
        String START_LON = "start_lon";
        String START_LAT = "start_lat";
        String END_LON = "end_lon";
        String END_LAT = "end_lat";
        String POSITION = "position";
    }

    /**
     * POSTCARD_CITY, ORIGIN_CITY and CITY_ID are three different columns, as are COUNTRY and
     * ORIGIN_COUNTRY, so each constant must be kept to its own role.
     */
    public interface PostcardEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.postcard";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.postcard";
        String ID = "id";
        String POSTCARD_ID = "postcard_id";
        String ADDRESS = "address";
        String POSTCARD_CITY = "postcard_city";
        String COUNTRY = "country";
        String ZIP = "zip";
        String CITY_ID = "city_id";
        String CONTENT = "content";
        String COMPANY = "company";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String STREET = "street";
        String POSITION = "position";
        /**
         * WEATHER_TYPE and MOOD_TYPE have the same strings as in DiaryItemEntry; LAYOUT and
         * LAYOUT_TYPE are two separate columns.
         */
        String WEATHER_TYPE = "weather_type";
        String MOOD_TYPE = "mood_type";
        String LAYOUT = "layout";
        String POSTCARD_THUMB = "postcard_thumb";
        String LAYOUT_TYPE = "layout_type";
        String ORIGIN_CITY = "origin_city";
        String ORIGIN_COUNTRY = "origin_country";
    }

    /**
     * POSTCARD_ID equals PostcardEntry.POSTCARD_ID, so each photo row names its postcard under the
     * same column name. POSITION and UPLOADED are stored per photo.
     */
    public interface PostcardPhotoEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.postcard.photo";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.postcard.photo";
        String ID = "id";
        String POSTCARD_ID = "postcard_id";
        String IMAGE = "image";
        String POSITION = "position";
        String UPLOADED = "uploaded";
    }

    /**
     * DIARY_ID is the same "diary_id" string as DiaryItemEntry.DIARY_ID, which ties items to their
     * diary by one column name. CITY_REF_ID matches HighlightEntry's "city_ref_id".
     */
    public interface DiaryRootEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.diary";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.diary";
        String ID = "id";
        String DIARY_ID = "diary_id";
        String TITLE = "title";
        String POSITION = "position";
        String CITY_REF_ID = "city_ref_id";
    }

    /**
     * REAL_ID and DIARY_ENTRY_ID are separate from the inherited _ID. DIARY_ENTRY_ID is the string
     * DiaryItemPhotoEntry uses to point back at an item.
     */
    public interface DiaryItemEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.diary.item";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.diary.item";
        String REAL_ID = "real_id";
        String DIARY_ENTRY_ID = "diary_entry_id";
        String DIARY_ID = "diary_id";
        String TITLE = "title";
        String CONTENT = "content";
        String ADDRESS = "address";
        String LAT = "lat";
        String LON = "lon";
        String WEATHER_TYPE = "weather_type";
        String MOOD_TYPE = "mood_type";
        String POSITION = "position";
        /**
         * DATE is its own column; the entry also stores LAT, LON and ADDRESS, using the same
         * strings as other entries.
         */
        String DATE = "date";
    }

    /**
     * Photos are keyed by DIARY_ENTRY_ID plus PHOTO_INDEX. PHOTO_URL and PHOTO_THUMB_URL share
     * their strings with HighlightImageEntry.
     */
    public interface DiaryItemPhotoEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.diary.item.photo";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.diary.item.photo";
        String DIARY_ENTRY_ID = "diary_entry_id";
        String PHOTO_INDEX = "photo_index";
        String PHOTO_URL = "photo_url";
        String PHOTO_THUMB_URL = "photo_thumb_url";
        String UPLOADED = "uploaded";
    }

    /**
     * ISO repeats CountryEntry.ISO ("iso"), and TITLE with TITLE_EN mirrors CityEntry's NAME with
     * NAME_EN. ZONE has no counterpart in CountryEntry.
     */
    public interface WebstampCountryEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.webstamp_country";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.webstamp_country";
        String ID = "id";
        String TITLE = "title";
        String TITLE_EN = "title_en";
        String ZONE = "zone";
        String ISO = "iso";
    }

    /**
     * Only a directory MIME type is declared here. Several values are camelCase ("userId",
     * "photoUrl") and others snake_case, and callers use each string exactly as written.
     */
    public interface UserEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.user";
        String USER_ID = "userId";
        String SLUG_URL = "slug_url";
        /**
         * The session id and the force_logoff and removePhoto flags share this one row with
         * profile fields such as nickname and gender.
         */
        String X_SESSION_ID = "xSessionId";
        String EMAIL = "email";
        String FORCE_LOGOFF = "force_logoff";
        String PHOTO_URL = "photoUrl";
        String REGISTRATION_TYPE = "registrationType";
        String USER_TYPE = "user_type";
        String NICKNAME = "nickname";
        String GENDER = "gender";
        String BIRTH_DATE = "birthDate";
        String RELATIONSHIP_STATUS = "relationshipStatus";
        String REMOVE_PHOTO = "removePhoto";
    }

    /**
     * CITY_ID here is "cityId", not the "city_id" used by CityEntry and the rest, so a query
     * against this entry must use this constant.
     */
    public interface CityManagerEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.citymanager";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.citymanager";
        String ID = "id";
        String CITY_ID = "cityId";
        String NAME = "name";
        String EMAIL = "email";
        String DESCRIPTION = "description";
        String OCCUPATION = "occupation";
        String THUMB_BIG = "thumb_big";
        String THUMB_SMALL = "thumb_small";
        String HOBBIES = "hobbies";
        /**
         * HIGHLIGHTS, TRANSPORT_MAPS, SOUVENIRS and GOOD_TO_KNOWS are single columns on the
         * manager row, separate from the entries of similar names below.
         */
        String HIGHLIGHTS = "highlights";
        String TRANSPORT_MAPS = "transport_maps";
        String SOUVENIRS = "souvenirs";
        String GOOD_TO_KNOWS = "good_to_knows";
    }

    /**
     * SELECTED and COUPON_SELECTED are two independent selection columns, and SEQUENCE is a third
     * value stored beside them. CATEGORY_ID is distinct from ID and from the inherited _ID.
     */
    public interface HighlightCategoryEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.highlight_category";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.highlight_category";
        String ID = "id";
        String CATEGORY_ID = "category_id";
        String COUPON_SELECTED = "coupon_selected";
        String NAME = "name";
        String SELECTED = "selected";
        String SEQUENCE = "sequence";
        String TYPE = "type";
        String DATA_MANDATORY = "data_mandatory";
    }

    /**
     * PARENT_ID places a subcategory under a parent. It repeats the SELECTED, COUPON_SELECTED,
     * SEQUENCE and DATA_MANDATORY strings of the category entry.
     */
    public interface HighlightSubcategoryEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.highlight_subcategory";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.highlight_subcategory";
        String ID = "id";
        String NAME = "name";
        String SUBCATEGORY_ID = "subcategory_id";
        String PARENT_ID = "parent_id";
        String COUPON_SELECTED = "coupon_selected";
        String SELECTED = "selected";
        String SEQUENCE = "sequence";
        String DATA_MANDATORY = "data_mandatory";
    }

    /**
     * Uses the same SELECTED and COUPON_SELECTED pair as the category entries, plus PARENT_ID and
     * a HIDDEN column of its own.
     */
    public interface TravelTypeEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.travel_type";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.travel_type";
        String ID = "id";
        String TRAVELLING_ID = "travelling_id";
        String COUPON_SELECTED = "coupon_selected";
        String NAME = "name";
        String SELECTED = "selected";
        String PARENT_ID = "parent_id";
        String HIDDEN = "hidden";
    }

    /**
     * Carries only ID and TITLE beside the inherited _ID.
     */
    public interface TravelTypeCategoryEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.travel_type_category";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.travel_type_category";
        String ID = "id";
        String TITLE = "title";
    }

    /**
     * Souvenirs keep their own CITY_ID under the shared "city_id" string.
     */
    public interface SouvenirEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.souvenir";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.souvenir";
        String ID = "id";
        String CITY_ID = "city_id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String IMAGE = "image";
    }

    /**
     * Each row links a SOUVENIR_ID to a HIGHLIGHT_REF_ID and an ADDRESS, the same three-column
     * pattern GoodToKnowAddressEntry follows with GOOD_TO_KNOW_ID.
     */
    public interface SouvenirAddressEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.souvenir_address";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.souvenir_address";
        String SOUVENIR_ID = "souvenir_id";
        String HIGHLIGHT_REF_ID = "highlight_ref_id";
        String ADDRESS = "address";
    }

    public interface HobbyEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.hobby";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.hobby";
        String ID = "id";
        String NAME = "name";
        String IMAGE = "image";
    }

    /**
     * Extends only BaseColumns, yet it declares UPDATE and DELETE with the same strings as
     * BaseUpdateDeleteColumns, so its flag columns share the other entries' names. Its coordinates
     * use latitude and longitude rather than lat and lon.
     */
    public interface FavoriteLocationEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.favorite_location";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.favorite_location";
        String ID = "id";
        String TITLE = "title";
        String ADDRESS = "address";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String TIME_CREATED = "time_created";
        String CITY_ID = "city_id";
        String UPDATE = "should_update";
        String DELETE = "should_delete";
    }

    public interface GoodToKnowEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.goodtoknow";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.goodtoknow";
        String ID = "id";
        String QUESTION = "question";
        String ANSWER = "answer";
    }

    /**
     * GOOD_TO_KNOW_ID and HIGHLIGHT_REF_ID form the link columns for each address row.
     */
    public interface GoodToKnowAddressEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.good_to_know_address";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.good_to_know_address";
        String GOOD_TO_KNOW_ID = "good_to_know_id";
        String HIGHLIGHT_REF_ID = "highlight_ref_id";
        String ADDRESS = "address";
    }

    /**
     * IMAGE and IMAGE_THUMB are two separate columns for each map.
     */
    public interface TransportMapEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.transport_map";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.transport_map";
        String ID = "id";
        String IMAGE = "image";
        String IMAGE_THUMB = "image_thumb";
    }

    /**
     * Season rows reuse the SELECTED and COUPON_SELECTED strings of the category and travel type
     * entries.
     */
    public interface SeasonCategoryEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.season_category";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.season_category";

        String ID = "id";
        String TITLE = "title";
        String SELECTED = "selected";
        String COUPON_SELECTED = "coupon_selected";
    }

    /**
     * Tutorial pages are keyed by CITY_ID, and ORDER_INDEX is a separate column stored beside
     * them.
     */
    public interface CityTutorialEntry extends BaseColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.city_tutorial";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.city_tutorial";

        String CITY_ID = "city_id";
        String IMAGE = "image";
        String DESCRIPTION = "description";
        String ORDER_INDEX = "order_index";
    }

    /**
     * PURCHASED, TYPE, TOKEN and LAST_MODIFIED are stored per group, in addition to the inherited
     * should_update and should_delete flags.
     */
    public interface FavoritesGroupsEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.favorites_groups";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.favorites_groups";
        String ID = "id";
        String FAVORITES_GROUP_ID = "favorites_group_id";
        String NAME = "name";
        String PURCHASED = "purchased";
        String TYPE = "type";
        String TOKEN = "token";
        String LAST_MODIFIED = "last_modified";
        String CITY_ID = "city_id";
    }

    /**
     * FAVORITES_ID ("favorites_id") is a different string from
     * FavoritesGroupsEntry.FAVORITES_GROUP_ID ("favorites_group_id"), so linking a highlight to
     * its group needs both constants paired explicitly.
     */
    public interface FavoritesHighlightEntry extends BaseUpdateDeleteColumns {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nth.cityhighlight.favorites_groups.highlight";
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nth.cityhighlight.favorites_groups.highlight";
        String ID = "id";
        String FAVORITES_ID = "favorites_id";
        String HIGHLIGHT_ID = "highlight_id";
    }
}

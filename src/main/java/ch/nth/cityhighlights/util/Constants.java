/*
 * Collects the app's fixed values in one holder: preference and file names, request codes,
 * String.format patterns, header, parameter, translation, intent-extra and settings keys, drawable
 * resource ids, menu id lists, layout ratios and a handful of enums. Nothing here computes; other
 * code reads these fields by name, so each string or number has to match exactly what the matching
 * reader or writer uses. Most fields are static final constants that javac copies into every class
 * reading them, so a changed literal reaches those classes only when they are recompiled. A few
 * fields are plain statics or mutable collections, which makes them process-wide shared state
 * rather than constants.
 */
package ch.nth.cityhighlights.util;

import ch.nth.cityhighlights.R;

import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;

/**
 * Exposes everything as static members or nested types, so callers write Constants.NAME or
 * Constants.Inner.NAME and never need an instance. Reading an inlined compile-time constant does
 * not run this class's static initializer. The first read of a non-constant field, such as
 * MEDIA_TYPE_JPG, one of the int arrays or one of the lists, does run it, and that is when the
 * arrays, the MediaType and the lists are built.
 */
public class Constants {

    /***
     * PREFERENCES *
     */
    public static final String SKIP_INTRO_PREFERENCE = "skip_intro_pref";
    /**
     * The stored string for CURRENT_LOCALE_PREFERENCE is "system_locale_pref", and the string
     * containing "current" belongs to NEW_LOCALE_PREFERENCE instead. Go by the constant, never by
     * the literal, when reading or writing either locale value, or the two entries get crossed.
     */
    public static final String CURRENT_LOCALE_PREFERENCE = "system_locale_pref";
    public static final String NEW_LOCALE_PREFERENCE = "current_locale_pref";
    public static final String SELECTED_MAP_TYPE_PREFERENCE = "selected_map_type_pref";
    public static final String SELECTED_MAP_TYPE_IN_PRESENT_PREFERENCE = "selected_map_type_in_present_pref";
    /**
     * The strings in this block are exact storage keys. A value saved under one is found again
     * only with the same characters, so editing a literal leaves earlier saved data unread rather
     * than moving it, and two constants given one string would read and write the same entry.
     */
    public static final String CITY_HIGHLIGHTS_SHARED_PREFERENCE = "city_higlihts_shared_preference";
    /**
     * LAST_SYNC_DATE_PREFERENCE and LAST_DATA_SYNC_TIMESTAMP_PREFERENCE are separate keys, so
     * writing a time under one leaves the other untouched; a reader of a last-sync value must use
     * the same constant as the writer.
     */
    public static final String LAST_SYNC_DATE_PREFERENCE = "last_sync_date_preference";
    public static final String SELECTED_COUNTRY_ID_PREFERENCE = "selected_country_id_pref";
    public static final String LAST_DATA_SYNC_TIMESTAMP_PREFERENCE = "last_data_sync_timestamp_pref";
    /**
     * Rating state is spread over three independent keys (APP_RATING, NOT_ASSESS_RATING and
     * LAST_DATE_RATING); nothing here ties them together, so clearing one leaves the other two as
     * they were.
     */
    public static final String APP_RATING_PREFERENCE = "cityhighlights_rate_pref";
    public static final String NOT_ASSESS_RATING_PREFERENCE = "not_assess_rating_pref";
    public static final String LAST_DATE_RATING_PREFERENCE = "last_date_rating_pref";
    /**
     * RADIUS_SHARED_PREFERENCE, COUPON_RADIUS_SHARED_PREFERENCE and
     * HIGHLIGHT_RADIUS_SHARED_PREFERENCE are three different strings, so a radius saved under one
     * of them is not seen by code reading either of the others.
     */
    public static final String RADIUS_SHARED_PREFERENCE = "radius_shared_preference";
    public static final String DOWNLOADED_CITY_TUTORIALS_PREFERENCE = "downloaded_city_tutorials_preference";
    /**
     * PREMIUM_USER, SHOULD_SHOW_INTRO_BANNER and SHOULD_SHOW_BUY_PREMIUM_DIALOG drop the
     * _PREFERENCE suffix in their constant names, but their strings follow the same exact-match
     * rule as the rest of this block.
     */
    public static final String PREMIUM_USER = "premium_user";
    public static final String SHOULD_SHOW_INTRO_BANNER = "should_show_intro_banner";
    public static final String COUPON_RADIUS_SHARED_PREFERENCE = "coupon_radius_pref";
    public static final String HIGHLIGHT_RADIUS_SHARED_PREFERENCE = "highlight_radius_pref";
    /**
     * The highlight and coupon sides keep their tab choice and their top-highlight setting under
     * separate keys (FILTER_TAB versus FILTER_COUPONS_TAB, HIGHLIGHTS_TOP versus COUPONS_TOP), so
     * a choice made on one side does not carry over to the other.
     */
    public static final String FILTER_TAB_SHARED_PREFERENCE = "filter_tab_shared_preference";
    public static final String FILTER_COUPONS_TAB_SHARED_PREFERENCE = "filter_coupons_tab_shared_preference";
    public static final String HIGHLIGHTS_TOP_HIGHLIGHT_SHARED_PREFERENCE = "highlights_top_highlights_shared_preference";
    public static final String COUPONS_TOP_HIGHLIGHT_SHARED_PREFERENCE = "coupons_top_highlights_shared_preference";

    public static final String DOWNLOAD_ALL_PICTURES_SHARED_PREFERENCE = "download_all_pictures_shared_preference";
    public static final String VISIBILITY_OPTION_SHARED_PREFERENCE = "visibility_option_shared_preference";
    public static final String SHOULD_SHOW_BUY_PREMIUM_DIALOG = "should_show_buy_premium_dialog";
    /**
     * The start and end of the event range are each split into day, month and year under separate
     * keys, six in all. A full date is consistent only if all three parts of one end are written
     * together; reading them after a partial write combines parts from different saves.
     */
    public static final String EVENT_DAY_START_SHARED_PREFERENCE = "event_day_start_preference";
    public static final String EVENT_MONTH_START_SHARED_PREFERENCE = "event_month_start_preference";
    public static final String EVENT_YEAR_START_SHARED_PREFERENCE = "event_year_start_preference";
    public static final String EVENT_DAY_END_SHARED_PREFERENCE = "event_day_end_preference";
    public static final String EVENT_MONTH_END_SHARED_PREFERENCE = "event_month_end_preference";
    public static final String EVENT_YEAR_END_SHARED_PREFERENCE = "event_year_end_preference";
    public static final String COUPON_NOTIFICATION_SHARED_PREFERENCE = "coupon_notification_shared_preference";
    /***
     * INITS *
     */
    public static final int NUM_OF_THREADS_IN_POOL = 1;
    /**
     * DefaultLocalization, COUPON_MAX_VALUES, MAX_AR_POI_COUNT and allowedLanguages are not final:
     * they are ordinary static fields shared by the whole process, any class can reassign them,
     * and javac does not inline them, so each read sees the current value. "EN" is upper case and
     * equals the name of Localizations.EN, so Localizations.valueOf(DefaultLocalization) returns
     * EN, whereas DEFAULT_LOCALE holds lower-case "en".
     */
    public static String DefaultLocalization = "EN";
    /**
     * The translation key "Coupon.max10" in TranslationKeys spells the number 10 into its name;
     * changing this field does not change that key or the text stored behind it.
     */
    public static int COUPON_MAX_VALUES = 10;
    /**
     * Being non-final, this count can differ between two reads if some code reassigns it in
     * between; a caller that copies it once at start-up keeps the old value.
     */
    public static int MAX_AR_POI_COUNT = 15;
    /**
     * Lower-case codes, and "en" is not among them. String.equals is case-sensitive, so "DE" or a
     * Localizations constant name would not match without lower-casing first. Neither the array
     * reference nor its elements are final, so both can be changed at run time.
     */
    public static String[] allowedLanguages = {"de", "fr"};

    /***
     * REQUEST CODES *
     */
    public static final int RESULT_LOAD_IMAGE = 1;
    public static final int RESULT_TAKE_IMAGE = 2;
    public static final int RESIZE_IMAGE_REQUEST_CODE = 3;
    /**
     * The same int, 556, is also an entry of ExcludedTravelTypeID, so
     * ExcludedTravelTypeID.contains(TRAVEL_TYPE_FROM_CITY_MANAGER) returns true.
     */
    public static final int TRAVEL_TYPE_FROM_CITY_MANAGER = 556;
    public static final int EDIT_TEXT_ACTIVITY_REQUEST_CODE = 567;
    public static final int GOOGLE_PLAY_REQUEST_CODE = 10;

    /***
     * NUMERICAL *
     */
    public static final int SEASON_ID_SUMMER = 0;
    public static final int SEASON_ID_WINTER = 1;
    /**
     * The range 4 to 9 covers six month numbers when both ends count. Whether these are zero-based
     * Calendar months or one-based months decides which calendar months they mean, so check the
     * comparison that uses them before changing either bound.
     */
    public static final int SEASON_SUMMER_MONTH_START = 4;
    public static final int SEASON_SUMMER_MONTH_END = 9;
    public static final int MONTHS_UNTIL_RATE_PROMPT = 1;

    /***
     * FORMATS *
     */
    public static final String DIARY_ENTRY_ITEM_FORMAT = "%s <br/> &#8226; <br/> %s";
    /**
     * %d accepts only integral arguments such as int or long; passing 3 gives "Category.3", while
     * passing the String "3" throws IllegalFormatConversionException at format time.
     */
    public static final String CATEGORY_TYPE_FORMAT = "Category.%d";
    /**
     * With "de" the pattern gives "Translations_de.plist"; the language code is inserted as given,
     * so "DE" would produce a different file name.
     */
    public static final String TRANSLATION_STRING_FORMAT = "Translations_%s.plist";
    /**
     * With ("Old Town", 2.345, KM) this gives "Old Town (2.3 km)", since %.1f rounds half-up to
     * one decimal. String.format without a Locale argument uses the default locale, so under a
     * German or French default the same call prints "2,3".
     */
    public static final String TOUR_TITLE_WITH_DISTANCE_FORMAT = "%s (%.1f %s)";
    /**
     * An HTML fragment meant to be appended after DIARY_ENTRY_ITEM_FORMAT-style text. For example,
     * (3, "Highlights") gives "<br/> &#8226; <br/> 3 Highlights".
     */
    public static final String TOUR_LOCATION_FORMAT = "<br/> &#8226; <br/> %d %s";
    /**
     * Joins two texts with a plain ampersand: ("A", "B") gives "A & B". The ampersand is not
     * HTML-escaped here, so if the result is later rendered as HTML it is read as the start of an
     * entity.
     */
    public static final String EMAIL_SHARE_FORMAT = "%s & %s";
    /**
     * The %s lands right after "id=" without any encoding, so the value passed in must already be
     * a valid query value, such as an application id made of letters, digits, dots and
     * underscores.
     */
    public static final String MARKET_SHARE_FORMAT = "market://details?id=%s";
    /**
     * With ("Distance", 1.5, KM) this gives "Distance: 1.50 km"; %.2f always prints two decimals,
     * padding with zeros, and a null or String in that slot throws
     * IllegalFormatConversionException instead.
     */
    public static final String DISTANCE_FROM_HERE_FORMAT = "%s: %.2f %s";
    /**
     * With (0.456, M) this gives "0.46 m", and 0.125 gives "0.13" because Formatter rounds
     * half-up; the unit is only a label, so passing KM does not scale the number.
     */
    public static final String DISTANCE_FORMAT = "%.2f %s";
    /**
     * With (4.25, 12) this gives "4.3/5 (12)". %.1f takes a float or double, while %d takes the
     * count as an integer type and throws IllegalFormatConversionException for a double such as
     * 12.0.
     */
    public static final String RATING_FORMAT = "%.1f/5 (%d)";
    /**
     * Same rating output without the count: 4.25 gives "4.3/5"; an extra argument passed by
     * mistake is ignored by String.format rather than reported.
     */
    public static final String RATING_FORMAT_SMALL = "%.1f/5";
    /**
     * Both slots are %s, so a text placeholder works here where DISTANCE_FROM_HERE_FORMAT's %.2f
     * would throw: ("Distance", DISTANCE_NO_DATA) gives "Distance: --".
     */
    public static final String DISTANCE_FROM_HERE_NO_DATA = "%s: %s";
    /**
     * Three %s slots keep the unit after the placeholder: ("Distance", "--", "km") gives
     * "Distance: -- km".
     */
    public static final String DISTANCE_FROM_HERE_NO_DATA2 = "%s: %s %s";
    /**
     * TRAVELLING_TYPE_FORMAT with 3 gives "Travelling.3", while TRAVELLING_CATEGORY_FORMAT with 3
     * gives "Travelling.Category.3"; the named keys in TranslationKeys such as "Travelling.Female"
     * share the same "Travelling." prefix.
     */
    public static final String TRAVELLING_TYPE_FORMAT = "Travelling.%d";
    public static final String TRAVELLING_CATEGORY_FORMAT = "Travelling.Category.%d";
    public static final String FILTER_SEASON_FORMAT = "Season.%d";
    /**
     * The %s is the only variable part, so with "42" the thumbnail name is "42_postcardThumb.jpg";
     * two postcards given the same value map to the same file name.
     */
    public static final String POSTCARD_THUMB_FILE_NAME = "%s_postcardThumb.jpg";
    /**
     * With ("42", 1) this gives "42_postcardPhoto_1.jpg"; the %d index keeps photos of one
     * postcard apart, and it must be an integer type or formatting throws.
     */
    public static final String POSTCARD_PHOTO_FILE_NAME = "%s_postcardPhoto_%d.jpg";
    /**
     * Passed as a plain permission name string; its text has to match exactly what the Facebook
     * SDK expects, since nothing here checks it.
     */
    public static final String FACEBOOK_PUBLISH_PERMISSIONS = "publish_actions";
    /**
     * Unit suffixes for the last %s of the distance patterns; they are labels only, and no
     * conversion between metres and kilometres is tied to them here.
     */
    public static final String KM = "km";
    public static final String M = "m";
    /**
     * Holds percent signs around a word, so it is a literal token to find and replace rather than
     * a String.format pattern; String.format would throw UnknownFormatConversionException on "%u".
     */
    public static final String COUPON_USER_FORMAT = "%user%";
    /**
     * KEYS *
     */
    public static final String UNSENT_TOURS_FILE = "unsent_tours.dat";
    /**
     * A fixed name with no id part, so at most one file with this name exists in a given directory
     * at any time; writing a second download there under the same name targets the same file.
     */
    public static final String TEMPORARY_DOWNLOADED_PDF = "Postcard.pdf";
    /**
     * Intent actions must match exactly for an intent to reach a component filtering on them. The
     * two actions here are different strings, so a sender and its receiver must both use the same
     * constant.
     */
    public static final String DATA_DOWNLOAD_SERVICE_ACTION = "ch.nth.cityhighlights.service.action";
    public static final String HIGHLIGHT_TIPS_COMMENTS_SERVICE_ACTION = "ch.nth.cityhighlights.highlight.tipscomments.service.action";
    /**
     * TRAVELLING_TYPES_FILE and H_CATEGORIES_FILE follow the same bare-name rule as
     * UNSENT_TOURS_FILE and StorageFileNames.TOUR_DIRECTIONS_SYNC.
     */
    public static final String TRAVELLING_TYPES_FILE = "travelling_types.dat";
    public static final String H_CATEGORIES_FILE = "h_categories.dat";
    /**
     * CATEGORY_TYPE_HIGHLIGHT and CATEGORY_TYPE_EVENT are upper case while CATEGORY_USEFUL is
     * lower case; String.equals is case-sensitive, so "highlight" matches neither upper-case value
     * unless the caller normalises case first.
     */
    public static final String CATEGORY_TYPE_HIGHLIGHT = "HIGHLIGHT";
    public static final String CATEGORY_TYPE_EVENT = "EVENT";
    public static final String CATEGORY_USEFUL = "useful";
    /**
     * Lower-case "en", unlike DefaultLocalization's "EN", so comparing the two with equals returns
     * false; equalsIgnoreCase or one explicit case conversion is needed.
     */
    public static final String DEFAULT_LOCALE = "en";
    /**
     * The token carries its own trailing slash: replacing "%LANG%/" with "de/" turns "%LANG%/file"
     * into "de/file", and replacing it with an empty string removes the whole path segment without
     * leaving "//".
     */
    public static final String LANG_REPLACE_STR = "%LANG%/";
    /**
     * String.replace treats these tokens literally, but String.replaceAll reads its first argument
     * as a regular expression, and "{city}" or "{language}" there throws PatternSyntaxException
     * because a brace opens a repetition; replaceAll needs Pattern.quote around them.
     */
    public static final String CITY_REPLACE_STR = "{city}";
    public static final String LANGUAGE_REPLACE_STR = "{language}";
    /**
     * CONFIG_FOLDER and TRANSLATIONS_FOLDER end with a slash, so plain concatenation needs no
     * separator: CONFIG_FOLDER + TRANSLATIONS_FOLDER + "Translations_de.plist" gives
     * "config/translations/Translations_de.plist". Adding another slash in between would give a
     * double slash.
     */
    public static final String CONFIG_FOLDER = "config/";
    public static final String TRANSLATIONS_FOLDER = "translations/";
    /**
     * Ends with the query name and its equals sign, so an id is appended directly: adding 42 puts
     * "42" right after "=". Nothing here encodes the appended value, so a value with spaces or an
     * ampersand would need URL-encoding first.
     */
    public static final String HIGHLIGHT_FORUM_URL = "cityhighlights://?highlightId=";
    public static final String X_CLIENT_PLATFORM_VALUE = "ANDROID";
    /**
     * PowerManager.newWakeLock takes such a tag as a label for the lock; it identifies the lock in
     * system diagnostics and has no effect on how long or how strongly the lock holds.
     */
    public static final String WAKE_LOCK_TAG = "ch_wake_lock";

    /**
     * CONSTANTS
     */
    public static final int DEFAULT_TIPS_COMMENTS_PAGE_SIZE = 10;
    /**
     * Fractions rather than pixel sizes: for a height of 1920, 0.2f gives 384 and 0.25F gives 480,
     * so for the same height the second cap is always the larger. The lower-case f and upper-case
     * F suffixes mean the same float type.
     */
    public static final float MAX_IMAGE_AD_HEIGHT_RATIO = 0.2f;
    public static final float MAX_MAS_AD_HEIGHT_RATIO = 0.25F;
    /**
     * Lies below RESIZED_IMAGE_MAX_WIDTH, which is 1024, so any width from 730 up to 1024
     * inclusive satisfies both bounds.
     */
    public static final int RESIZED_IMAGE_MIN_WIDTH = 730;
    /**
     * Two hyphens used as text, so it fits %s slots only; the DISTANCE_FROM_HERE_NO_DATA patterns
     * take it where the numeric patterns would throw.
     */
    public static final String DISTANCE_NO_DATA = "--";
    /**
     * RESOURCES
     */
    public static final int DefaultFilterCategoryDot = R.drawable.img_blip_white;
    /**
     * The cyan pin is not among MapMarkersByCategory, so this pin never coincides with any
     * category's pin.
     */
    public static final int SOUVENIR_ADDESS_PIN_DRAWABLE = R.drawable.img_pin_cyan;
    /**
     * The favourite-location pin is likewise outside MapMarkersByCategory and has its own
     * drawable.
     */
    public static final int FAVORITE_LOCATION_PIN_DRAWABLE = R.drawable.img_pin_favorite;
    public static final int FAVORITE_LOCATION_PIN_CATEGORY_ID = 55555;
    public static final int SELECT_CITY_SKYLINE_CATEGORY_ID = -5555;
    /**
     * DefaultMarkerCategory and MyLocationMarker both use the white pin that also sits at
     * MapMarkersByCategory[5], so those three cases draw the same image.
     */
    public static final int DefaultMarkerCategory = R.drawable.img_pin_white;
    /**
     * The gray blip is not among FilterCategoryDots, so an unselected dot never uses a drawable
     * that some category also uses for its selected dot.
     */
    public static final int DefaultUnselectedFilterCategoryDot = R.drawable.img_blip_gray;
    public static final int MyLocationMarker = R.drawable.img_pin_white;
    /**
     * Thirteen entries, indices 0 to 12, in the same colour order as MapMarkersByCategory. The
     * final modifier fixes only the array reference; any code can still overwrite individual
     * elements.
     */
    public static final int[] FilterCategoryDots = {
            R.drawable.img_blip_yellow,
            R.drawable.img_blip_teal,
            R.drawable.img_blip_red,
            R.drawable.img_blip_pink,
            R.drawable.img_blip_purple,
            R.drawable.img_blip_white,
            R.drawable.img_blip_blue,
            R.drawable.img_blip_orange,
            R.drawable.img_blip_green,
            R.drawable.img_blip_brown,
            R.drawable.img_blip_navy,
            R.drawable.img_blip_coral,
            R.drawable.img_blip_cedar};

    /**
     * Parallel to FilterCategoryDots entry for entry, yellow at 0 through cedar at 12, so one
     * index picks the same colour in both arrays only while both keep this order and length; add
     * or reorder colours in both together. An index of 13 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] MapMarkersByCategory = new int[]{
            R.drawable.img_pin_yellow,
            R.drawable.img_pin_teal,
            R.drawable.img_pin_red,
            R.drawable.img_pin_pink,
            R.drawable.img_pin_purple,
            R.drawable.img_pin_white,
            R.drawable.img_pin_blue,
            R.drawable.img_pin_orange,
            R.drawable.img_pin_green,
            R.drawable.img_pin_brown,
            R.drawable.img_pin_navy,
            R.drawable.img_pin_coral,
            R.drawable.img_pin_cedar};

    /**
     * Only 200 and 201 are listed, so a membership check against this array treats 204 or any
     * other 2xx code as not successful; the array is final, but its two slots can be overwritten.
     */
    public static final int[] SuccessfulHttpCodes = {200, 201};

    /**
     * Has no leading dot, unlike TEMP_PHOTO_FILE_NAME and TEMP_LOGO_FILE_NAME, which already end
     * in ".jpg"; a name built from a base needs the dot added, as in base + "." +
     * JPEG_FILE_EXTENSION.
     */
    public static final String JPEG_FILE_EXTENSION = "jpg";

    /**
     * Built once by OkHttp's MediaType.parse during class initialization. parse returns null only
     * for text it cannot read as a type/subtype pair, and "image/jpg" has that form, so the field
     * holds a parsed media type shared by every request that uses it.
     */
    public static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
    /**
     * Asset paths are case-sensitive, so this name must match the file in the assets folder
     * character for character, including its upper-case letters.
     */
    public static final String LOGO_ASSET_FILE = "Logo_MyCityHighlight_RGB.jpg";
    /**
     * Carries no extension, unlike the two temporary names that follow, so any extension has to be
     * added by the code that builds the path.
     */
    public static final String PROFILE_PICTURE_FILE_NAME = "profile_picture";
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    public static final String TEMP_LOGO_FILE_NAME = "logo.jpg";
    /**
     * RESIZED_IMAGE_MAX_WIDTH and RESIZED_IMAGE_MAX_HEIGHT bound a square box. For example, a 2048
     * by 1536 image fitted inside 1024 by 1024 with its aspect ratio kept becomes 1024 by 768,
     * because the width limit binds first for a wider-than-tall image.
     */
    public static final int RESIZED_IMAGE_MAX_WIDTH = 1024;
    public static final int RESIZED_IMAGE_MAX_HEIGHT = 1024;

    /**
     * CROP IMAGE SETTINGS
     **/
    public static final int PHOTO_PICKER_GRID_BITMAP_WIDTH = 550;
    public static final int PHOTO_PICKER_GRID_BITMAP_HEIGHT = 550;
    /**
     * PROFILE_PIC_ASPECT_RATIO_X and PROFILE_PIC_ASPECT_RATIO_Y are equal, so the ratio is 1:1 and
     * the crop is square; only their ratio carries meaning, so 1 and 1 would describe the same
     * shape.
     */
    public static final int PROFILE_PIC_ASPECT_RATIO_X = 100;
    public static final int PROFILE_PIC_ASPECT_RATIO_Y = 100;

    public static final String MAX_DOWNLOAD_ALL_SIZE = "/8";

    /**
     * Non-final, so any code can replace this text at run time. It is mixed case and so differs
     * from UserTypes.ANONYMOUS.name(), which is "ANONYMOUS"; equals between the two returns false.
     */
    public static String AnonymousUser = "Anonymous";

    /**
     * Arrays.asList returns a fixed-size list backed by an array: set works, but add or remove
     * throws UnsupportedOperationException, and since the field is not final, the whole list can
     * be replaced. contains(view.getId()) works because the int is boxed to an Integer and
     * compared with equals.
     */
    public static List<Integer> FirstTimeLoadedMenuItems = Arrays.asList(
            R.id.slide_menu_curent_city_button);

    /**
     * Holds a single id, and that id also appears in AllwaysVisibleMenuItems, as does the single
     * id of FirstTimeLoadedMenuItems.
     */
    public static List<Integer> DataLoadingMenuItems = Arrays.asList(
            R.id.button_find_highlights);

    /**
     * Fourteen menu ids. A membership test such as contains(id) scans them in order, and the list
     * is fixed-size like the two above it.
     */
    public static List<Integer> AllwaysVisibleMenuItems = Arrays.asList(
            R.id.slide_menu_curent_city_button,
            R.id.button_find_highlights,
            R.id.button_present_my_highliht,
            R.id.button_coupons,
            R.id.button_meet_and_discuss,
            R.id.button_blog,
            R.id.button_city_managers,
            R.id.button_profile,
            R.id.button_settings,
            R.id.button_game,
            R.id.button_my_tours,
            R.id.button_my_diary,
            R.id.button_favorites,
            R.id.button_remove_ads
    );


    /**
     * contains(556) returns true because the int is boxed to an Integer equal to an entry, but
     * contains(556L) returns false because a boxed Long never equals an Integer, so callers must
     * pass an int id.
     */
    public static List<Integer> ExcludedTravelTypeID = Arrays.asList(
            10,
            11,
            12,
            556
    );

    /**
     * Enum.valueOf is case-sensitive: valueOf("EN") returns EN, but valueOf("en") throws
     * IllegalArgumentException, so lower-case codes such as DEFAULT_LOCALE or allowedLanguages
     * need upper-casing first. Ordinals follow declaration order, EN is 0 and RU is 5, so
     * inserting a value in the middle shifts the ordinal of every later one.
     */
    public enum Localizations{
        EN,
        DE,
        FR,
        IT,
        ES,
        RU
    }

    /**
     * name() yields "ANONYMOUS" or "REGISTERED"; both are upper case, so they do not equal
     * mixed-case strings such as AnonymousUser without a case-insensitive compare.
     */
    public enum UserTypes{
        ANONYMOUS,
        REGISTERED
    }

    /**
     * Each of the six values has a like-named infoText key in TranslationKeys
     * (infoText.CityManagers, Postcards, Coupons, Diaries, Tours, Favorites), but nothing here
     * links a value to its key, so a new screen needs both a value and a key.
     */
    public enum InfoTextTranslationScreens {
        CITY_MANAGERS,
        POSTCARDS,
        COUPONS,
        DIARIES,
        TOURS,
        FAVORITES
    }

    /**
     * The three visiting-hours values line up with the VisitingHours.Summer, VisitingHours.Winter
     * and VisitingHours.Suggested translation keys, and SECRET_TIPS with "secretTips"; the enum
     * itself carries no strings.
     */
    public enum SelectedEditTextOptions {
        VISITING_HOURS_SUMMER,
        VISITING_HOURS_WINTER,
        VISITING_HOURS_SUGGESTED,
        SECRET_TIPS
    }

    /**
     * name() gives "FACEBOOK", "TWITTER" or "EMAIL"; any text compared with these must use the
     * same upper-case spelling.
     */
    public enum LoginTypes {
        FACEBOOK,
        TWITTER,
        EMAIL
    }

    /**
     * A non-static inner class may still declare these static members because each is a
     * compile-time constant; before Java 16, adding a static field that is not a constant, such as
     * a List, to any of the nested key classes would not compile. HTTP header names are
     * case-insensitive, so "X-client-platform" matches however the other side capitalises it.
     * APPLICATION_JSON is a media type value, not a header name.
     */
    public class HttpHeaderParamsKeys {
        public static final String AUTHORIZATION = "Authorization";
        public static final String X_CLIENT_PLATFORM = "X-client-platform";
        public static final String X_SESSION_ID = "X-sessionId";
        public static final String X_CH_COUNTRY_ID = "X-ChCountryId";
        public static final String X_CH_CITY_ID = "X-ChCityId";
        public static final String USER = "USER";
        public static final String TYPE = "type";
        public static final String FILE = "file";
        public static final String ACCEPT = "Accept";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String APPLICATION_JSON = "application/json";
    }

    /**
     * Holds one file name; like the .dat names above it has no folder, and renaming it leaves a
     * file written under the old name unread.
     */
    public class StorageFileNames{
        public static final String TOUR_DIRECTIONS_SYNC = "ch_tour_dir_sync.dat";
    }


    /**
     * Date patterns in the usual Java letters, where case changes meaning: MM is month and mm is
     * minute, HH is hour 0 to 23 and hh is hour 1 to 12. Parsing with one of these patterns
     * succeeds only when the text follows the same order and separators.
     */
    public class DateTimeFormatKeys{
        /**
         * MMM prints the locale's abbreviated month name, and single d prints the day without zero
         * padding, so day 5 appears as "5" where dd would give "05"; the comma and space are
         * literal.
         */
        public static final String MMM_D_YYYY = "MMM d, yyyy";
        public static final String DD_MM_YYYY = "dd.MM.yyyy";
        /**
         * Fixed width, with no separators: four plus two plus two digits, an underscore, then six
         * digits, 15 characters in all. For four-digit years, sorting such strings as text gives
         * time order, and the text holds no colon or slash, which matters when it goes into a file
         * name.
         */
        public static final String YYYY_MM_DD_HH_MM_SS = "yyyyMMdd_HHmmss";
        /**
         * Time comes before the date here, with a 24-hour HH, so this pattern cannot parse text
         * written with any of the date-first patterns.
         */
        public static final String HH_MM_YYYY_MM_DD = "HH:mm yyyy-MM-dd";
        /**
         * The quoted spaces are literal and behave like the plain space in
         * YYYY_MM_DD_HH_MM_SS_ZZZ2; ZZZ and Z both print a numeric offset such as +0100.
         */
        public static final String YYYY_MM_DD_HH_MM_SS_ZZZ = "yyyy-MM-dd' 'HH:mm:ss' 'ZZZ";
        public static final String DD_MM_YYYY_HH_MM_SS = "dd.MM.yyyy - HH:mm:ss";
        /**
         * Has nothing between the day and the hour, so it parses text with the two run together;
         * the same text with a space at that point fails to parse, and the space-separated form is
         * YYYY_MM_DD_HH_MM_SS3.
         */
        public static final String YYYY_MM_DD_HH_MM_SS2 = "yyyy-MM-ddHH:mm:ss";
        public static final String YYYY_MM_DD_HH_MM_SS_ZZZ2 = "yyyy-MM-dd HH:mm:ss Z";
        public static final String YYYY_MM_DD_HH_MM_SS3 = "yyyy-MM-dd HH:mm:ss";
        /**
         * The pattern is day-first with dots and ends at minutes; its date part equals DD_MM_YYYY.
         */
        public static final String YYYY_MM_DD_HH_MM  = "dd.MM.yyyy HH:mm";

    }

    /**
     * Parameter names are mostly camelCase, with some snake_case entries such as end_lat,
     * external_id and search_text. Each must be spelled exactly as the receiving side expects,
     * since a name differing in case or separator is a different parameter.
     */
    public class ParameterKeys {
        public static final String ADDRESS = "address";
        public static final String AID = "aid";
        public static final String CATEGORIES = "categories";
        public static final String CATEGORY_ID = "categoryId";
        public static final String CITY = "city";
        public static final String CITY_ID = "cityId";
        /**
         * CITY_ID and CITY_ID2 differ only in the case of the final letter, "cityId" against
         * "cityID"; they are different names, so pick the one the request expects rather than
         * treating them as interchangeable.
         */
        public static final String CITY_ID2 = "cityID";
        public static final String COMMENT = "comment";
        public static final String COMMENT_BODY = "commentBody";
        public static final String COMMENT_ID = "commentId";
        public static final String COMPANY = "company";
        public static final String COUNTRY = "country";
        public static final String COUNTRY_ID = "countryId";
        public static final String COUPON_ID = "couponId";
        public static final String DATE = "date";
        public static final String DATE_CREATED = "dateCreated";
        public static final String DELETE = "delete";
        public static final String DELETE_OTHER = "deleteOther";
        public static final String DIARY_ENTRY_ID = "diaryEntryId";
        public static final String DIARY_ID = "diaryId";
        public static final String EMAIL = "email";
        /**
         * START_LAT, START_LON, END_LAT and END_LON use snake_case and short forms, while LATITUDE
         * and LONGITUDE spell the words out; LAT and LON also exist, giving three different naming
         * forms for coordinates.
         */
        public static final String END_LAT = "end_lat";
        public static final String END_LON = "end_lon";
        public static final String EVENT_END_TIME = "eventEndTime";
        public static final String EVENT_START_TIME = "eventStartTime";
        public static final String EXTERNAL_ID = "external_id";
        public static final String FAVORITE = "favorite";
        /**
         * Holds the same text as TranslationKeys.FAVORITE_HIGHLIGHTS, so the two compare equal
         * even though they sit in different groups.
         */
        public static final String FAVORITE_HIGHLIGHTS = "Favorite.Highlights";
        public static final String FIRST_NAME = "firstName";
        public static final String GENDER = "gender";
        public static final String GENERATE_PDF = "generatePdf";
        public static final String HIGHLIGHTS = "highlights";
        public static final String HIGHLIGHT_ID = "highlightId";
        public static final String HIGHLIGHT_PHOTO = "highlightPhoto";
        public static final String ID = "id";
        /**
         * INAPPROPRIATE and INAPROPRIATE hold two different strings that differ by one letter;
         * each addresses a different parameter name, so they are not interchangeable.
         */
        public static final String INAPPROPRIATE = "inappropriate";
        public static final String INAPROPRIATE = "inapropriate";
        public static final String LANG = "lang";
        public static final String LAST_MODIFIED = "lastModified";
        public static final String LAST_NAME = "lastName";
        public static final String LAT = "lat";
        public static final String LATITUDE = "latitude";
        public static final String LAYOUT_TYPE = "layoutType";
        public static final String LIKE = "like";
        public static final String LOGIN_TYPE = "loginType";
        public static final String LON = "lon";
        public static final String LONGITUDE = "longitude";
        public static final String MCC = "mcc";
        public static final String MNC = "mnc";
        public static final String MOOD_TYPE = "moodType";
        public static final String NAME = "name";
        public static final String NEW_PASSWORD = "newPassword";
        public static final String NICKNAME = "nickname";
        public static final String OFFSET = "offset";
        public static final String OLD_PASSWORD = "oldPassword";
        public static final String ORDER = "order";
        public static final String ORIGIN_CITY = "originCity";
        public static final String ORIGIN_COUNTRY = "originCountry";
        public static final String PAGE_SIZE = "pageSize";
        public static final String PASSWORD = "password";
        public static final String PHONE = "phone";
        public static final String PHOTO = "photo";
        public static final String PHOTO_URL = "photoUrl";
        public static final String PLATFORM = "platform";
        public static final String POSTCARD_CITY = "postcardCity";
        public static final String POSTCARD_ID = "postcardId";
        /**
         * A format pattern rather than a plain name: with 0 it gives "postcardPhoto_0";
         * POSTCARD_PHOTO_URL works the same way, giving "postcardPhotoUrl_0", and each needs an
         * integer argument for %d.
         */
        public static final String POSTCARD_PHOTO = "postcardPhoto_%d";
        public static final String POSTCARD_PHOTO_URL = "postcardPhotoUrl_%d";
        public static final String POSTCARD_THUMB = "postcardThumb";
        public static final String PROFILE_IMAGE = "profile_image";
        public static final String PURCHASED_CITY_ID = "purchasedCityId";
        public static final String RADIUS = "radius";
        public static final String REMOVE_PHOTO = "removePhoto";
        public static final String REPORT_HIGHLIGHT = "reportHighlight";
        public static final String SEARCH_TEXT = "search_text";
        public static final String SECRET_TIP_BODY = "secretTipBody";
        public static final String SECRET_TIP_ID = "secretTipId";
        public static final String SIZE = "size";
        public static final String START_LAT = "start_lat";
        public static final String START_LON = "start_lon";
        public static final String STREET = "street";
        public static final String SUBCATEGORY_ID = "subcategoryId";
        /**
         * The constant name mentions a visit, but the text is "suggestedWorkingHours", in line
         * with summerWorkingHours and winterWorkingHours.
         */
        public static final String SUGGESTED_VISIT = "suggestedWorkingHours";
        public static final String SUITABLE_FOR = "suitableFor";
        public static final String SUMMER_WORKING_HOURS = "summerWorkingHours";
        public static final String SYNC_PHOTOS = "syncPhotos";
        public static final String TEXT = "text";
        public static final String TIME_CREATED = "timeCreated";
        public static final String TIME_RELEVANT = "timeRelevant";
        public static final String TITLE = "title";
        public static final String TOKENS = "tokens";
        public static final String TRANSPORT_LINE = "transportLine";
        public static final String TRANSPORT_STATION = "transportStation";
        public static final String TRAVELING_TYPES = "traveling_types";
        public static final String TYPE = "type";
        public static final String USER_ID = "userId";
        public static final String USER_LOCATION_ID = "userLocationId";
        public static final String USER_PHOTO = "userPhoto";
        public static final String USER_PHOTO_URL = "userPhotoUrl";
        public static final String USER_RATE = "usersRate";
        public static final String VISIBILITY = "visibility";
        public static final String WEATHER_TYPE = "weatherType";
        public static final String WEB = "web";
        public static final String WINTER_WORKING_HOURS = "winterWorkingHours";
        public static final String ZIP = "zip";
    }

    /**
     * Translation lookup keys; dotted, mixed-case and matched character for character, so a key
     * differing only in case addresses a different entry. A few entries are not lookup keys but
     * tokens that appear inside translated text.
     */
    public class TranslationKeys{
        /**
         * Named category keys under the "Category." prefix, the same prefix CATEGORY_TYPE_FORMAT
         * uses for numbered keys such as "Category.3"; named and numbered keys are separate
         * entries.
         */
        public static final String CATEGORY_HOTSQUARES = "Category.HotSquares";
        public static final String CATEGORY_RESTAURANT = "Category.Restaurant";
        public static final String CATEGORY_SIGHT = "Category.Sight";
        public static final String CATEGORY_BARS = "Category.Bars";
        public static final String CATEGORY_EVENTS = "Category.Events";
        public static final String CATEGORY_PUBLICTOILETS = "Category.PublicToilets";
        public static final String CATEGORY_MUSEUM = "Category.Museum";
        public static final String CATEGORY_ADVENTURE = "Category.Adventure";
        public static final String CATEGORY_STORES = "Category.Stores";
        /**
         * Subcategory keys follow "Subcategory.<group>.<name>"; the group segment is written Bar
         * and Shop here while the category keys use Bars and Stores, so each key must be copied as
         * written rather than derived from its category key.
         */
        public static final String SUBCATEGORY_RESTAURANT_GOURMET = "Subcategory.Restaurant.Gourmet";
        public static final String SUBCATEGORY_RESTAURANT_LOCALFOOD = "Subcategory.Restaurant.LocalFood";
        public static final String SUBCATEGORY_RESTAURANT_WORLDFOOD = "Subcategory.Restaurant.WorldFood";
        public static final String SUBCATEGORY_EVENTS_MUSICTHEATER = "Subcategory.Events.MusicTheater";
        public static final String SUBCATEGORY_BAR_BARS = "Subcategory.Bar.Bars";
        public static final String SUBCATEGORY_BAR_COFFEESHOPS = "Subcategory.Bar.CoffeeShops";
        public static final String SUBCATEGORY_BAR_NIGHTCLUBS = "Subcategory.Bar.NightClubs";
        public static final String SUBCATEGORY_SHOP_OTHER = "Subcategory.Shop.Other";
        public static final String SUBCATEGORY_SHOP_SHOES = "Subcategory.Shop.Shoes";
        public static final String SUBCATEGORY_SHOP_CLOTHES = "Subcategory.Shop.Clothes";
        public static final String SUBCATEGORY_SHOP_WATCHES_AND_JEWLERY = "Subcategory.Shop.WatchesAndJewlery";
        public static final String PRIVACY_POLICY = "privacyPolicy";
        /**
         * These tokens start with % or a colon, so a translated text containing them must not be
         * passed to String.format as the pattern, because "%c" in "%currency" and "%b" in
         * "%bookingId" would be read as conversions. String.replace of the token changes only that
         * token.
         */
        public static final String LANG = "%lang";
        public static final String CURRENCY = "%currency";
        public static final String POSTCARDS_TEXT_MAX = "PostcardsTextMax";
        public static final String BOOKING_ID = "%bookingId";
        public static final String ATTRIBUTE = ":attribute";
        public static final String DOWNLOAD_FOR_OFFLINE = "DownloadForOffline";
        public static final String TRAVELLING_HANDICAPPED = "Travelling.Handicapped";
        public static final String RECOMMEND = "Recommend";
        public static final String COMMENTS_FLAG_AS_INAPPROPRIATE_SUCCESS = "Comments.FlagAsInappropriateSuccess";
        public static final String TOURS_NO_TOURS_DEFINED = "Tours.noToursDefined";
        public static final String HIGHIGHT_DETAILS_SECRET_TIP_ADDED = "Highight.Details.SecretTipAdded";
        public static final String HIGHLIGHTS_DETAILS_ADD_GUIDE_SUCCESS = "Highlights.Details.AddGuideSuccess";
        public static final String HIGHLIGHTS_DETAILS_FAILED_ADD_GUIDE = "Highlights.Details.FailedAddGuide";
        public static final String GENERAL_DELETE = "General.Delete";
        public static final String GENERAL_LOADING = "General.Loading";
        /**
         * The Php and Js validator keys differ in case as well as in segment ("required" against
         * "Required"), so each must be looked up exactly as spelled.
         */
        public static final String GENERAL_VALIDATORS_PHP_REQUIRED = "General.Validators.Php.required";
        public static final String GENERAL_CANCEL = "General.Cancel";
        public static final String GENERAL_CLOSE = "General.Close";
        public static final String GENERAL_VALIDATORS_JS_REQUIRED = "General.Validators.Js.Required";
        public static final String GENERAL_VALIDATORS_JS_REGEXP = "General.Validators.Js.Regexp";
        public static final String GENERAL_VALIDATORS_JS_PHONE = "General.Validators.Js.Phone";
        public static final String GENERAL_VALIDATORS_JS_IMAGE = "General.Validators.Js.Image";
        public static final String GENERAL_SAVE = "General.Save";
        public static final String MY_TOURS_DETAILS_CAR_TRAVEL_MODE = "MyTours.Details.CarTravelMode";
        public static final String MY_TOURS_DETAILS_WALKING_TRAVEL_MODE = "MyTours.Details.WalkingTravelMode";
        public static final String TOURS_NEW_NAME_EXISTS = "Tours.New.NameExists";
        public static final String LOCATION = "location";
        public static final String TOURS_DETAILS_TYPE_IN_START_ADDRESS = "Tours.Details.TypeInStartAddress";
        public static final String SEARCH_RESULTS_NO_HIGHLIGHTS_FOUND = "Search.Results.NoHighlightsFound";
        public static final String SEARCH_RESULTS_NO_COUPONS_FOUND = "Search.Results.NoCouponsFound";
        public static final String SEARCH_RESULTS_NO_RESULTS = "Search.Results.NoResults";
        public static final String HIGHLIGHT_DETAILS_PUBLIC_TRANSPORT = "Highlight.Details.PublicTransport";
        public static final String HIGHLIGHT_DETAILS_PUBLIC_TRANSPORT_MOBILE_LINE = "Highlight.Details.PublicTransportMobile.Line";
        public static final String HIGHLIGHT_DETAILS_PUBLIC_TRANSPORT_MOBILE_STATION = "Highlight.Details.PublicTransportMobile.Station";
        public static final String CANCEL = "cancel";
        public static final String FILTER_RESULTS_TITLE = "FilterResults.Title";
        /**
         * Five fixed distance labels for 1, 2, 3, 5 and 10 km, each with its own key rather than a
         * key built from a number, so a new distance needs a new key.
         */
        public static final String FILTER_WITHIN10KM = "Filter.Within10km";
        public static final String FILTER_WITHIN5KM = "Filter.Within5km";
        public static final String FILTER_WITHIN3KM = "Filter.Within3km";
        public static final String FILTER_WITHIN2KM = "Filter.Within2km";
        public static final String FILTER_WITHIN1KM = "Filter.Within1km";
        public static final String MEET_AND_DISCUSS_ERROR_ALERT_VIEW_MESSAGE = "meetAndDiscuss.errorAlertView.message";
        public static final String MEET_AND_DISCUSS_ERROR_ALERT_VIEW_TITLE = "meetAndDiscuss.errorAlertView.title";
        /**
         * Mood ids run from 1 to 5, matching the five diaryEntry.mood keys below, and the weather
         * ids run from 1 to 3, matching the three diaryEntry.weather keys; a number n reaches its
         * key through the suffix Id_n, so counting starts at 1, not 0.
         */
        public static final String DATA_MOOD_IMAGE_ID_1 = "Data.MoodImage.Id_1";
        public static final String DATA_MOOD_IMAGE_ID_2 = "Data.MoodImage.Id_2";
        public static final String DATA_MOOD_IMAGE_ID_3 = "Data.MoodImage.Id_3";
        public static final String DATA_MOOD_IMAGE_ID_4 = "Data.MoodImage.Id_4";
        public static final String DATA_MOOD_IMAGE_ID_5 = "Data.MoodImage.Id_5";
        public static final String DATA_WEATHER_IMAGE_ID_1 = "Data.WeatherImage.Id_1";
        public static final String DATA_WEATHER_IMAGE_ID_2 = "Data.WeatherImage.Id_2";
        public static final String DATA_WEATHER_IMAGE_ID_3 = "Data.WeatherImage.Id_3";
        public static final String GENERAL_VALIDATORS_JS_NOTNULL = "General.Validators.Js.NotNull";
        public static final String GENERAL_VALIDATORS_PHP_END_DATE = "General.Validators.Php.end_date";
        public static final String HIGHLIGHT_DETAILS_PRICE = "HighlightDetails.Price";
        public static final String LOGIN_CONFIRMATION_MESSAGE = "loginConfirmation.message";
        public static final String LOGIN_CONFIRMATION_LOGIN = "loginConfirmation.login";
        public static final String LOGOUT_CONFIRMATION_MESSAGE = "logoutConfirmation.message";
        public static final String LOGOUT_CONFIRMATION_LOGOUT = "logoutConfirmation.logout";
        public static final String MOBILE_ERROR_BODY_TEXT = "Mobile.Error.BodyText";
        public static final String COMMON_RETRY = "common.retry";
        public static final String COMMON_REQUEST_FAILED_RETRY = "common.requestFailed.retry";
        public static final String COMMON_REQUEST_FAILED_ALERT_MESSAGE = "common.requestFailedAlertMessage";
        public static final String LOGIN_REQUIRED_ALERT_MESSAGE = "loginRequired.alert.message";
        public static final String COMMON_INTERNET_IS_REQUIRED = "common.internetIsRequired";
        public static final String COMMON_NO_GP_SLOCATION_FOUND = "common.NoGPSLocationFound";
        public static final String SECRET_TIPS = "secretTips";
        public static final String LOGIN_REQUIRED_ALERT_LOGIN = "loginRequired.alert.login";
        public static final String TOURS_UPDATE_HIGHLIGHT_SUCCESS = "Tours.UpdateHighlight.Success";
        public static final String TOURS_UPDATE_HIGHLIGHT_ERROR = "Tours.UpdateHighlight.Error";
        public static final String TOURS_UPDATE_HIGHLIGHT_INVALID_DATA = "Tours.UpdateHighlight.InvalidData";
        public static final String HIGHLIGHT_DETAILS_SUITABLE_FOR = "HighlightDetails.SuitableFor";
        public static final String HIGHLIGHT_DETAILS_SHARE_MAIL = "HighlightDetails.ShareMail";
        public static final String HIGHLIGHT_DETAILS_SHARE_FB = "HighlightDetails.ShareFB";
        public static final String HIGHLIGHT_DETAILS_SHARE_TWITTER = "HighlightDetails.ShareTwitter";
        /**
         * Holds the same text, "toc", as SettingsKeys.TOC, and PRIVACY further down likewise
         * equals SettingsKeys.PRIVACY.
         */
        public static final String TOC = "toc";
        public static final String INHABITANTS_PRESENTATION = "inhabitantsPresentation";
        public static final String MOBIL_PASSWORD_CHANGED_BODY_DESCRIPTION = "Mobile.PasswordChanged.BodyDescription";
        public static final String SETTINGS_RESTORE_PURCHASES = "Settings.RestorePurchases";
        public static final String HIGHLIGHT_REPORT = "Highlights.Details.Reported";
        public static final String HIGHLIGHT_UNFAVORITE = "Coupon.Details.RemoveFromFavorites";
        public static final String COUPON_PRICE = "Coupon.Price";
        public static final String COUPONS_LEFT = "Coupon.Count";
        public static final String COUPON_DETAILS = "Coupon.Details";
        public static final String COUPON_MAX_10 = "Coupon.max10";
        public static final String COUPON_SOLD_OUT = "Coupon.SoldOut";
        public static final String SEASON_RESET_DATES_TITLE = "Filter.SeasonAlert.Message";
        public static final String FILTER_TOP10HIGHLIGHTS = "Filter.top10Highlights";
        public static final String FILTER_GLOBAL = "Filter.Global";
        public static final String COUPON_FILTER_VISIBILITY = "CouponFilter.Visibility";
        public static final String FLAG_AS_INAPPROPRIATE = "flagAsInappropriate";
        public static final String APP_RATE_DIALOG_TITLE = "AppRateDialog.Title";
        public static final String APP_RATE_DIALOG_MESSAGE = "AppRateDialog.Message";
        public static final String SETTINGS_APP_RATE = "Settings.AppRate";
        public static final String APP_RATE_DIALOG_NOT_ASSESS = "AppRateDialog.NotAssess";
        public static final String APP_RATE_DIALOG_RATE = "AppRateDialog.Rate";
        public static final String ACTIVATE_COUPON = "Coupon.Activate";
        public static final String COUPON_ID = "Coupon.CouponNumber";
        public static final String EXP_DATE = "Coupon.ExpirationDate";
        public static final String OLD_PRICE = "Coupon.Price";
        public static final String FAVORITE_COUPONS = "Favorite.Coupons";
        public static final String FAVORITE_HIGHLIGHTS = "Favorite.Highlights";
        public static final String FAVORITE_LOCATIONS = "Favorite.Locations";
        public static final String FAVORITE_TITLE = "Favorite.Title";
        public static final String COUPON_ACTIVE = "Coupon.Active";
        /**
         * Despite the short constant name, the key is "address.city.postalcode", a single
         * translation key.
         */
        public static final String ADDRESS = "address.city.postalcode";
        public static final String ADD_HIGHLIGHT_TYPE_IN_ADDRESS = "AddHighlight.typeInAddress";
        public static final String ADD_HIGHLIGHT_DRAG_PIN = "AddHighlight.DragPin";
        public static final String ADD_HIGHLIGHT_INVALID_ADDRESS = "AddHighlight.InvalidAddress";
        public static final String ADD_HIGHLIGHT_RELEVANT_TIME = "AddHighlight.RelevantTime";
        public static final String ADD_HIGHLIGHT_DOES_IT_LOOK_RIGHT_ON_THE_MAP = "AddHighlight.DoesItLookRightOnTheMap";
        public static final String ADD_HIGHLIGHT_SUBCATEGORY = "AddHighlight.subcategory";
        public static final String ADD_HIGHLIGHT_PHOTOS = "AddHighlight.photos";
        public static final String COMMON_EDIT = "common.edit";
        public static final String FAVORITES = "common.favorites";
        /**
         * Another in-text token like those near LANG, with the same rule against using the
         * containing text as a String.format pattern.
         */
        public static final String PRICE = "%price";
        public static final String COUPON_NAME = "coupon.name";
        public static final String COUPON_SHARE_MESSAGE = "coupon.share.message";
        public static final String COUPON_SHARE_TITLE = "coupon.share.title";
        public static final String EMAIL_ENTRY_PLACEHOLDER = "email.entryPlaceholder";
        public static final String NICKNAME = "nickname";
        public static final String BUTTON_CHANGE_TITLE = "Button.Change.Title";
        public static final String HIGHLIGHT_PHOTO_PICKER_TITLE = "highlightPhotoPicker.title";
        public static final String HIGHLIGHT_PHOTO_PICKER_SEARCH_PLACEHOLDER = "highlightPhotoPicker.searchPlaceholder";
        public static final String REPORT_HIGHLIGHT_NO_TEXT = "reportHighlight.noText";
        public static final String POSTCARDS_NEW_COMPANY = "postcards.new.company";
        public static final String ADD_HIGHLIGHT_TO_HIGHLIGHT_GROUP_NAVIGATION_TITLE = "AddHighlightToHighlightGroup.Navigation.Title";
        public static final String ADDHIGHLIGHT_TO_HIGHLIGHT_GROUP_DUPLICATE_HIGHLIGHT_ALERT_MESSAGE = "AddHighlightToHighlightGroup.DuplicateHighlightAlert.Message";
        public static final String ADDHIGHLIGHT_TO_HIGHLIGHT_GROUP_DUPLICATE_HIGHLIGHT_ALERT_TITLE = "AddHighlightToHighlightGroup.DuplicateHighlightAlert.Title";
        public static final String ADD_HIGHLIGHT_TO_HIGHLIGHT_GROUP_TEXT_FIELD_PLACEHOLDER = "AddHighlightToHighlightGroup.Textfield.Placeholder";
        public static final String ADD_HIGHLIGHT_ADD_TITLE = "AddHighlight.addTitle";
        public static final String PROFILE_SOCIAL_INVITE = "Profile.Social.Invite";
        public static final String FAVORITES_CITY_MANAGERS_FAVORITE_HIGHLIGHTS = "Favorites.CityManagers.FavoriteHighlights";
        public static final String FAVORITES_HIGHLIGHT_GROUP_CELL_PURCHASED = "Favorites.HighlightGroupCell.Purchased";
        public static final String FAVORITES_HIGHLIGHT_GROUP_CELL_FREE = "Favorites.HighlightGroupCell.Free";
        public static final String FAVORITES_MY_FAVORITE_HIGHLIGHTS = "Favorites.MyFavoriteHighlights";
        public static final String HIGHLIGHT_GROUP_HIGHLIGHTS = "HighlightGroup.Highlights";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_PERSONAL_GROUP = "HighlightGroupDetails.AddToPersonalGroup";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_PERSONAL_GROUP_ALERT_TITLE = "HighlightGroupDetails.AddToPersonalGroupAlert.Title";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_PERSONAL_GROUP_ALERT_MESSAGE = "HighlightGroupDetails.AddToPersonalGroupAlert.Message";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_PERSONAL_GROUP_ALERT_COPY = "HighlightGroupDetails.AddToPersonalGroupAlert.Copy";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_PERSONAL_GROUP_ALERT_CREATE_NEW = "HighlightGroupDetails.AddToPersonalGroupAlert.CreateNew";
        public static final String HIGHLIGHT_GROUP_DETAILS_MORE_HIGHLIGHTS_AVAILABLE = "HighlightGroupDetails.MoreHighlightsAvailable";
        public static final String HIGHLIGHT_GROUP_HIGHLIGHT = "HighlightGroup.Highlight";
        public static final String HIGHLIGHT_GROUP_DETAILS_BUY_CITY_MANAGER_GROUP = "HighlightGroupDetails.BuyCityManagerGroup";
        public static final String HIGHLIGHT_GROUP_DETAILS_BUY_CITY_MANAGER_GROUP_FAIL_ALERT_TITLE = "HighlightGroupDetails.BuyCityManagerGroupFailAlert.Title";
        public static final String HIGHLIGHT_GROUP_DETAILS_BUY_CITY_MANAGER_GROUP_FAIL_ALERT_MESSAGE = "HighlightGroupDetails.BuyCityManagerGroupFailAlert.Message";
        public static final String HIGHLIGHT_GROUP_DETAILS_CAN_NOT_OPEN_DETAILS_ALERT_MESSAGE = "HighlightGroupDetails.CannotOpenDetailsAlert.Message";
        public static final String HIGHLIGHT_GROUP_DETAILS_CAN_NOT_OPEN_DETAILS_ALERT_TITLE = "HighlightGroupDetails.CannotOpenDetailsAlert.Title";
        public static final String HIGHLIGHT_GROUP_DETAILS_OVERWRITE_PERSONAL_GROUP_ALERT_TITLE = "HighlightGroupDetails.OverwritePersonalGroupAlert.Title";
        public static final String HIGHLIGHT_GROUP_DETAILS_OVERWRITE_PERSONAL_GROUP_ALERT_MESSAGE = "HighlightGroupDetails.OverwritePersonalGroupAlert.Message";
        public static final String HIGHLIGHT_GROUP_DETAILS_OVERWRITE_PERSONAL_GROUP_ALERT_YES = "HighlightGroupDetails.OverwritePersonalGroupAlert.Yes";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_PERSONAL_GROUP_TO_TOURS = "HighlightGroupDetails.AddPersonalGroupToTours";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_TOURS_ALERT_TITLE = "HighlightGroupDetails.AddToToursAlert.Title";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_TOURS_ALERT_MESSAGE = "HighlightGroupDetails.AddToToursAlert.Message";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_TOURS_ALERT_COPY = "HighlightGroupDetails.AddToToursAlert.Copy";
        public static final String HIGHLIGHT_GROUP_DETAILS_ADD_TO_TOURS_ALERT_CREATE_NEW = "HighlightGroupDetails.AddToToursAlert.CreateNew";
        public static final String HIGHLIGHT_GROUP_DETAILS_OVERWRITE_TOUR_ALERT_TITLE = "HighlightGroupDetails.OverwriteTourAlert.Title";
        public static final String HIGHLIGHT_GROUP_DETAILS_OVERWRITE_TOUR_ALERT_MESSAGE = "HighlightGroupDetails.OverwriteTourAlert.Message";
        public static final String HIGHLIGHT_GROUP_DETAILS_OVERWRITE_TOUR_ALERT_YES = "HighlightGroupDetails.OverwriteTourAlert.Yes";
        public static final String FAVORITES_CITY_MANAGER_NO_DATA = "Favorites.CityManager.NoData";
        public static final String FAVORITES_PERSONAL_NO_DATA = "Favorites.Personal.NoData";
        public static final String FAVORITES_NEW_LOCATION = "Favorites.NewLocation";
        public static final String FAVORITES_LOCATION_DETAILS_NAVIGATION_TITLE = "Favorites.Location.Details.NavigationTitle";
        public static final String FAVORITES_LOCATION_DETAILS_TITLE_PLACEHOLDER = "Favorites.Location.Details.TitlePlaceholder";
        public static final String FAVORITES_LOCATION_DETAILS_ADDRESS_PLACEHOLDER = "Favorites.Location.Details.AddressPlaceholder";
        public static final String FAVORITES_LOCATION_DETAILS_SAVE = "Favorites.Location.Details.Save";
        public static final String FAVORITES_LOCATION_DETAILS_SAVE_NOTITLE = "Favorites.Location.Details.Save.NoTitle";
        public static final String GENERAL_VALIDATORS_IMAGE_MIN_WIDTH = "General.Validators.Image.MinWidth";
        public static final String GENERAL_SUCCESS_UPDATED = "General.Success.Updated";
        public static final String GENERAL_SUCCESS_CREATED = "General.Success.Created";
        public static final String FILTER_START_DATE = "Filter.StartDate";
        public static final String FILTER_DATE_EMPTY = "Filter.date.empty";
        public static final String FILTER_START_DATE_EMPTY = "Filter.startDate.empty";
        public static final String FILTER_END_DATE_EMPTY = "Filter.endDate.empty";
        public static final String FILTER_CATEGORIES = "Filter.Categories";
        public static final String FILTER_SELECT_ALL = "Filter.SelectAll";
        public static final String FILTER_DESELECT_ALL = "Filter.DeselectAll";
        public static final String FILTER_MORE = "Filter.More";
        public static final String FILTER_MORE_SEASON = "Filter.More.Season";
        public static final String FILTER_MORE_OTHER = "Filter.More.Other";
        public static final String FILTER_SUITABLEFOR = "Filter.SuitableFor";
        public static final String ADD_TO_FAVORITES = "Coupon.Favorite";
        public static final String FILTER_SHOW = "Filter.Show";
        public static final String FILTER_RADIUS_TITLE = "Filter.Radius.Title";
        public static final String FAVORITES_TOP_TEN_HIGHLIGHTS = "Favorites.TopHighlights";
        public static final String FAVORITES_PERSONAL_TITLE = "Favorites.Personal.Title";
        public static final String FAVORITES_CITY_MANAGER_SUBTITLE = "Favorites.CityManager.Subtitle";
        public static final String FAVORITES_PERSONAL_SUBTITLE = "Favorites.Personal.Subtitle";
        public static final String FAVORITES_PERSONAL_CREATE_GROUP = "Favorites.Personal.CreateGroup";
        public static final String FAVORITES_CITY_MANAGER_TITLE = "Favorites.CityManager.Title";
        public static final String HIGHLIGHT_DETAILS_BOOKING = "Highlight.Details.Booking";
        public static final String HIGHLIGHT_DETAILS_COMMENT_SUCCESSFULLY_ADDED = "Highlight.Details.CommentSuccessfullyAdded";
        public static final String ADD_HIGHLIGHT_DESCRIPTION = "AddHighlight.description";
        public static final String ADD_HIGHLIGHT_MAIL = "AddHighlight.mail";
        public static final String ADD_HIGHLIGHT_NAME = "AddHighlight.name";
        public static final String ADD_HIGHLIGHT_PHONE = "AddHighlight.phone";
        public static final String ADD_HIGHLIGHT_PHONE_DESCRIPTION = "AddHighlight.phone.description";
        public static final String ADD_HIGHLIGHT_PHONE_PREFIX = "AddHighlight.phone.prefix";
        public static final String ADD_HIGHLIGHT_SAVE = "AddHighlight.save";
        public static final String ADD_HIGHLIGHT_SUITABLE_FOR = "AddHighlight.suitableFor";
        public static final String ADD_HIGHLIGHT_TO_FAVORITES = "Highlights.Details.AddToFavorites";
        public static final String ADD_HIGHLIGHT_TYPE = "AddHighlight.type";
        public static final String ADD_HIGHLIGHT_WEB = "AddHighlight.web";
        public static final String ADD_TO_GUIDES = "HighlightDetails.AddToGuides";
        public static final String ALERT_ADD_HIGHLIGHT_FAILED_MESSAGE = "alert.addHighlightFailed.message";
        public static final String ALERT_ADD_HIGHLIGHT_SUCCESS_MESSAGE = "alert.addHighlightSuccess.message";
        public static final String ALERT_INVALID_CREDENTIALS_MESSAGE = "alert.invalidCredentials.message";
        public static final String ALERT_LOGIN_FAILED_MESSAGE = "alert.loginFailed.message";
        public static final String ALERT_REQUIRED_FIELDS_EMPTY2 = "Alert.RequiredFieldsEmpty2";
        public static final String ALERT_REQUIRED_FIELDS_EMPTY_EVENTS = "Alert.RequiredFieldsEmpty.Events";
        public static final String ALERT_REQUIRED_FIELD_SEMPTY = "Alert.RequiredFieldsEmpty";
        public static final String ALERT_SIGNUP_FAILED_MESSAGE = "alert.signupFailed.message";
        public static final String ALERT_UPDATE_HIGHLIGHT_SUCCESS_MESSAGE = "alert.updateHighlightSuccess.message";
        public static final String ALERT_USER_EMAIL_TAKEN_MESSAGE = "alert.user.emailTaken.message";
        public static final String ALERT_USER_FILL_ALL_FIELDS = "alert.user.fillAllFields";
        public static final String ALERT_USER_USERNAME_TAKEN_MESSAGE = "alert.user.usernameTaken.message";
        public static final String ALERT_VERIFICATION_MAIL_SENT_MESSAGE = "alert.verificationMailSent.message";
        public static final String ALER_INTERNET_UNAVAILABLE = "Aler.InternetUnavailable";
        public static final String APP_RATE_DIALOG_REMIND_ME_LATER = "AppRateDialog.RemindMeLater";
        public static final String AR_DISTANCE = "ar.distance";
        public static final String AUTHENTICATE_FACEBOOK_LOGIN = "Authenticate.FacebookLogin";
        public static final String AUTHENTICATE_MAIL_LOGIN = "Authenticate.MailLogin";
        public static final String AUTHENTICATE_TITLE_LABEL = "authenticate.titleLabel";
        public static final String AUTHENTICATE_TWITTER_LOGIN = "Authenticate.TwitterLogin";
        public static final String B2B_MERCHANT_PASSWORD_RESET_FAILED_TO_CHANGE_PASSWORD = "B2b.Merchant.PasswordReset.FailedToChangePassword";
        public static final String B2B_RESET_PASSWORD_NEW_NEW_PASSWORD = "B2b.ResetPasswordNew.NewPassword";
        public static final String B2B_SETTINGS_PROFILE_UPDATE_FAILED = "B2b.Settings.ProfileUpdateFailed";
        public static final String BUTTON_CITY_DETAILS = "button.cityDetails";
        public static final String BUTTON_FORGOT_PASSWORD = "button.forgotPassword";
        public static final String BUTTON_LOCATION = "button.location";
        public static final String BUTTON_LOGIN = "button.login";
        public static final String BUTTON_PRESENTATION_BY_INHABITANTS = "button.presentatonByInhabitants";
        public static final String BUTTON_SELECT_NEAREST_CITY = "button.selectNearestCity";
        public static final String BUTTON_SIGNUP = "button.signup";
        public static final String CHANGE_PASSWORD_REPEAT_NEW_PLACEHOLDER = "changepassword.repeatnewplaceholder";
        public static final String CITY_DETAILS = "cityDetails";
        public static final String CITY_DETAILS_SELECT_CITY = "cityDetails.slectCity";
        public static final String CITY_MANAGERS_FAVORITE_PLACES_TITLE = "CityManagers.FavoritePlaces.Title";
        public static final String CITY_MANAGERS_GOOD_TO_KNOW_TITLE = "CityManagers.GoodToKnow.Title";
        public static final String CITY_MANAGERS_MY_HOBBIES_TITLE = "CityManagers.MyHobbies.Title";
        public static final String CITY_MANAGERS_MY_SOUVENIRS_TITLE = "CityManagers.MySouvenirs.Title";
        public static final String CITY_MANAGERS_NO_MANAGERS = "CityManagers.NoManagers";
        public static final String CITY_MANAGERS_TITLE = "CityManagers.Title";
        public static final String CITY_MANAGERS_TOP_TEN_TITLE = "CityManagers.TopHighlights";
        public static final String CITY_MANAGER_PUBLIC_TRANSPORT_MAPS = "CityManager.PublicTransportMaps";
        public static final String COMMENTS = "comments";
        public static final String COMMENTS_POST_COMMENT = "Comments.PostComment";
        public static final String COMMENTS_POST_SECRET_TIP = "Comments.PostSecretTip";
        public static final String COMMENTS_SHOW_MORE = "Comments.ShowMore";
        public static final String COMMENT_HINT = "Comments.textField.placeholder";
        public static final String COMMON_ACTIVITY_INDICATOR_LOADING = "common.activityIndicator.loading";
        public static final String COMMON_DONE = "common.done";
        public static final String COMMON_INFO = "common.info";
        public static final String CONTACTS = "Settings.Invite.Contacts";
        public static final String CONTACTS_CONTACT_EMAIL_HEADER = "Contacts.ContactEmailHeader";
        public static final String CONTACTS_FB_LINK_IMAGE = "Contacts.FBLinkImage";
        public static final String COUPONS = "Favorite.Coupons";
        public static final String COUPONS_ACTIVATE_LOCATION = "coupons.activateLocation";
        public static final String COUPONS_FILTER_ALL = "CouponFilter.showAll";
        public static final String COUPONS_FILTER_UNUSED = "CouponFilter.showOnlyUnused";
        public static final String COUPONS_FILTER_USED = "CouponFilter.showOnlyUsed";
        public static final String COUPONS_FILTER_VISIBILITY = "CouponFilter.Visibility";
        public static final String COUPON_ACTIVATE_CONFIRM = "Coupon.ActivateConfirm";
        public static final String COUPON_ACTIVATE_FAIL_NO_COUPONS = "Coupon.ActivateFailNoCoupons";
        public static final String COUPON_ACTIVATE_FAIL_TITLE = "Coupon.ActivateFailTitle";
        public static final String COUPON_ACTIVATE_FAIL_USED = "Coupon.ActivateFailUsed";
        public static final String COUPON_DISCLAIMER = "Coupon.Disclaimer";
        public static final String COUPON_DISCLAIMER_MAX = "Coupon.DisclaimerMax";
        public static final String COUPON_NEW_AVAILABLE = "Coupon.NewAvailable";
        public static final String COUPON_UNFAVORITE = "Coupon.Unfavorite";
        public static final String DEFINE_PROFILE = "Profile.DefinePerson";
        public static final String DIALOG_BUY_PREMIUM_TEXT = "dialog.buy.premium.text";
        public static final String DIALOG_BUY_PREMIUM_TITLE = "dialog.buy.premium.title";
        public static final String DIARY_ADD_NEW = "diary.addNew";
        public static final String DIARY_ENTRY_ADD_NEW = "diaryEntry.addNew";
        public static final String DIARY_ENTRY_DETAILS_DATE = "diaryEntry.details.date";
        public static final String DIARY_ENTRY_DETAILS_PLACE = "diaryEntry.details.place";
        public static final String DIARY_ENTRY_EDIT_NEW = "diaryEntry.edit.new";
        public static final String DIARY_ENTRY_EDIT_VALIDATION_ERROR = "diaryEntry.edit.validationError";
        public static final String DIARY_ENTRY_MOOD = "diaryEntry.mood";
        public static final String DIARY_ENTRY_MOOD_HAPPY = "diaryEntry.mood.happy";
        public static final String DIARY_ENTRY_MOOD_LOVE = "diaryEntry.mood.love";
        public static final String DIARY_ENTRY_MOOD_NEUTRAL = "diaryEntry.mood.neutral";
        public static final String DIARY_ENTRY_MOOD_SAD = "diaryEntry.mood.sad";
        public static final String DIARY_ENTRY_MOOD_SURPRISED = "diaryEntry.mood.surprised";
        public static final String DIARY_ENTRY_NAME = "diaryEntry.name";
        public static final String DIARY_ENTRY_NOT_SAVED_ALERT = "diaryEntry.notSavedAlert";
        public static final String DIARY_ENTRY_NOT_SAVED_ALERT_CANCEL = "diaryEntry.notSavedAlert.cancel";
        public static final String DIARY_ENTRY_NOT_SAVED_ALERT_SAVE = "diaryEntry.notSavedAlert.save";
        public static final String DIARY_ENTRY_NO_DATA = "diaryEntry.noData";
        public static final String DIARY_ENTRY_PHOTOS = "diaryEntry.photos";
        public static final String DIARY_ENTRY_SHARE_TEXT = "diaryEntry.share.text";
        public static final String DIARY_ENTRY_TEXT = "diaryEntry.text";
        public static final String DIARY_ENTRY_WEATHER = "diaryEntry.weather";
        public static final String DIARY_ENTRY_WEATHER_CLOUDY = "diaryEntry.weather.cloudy";
        public static final String DIARY_ENTRY_WEATHER_RAINY = "diaryEntry.weather.rainy";
        public static final String DIARY_ENTRY_WEATHER_SUNNY = "diaryEntry.weather.sunny";
        public static final String DIARY_NEW_VALIDATION_ERROR = "diary.new.validationError";
        public static final String DIARY_NO_DATA = "diary.noData";
        public static final String DIARY_SHARE_TEXT = "diary.share.text";
        public static final String DIARY_TITLE = "diary.title";
        public static final String DISTANCE_FROM_HERE = "distanceFromHere";
        public static final String EMAIL = "email";
        public static final String EMAIL_BODY = "Contacts.ContactEmailBody";
        public static final String EMAIL_LOGIN_ALREADY_TEXT = "emailLogin.alreadyText";
        public static final String EMAIL_LOGIN_ALREADY_TITLE = "emailLogin.alreadyTitle";
        public static final String EMAIL_LOGIN_NEW_TEXT = "emailLogin.newText";
        public static final String EMAIL_LOGIN_NEW_TITLE = "emailLogin.newTitle";
        public static final String EMAIL_LOGIN_TITLE = "emailLogin.title";
        public static final String EVENT_END = "EventEnd";
        public static final String EVENT_START = "EventStart";
        public static final String FACEBOOK = "Settings.Invite.Facebook";
        public static final String FACEBOOK_MESSAGE = "Contacts.FBLinkDescription";
        public static final String FAVORITES_GROUP_UNASSIGNED = "FavoritesGroup.Unassigned";
        public static final String FAVORITES_HIGHLIGHT_GROUP_CELL_VAT = "Favorites.HighlightGroupCell.VAT";
        public static final String FAVORITES_MY_FAVORITE_HIGHLIGHTS_NO_DATA = "Favorites.MyFavoriteHighlights.NoData";
        public static final String FAVORITES_NO_HIGHLIGHTS_ALERT_MESSAGE = "Favorites.NoHighlightsAlert.Message";
        public static final String FAVORITES_NO_HIGHLIGHT_SALERT_TITLE = "Favorites.NoHighlightsAlert.Title";
        public static final String FB_CAPTION = "Contacts.FBLinkCaption";
        public static final String FB_LINK = "Contacts.FBLink";
        /**
         * FEMALE and MALE hold the same strings as GenderProfileOptions.FEMALE and MALE, and
         * UNSPECIFIED matches too, so a stored gender value is also a usable translation key.
         */
        public static final String FEMALE = "female";
        public static final String FILTER_END_DATE = "Filter.EndDate";
        public static final String FILTER_MORE_FROM_CITY_MANAGER = "Filter.More.FromCityManager";
        public static final String FILTER_MORE_TOP_HIGHLIGHTS = "Filter.More.TopHighlights";
        public static final String FILTER_SECTION_EVENTS = "Filter.Section.Events";
        public static final String FILTER_SECTION_HIGHLIGHTS = "Filter.Section.Highlights";
        public static final String FIND_AND_INVITE = "Settings.FindInvite";
        public static final String FIND_HIGHLIGHTS = "findHighlights";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_CHOOSE_COUPONS = "FindHighlights.multiplePois.chooseCoupons ";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_CHOOSE_HIGHLIGHTS = "FindHighlights.multiplePois.chooseHighlights";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_COUPONS_MESSAGE = "FindHighlights.multiplePois.coupons.message";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_COUPONS_TITLE = "FindHighlights.multiplePois.coupons.title";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_LOCATIONS_MESSAGE = "FindHighlights.multiplePois.locations.message";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_LOCATIONS_TITLE = "FindHighlights.multiplePois.locations.title";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_MESSAGE = "FindHighlights.multiplePois.message";
        public static final String FIND_HIGHLIGHTS_MULTIPLE_POIS_TITLE = "FindHighlights.multiplePois.title";
        public static final String GAME_CHOOSE_DIFFICULTY = "game.choosedifficulty";
        public static final String GAME_DIFFICULTY_FIRST_VISITOR = "game.difficulty.firstvisitor";
        public static final String GAME_DIFFICULTY_LOCAL = "game.difficulty.local";
        public static final String GAME_DIFFICULTY_NEAR_LOCAL = "game.difficulty.nearlocal";
        public static final String GAME_GAME_STARTS = "game.gamestarts";
        public static final String GAME_GAME_UNAVAILABLE = "game.gameunavailable";
        public static final String GAME_OFFLINE_DOWNLOAD = "game.offlinedownload";
        public static final String GAME_OK = "game.ok";
        public static final String GAME_PLAY_AGAIN = "game.playagain";
        public static final String GAME_SHARE_TEXT_FORMAT = "game.share.textformat";
        public static final String GAME_SHARE_TITLE = "game.share.title";
        public static final String GAME_SHARE_URL_IOS = "game.share.url.ios";
        public static final String GAME_SPONSORED_BY = "game.sponsoredby";
        public static final String GAME_START_GAME = "game.start.game";
        public static final String GAME_TUTORIAL_TEXT = "game.tutorial.text";
        public static final String GAME_TUTORIAL_TITLE = "game.tutorial.title";
        public static final String GAME_YOUR_SCORE = "game.yourscore";
        public static final String GENDER = "gender";
        public static final String GENERAL_LOCATIONS = "General.Locations";
        public static final String IMAGE_PICKER_ACTION_SHEET_FROM_HIGHLIGHT = "ImagePicker.ActionSheet.FromHighlight";
        public static final String INFOTEXT_CITYMANAGERS = "infoText.CityManagers";
        public static final String INFOTEXT_COUPONS = "infoText.Coupons";
        public static final String INFOTEXT_DIARIES = "infoText.Diaries";
        public static final String INFOTEXT_POSTCARDS = "infoText.Postcards";
        public static final String INFOTEXT_TOURS = "infoText.Tours";
        public static final String INFO_TEXT_FAVORITES = "infoText.Favorites";
        public static final String INHABITANTS_PRESENTATION_NEW_PLACEHOLDER = "inhabitantsPresentation.new.placeholder";
        public static final String INHABITANTS_PRESENTATION_TEXT_TOO_SHORT = "inhabitantsPresentation.textTooShort";
        public static final String INHABITANTS_PRESENTATION_UPLOAD_FAIL_MESSAGE = "inhabitantsPresentation.upload.fail.message";
        public static final String INHABITANTS_PRESENTATION_UPLOAD_SUCCESS_MESSAGE = "inhabitantsPresentation.upload.success.message";
        public static final String INVITE_FRIENDS = "Settings.InviteFriends";
        public static final String LOGIN_SKIP = "login.skip";
        public static final String LOG_OUT = "Settings.LogOut";
        public static final String MAIL_INVITE = "Contacts.ContactEmailHeader";
        public static final String MALE = "male";
        public static final String MEET_AND_DISCUSS = "meetAndDiscuss";
        public static final String MENU_BLOG = "Menu.Blog";
        public static final String MENU_CHOOSE_CITY = "Menu.ChooseCity";
        public static final String MENU_CITY_MANAGERS = "Menu.CityManagers";
        public static final String MENU_CITY_MANAGER_NOT_AVAILABLE = "Menu.CityManager.NotAvailable";
        public static final String MENU_COUPONS = "Menu.Coupons";
        public static final String MENU_DIARY = "Menu.Diary";
        public static final String MENU_FAVORITES = "Menu.Favorites";
        public static final String MENU_FIND_EVENTS = "Menu.Events";
        public static final String MENU_FIND_HIGHLIGHTS = "Menu.FindHighlights";
        public static final String MENU_GAME = "Menu.Game";
        public static final String MENU_HEADER_TITLE_MENU = "Menu.HeaderTitle.Menu";
        public static final String MENU_MEET_AND_DISCUSS = "Menu.MeetAndDiscuss";
        public static final String MENU_MY_POSTCARDS = "Menu.MyPostcards";
        public static final String MENU_MY_TOURS = "Menu.MyTours";
        public static final String MENU_PRESENT_MY_HIGHLIGHT = "Menu.PresentMyHighlight";
        public static final String MENU_PROFILE = "Menu.Profile";
        public static final String MENU_SEARCH_IN = "Menu.SearchIn";
        public static final String MENU_SETTINGS = "Menu.Settings";
        public static final String MOBILE_PICTURES_CONNECTION_NEEDED = "Mobile.Pictures.ConnectionNeeded";
        public static final String MY_POSTCARDS_ADDRESS_LABEL = "MyPostcards.Address.Label";
        public static final String MY_POSTCARDS_ERROR_NO_FRONT_SIDE_IMAGES = "MyPostcards.Error.NoFrontsideImages";
        public static final String MY_POSTCARDS_IMAGE_DIMENSIONS_INVALID = "MyPostcards.ImageDimensionsInvalid";
        public static final String MY_POSTCARDS_IMAGE_DIMENSIONS_INVALID_NO = "MyPostcards.ImageDimensionsInvalid.No";
        public static final String MY_POSTCARDS_IMAGE_DIMENSIONS_INVALID_YES = "MyPostcards.ImageDimensionsInvalid.Yes";
        public static final String MY_POSTCARDS_LAYOUT_COLUMNS_TITLE = "MyPostcards.Layout.ColumnsTitle";
        public static final String MY_POSTCARDS_LAYOUT_MOSAIC_TITLE = "MyPostcards.Layout.MosaicTitle";
        public static final String MY_POSTCARDS_LAYOUT_SINGLE_TITLE = "MyPostcards.Layout.SingleTitle";
        public static final String MY_POSTCARDS_LIST_NO_POSTCARDS = "MyPostcards.List.NoPostcards";
        public static final String MY_POSTCARDS_MOOD = "MyPostcards.Mood";
        public static final String MY_POSTCARDS_MOOD_LABEL = "MyPostcards.Mood.Label";
        public static final String MY_POSTCARDS_MOOD_PLACEHOLDER = "MyPostcards.Mood.Placeholder";
        public static final String MY_POSTCARDS_NEW_POSTCARDS = "MyPostcards.NewPostcards";
        public static final String MY_POSTCARDS_PAYMENT_PAYPAL_DISCLAMIER = "MyPostcards.Payment.PayPalDisclamier";
        public static final String MY_POSTCARDS_PDF_PREVIEW = "MyPostcards.Pdf.Preview";
        public static final String MY_POSTCARDS_SAVE_BUTTON = "MyPostcards.SaveButton";
        public static final String MY_POSTCARDS_SAVE_SUCCESS = "MyPostcards.Save.Success";
        public static final String MY_POSTCARDS_SEND_EMAIL = "MyPostcards.Send.Email";
        public static final String MY_POSTCARDS_TITLE = "MyPostcards.Title";
        public static final String MY_POSTCARDS_UPDATE_SUCCESS = "MyPostcards.Update.Success";
        public static final String MY_POSTCARDS_WEATHER_LABEL = "MyPostcards.Weather.Label";
        public static final String MY_TOURS = "tours.myTours";
        public static final String MY_TOURS_CREATE_NEW = "MyTours.CreateNew";
        public static final String NEAREST_CITY = "nearestCity";
        public static final String NTH_INPUT_TOOLBAR_DONE = "NTHInputToolbar.Done";
        public static final String OK = "ok";
        public static final String OTHER = "other";
        public static final String PASSWORD = "password";
        public static final String PASSWORD_PLACEHOLDER = "password.passwordPlaceholder";
        public static final String PASSWORD_REPEAT = "password.repeat";
        public static final String PERSPECTIVE_AR_TITLE = "Perspective.AR.Title";
        public static final String PERSPECTIVE_LIST_TITLE = "Perspective.List.Title";
        public static final String PERSPECTIVE_MAP_TITLE = "Perspective.Map.Title";
        public static final String PHOTO_PICKER_ACTION_SHEET_CHOOS_FROM_LIBRARY = "PhotoPicker.ActionSheet.ChoosFromLibrary";
        public static final String PHOTO_PICKER_ACTION_SHEET_TAKE_PHOTO = "PhotoPicker.ActionSheet.TakePhoto";
        public static final String PHOTO_PICKER_ACTION_SHEET_TITLE = "PhotoPicker.ActionSheet.Title";
        public static final String POSTCARDS_DETAILS_EMAIL_PLACEHOLDER = "postcards.details.emailplaceholder";
        public static final String POSTCARDS_DETAILS_PAYMENT_OPTIONS_ACTION_SHEET_PAYPAL = "postcards.details.paymentOptionsActionSheet.paypal";
        public static final String POSTCARDS_DETAILS_PAYMENT_OPTIONS_ACTION_SHEET_SMS = "postcards.details.paymentOptionsActionSheet.sms";
        public static final String POSTCARDS_DETAILS_PAYMENT_OPTIONS_ACTION_SHEET_TITLE = "postcards.details.paymentOptionsActionSheet.title";
        public static final String POSTCARDS_DETAILS_SEND_ONEMAIL_VALIDATION_ERROR_MESSAGE = "postcards.details.sendOnEmail.validationError.message";
        public static final String POSTCARDS_DETAILS_SEND_ONE_MAIL_SUCCESS_MESSAGE = "postcards.details.sendOnEmail.success.message";
        public static final String POSTCARDS_DETAILS_SEND_ON_MAIL_PREVIEW_SEND = "postcards.details.sendOnMail.preview.send";
        public static final String POSTCARDS_DETAILS_SEND_TO_POST_OFFICE_PREVIEW_SEND = "postcards.details.sendToPostOffice.preview.send";
        public static final String POSTCARDS_DETAILS_SMS_PAYMENT_ALERT_COUNTRY_FAIL_MESSAGE = "postcards.details.smsPaymentAlert.countryFail.message";
        public static final String POSTCARDS_DETAILS_SMS_PAYMENT_ALERT_DESCRIPTION = "postcards.details.smsPaymentAlert.description";
        public static final String POSTCARDS_DETAILS_SMS_PAYMENT_ALERT_FAIL_MESSAGE = "postcards.details.smsPaymentAlert.fail.message";
        public static final String POSTCARDS_DETAILS_UPLOAD_POSTCARD_ALERT_FAIL_MESSAGE = "postcards.details.uploadPostcardAlert.fail.message";
        public static final String POSTCARDS_NEW_ADDRESS = "postcards.new.address";
        public static final String POSTCARDS_NEW_ADDRESS_SECTION_HEADER = "postcards.new.address.sectionHeader";
        public static final String POSTCARDS_NEW_CITY = "postcards.new.city";
        public static final String POSTCARDS_NEW_COMPANY_OR_NAME_ERROR = "Postcards.New.CompanyOrNameError";
        public static final String POSTCARDS_NEW_COUNTRY = "postcards.new.country";
        public static final String POSTCARDS_NEW_FIRSTNAME = "postcards.new.firstName";
        public static final String POSTCARDS_NEW_LASTNAME = "postcards.new.lastName";
        public static final String POSTCARDS_NEW_MOOD = "postcards.new.mood";
        public static final String POSTCARDS_NEW_NAME = "postcards.new.name";
        public static final String POSTCARDS_NEW_ORIGIN_CITY = "postcards.new.originCity";
        public static final String POSTCARDS_NEW_ORIGIN_COUNTRY = "postcards.new.originCountry";
        public static final String POSTCARDS_NEW_ORIGIN_SECTION = "postcards.new.originSection";
        public static final String POSTCARDS_NEW_PAYMENT_TEXT = "postcards.new.paymentText";
        public static final String POSTCARDS_NEW_SEND_VIA_EMAIL = "postcards.new.sendViaEmail";
        public static final String POSTCARDS_NEW_SEND_VIA_POST_OFFICE = "postcards.new.sendViaPostOffice";
        public static final String POSTCARDS_NEW_STREET = "postcards.new.street";
        public static final String POSTCARDS_NEW_TEXT = "postcards.new.text";
        public static final String POSTCARDS_NEW_WEATHER = "postcards.new.weather";
        public static final String POSTCARDS_NEW_ZIP = "postcards.new.zip";
        public static final String POSTCARDS_TITLE = "postcards.title";
        public static final String PRESENT_HIGHLIGHT_CONTACTS_ERRORS = "PresentHighlight.Contacts.Errors";
        public static final String PRESENT_HIGHLIGHT_LABEL_CATEGORY = "PresentHighlight.LabelCategory";
        public static final String PRESENT_HIGHLIGHT_PUBLIC_TRANSPORT_LABEL = "PresentHighlight.PublicTransport.Label";
        public static final String PRESENT_HIGHLIGHT_PUBLIC_TRANSPORT_LINE = "PresentHighlight.PublicTransport.Line";
        public static final String PRESENT_HIGHLIGHT_PUBLIC_TRANSPORT_STATION = "PresentHighlight.PublicTransport.Station";
        public static final String PRIVACY = "privacy";
        public static final String PROFILES = "Profile.Title";
        public static final String PROFILE_CHANGE_PASSWORD = "Profile.ChangePassword";
        public static final String PROFILE_CHANGE_PASSWORD_LABEL_OLD_PASSWORD = "Profile.ChangePassword.LabelOldPassword";
        public static final String REPORT_HIGHLIGHT = "Highlights.Details.ReportHighlight";
        public static final String REPORT_HIGHLIGHT_PLACEHOLDER = "reportHighlight.placeholder";
        public static final String REPORT_HIGHLIGHT_REPORT = "reportHighlight.report";
        public static final String RESTORE_POURCHASES = "Settings.RestorePurchases";
        public static final String SEND = "send";
        public static final String SENT_MY_HIGHLIGHT = "sentMyHighlights";
        public static final String SETTINGS = "Settings.Title";
        public static final String SETTINGS_ACCOUNT = "Settings.Account";
        public static final String SETTINGS_BUY_PREMIUM = "settings.button.buy.premium";
        public static final String SETTINGS_CANCEL_DATA_DOWNLOAD = "Settings.CancelDataDownload";
        public static final String SETTINGS_CLEAR_CACHE = "Settings.ClearCache";
        public static final String SETTINGS_INVITE_FACEBOOK = "Settings.Invite.Facebook";
        public static final String SETTINGS_INVITE_TWITTER = "Settings.Invite.Twitter";
        public static final String SETTINGS_LANGUAGE = "Settings.Language";
        public static final String SETTINGS_LANGUAGE_ALERT = "Settings.Language.Alert";
        public static final String SETTINGS_LAST_DOWNLOAD = "Settings.LastDownload";
        public static final String SETTINGS_LOGIN = "Settings.LogIn";
        public static final String SETTINGS_PN_FAIL_MESSAGE = "Settings.PNFailMessage";
        public static final String SETTINGS_PN_SUCCESS_MESSAGE = "Settings.PNSuccessMessage";
        public static final String SETTINGS_PURCHASES = "Settings.Purchases";
        public static final String SETTINGS_SETTINGS_LAST_DOWNLOAD_UNDEFINED = "Settings.LastDownloadUndefined";
        public static final String SETTINGS_SHARING_DESCRIPTION = "settings.sharing.description";
        public static final String SETTINGS_SYNC = "settings.sync";
        public static final String SETTINGS_SYNC_DOWNLOAD_SUCCESS_ALERT_MESSAGE = "settings.sync.download.success.alert.message";
        public static final String SETTINGS_TUTORIAL = "Settings.Tutorial";
        public static final String SETTINGS_UPDATE_DATA = "Settings.UpdateData";
        public static final String SETTINGS_UPDATE_DATA_CANCEL_ALERT = "Settings.UpdateData.CancelAlert";
        public static final String SHARE_ERROR_FACEBOOK = "Share.ErrorFacebook";
        public static final String SHARE_ERROR_MAIL = "Share.ErrorMail";
        public static final String SHARE_ERROR_TWITTER = "Share.ErrorTwitter";
        public static final String SHARE_MAIL_LOGO_TEXT = "share.mail.logoText";
        public static final String SHARE_SETTINGS = "Settings.ShareSettings";
        public static final String SHARING_FAIL_ALERT_MESSAGE = "sharing.failAlert.message";
        public static final String SHARING_FAIL_ALERT_TITLE = "sharing.failAlert.title";
        public static final String SHARING_SUCCESS_ALERT_MESSAGE = "sharing.successAlert.message";
        public static final String SHARING_SUCCESS_ALERT_TITLE = "sharing.successAlert.title";
        public static final String SIGNUP_AVATAR_PICTURE = "signup.avatarPicture";
        public static final String SIGNUP_TITLE = "signup.title";
        public static final String SIGNUP_VALIDATION_ERROR_MAIL = "signUp.validationError.mail";
        public static final String SIGNUP_VALIDATION_ERROR_NICKNAME = "signUp.validationError.nickname";
        public static final String SIGNUP_VALIDATION_ERROR_OLDPASS = "signUp.validationError.oldPass";
        public static final String SIGNUP_VALIDATION_ERROR_PASSWORD = "signUp.validationError.password";
        public static final String SIGNUP_VALIDATION_ERROR_PASSWORD_MISSMATCH = "signUp.validationError.passwordMissmatch";
        public static final String SUGGESTED = "Highlights.Details.VisitingHoursSuggested";
        public static final String SUITABLE_FOR = "Highlights.Details.SuitableFor";
        public static final String SUMMER = "Highlights.Details.VisitingHoursSummer";
        public static final String TERMS_AND_CONDITIONS = "termsAndConditions";
        public static final String TIPS_HINT = "SecretTips.textField.placeholder";
        public static final String TOURS_ADD_TOUR_HELP = "tours.addTourHelp";
        public static final String TOURS_DONE = "tours.done";
        public static final String TOURS_EDIT = "tours.edit";
        public static final String TOURS_LIST_ERROR_FETCHING_TOURS = "Tours.List.errorFetchingTours";
        public static final String TOURS_NO_HIGLIGHTS_ALERT_TEXT = "tours.noHiglightsAlertText";
        public static final String TOUR_DETAILS_CURRENT_POSITION_NOT_FOUND_ALERT_TEXT = "tourDetails.currentPositionNotFoundAlertText";
        public static final String TOUR_DETAILS_END_POSITION = "tourDetails.endPosition";
        public static final String TOUR_DETAILS_MAP_ACTIVITY_INDICATOR_TEXT = "tourDetails.mapActivityIndicatorText";
        public static final String TOUR_DETAILS_START_POSITION = "tourDetails.startPosition";
        public static final String TOUR_DETAILS_START_POSITION_NOT_FOUND_ALERT_TEXT = "tourDetails.startPositionNotFoundAlertText";
        public static final String TOUR_DETAILS_START_POSITION_NO_NETWORK_ALERT_TEXT = "tourDetails.startPositionNoNetworkAlertText";
        public static final String TOUR_DETAILS_TYPE_IN_END_ADDRESS = "Tours.Details.TypeInEndAddress";
        public static final String TOUR_DETAILS_UNABLE_TO_FETCH_ROUTE_POINTS = "tourDetails.unableToFetchRoutePoints";
        public static final String TOUR_DETAILS_USE_ACTUAL_POSITION = "tourDetails.useActualPosition";
        public static final String TRAVELING_TITLE = "traveling.title";
        public static final String TRAVELLING = "travelling";
        public static final String TRAVELLING_COUNTRY = "travelling.country";
        public static final String TRAVELLING_FEMALE = "Travelling.Female";
        public static final String TRAVELLING_GROUPS = "Travelling.Groups";
        public static final String TRAVELLING_MALE = "Travelling.Male";
        public static final String TRAVELLING_OTHERS = "Travelling.Others";
        public static final String TRAVELLING_SINGLE = "Travelling.Single";
        public static final String TRAVELLING_SMALL_CHILDREN = "Travelling.SmallChildren";
        public static final String TRAVELLING_TEENAGERS = "Travelling.Teenagers";
        public static final String TUTORIAL_DONE = "Tutorial.Done";
        public static final String TUTORIAL_DONT_SHOW_AGAIN = "Tutorial.DontShowAgain";
        public static final String TWITTER = "Settings.Invite.Twitter";
        public static final String TWITTER_MESSAGE = "Contacts.TwitterMessage";
        public static final String UNSPECIFIED = "unspecified";
        public static final String UPDATE_HIGHLIGHT = "Highlights.Details.UpdateHighlight";
        public static final String UPDATE_HIGHLIGHT_DATA = "";
        public static final String USERNAME = "username";
        public static final String VISITING_HOURS = "Highlights.Details.WorkingHours";
        public static final String VISITING_HOURS_SUGGESTED = "VisitingHours.Suggested";
        public static final String VISITING_HOURS_SUMMER = "VisitingHours.Summer";
        public static final String VISITING_HOURS_WINTER = "VisitingHours.Winter";
        public static final String WINTER = "Highlights.Details.VisitingHoursWinter";
    }

    /**
     * [0-9]* allows zero digits, so "__c" matches as well as "_12_34_c". The pattern is
     * unanchored: Matcher.find locates the fragment inside a longer name such as
     * "photo_12_34_c.jpg", while String.matches requires the whole input to match and returns
     * false for that name.
     */
    public class Regex{
        public static final String DiaryPhotoUrl = "_[0-9]*_[0-9]*_c"; //Underscore, digits, underscore, digits, followed by "_c"
    }

    /**
     * Keys are ordinary strings, so equal text addresses the same entry in any Bundle or Intent:
     * HIGHLIGHT_ID here equals FragmentKeys.HIGHLIGHT_ID, and X_SESSION_ID equals the header name
     * HttpHeaderParamsKeys.X_SESSION_ID. Putting two different values under equal keys in one
     * Bundle keeps only the last.
     */
    public class ActivityKeys{
        public static final String GENDER = "gender";
        public static final String USER_ID = "user_id";
        public static final String TOUR = "tour";
        public static final String POSTCARD = "postcard";
        public static final String HIGHLIGHT_ID = "highlight.id";
        public static final String CITY_ID = "city_id";
        public static final String COMMENT_ID = "comment_id";
        public static final String SOUVENIR_HIGHLIGHT_REF_ID = "souvenir.highlight.ref.id";
        public static final String NAME = "name";
        public static final String TITLE = "title";
        public static final String IS_HIGHLIGHT_INAPROPRIATE_POST = "is.highlight.inapropriate.post";
        public static final String IS_TWITTER_POST = "is.twitter";
        public static final String ADDRESS = "cupon.address";
        public static final String PDF_SELECTED_PAGE = "pdf.selected.page";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        public static final String TAG_CURRENT_FRAGMENT = "ch.nth.cityhiglights.current_fragment";
        public static final String URL = "url";
        public static final String PROVIDER = "social.provider";
        public static final String PICTURE = "picture";
        public static final String EMAIL = "email";
        public static final String POSTCARD_PDF_COMMAND = "postcard.pdf.command";
        public static final String EDIT_TEXT_HINT = "edit.text.hint";
        public static final String CONTACT_USER = "contact.user";
        public static final String EMAIL_CONNECTION_AS_BACK_ACTIVITY = "email.connection.as.back.activity";
        public static final String CANCEL_ON_BACK_BUTTON = "cancel.on.back.button";
        public static final String HIGHLIGHTS = "highlights";
        public static final String CONTENT = "content";
        public static final String DISPLAY_SAVE_MENU_ITEM = "display.menu";
        public static final String MARKER_ID = "marker.id";
        public static final String SOUVENIR_GEOCODE_ADDRESS = "souvenir.geocode.address";
        public static final String LOGIN_TYPE = "login_type";
        public static final String VALIDATE_USER_LOGIN = "validate.user.login";
        public static final String VALIDATE_CITY_PRESENTATION = "validate.city.presentation";
        public static final String X_SESSION_ID = "X-sessionId";
    }

    /**
     * Argument keys in dotted, snake_case and upper-case styles; only the exact text matters, so
     * "pageSize" here equals ParameterKeys.PAGE_SIZE and would address the same Bundle entry.
     */
    public class FragmentKeys{
        public static final String URI = "uri";
        public static final String POSTCARD = "postcard";
        public static final String URL = "url";
        public static final String COMMENT = "comment";
        public static final String TOUR = "tour";
        public static final String POSTCARD_ID = "postcard.id";
        public static final String SELECTED_HIGHLIGHT = "selected.highlight";
        public static final String SELECTED_HIGHLIGHTS = "selected.highlights";
        /**
         * MAXIMUM_DATE, MINIMUM_DATE and MIN_DATE are three different strings, so a value put
         * under one is not visible when reading either of the others.
         */
        public static final String MAXIMUM_DATE = "maximum.date";
        public static final String MINIMUM_DATE = "minimum.date";
        public static final String MIN_DATE = "min_date";
        public static final String CITY_MANAGER_URI = "city.manager.uri";
        public static final String CITY_MANAGER_PHOTO = "city.manager.photo";
        public static final String HIGHLIGHT_ID = "highlight.id";
        public static final String DATE = "date";
        public static final String TYPE = "type";
        public static final String ZOOM_LOCATION = "zoom.location";
        public static final String IMAGE_ID = "image.id";
        public static final String IMAGE_VIEW_MODE = "image.view.mode";
        public static final String UPLOADED = "uploaded";
        public static final String TITTLE = "tittle";
        public static final String HIGHLIGHT_PHOTO = "highlight.photo";
        public static final String SELECTED_PHOTO = "selected.photo";
        public static final String HIGHLIGHT_ITEM = "highlight.item";
        public static final String HIGHLIGHT_ITEMS = "highlight.items";
        public static final String FROM_SERVER = "from.server";
        public static final String DIARY_ENTRY_ID = "diary.entry.id";
        public static final String DIARY_ENTRY = "diary.entry";
        public static final String DIARY_ID = "diary.id";
        public static final String DIARY = "diary";
        public static final String DIARY_PHOTO = "diary.photo";
        /**
         * CONTACTS and TWITTER are upper case, unlike the dotted lower-case keys around them;
         * Bundle keys are case-sensitive, so "contacts" would be a different key.
         */
        public static final String CONTACTS = "CONTACTS";
        public static final String TWITTER = "TWITTER";
        public static final String VALUES_LIST = "values.list";
        public static final String PAGE_SIZE = "pageSize";
        public static final String PARAMETER_LIST = "parameter.list";
        public static final String SELECTED_TAB_OPTION_INDEX = "selected.tab.option.index";
        public static final String SELECTED_FILTER_OPTION_INDEX = "selected.filter.option.index";
        public static final String SELECTED_CITY_ID = "selected.city.id";
        public static final String SELECTED_COUPON_ID = "selected.coupon.id";
        public static final String SELECTED_COUPON_FILTER = "selected.coupon.filter.index";
        public static final String OLD_DATES_ENABLED = "old.dates.enabled";
        /**
         * The selected date and the minimum date are each split into year, month and day keys;
         * rebuilding either date needs all three of its keys read together.
         */
        public static final String SELECTED_YEAR = "selected.year";
        public static final String SELECTED_MONTH = "selected.month";
        public static final String SELECTED_DAY = "selected.day";
        public static final String SELECTED_MIN_YEAR = "selected.min.year";
        public static final String SELECTED_MIN_MONTH = "selected.min.month";
        public static final String SELECTED_MIN_DAY = "selected.min.day";
        public static final String ADD_FROM_HIGHLIGHT_OPTION = "add.from.highlight";
        public static final String GROUP_FAVORITES_FREE = "group.favorites.free";
        public static final String GROUP_FAVORITES_PRICE = "group.favorites.price";
        public static final String GROUP_FAVORITES_PURCHASED = "group.favorites.purchased";
        public static final String SELECTED_LONGITUDE = "selected.longitude";
        public static final String SELECTED_LATITUDE = "selected.latitude";
        public static final String SELLECT_TOUR_MODE = "sellect.tour.mode";
        public static final String SELECTED_MENU_ITEM = "menu.item.id";
        public static final String RELEVANT_TIME = "relevant.time";
        public static final String COUPON = "coupon";
        public static final String BACKSTACK_REMOVE = "backstack.remove";
        public static final String DISPLAY_VISIBILITY_OPTIONS = "display.visibility.options";
        public static final String ENABLE_DISPLAY_HIGHLIGHT_PICTURES = "enable.display.highlight.pictures";
        public static final String PICTURES_ARRAY = "pictures.array";
        public static final String SELECTED_SCREEN = "selected.screen";
    }

    /**
     * Entry names in settings data, mostly camelCase words or names ending in Url, with some
     * dotted names such as image.upload and password.change and a few with hyphens or capitals;
     * each must match its entry character for character.
     */
    public class SettingsKeys{
        public static final String TOC = "toc";
        public static final String PRIVACY = "privacy";
        public static final String IMAGE_UPLOAD = "image.upload";
        public static final String PUSH_REGISTER = "push.register";
        public static final String PUSH_UNREGISTER = "push.unregister";
        public static final String LOGIN_URL = "loginUrl";
        public static final String CITY = "city";
        public static final String USER_LOCATIONS_GET_URL = "userLocationsGetUrl";
        public static final String USER_LOCATIONS_UPDATE_URL = "userLocationsUpdateUrl";
        public static final String USER_LOCATIONS_DELETE_URL = "userLocationsDeleteUrl";
        public static final String GET_POSTCARDS_URL = "getPostcardsUrl";
        public static final String POSTCARDS_UPDATE_URL = "postcardsUpdateUrl";
        public static final String POSTCARDS_DELETE_URL = "postcardsDeleteUrl";
        public static final String TOURS_GET = "toursGet";
        public static final String TOURS_UPDATE = "toursUpdate";
        public static final String TOURS_DELETE = "toursDelete";
        public static final String SMS_PAYMENT_URL = "smsPaymentUrl";
        public static final String POSTCARDS_SEND_ONE_MAIL = "postcardsSendOnEmail";
        public static final String POSTCARD_PAYPAL_URL = "postcardPaypalUrl";
        public static final String DIARIES_GET_URL = "diaryGetUrl";
        public static final String DIARIES_UPDATE_URL = "diaryUpdateUrl";
        public static final String DIARY_ENTRY_GET_URL = "diaryEntryGetUrl";
        public static final String DIARY_ENTRY_UPDATE_URL = "diaryEntryUpdateUrl";
        public static final String DIARY_SHARE_URL = "diaryShareUrl";
        public static final String MEET_AND_DISCUSS_URL = "meetAndDiscussUrl";
        public static final String CITY_MANAGERS = "cityManagers";
        public static final String SECRET_TIPS = "secretTips";
        public static final String SECRET_TIPS_UPDATE = "secretTipsUpdate";
        public static final String COMMENT_UPDATE = "commentUpdate";
        public static final String COMMENTS = "comments";
        public static final String COUPON_UPDATE = "couponUpdate";
        public static final String REGISTER_WITH_SERVER = "registerWithServer";
        public static final String COUNTRY = "country";
        public static final String HIGHLIGHT_CATEGORIES = "highlightCategories";
        public static final String DOWNLOAD_APP_TABLE = "downloadAppTable";
        public static final String SHOW_BLOG = "showBlog";
        public static final String COUPONS = "coupons";
        public static final String SIGNUP_URL = "signupUrl";
        public static final String USER_UPDATE = "userUpdate";
        public static final String USER_PASSWORD_UPDATE = "userPasswordUpdate";
        public static final String INHABITANTS_PRESENTATION_URL = "inhabitantsPresentationUrl";
        public static final String INVITE_HTML = "inviteHTML";
        public static final String ABOUT = "about";
        public static final String FB_SHARE_APP_IMAGE = "fbShareAppImage";
        public static final String FB_SHARE_APP_URL = "fbShareAppUrl";
        public static final String TRANSLATIONS = "translations";
        public static final String WEBSTAMPS = "webstamps";
        public static final String CITY_INFO_HTML = "cityInfoHTML";
        public static final String HIGHLIGHTS = "highlights";
        public static final String BLOG_URL = "blogUrl";
        public static final String BOOKING_AID = "bookingAid";
        public static final String BOOKING_URL = "bookingUrl";
        public static final String SHARE_HIGHLIGHT_HTML = "shareHighlightHTML";
        public static final String COUPONS_PRODUCT_ID = "couponsProductID";
        public static final String MY_TOUR_PRODUCT_ID = "myTourProductID";
        public static final String PASSWORD_CHANGE = "password.change";
        public static final String PASSWORD_RESET = "password.reset";
        public static final String PURCHASE_VERIFIER_URL = "purchaseVerifierURL";
        public static final String MK_STORE_KIT = "MKStoreKit";
        public static final String OVERRIDES = "Overrides";
        public static final String DEFAULT_SESSION = "defaultSession";
        public static final String NON_CONSUMABLES = "Non-Consumables";
        public static final String COUPON_VARS_URL = "couponVarsUrl";
        public static final String MAIL_VERIFICATION_RESEND_URL = "mailVerificationResendUrl";
        public static final String COUPON_ACTIVATE = "couponActivate";
        public static final String COUPON_SHARE_URL = "couponShareUrl";
        public static final String FAVORITES_GROUP = "favoritesGroups";
        /**
         * The five FAVORITES_GROUP sub-keys after FAVORITES_GROUP hold bare words such as "delete"
         * and "get" rather than full names; any lookup with them finds an entry only where those
         * bare words are the names used.
         */
        public static final String FAVORITES_GROUP_DELETE = "delete";
        public static final String FAVORITES_GROUP_FREE = "free";
        public static final String FAVORITES_GROUP_GET = "get";
        public static final String FAVORITES_GROUP_STORE = "store";
        public static final String FAVORITES_GROUP_UPDATE = "update";
        public static final String GOOGLE_ANALYTICS = "googleAnalytics";
        public static final String HIGHLIGHTS_UPDATE2_URL = "highlightsUpdate2Url";
        public static final String HIGHLIGHT_SHARE_URL = "highlightShareUrl";
        public static final String HIGHLIGHT_UPDATE = "highlightUpdate";
        public static final String HIGHLIGHT_VARS_URL = "highlightVarsUrl";
        public static final String TRAVELLING_TYPES = "travellingTypes";
    }

    /**
     * Plain int codes with compile-time values, so they can serve as switch case labels; numbering
     * starts at 0 and no option takes the value 1.
     */
    public class DataServiceDownloadOptions{
        public static final int COUNTRIES = 0;
        public static final int ALL_BY_CITIES = 2;
        public static final int HIGHLIGHTS_BY_CITY = 3;
        public static final int COUPONS_BY_CITY = 4;
        public static final int TOURS_BY_CITY = 5;
        public static final int COMMENTS_BY_HIGHLIGHTS = 6;
        public static final int POSTCARDS_BY_CITY = 7;
        public static final int SEND_HIGHLIGHT_COMMENT = 8;
        public static final int TIPS_BY_HIGHLIGHTS = 9;
        public static final int DIARIES_BY_CITY = 10;
        public static final int ALL_HIGHLIGHT_TIPS_COMMENTS_BY_CITY = 11;
        public static final int CITY_MANAGERS = 12;
        public static final int FAVORITE_LOCATIONS = 13;
        public static final int TRY_SYNCHRONIZE_WITH_SERVER = 14;
        public static final int FAVORITE_GROUPS = 14;
        public static final int HIGHLIGHTS_WITHOUT_INFO = 15;
    }

    /**
     * The single key COMMAND is a plain lowercase word; any code storing a
     * DataServiceDownloadOptions value under it and any code reading it back must use this same
     * constant.
     */
    public class DataServiceKeys{
        public static final String COMMAND = "command";
    }

    /**
     * Float ratios grouped by postcard layout name, written either as decimals or as float
     * divisions; each nested class only groups constants and holds no state.
     */
    public class NewPostcardRatios {
        /**
         * Column_1 is exactly half of Column_0, since 0.7070707 × 2 = 1.4141414, so changing one
         * without the other breaks that two-to-one relation.
         */
        public class Mosaic {
            public static final float Layout = 1.4302846f;
            public static final float Column_0 = 1.4141414f;
            public static final float Column_1 = 0.7070707f;
            /**
             * 140 / 146f is float division because one operand is a float, giving about 0.9589041;
             * written as 140 / 146 it would be integer division and give 0.
             */
            public static final float Column_2 = 140 / 146f;
            public static final float Left = 0.3295711f;
        }

        public class Single {
            /**
             * 10 / 7f is about 1.4285715, and Layout and Column hold the same value in this group.
             */
            public static final float Layout = 10 / 7f;
            public static final float Column = 10 / 7f;
        }

        public class Columns {
            public static final float Layout = 1.409f;
            /**
             * 1 / 3f is about 0.33333334; the f suffix is what keeps this from being the integer
             * division 1 / 3, which is 0.
             */
            public static final float Column = 1 / 3f;
            public static final float Calculated_Ratio = 2.16f;
        }
    }

    public class GenderProfileOptions{
        public static final String MALE = "male";
        public static final String FEMALE = "female";
        public static final String UNSPECIFIED = "unspecified";
    }

    /**
     * Written in hex, but 0x1 to 0x7 are simply 1 to 7; the code comes back unchanged with the
     * result, which is how a caller tells which request a result answers.
     */
    public class RequestCodes{
        public static final int REQUEST_CODE_GALLERY      = 0x1;
        public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
        public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
        public static final int REQUEST_CODE_PICK_CONTACT   = 0x4;
        /**
         * Android hands the code given to requestPermissions back in onRequestPermissionsResult
         * and expects it to be zero or more, which 5, 6 and 7 are.
         */
        public static final int REQUEST_READ_STORAGE_PERMISSIONS   = 0x5;
        public static final int REQUEST_LOCATION_PERMISSIONS   = 0x6;
        public static final int REQUEST_USE_CAMERA_PERMISSION = 0x7;
    }

    /**
     * Event names are readable phrases with spaces and mixed case rather than dotted keys; they
     * are passed as they stand, so changing a phrase changes the name under which the event is
     * recorded.
     */
    public class GoogleAnalyticsEvents{
        public static final String FACEBOOK_SHARE = "Facebook share";
        public static final String TWITTER_SHARE = "Twitter share";
        public static final String EMAIL_SHARE = "Email share";
        public static final String SEND_POSTCARD = "Send postcard";
        public static final String CHANGE_CITY = "Change city";
    }

    /**
     * Page names in the same readable form; ADD_UPDATE_HIGHLIGHT and the two NEW_EDIT names each
     * cover two actions under one name, so those actions share a single entry.
     */
    public class GoogleAnalyticsPages{
        public static final String HOME = "Home";
        public static final String FIND_HIGHLIGHTS = "Find Highlights";
        public static final String CITY_MANAGERS = "City managers";
        public static final String GAME = "Game";
        public static final String POSTCARDS = "Postcards";
        public static final String DIARIES = "Diaries";
        public static final String FAVORITES = "Favorites";
        public static final String SETTINGS = "Settings";
        public static final String PROFILE = "Profile";
        public static final String FORUM = "Forum";
        public static final String INFO = "Info";
        public static final String HIGHLIGHT_MAP = "Highlight map";
        public static final String CITY_DETAILS = "City details";
        public static final String TIPS = "Tips";
        public static final String COMMENTS = "Comments";
        public static final String HIGHLIGHT_DETAILS = "Highlight details";
        public static final String ADD_UPDATE_HIGHLIGHT = "Add/Update Highlight";
        public static final String CITY_MANAGER_DETAILS = "City manager details";
        public static final String COUPONS = "Coupons";
        public static final String NEW_EDIT_DIARY_ENTRY = "New/Edit diary entry";
        public static final String DIARY_ENTRIES = "Diary entries";
        public static final String TOURS = "Tours";
        public static final String POSTCARD_DETAILS = "Postcard details";
        public static final String COUPON_DETAILS = "Coupon details";
        public static final String ADD_TOUR = "Add tour";
        public static final String DIARY_ENTRY_DETAILS = "Diary entry details";
        public static final String TOUR_DETAILS = "Tour details";
        public static final String INHABITANTS_PRESENTATION = "Inhabitants presentation";
        public static final String COUPON_MAP = "Coupon map";
        public static final String NEW_EDIT_POSTCARD = "New/Edit postcard";
    }
}

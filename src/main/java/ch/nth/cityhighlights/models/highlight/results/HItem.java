/*
 * Represents one city highlight in three forms: an object filled from XML by the Simple framework,
 * a row read from the app's content provider, and ContentValues written back to it. The cursor
 * constructor and getContentValues mirror each other: each column the item writes has a branch in
 * the constructor that reads it by name. Lists are stored as comma-separated text, dates as
 * "yyyy-MM-dd HH:mm:ss", and flags either as 1/0 or as "true"/"false". Static helpers build URIs,
 * run content-resolver queries, turn each row into an HItem and optionally attach photos loaded
 * through HPhoto. Other static helpers update single columns of a highlight found by its highlight
 * id, while per-user state such as the favorite flag and user rate lives in the HFavorite held by
 * each item.
 */
package ch.nth.cityhighlights.models.highlight.results;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.favorites.HFavorite;
import ch.nth.cityhighlights.models.highlight.rate.HighlightRateResult;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the Simple XML parser skip elements that have no matching field; only
 * annotated fields are filled from XML, so the plain title, description and other unannotated
 * fields keep their defaults after parsing.
 */
@Root(name = "highlights", strict = false)
public class HItem implements Serializable, DatabaseContract.HighlightEntry {

    /**
     * A fixed serialVersionUID keeps Java serialization of HItem stable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -1485818147811134L;

    /**
     * Extra column appended by getQualifiedColumnsForList(true); it is qualified with the
     * highlight_photos table rather than highlights.
     */
    private static final String[] PROJECTION_HIGHLIGHT_IMAGE = new String[] {
            "photo_thumb_url"
    };

    /**
     * Unqualified highlights columns for list queries; getQualifiedColumnsForList prefixes each
     * with "highlights.". All 34 names here have a branch in the cursor constructor, so a column
     * added here is only read if a matching branch is added there.
     */
    public static final String[] PROJECTION_HIGHLIGHT_DETAILS = {"id", "highlight_id", "title", "description", "phone", "email",
            "address", "web", "lat", "lon", "read_only",
            "category_ref_id", "subcategory_ref_id", "city_ref_id", "event_start_time", "event_end_time", "travelling_types", "item_rate",
            "number_of_rates", "top_highlight", "inappropriate", "is_fav", "rate", "avg_rate", "comment_count", "secret_tip_count", "report_highlight", "should_update",
            "time_relevant", "transport_line", "transport_station", "booking_id", "price_level", "seasons"
    };

    public static final String HIGHLIGHT_LIST_GOUP = "(highlights.id)";

    public static Uri getContentUri (Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/highlights");
    }

    /**
     * Appends the highlight id as one path segment, e.g. .../highlights/<highlightId>;
     * genericHighlightValuesSetter updates through this URI with no selection, so the path segment
     * alone identifies the row.
     */
    public static Uri getContentUriForHighlightId (Context context, String highlightId) {
        return getContentUri(context).buildUpon().appendPath(highlightId).build();
    }

    public static Uri getContentUriByCityId(Context context, int cityId) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context)).buildUpon()
                .appendPath("city_highlights")
                .appendPath(String.valueOf(cityId))
                .build();
    }

    /**
     * Builds the list projection: every detail column as highlights.<name>, plus the thumbnail
     * column as highlight_photos.photo_thumb_url when withImages is true. With images the array
     * has 34 + 1 = 35 entries; e.g. "title" becomes "highlights.title". The prefixes keep names
     * unambiguous if a query involves both tables.
     */
    public static String[] getQualifiedColumnsForList (boolean withImages) {

        String[] projectionHItem = PROJECTION_HIGHLIGHT_DETAILS;
        String[] projectionHighlightImages = PROJECTION_HIGHLIGHT_IMAGE;

        int arraySizeHighlight = projectionHItem.length + (withImages ? projectionHighlightImages.length : 0);

        String[] qualifiedColumnsHItem = new String[arraySizeHighlight];

        for (int i = 0 ; i < projectionHItem.length ; i++) {
            qualifiedColumnsHItem[i] = addTablePrefix(projectionHItem[i]);
        }

        if (withImages) {
            for (int i = 0 ; i < projectionHighlightImages.length ; i++) {
                // Image columns fill the slots after the detail columns, starting at offset
                // projectionHItem.length (34), so the thumbnail always comes last.
                qualifiedColumnsHItem[i + projectionHItem.length] = "highlight_photos." + projectionHighlightImages[i];
            }
        }

        return qualifiedColumnsHItem;
    }

    /**
     * Local row id from the _id column; getContentValues always writes it, so an item never read
     * from a cursor writes 0.
     */
    private long itemId;

    /**
     * Read from an XML attribute rather than an element; getHighlightById(int) matches this value
     * against the id column.
     */
    @Attribute(name = "id", required = false)
    private int id;

    /**
     * String key used by the update helpers and the photo lookups, separate from the numeric id.
     */
    @Element(name = "highlightId", required = false)
    private String highlightId;

    /**
     * No XML mapping; filled only from the title column or setTitle. getContentValues writes the
     * locale-resolved title instead of this field.
     */
    private String title;

    private String description;

    @Element(name = "phone", required = false)
    private String phone;

    @Element(name = "email", required = false)
    private String email;

    @Element(name = "address", required = false)
    private String address;

    @Element(name = "web", required = false)
    private String web;

    /**
     * Stored in the lat and lon columns; the cursor constructor reads them with getFloat, so
     * values that pass through the database keep only float precision.
     */
    @Element(name = "lat", required = false)
    private double latitude;

    @Element(name = "lon", required = false)
    private double longitude;

    /**
     * Stored as integer 1/0; read back as true only for exactly 1.
     */
    @Element(name = "read_only", required = false)
    private boolean readOnly;

    @Element(name = "categoryRefId", required = false)
    private int categoryRefId;

    /**
     * Stays -1 when the XML has no subcategoryRefId element or the cursor has no such column.
     */
    @Element(name = "subcategoryRefId", required = false)
    private int subcategoryRefId = -1;

    @Element(name = "cityRefId", required = false)
    private int cityRefId;

    /**
     * Not stored in the highlights row; helpers that load photos replace this list with rows
     * fetched through HPhoto.
     */
    @ElementList(name = "photos", required = false)
    private List<HPhoto> photos = new ArrayList<HPhoto>();

    /**
     * Persisted as comma-separated text: [3, 7] is stored as "3, 7" and parsed back into [3, 7].
     */
    @ElementList(entry = "travellingTypeRefId", name = "travellingTypes", required = false)
    private List<Integer> travellingTypes = new ArrayList<Integer>();

    /**
     * Stored in the item_rate column; the rate column belongs to the HFavorite in highlightInfo.
     */
    @Element(name = "rate", required = false)
    private float rate;

    /**
     * Stored as the text "true" or "false", which is exactly what getTopTen compares against.
     */
    @Element(name = "topHighlight", required = false)
    private boolean topHighlight;

    @Element(name = "numberOfRates", required = false)
    private int numberOfRates;

    /**
     * Not mapped from XML and not written by getContentValues; only the setter fills it, as with
     * secretTipDateCreated and coupon.
     */
    private String secretTipBody;

    private String secretTipDateCreated;

    @Element(name = "transportLine", required = false)
    private String transportLine;

    @Element(name = "transportStation", required = false)
    private String transportStation;

    @Element(name = "bookingId", required = false)
    private String bookingId;

    private Coupon coupon;

    /**
     * Per-language descriptions from XML; getDescriptionByCurrentLocale picks one of these six
     * when the description column is written.
     */
    @Element(name = "description_en", required = false)
    private String descriptionEn;

    @Element(name = "description_de", required = false)
    private String descriptionDe;

    @Element(name = "description_fr", required = false)
    private String descriptionFr;

    @Element(name = "description_it", required = false)
    private String descriptionIt;

    @Element(name = "description_es", required = false)
    private String descriptionEs;

    @Element(name = "description_ru", required = false)
    private String descriptionRu;

    /**
     * Per-language titles from XML; getTitleByCurrentLocale picks one when the title column is
     * written.
     */
    @Element(name = "title_en", required = false)
    private String titleEn;

    @Element(name = "title_de", required = false)
    private String titleDe;

    @Element(name = "title_fr", required = false)
    private String titleFr;

    @Element(name = "title_it", required = false)
    private String titleIt;

    @Element(name = "title_es", required = false)
    private String titleEs;

    @Element(name = "title_ru", required = false)
    private String titleRu;

    /**
     * Stored as "true"/"false" text and read back case-insensitively.
     */
    @Element(name = "timeRelevant", required = false)
    private boolean timeRelevant;

    @Element(name = "priceLevel", required = false)
    private String priceLevel;

    /**
     * Stored in the database as "yyyy-MM-dd HH:mm:ss" text, or as an empty string when null.
     */
    @Element(name = "eventStartTime", required = false)
    private Date eventStartTime;

    @Element(name = "eventEndTime", required = false)
    private Date eventEndTime;

    /**
     * Unlike travellingTypes this list has no initializer and stays null when absent;
     * getContentValues then stores null in the seasons column.
     */
    @ElementList(entry = "season", name = "seasons", required = false)
    private List<String> season;

    /**
     * Used by the XML parser and by callers that fill the item through setters.
     */
    public HItem() {
    }

    /**
     * Fills the item from the columns present in the current cursor row.
     */
    public HItem(Cursor cursor) {
        // Reads only the row the cursor currently points at, so the caller must position it first.
        // The formatter uses the same pattern and locale as getContentValues, so stored dates
        // parse back exactly.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // A null cursor or one without columns leaves every field at its default, e.g.
        // subcategoryRefId -1 and an empty thumbnail string.
        if (cursor != null && cursor.getColumnCount() > 0) {
            int columnCount = cursor.getColumnCount();
            // Dispatch is by column name, so projection order does not matter and unknown columns
            // are ignored; if a name appears twice, the later column wins.
            for (int i = 0 ; i < columnCount ; i++) {
                String columnName = cursor.getColumnName(i);

                if (columnName.equals("_id")) {
                    // _id is read as an int and widened to long.
                    setItemId(cursor.getInt(i));
                } else if (columnName.equals("id")) {
                    setId(cursor.getInt(i));
                } else if (columnName.equals("highlight_id")) {
                    setHighlightId(cursor.getString(i));
                } else if (columnName.equals("title")) {
                    setTitle(cursor.getString(i));
                } else if (columnName.equals("description")) {
                    setDescription(cursor.getString(i));
                } else if (columnName.equals("phone")) {
                    setPhone(cursor.getString(i));
                } else if (columnName.equals("email")) {
                    setEmail(cursor.getString(i));
                } else if (columnName.equals("address")) {
                    setAddress(cursor.getString(i));
                } else if (columnName.equals("web")) {
                    setWeb(cursor.getString(i));
                } else if (columnName.equals("lat")) {
                    // Latitude and longitude are read as float and widened to double.
                    setLatitude(cursor.getFloat(i));
                } else if (columnName.equals("lon")) {
                    setLongitude(cursor.getFloat(i));
                } else if (columnName.equals("read_only")) {
                    setReadOnly(cursor.getInt(i) == 1);
                } else if (columnName.equals("category_ref_id")) {
                    setCategoryRefId(cursor.getInt(i));
                } else if (columnName.equals("subcategory_ref_id")) {
                    setSubcategoryRefId(cursor.getInt(i));
                } else if (columnName.equals("city_ref_id")) {
                    setCityRefId(cursor.getInt(i));
                } else if (columnName.equals("transport_line")) {
                    setTransportLine(cursor.getString(i));
                } else if (columnName.equals("transport_station")) {
                    setTransportStation(cursor.getString(i));
                } else if (columnName.equals("booking_id")) {
                    setBookingId(cursor.getString(i));
                } else if (columnName.equals("travelling_types")) {
                    //Stored as a comma separated list of ids
                    if (!TextUtils.isEmpty(cursor.getString(i))) {
                        // Reached only for non-empty text; an empty or null column skips the block
                        // and leaves travellingTypes as its initial empty list rather than null.
                        List<Integer> travellingTypeList = new ArrayList<Integer>();
                        String travellingTypesStr = cursor.getString(i).trim();
                        if (!TextUtils.isEmpty(travellingTypesStr)) {
                            String[] parts = travellingTypesStr.split(",");
                            for (String part : parts) {
                                // Each part is trimmed before parsing, so "3, 7" gives [3, 7]; a
                                // non-numeric part throws NumberFormatException, which is not
                                // caught here and ends construction.
                                travellingTypeList.add(Integer.valueOf(part.trim()));
                            }
                        }
                        setTravellingTypes(travellingTypeList);
                    }
                } else if (columnName.equals("event_start_time")) {
                    // Empty text, which getContentValues writes for a null date, is skipped so the
                    // field stays null; text that does not match the pattern is logged and also
                    // leaves it null.
                    try {
                        if (!TextUtils.isEmpty(cursor.getString(i))) {
                            Utils.doLog("EVENT_START_TIME : " + cursor.getString(i));
                            setEventStartTime(dateFormatter.parse(cursor.getString(i)));
                        }
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                } else if (columnName.equals("event_end_time")) {
                    try {
                        if (!TextUtils.isEmpty(cursor.getString(i))) {
                            setEventEndTime(dateFormatter.parse(cursor.getString(i)));
                        }
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                } else if (columnName.equals("item_rate")) {
                    // item_rate fills the item's own rate; the separate rate column below goes to
                    // highlightInfo.
                    setRate(cursor.getFloat(i));
                } else if (columnName.equals("number_of_rates")) {
                    setNumberOfRates(cursor.getInt(i));
                } else if (columnName.equals("inappropriate")) {
                    // These columns fill the HFavorite in highlightInfo, which is created at field
                    // initialization, so it is present here.
                    getHighlightInfo().setInappropriate(cursor.getInt(i));
                } else if (columnName.equals("is_fav")) {
                    getHighlightInfo().setIsFav(cursor.getInt(i));
                } else if (columnName.equals("rate")) {
                    getHighlightInfo().setRate(cursor.getFloat(i));
                } else if (columnName.equals("avg_rate")) {
                    getHighlightInfo().setAvgRate(cursor.getFloat(i));
                } else if (columnName.equals("comment_count")) {
                    getHighlightInfo().setCommentCount(cursor.getInt(i));
                } else if (columnName.equals("secret_tip_count")) {
                    getHighlightInfo().setSecretTipCount(cursor.getInt(i));
                } else if (columnName.equals("should_update")) {
                    // should_update counts as true only for integer 1.
                    getHighlightInfo().setMustUpdate(cursor.getInt(i) == 1);
                } else if (columnName.equals("photo_thumb_url")) {
                    // Present when the list projection was built with images, as the
                    // highlight_photos thumbnail column.
                    setPhotoThumbnail(cursor.getString(i));
                } else if (columnName.equals("report_highlight")) {
                    getHighlightInfo().setReportHighlight(cursor.getString(i));
                } else if (columnName.equals("time_relevant")) {
                    // Compares against the "true"/"false" strings that getContentValues writes;
                    // any other value, including null, gives false.
                    setTimeRelevant("true".equalsIgnoreCase(cursor.getString(i)));
                } else if (columnName.equals("price_level")) {
                    setPriceLevel(cursor.getString(i));
                } else if (columnName.equals("top_highlight")) {
                    setTopHighlight("true".equalsIgnoreCase(cursor.getString(i)));
                } else if (columnName.equals("seasons") && !TextUtils.isEmpty(cursor.getString(i))) {
                    //Stored as a comma separated list
                    List<String> seasonList = new ArrayList<String>();
                    // An empty seasons column fails the branch condition, so season stays null;
                    // otherwise "spring, summer" becomes [spring, summer].
                    String seasonsStr = cursor.getString(i).trim();
                    if (!TextUtils.isEmpty(seasonsStr)) {
                        String[] parts = seasonsStr.split(",");
                        for (String part : parts) {
                            seasonList.add(part.trim());
                        }
                    }
                    setSeason(seasonList);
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHighlightId() {
        return highlightId;
    }

    public void setHighlightId(String highlightId) {
        this.highlightId = highlightId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getCategoryRefId() {
        return categoryRefId;
    }

    public void setCategoryRefId(int categoryRefId) {
        this.categoryRefId = categoryRefId;
    }

    public int getSubcategoryRefId() {
        return subcategoryRefId;
    }

    public void setSubcategoryRefId(int subcategoryRefId) {
        this.subcategoryRefId = subcategoryRefId;
    }

    public int getCityRefId() {
        return cityRefId;
    }

    public void setCityRefId(int cityRefId) {
        this.cityRefId = cityRefId;
    }

    public List<HPhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(List<HPhoto> photos) {
        this.photos = photos;
    }

    public List<Integer> getTravellingTypes() {
        return travellingTypes;
    }

    public void setTravellingTypes(List<Integer> travellingTypes) {
        this.travellingTypes = travellingTypes;
    }

    public LatLng getLocation () {
        // Builds a new LatLng on each call from the current coordinates; getLatLng does the same.
        return new LatLng(latitude, longitude);
    }

    /**
     * Starts as an empty string, so getPhotoThumbnail returns "" rather than null until something
     * sets it.
     */
    private String mPhotoThumbnail = new String();

    public String getSecretTipBody() {
        return secretTipBody;
    }

    public void setSecretTipBody(String secretTipBody) {
        this.secretTipBody = secretTipBody;
    }

    public String getSecretTipDateCreated() {
        return secretTipDateCreated;
    }

    public void setSecretTipDateCreated(String secretTipDateCreated) {
        this.secretTipDateCreated = secretTipDateCreated;
    }

    public Date getEventStartTime() {
        return eventStartTime;
    }

    public void setEventStartTime(Date eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Per-user state read from the is_fav, rate, avg_rate, count and report columns;
     * getContentValues merges its own content values into the row.
     */
    private HFavorite highlightInfo = new HFavorite();

    public HFavorite getHighlightInfo() {
        return highlightInfo;
    }

    public void setHighlightInfo(HFavorite highlightInfo) {
        this.highlightInfo = highlightInfo;
    }

    public Date getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(Date eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public String getPhotoThumbnail() {
        return mPhotoThumbnail;
    }

    public void setPhotoThumbnail(String mPhotoThumbnail) {
        this.mPhotoThumbnail = mPhotoThumbnail;
    }

    public int getNumberOfRates() {
        return numberOfRates;
    }

    public void setNumberOfRates(int numberOfRates) {
        this.numberOfRates = numberOfRates;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Picks the title for the string from Utils.getCurrentLocaleStr, compared case-insensitively
     * with the Localizations constants; any other locale uses English. If the chosen title is null
     * or empty, it falls back to the first non-empty of en, de, fr, es, ru. For example, locale IT
     * with titleIt empty and titleEn "Old Town" returns "Old Town". If all are empty, the chosen
     * value, possibly null, is returned.
     */
    private String getTitleByCurrentLocale(Context context) {

        String title = null;
        String currentLocale = Utils.getCurrentLocaleStr(context);
        if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            title = titleDe;
        } else if(currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            title = titleFr;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            title = titleIt;
        }
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
            title = titleEs;
        }
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
            title = titleRu;
        } else {
            title = titleEn;
        }

        if(TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(titleEn)) return titleEn;
            if (!TextUtils.isEmpty(titleDe)) return titleDe;
            if (!TextUtils.isEmpty(titleFr)) return titleFr;
            if (!TextUtils.isEmpty(titleEs)) return titleEs;
            if (!TextUtils.isEmpty(titleRu)) return titleRu;
        }

        return title;
    }

    /**
     * Same locale selection and fallback order as getTitleByCurrentLocale, applied to the
     * description fields.
     */
    private String getDescriptionByCurrentLocale(Context context) {

        String description = null;
        String currentLocale = Utils.getCurrentLocaleStr(context);
        if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            description = descriptionDe;
        } else if(currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            description = descriptionFr;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            description = descriptionIt;
        }
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
            description = descriptionEs;
        }
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
            description = descriptionRu;
        } else {
            description = descriptionEn;
        }

        if(TextUtils.isEmpty(description)) {
            if (!TextUtils.isEmpty(descriptionEn)) return descriptionEn;
            if (!TextUtils.isEmpty(descriptionDe)) return descriptionDe;
            if (!TextUtils.isEmpty(descriptionFr)) return descriptionFr;
            if (!TextUtils.isEmpty(descriptionEs)) return descriptionEs;
            if (!TextUtils.isEmpty(descriptionRu)) return descriptionRu;
        }

        return description;
    }

    public boolean getTimeRelevant() {
        return timeRelevant;
    }

    public void setTimeRelevant(boolean timeRelevant) {
        this.timeRelevant = timeRelevant;
    }

    public String getTransportStation() {
        return transportStation;
    }

    public void setTransportStation(String transportStation) {
        this.transportStation = transportStation;
    }

    public String getTransportLine() {
        return transportLine;
    }

    public void setTransportLine(String transportLine) {
        this.transportLine = transportLine;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(String price_level) {
        this.priceLevel = price_level;
    }

    public List<String> getSeason() {
        return season;
    }

    public void setSeason(List<String> season) {
        this.season = season;
    }

    public boolean isTopHighlight() {
        return topHighlight;
    }

    public void setTopHighlight(boolean topHighlight) {
        this.topHighlight = topHighlight;
    }

    /**
     * -1 until set; it is neither read from a cursor nor written by getContentValues.
     */
    private long gamePoints = -1;

    public long getGamePoints() {
        return gamePoints;
    }

    public void setGamePoints(long gamePoints) {
        this.gamePoints = gamePoints;
    }

    /**
     * Builds the full row for the highlights table. Title and description are the texts resolved
     * for the current locale, so a row written under one locale holds that language. HFavorite's
     * values are merged with putAll, which replaces any key already present, and the puts after it
     * replace any of its keys they share.
     */
    public ContentValues getContentValues(Context context) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ContentValues cv = new ContentValues();

        // _id is always included, 0 for an item never loaded from a cursor.
        cv.put("_id", getItemId());
        cv.put("id", getId());
        cv.put("highlight_id", getHighlightId());
        cv.put("title", getTitleByCurrentLocale(context));
        cv.put("description", getDescriptionByCurrentLocale(context));
        cv.put("phone", getPhone());
        cv.put("email", getEmail());
        cv.put("address", getAddress());
        cv.put("web", getWeb());
        cv.put("lat", getLatitude());
        cv.put("lon", getLongitude());
        cv.put("read_only", isReadOnly() ? 1 : 0);
        cv.put("category_ref_id", getCategoryRefId());
        cv.put("subcategory_ref_id", getSubcategoryRefId());
        cv.put("city_ref_id", getCityRefId());
        cv.put("transport_line", getTransportLine());
        cv.put("transport_station", getTransportStation());
        cv.put("booking_id", getBookingId());
        // Flags are stored in two styles, read_only as 1/0 and top_highlight and time_relevant as
        // "true"/"false"; the cursor constructor reads each style back accordingly.
        cv.put("top_highlight", String.valueOf(isTopHighlight()));
        try {
            // A null date is stored as an empty string, which the cursor constructor skips.
            cv.put("event_start_time", getEventStartTime() != null ? dateFormatter.format(getEventStartTime()) : "");
            cv.put("event_end_time", getEventEndTime() != null ? dateFormatter.format(getEventEndTime()) : "");
        } catch (Exception e) {Utils.doLogException(e);}

        //Rate
        cv.put("item_rate", getRate());
        cv.put("number_of_rates", getNumberOfRates());

        //Travelling Types
        String travelling_types = getTravellingTypes().toString();
        // List.toString gives "[3, 7]"; cutting the first and last character leaves "3, 7", and an
        // empty list gives "". getTravellingTypes must not be null here, because it is called
        // without a check.
        travelling_types = travelling_types.substring(1, travelling_types.length() - 1);
        cv.put("travelling_types", travelling_types);

        //Highlight Info
        cv.putAll(getHighlightInfo().getContentValues());

        //Photo Thumbnail
        cv.put("photo_thumb_url", getPhotoThumbnail());

        //Time Relevant
        cv.put("time_relevant", String.valueOf(getTimeRelevant()));

        //Price Level
        cv.put("price_level", getPriceLevel());

        //Seasons
        String seasons = null;
        // Same bracket stripping as travelling types; a null season list stores null instead of
        // text.
        if (getSeason() != null) {
            seasons = getSeason().toString();
            seasons = seasons.substring(1, seasons.length() - 1);
        }
        cv.put("seasons", seasons);

        return cv;
    }

    /**
     * Loads every row at uri with the given projection and attaches photos to each item, which
     * costs one extra photo query per row.
     */
    public static List<HItem> getAllWithImages(Context context, Uri uri, String... columns) {
        return getGenericList(context, uri, null, null, true, columns);
    }

    /**
     * Same as getAllWithImages without the per-row photo queries; items keep their initial empty
     * photo list.
     */
    public static List<HItem> getAll(Context context, Uri uri, String... columns) {
        return getGenericList(context, uri, null, null, false, columns);
    }

    public static List<HItem> getTopTen(Context context, Uri uri, String... columns) {
        // Matches the "true" text that getContentValues writes for top_highlight; the number of
        // rows is not limited here.
        return getGenericList(context, uri, "top_highlight = ?", new String[]{"true"}, false, columns);
    }

    public static List<HItem> getTop10(Context context, Uri uri, String... columns) {
        Cursor cursor = null;
        List<HItem> list = new ArrayList<HItem>();

        // The city comes from the selected.city.id preference, and the query uses the
        // city_highlights URI with the image projection.
        int cityId = PreferenceHelper.instance(context).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

        try {
            // "LIMIT 10" is appended to the sort-order text after "highlights.avg_rate DESC", so
            // at most ten rows with the highest average rate come back.
            cursor = context.getContentResolver().query(getContentUriByCityId(context, cityId), getQualifiedColumnsForList(true), null, null, "highlights.avg_rate DESC LIMIT 10");

            // Each row becomes an HItem whose photos come from a second query keyed by its
            // highlight id; any exception is logged and the items built so far are returned.
            if (cursor.moveToFirst()) {

                do {
                    HItem hItem = new HItem(cursor);

                    List<HPhoto> photos = HPhoto.get(context, HPhoto.getPhotosWithHighlightIdUri(context, hItem.getHighlightId()), HPhoto.PROJECTION_HIGHLIGHT_PHOTOS);
                    hItem.setPhotos(photos);

                    list.add(hItem);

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

    public static List<HItem> getAllFavorites (Context context, boolean isFav, Uri uri, String... columns) {
        // isFav true selects rows whose is_fav is "1", false those with "0".
        return getGenericList(context, uri, "is_fav = ?", new String[] {isFav ? "1" : "0"}, false, columns);
    }

    /**
     * Shared query loop for the list helpers. It is synchronized on the HItem class, so concurrent
     * calls run one at a time. A null cursor or an empty result yields an empty list. An exception
     * mid-loop, such as from a malformed travelling_types value, is logged and the rows read
     * before it are returned. The cursor is closed in finally.
     */
    private synchronized static List<HItem> getGenericList(Context context, Uri uri, String selection, String[] selectionArgs, boolean withImages, String... columns) {

        Cursor cursor = null;
        List<HItem> list = new ArrayList<HItem>();

        try {
            // No sort order is passed, so rows come in whatever order the provider returns.
            cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    HItem hItem = new HItem(cursor);

                    if (withImages) {
                        List<HPhoto> photos = HPhoto.get(context, HPhoto.getPhotosWithHighlightIdUri(context, hItem.getHighlightId()), HPhoto.PROJECTION_HIGHLIGHT_PHOTOS);
                        hItem.setPhotos(photos);
                    }

                    list.add(hItem);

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

    public static List<HItem> getAllByTitle(Context context, String title, Uri uri, String... columns) {
        // The title is wrapped in % wildcards, e.g. "park" becomes "%park%", which matches the
        // text anywhere in the lowercased title column.
        return getGenericList(context, uri, "LOWER(title) LIKE ?", new String[]{"%" + title + "%"}, false, columns);
    }

    public static List<HItem> getEventsOnly(Context context, Uri uri, String... columns) {
        // Selects rows whose category_ref_id equals the fixed value 17.
        return getGenericList(context, uri, "category_ref_id = ?", new String[] {"17"}, false, columns);
    }

    /**
     * Reads only the first row at uri and returns null when there is none or the query fails.
     * Photos come from HPhoto.getAll, whereas the list helpers use HPhoto.get.
     */
    public static HItem get(Context context, Uri uri, String... columns) {
        HItem hItem = null;

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);

            if (cursor.moveToFirst()) {
                hItem = new HItem(cursor);

                List<HPhoto> photos = HPhoto.getAll(context, HPhoto.getPhotosWithHighlightIdUri(context, hItem.getHighlightId()), HPhoto.PROJECTION_HIGHLIGHT_PHOTOS);
                hItem.setPhotos(photos);

            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();

        }
        return hItem;
    }

    /**
     * Get Highlight Item by Highlight ID
     * @return null if no Highlight with given ID was found or HItem otherwise
     */
    public static HItem getHighlightById(Context context, int id, String... columns) {
        // Looks up by the numeric id column. When photos exist, the thumbnail is set from the
        // first photo's thumb URL, replacing any photo_thumb_url read from the row.
        HItem highlight = null;
        Cursor cursor = null;

        String selection = "id= ?";
        String[] selectionArgs = new String[] {String.valueOf(id)};

        try {
            cursor = context.getContentResolver().query(getContentUri(context), columns, selection, selectionArgs, null);

            if (cursor.moveToFirst()) {

                highlight = new HItem(cursor);
                List<HPhoto> photos = HPhoto.getAll(context, HPhoto.getPhotosWithHighlightIdUri(context, highlight.getHighlightId()), HPhoto.PROJECTION_HIGHLIGHT_PHOTOS);
                highlight.setPhotos(photos);
                if (photos.size() > 0) {
                    highlight.setPhotoThumbnail(photos.get(0).getPhotoThumbUrl());
                }
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return highlight;
    }

    /**
     * Get Highlight Item by Highlight HID
     * @return null or HItem
     */
    public static HItem getHighlightById(Context context, String highlightId, String... columns) {
        // Looks up by the highlight_id column, but loads no photos; the thumbnail comes from the
        // row only if the projection includes it.
        HItem highlight = null;
        Cursor cursor = null;

        String selection = "highlight_id= ?";
        String[] selectionArgs = new String[] {String.valueOf(highlightId)};

        try {
            cursor = context.getContentResolver().query(getContentUri(context), columns, selection, selectionArgs, null);

            if (cursor.moveToFirst()) {
                highlight = new HItem(cursor);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return highlight;
    }

    /**
     * Writes the user's favorite flag and rate and sets should_update to "1", which makes the
     * highlight appear in getAllByUpdate.
     */
    public static boolean setHighlightRatingFavoriteStatus(Context context, String highlightId, boolean isFav, int rate) {

        ContentValues cv = new ContentValues();
        cv.put("is_fav", isFav ? "1" : "0");
        cv.put("should_update", "1");
        cv.put("rate", rate);

        return genericHighlightValuesSetter(context, highlightId, cv);
    }

    /**
     * Writes the rate from the result to both avg_rate and item_rate, so getTop10's ordering and
     * the item's own rate agree after the call.
     */
    public static boolean setHighlightRatingNumRating(Context context, String highlightId, HighlightRateResult highlightRateResult) {

        ContentValues cv = new ContentValues();
        cv.put("avg_rate", highlightRateResult.getRate());
        cv.put("item_rate", highlightRateResult.getRate());
        cv.put("number_of_rates", highlightRateResult.getNumberOfRates());

        return genericHighlightValuesSetter(context, highlightId, cv);
    }

    public static boolean setHighlightTipsCount (Context context, String highlightId, int tipsCount) {
        ContentValues cv = new ContentValues();
        cv.put("secret_tip_count", tipsCount);
        return genericHighlightValuesSetter(context, highlightId, cv);
    }

    public static boolean setHighlightCommentCount (Context context, String highlightId, int commentCount) {
        ContentValues cv = new ContentValues();
        cv.put("comment_count", commentCount);
        return genericHighlightValuesSetter(context, highlightId, cv);
    }

    /**
     * Sets or clears the flag that getAllByUpdate selects on.
     */
    public static boolean setShouldUpdateStatus(Context context, String highlightId, boolean shouldUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("should_update", shouldUpdate ? "1" : "0");
        return genericHighlightValuesSetter(context, highlightId, cv);
    }

    /**
     * Marks the highlight inappropriate and stores the reason text in report_highlight.
     */
    public static boolean setHighlightReportInappropriate (Context context, String highlightId, String reason) {
        ContentValues cv = new ContentValues();
        cv.put("inappropriate", "1");
        cv.put("report_highlight", reason);
        return genericHighlightValuesSetter(context, highlightId, cv);
    }

    /**
     * Updates through the highlight-id URI with no extra selection; returns true when at least one
     * row changed and false when none matched.
     */
    public static boolean genericHighlightValuesSetter(Context context, String highlightId, ContentValues contentValues) {
        Uri highlighIdUri = getContentUriForHighlightId(context, highlightId);
        int result = context.getContentResolver().update(highlighIdUri, contentValues, null, null);
        return result > 0;
    }

    /**
     * Builds the full value set and then removes the named keys; names that are absent are
     * ignored, e.g. passing "_id" drops the local row id from the values.
     */
    public ContentValues getContentValuesExcept(Context context, String... columns) {
        ContentValues cv = getContentValues(context);
        for (String column : columns) {
            cv.remove(column);
        }

        return cv;
    }

    /**
     * e.g. "should_update" becomes "highlights.should_update".
     */
    public static String addTablePrefix(String column) {
        return "highlights." + column;
    }

    public static List<HItem> getAllByUpdate(Context context, String... columns) {
        // Returns rows flagged by setters that wrote should_update "1", with the column qualified
        // by its table name.
        return getGenericList(context, getContentUri(context), addTablePrefix("should_update") + " = ?", new String[] {"1"}, false, columns);
    }

    /**
     * Returns a two-slot array {category_ref_id as Integer, title as String} for the row whose id
     * column equals the given text. It returns null when the query yields no cursor or throws
     * before the array is created.
     */
    public static Object[] getHighlightCategoryIdNTitleByHighlightId(Context context, String highlightId) {
        String selection = "id= ?";
        String[] selectionArgs = new String[] {String.valueOf(highlightId)};

        Cursor cursor = null;
        Object[] object = null;

        try {
            cursor = context.getContentResolver().query(getContentUri(context), new String[] {"category_ref_id", "title"}, selection, selectionArgs, null);
            if (cursor != null) {
                cursor.moveToFirst();
                object = new Object[2];
                object[0] = cursor.getInt(0);
                object[1] = cursor.getString(1);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return object;
    }

}

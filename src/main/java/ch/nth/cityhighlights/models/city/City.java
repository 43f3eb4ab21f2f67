/*
 * Models a city that arrives as XML, parsed by Simple into the annotated fields, and is later
 * rebuilt from content provider rows. getContentValues flattens the parsed state into one row: it
 * picks the name and description for the device locale, chooses the tour and sponsor banner whose
 * width is closest to the screen, and joins the standard mas key codes with a semicolon. The
 * Cursor constructor reads those same column names back into the unannotated fields, so a rebuilt
 * city holds a single language and no banner lists. The static helpers build content URIs, run
 * queries and attach the user comments stored for each city.
 */
package ch.nth.cityhighlights.models.city;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.models.banners.BannerItem;
import ch.nth.cityhighlights.models.banners.BaseBanner;
import ch.nth.cityhighlights.models.banners.SponsorBanner;
import ch.nth.cityhighlights.models.banners.TourBanner;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "city")
public class City implements DatabaseContract.CityEntry, Serializable {

    /**
     * Separates several standard mas key codes inside the single mas_keys column; getMasKeys joins
     * with it and getMasKey splits on it.
     */
    private static final String DELIMITER = ";";
    /***
     * Projection for list views
     */
    public static final String[] PROJECTION_CITY_LIST = new String[]{"city_id",
            "name",
            "name_en",
            "lat",
            "lon",
            "country_id",
            "banner_image_url",
            "banner_web_url",
            "mas_keys",
            "inline_ad_key",
            "inline_ad_type"};

    /**
     * Holds every column the Cursor constructor recognises except _id, so a city read with it
     * keeps itemId at 0.
     */
    public static final String[] PROJECTION_ALL_DATA = new String[]{"city_id",
            "name",
            "name_en",
            "description",
            "lat",
            "lon",
            "image",
            "zip",
            "country_id",
            "banner_image_url",
            "banner_web_url",
            "mas_keys",
            "sponsor_image",
            "sponsor_link",
            "distance_min",
            "distance_max",
            "inline_ad_key",
            "inline_ad_type"};

    static public Uri getContentUri(Context context) {

        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/cities");
    }

    static public Uri getContentUriforCityId(Context context, int cityId) {

        return getContentUri(context).buildUpon().appendPath(String.valueOf(cityId)).build();
    }

    static public Uri getContentUriByCountryId(Context context, int countryId) {

        return Uri.parse("content://" + DataContentProvider.getAuthority(context))
                .buildUpon()
                .appendPath("country_cities")
                .appendPath(String.valueOf(countryId))
                .build();
    }

    /**
     * Row id from the _id column; it has no XML mapping, so a parsed city has 0 here, and
     * getContentValues writes it as _id in either case.
     */
    private long itemId;
    /**
     * Every element here is optional, so an absent value leaves 0 for numbers and null for
     * strings.
     */
    @Element(required = false)
    int cityId;
    @Element(required = false)
    float lat;
    @Element(required = false)
    float lon;
    /**
     * The per-language name, description and tutorial fields are filled only from XML;
     * getContentValues reduces names and descriptions to one locale, and a city rebuilt from a
     * cursor has them all null.
     */
    @Element(name = "name_en", required = false)
    String nameEn;
    @Element(name = "name_de", required = false)
    String nameDe;
    @Element(name = "description_de", required = false)
    String descriptionDe;

    @Element(name = "name_fr", required = false)
    String nameFr;
    @Element(name = "description_fr", required = false)
    String descriptionFr;

    @Element(name = "name_es", required = false)
    String nameEs;
    @Element(name = "description_es", required = false)
    String descriptionEs;

    @Element(name = "name_ru", required = false)
    String nameRu;
    @Element(name = "description_ru", required = false)
    String descriptionRu;

    @Element(name = "name_it", required = false)
    String nameIt;
    @Element(name = "description_it", required = false)
    String descriptionIt;

    /**
     * Not mapped from XML; it is filled only from the name column, which getContentValues writes
     * with the locale-chosen name.
     */
    private String name;
    @Element(name = "description_en", required = false)
    String descriptionEn;
    @Element(name = "country_id", required = false)
    int countryId;

    /**
     * Tutorial texts and image are read only by getCityTutorials and are never written to
     * ContentValues, so they exist only on parsed cities.
     */
    @Element(name = "tutorial_de", required = false)
    String tutorialDe;

    @Element(name = "tutorial_en", required = false)
    String tutorialEn;

    @Element(name = "tutorial_fr", required = false)
    String tutorialFr;

    @Element(name = "tutorial_es", required = false)
    String tutorialEs;

    @Element(name = "tutorial_ru", required = false)
    String tutorialRu;

    @Element(name = "tutorial_it", required = false)
    String tutorialIt;

    @Element(name = "tutorial_image", required = false)
    String tutorialImage;

    /**
     * Both distances are copied unchanged into distance_min and distance_max.
     */
    @Element(name = "distance_min", required = false)
    int distanceMin;
    @Element(name = "distance_max", required = false)
    int distanceMax;

    /**
     * Set only by filterCitiesByCountryId and never stored in a row.
     */
    private String countryName;
    /**
     * These fields have no XML mapping; the Cursor constructor fills them from the columns that
     * getContentValues derives from the banner and mas key lists.
     */
    private String description;
    private String bannerImageUrl;
    private String bannerWebUrl;
    private String masKey;
    /**
     * Cached joined codes; getMasKeys overwrites it when masKeysList yields any standard code,
     * otherwise it keeps what the cursor supplied.
     */
    private String masKeys;
    private String sponsorImage;
    private String sponsorLink;

    @Element(required = false)
    String zip;
    @Element(required = false)
    private String image;

    /**
     * Both are refreshed from masKeysList by their getters whenever an ANDROID_INLINE entry
     * exists, and otherwise keep the cursor value.
     */
    private String inlineAdKey;
    private String inlineAdType;

    /**
     * Candidate tour banners; getContentValues stores the image and web URL of only the one
     * closest to the screen width.
     */
    @ElementList(entry = "banner", name = "banners", required = false)
    List<TourBanner> banners = new ArrayList<TourBanner>();

    /**
     * Candidate sponsor banners, reduced the same way to the sponsor_image and sponsor_link
     * columns.
     */
    @ElementList(entry = "sponsor_banner", name = "sponsor_banners", required = false)
    List<SponsorBanner> sponsor_banners = new ArrayList<SponsorBanner>();

    /**
     * Comments parsed inline from XML; getAll and getCurrentCity replace this list with the
     * comments stored for the city.
     */
    @ElementList(inline = true, required = false)
    List<UserComment> userComments = new ArrayList<UserComment>();

    /**
     * Source for the mas_keys, inline_ad_key and inline_ad_type values; it starts empty so a city
     * with no masKeys element gives no keys.
     */
    @ElementList(name = "masKeys", required = false)
    List<MasKey> masKeysList = new ArrayList<MasKey>();

    /**
     * Leaves every scalar at its default and every list empty.
     */
    public City() {
    }

    /**
     * Matches columns by name, not position, so any projection works: unknown columns are skipped
     * and absent ones keep their defaults. It reads only the row the cursor is already on, and a
     * null cursor or one with no columns yields an empty city.
     */
    public City(Cursor c) {
        if (c != null) {
            int count = c.getColumnCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    String columnName = c.getColumnName(i);
                    if (columnName.equals("_id")) {
                        setItemId(c.getLong(i));
                        continue;
                    }
                    if (columnName.equals("city_id")) {
                        setCityId(c.getInt(i));
                        continue;
                    }
                    if (columnName.equals("name")) {
                        setName(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("name_en")) {
                        setNameEn(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("description")) {
                        setDescription(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("lat")) {
                        setLat(c.getFloat(i));
                        continue;
                    }
                    if (columnName.equals("lon")) {
                        setLon(c.getFloat(i));
                        continue;
                    }
                    if (columnName.equals("zip")) {
                        setZip(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("image")) {
                        setImage(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("country_id")) {
                        setCountryId(c.getInt(i));
                        continue;
                    }
                    if (columnName.equals("banner_image_url")) {
                        setBannerImageUrl(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("banner_web_url")) {
                        setBannerWebUrl(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("mas_keys")) {
                        setMasKeys(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("sponsor_image")) {
                        setSponsorImage(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("sponsor_link")) {
                        setSponsorLink(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("distance_min")) {
                        setDistanceMin(c.getInt(i));
                        continue;
                    }
                    if (columnName.equals("distance_max")) {
                        setDistanceMax(c.getInt(i));
                        continue;
                    }
                    if (columnName.equals("inline_ad_key")) {
                        setInlineAdKey(c.getString(i));
                        continue;
                    }
                    if (columnName.equals("inline_ad_type")) {
                        setInlineAdType(c.getString(i));
                        continue;
                    }
                }
            }
        }
    }

    public float getLongitude() {
        return lon;
    }

    public float getLatitude() {
        return lat;
    }

    public int getCityId() {
        return cityId;
    }

    public List<UserComment> getCityComments() {
        return userComments;
    }

    /**
     * Builds a new LatLng on each call from the stored float coordinates.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lon);
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public List<UserComment> getUserComments() {
        return userComments;
    }

    public void setUserComments(List<UserComment> userComments) {
        this.userComments = userComments;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public void setBannerImageUrl(String bannerImageUrl) {
        this.bannerImageUrl = bannerImageUrl;
    }

    public String getBannerWebUrl() {
        return bannerWebUrl;
    }

    public void setBannerWebUrl(String bannerWebUrl) {
        this.bannerWebUrl = bannerWebUrl;
    }

    /**
     * Returns the first code of the joined list, e.g. "k1;k2" gives "k1"; a null or empty list
     * gives "". It calls getMasKeys first, so the cached value is refreshed from masKeysList.
     */
    public String getMasKey() {
        String masKeys = getMasKeys();
        if (TextUtils.isEmpty(masKeys)) return "";
        return masKeys.split(DELIMITER)[0];

    }

    public String getTutorialImage() {
        return tutorialImage;
    }

    /**
     * Returns an empty list or a list of one tutorial: one is added when the tutorial image or the
     * locale's tutorial text is non-empty, and it carries this city's id.
     */
    public List<CityTutorial> getCityTutorials(Context context) {
        List<CityTutorial> tutorials = new ArrayList<>(1);
        String image = getTutorialImage();
        String descr = getTutorialDescriptionByCurentLocale(context);
        if (!TextUtils.isEmpty(image) || !TextUtils.isEmpty(descr)) {
            CityTutorial tutorial = new CityTutorial();
            tutorial.setCityId(getCityId());
            tutorial.setImage(image);
            tutorial.setDescription(descr);
            tutorials.add(tutorial);
        }
        return tutorials;
    }

    /**
     * Compares the current locale string, ignoring case, with DE, FR, IT, ES and RU, and falls
     * back to English for any other locale. There is no fallback per field, so a language present
     * in the locale but missing from the XML yields null.
     */
    private String getCityDescriptionByCurentLocale(Context context) {

        String localStr = Utils.getCurrentLocaleStr(context);
        if (localStr.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            return descriptionDe;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            return descriptionFr;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            return descriptionIt;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.ES.toString()))
            return descriptionEs;
        if (localStr.equalsIgnoreCase(Constants.Localizations.RU.toString()))
            return descriptionRu;
        return descriptionEn;
    }

    /**
     * Same locale choice as for descriptions, applied to the name fields, with English for any
     * unlisted locale.
     */
    private String getCityNameByCurentLocale(Context context) {
        String localStr = Utils.getCurrentLocaleStr(context);
        if (localStr.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            return nameDe;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            return nameFr;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            return nameIt;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.ES.toString()))
            return nameEs;
        if (localStr.equalsIgnoreCase(Constants.Localizations.RU.toString()))
            return nameRu;
        return nameEn;
    }

    /**
     * Same locale choice, applied to the tutorial texts.
     */
    private String getTutorialDescriptionByCurentLocale(Context context) {

        String localStr = Utils.getCurrentLocaleStr(context);
        if (localStr.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            return tutorialDe;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            return tutorialFr;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            return tutorialIt;
        }
        if (localStr.equalsIgnoreCase(Constants.Localizations.ES.toString()))
            return tutorialEs;
        if (localStr.equalsIgnoreCase(Constants.Localizations.RU.toString()))
            return tutorialRu;
        return tutorialEn;
    }

    public String getSponsorImage() {
        return sponsorImage;
    }

    public String getSponsorLink() {
        return sponsorLink;
    }

    public int getDistanceMin() {
        return distanceMin;
    }

    public int getDistanceMax() {
        return distanceMax;
    }

    public void setSponsorImage(String sponsorImage) {
        this.sponsorImage = sponsorImage;
    }

    public void setSponsorLink(String sponsorLink) {
        this.sponsorLink = sponsorLink;
    }

    public void setDistanceMin(int distanceMin) {
        this.distanceMin = distanceMin;
    }

    public void setDistanceMax(int distanceMax) {
        this.distanceMax = distanceMax;
    }

    /**
     * Reads each dimension as WIDTHxHEIGHT, using only the width, and keeps the banner with the
     * smallest relative gap to the screen width. Banners with an empty dimension, or without
     * exactly two parts around a lowercase x, are skipped, and a width that does not parse is
     * logged and skipped. Because the comparison is strict, the earlier banner wins a tie. The
     * result is that banner's item for the current locale, or null when the context or list is
     * null or no banner qualifies.
     */
    private BannerItem getBannerByScreenDimension(Context context, List<? extends BaseBanner> banners) {
        if (context != null && banners != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            BaseBanner closestBanner = null;
            double smallestDiff = Double.MAX_VALUE;
            for (BaseBanner banner : banners) {
                if (TextUtils.isEmpty(banner.getDimension())) continue;
                String[] dimensions = banner.getDimension().split("x");
                if (dimensions.length == 2) {
                    try {
                        int bannerWidth = Integer.valueOf(dimensions[0]);
                        // With a 1080 pixel screen, a 720 wide banner scores 360 / 1080 = 0.333
                        // and a 1080 wide one scores 0, so the 1080 banner is kept.
                        double percentageDiff = (double) Math.abs((screenWidth - bannerWidth)) / (double) screenWidth;

                        if (percentageDiff < smallestDiff) {
                            smallestDiff = percentageDiff;
                            closestBanner = banner;
                        }

                    } catch (Exception ex) {
                        Utils.doLogException(ex);
                    }
                }
            }
            if (closestBanner != null) {
                BannerItem bannerItem = closestBanner.getBannerByCurentLocale(context);
                return bannerItem;
            }
        }
        return null;
    }

    /**
     * Runs the query with no selection or sort order and builds a City from each row, then issues
     * a second query per city to load its comments. Any exception is logged and the cities
     * collected so far are returned. A null cursor therefore ends in the catch and gives an empty
     * list, and the cursor is closed in every case.
     */
    public static List<City> getAll(Context context, Uri uri, String... projection) {
        List<City> cities = new ArrayList<City>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    City city = new City(cursor);
                    city.setUserComments(UserComment.get(context, UserComment.getCommentUriForCityId(context, city.getCityId())));
                    cities.add(city);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cities;
    }

    /**
     * Reads only the first row and attaches no comments, unlike getAll; it returns null when there
     * are no rows or the query fails.
     */
    public static City get(Context context, Uri uri, String... projection) {
        City city = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                city = new City(cursor);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return city;
    }

    /**
     * The selected id comes from shared preferences; -1 skips the query and returns null. A found
     * city also gets its stored comments, and an empty result is only logged.
     */
    public static City getCurrentCity(Context context, String... projection) {
        int selectedCityId = PreferenceHelper.instance(context).getIntPreference(
                "city_higlihts_shared_preference", "selected.city.id");
        City city = null;
        Cursor cursor = null;

        if (selectedCityId != -1) {
            try {
                cursor = context.getContentResolver().query(City.getContentUriforCityId(context, selectedCityId), projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    city = new City(cursor);
                    city.setUserComments(UserComment.get(context, UserComment.getCommentUriForCityId(context, city.getCityId())));
                    Utils.doLog(" current city cursor " + cursor.getCount() + " city id " + selectedCityId);
                } else {
                    Utils.doLog("City is not selected");
                }
            } catch (Exception ex) {
                Utils.doLogException(ex);
            } finally {
                if (cursor != null)
                    cursor.close();

            }
        }
        return city;
    }

    /**
     * Calling this also refreshes the cached masKeys, inlineAdKey and inlineAdType fields, because
     * their getters rewrite them from masKeysList. It writes 19 keys, and a missing banner becomes
     * an empty string rather than null.
     */
    public ContentValues getContentValues(Context context) {
        ContentValues values = new ContentValues();
        values.put("_id", getItemId());
        values.put("city_id", getCityId());
        values.put("name", getCityNameByCurentLocale(context));
        values.put("name_en", getNameEn());
        values.put("description", getCityDescriptionByCurentLocale(context));
        values.put("lat", getLatitude());
        values.put("lon", getLongitude());
        values.put("zip", getZip());
        values.put("image", getImage());
        values.put("country_id", getCountryId());

        BannerItem bannerItem = getBannerByScreenDimension(context, banners);
        values.put("banner_image_url", bannerItem != null ? bannerItem.getImageUrl() : "");
        values.put("banner_web_url", bannerItem != null ? bannerItem.getWebUrl() : "");
        values.put("mas_keys", getMasKeys());

        BannerItem sponsorBanner = getBannerByScreenDimension(context, sponsor_banners);
        values.put("sponsor_image", sponsorBanner != null ? sponsorBanner.getImageUrl() : "");
        values.put("sponsor_link", sponsorBanner != null ? sponsorBanner.getWebUrl() : "");
        values.put("distance_min", getDistanceMin());
        values.put("distance_max", getDistanceMax());
        values.put("inline_ad_key", getInlineAdKey());
        values.put("inline_ad_type", getInlineAdType());
        return values;
    }

    /**
     * Starts from the full 19 keys and drops each named one, e.g. "_id" and "name" leave 17; names
     * that are not present change nothing.
     */
    public ContentValues getContentValuesExcept(Context context, String... except) {
        ContentValues contentValues = getContentValues(context);
        for (String item : except) {
            contentValues.remove(item);
        }
        return contentValues;
    }

    /**
     * Keeps cities whose country id matches, in their original order, and sets the country name on
     * each kept city, so the shared City objects are changed as well.
     */
    public static List<City> filterCitiesByCountryId(List<City> cities, Country country) {
        List<City> filteredCities = new ArrayList<City>();
        for (City city : cities) {
            if (city.getCountryId() == country.getCountryId()) {
                city.setCountryName(country.getName());
                filteredCities.add(city);
            }
        }
        return filteredCities;
    }

    /**
     * Takes only entries whose type is ANDROID_STANDARD, ignoring case, and skips empty codes,
     * e.g. codes "a", "" and "b" give "a;b". The cached field is replaced only when the join is
     * non-empty, so a city rebuilt from a row keeps its stored value.
     */
    private String getMasKeys() {
        if (masKeysList != null) {
            StringBuilder builder = new StringBuilder();
            // joins the codes of all standard keys
            boolean isFirst = false;
            for (MasKey masKeyObject : masKeysList) {
                if (!"ANDROID_STANDARD".equalsIgnoreCase(masKeyObject.getType())) continue;
                String codePlacementId = masKeyObject.getCode();
                if (TextUtils.isEmpty(codePlacementId)) continue;
                // isFirst becomes true once a code has been written, so the delimiter goes before
                // every code except the first.
                if (isFirst) {
                    builder.append(City.DELIMITER);
                } else {
                    isFirst = true;
                }
                builder.append(codePlacementId);
            }
            if (!TextUtils.isEmpty(builder.toString()))
                masKeys = builder.toString();
        }
        return masKeys;
    }

    public void setMasKeys(String masKeys) {
        this.masKeys = masKeys;
    }

    /**
     * Uses the first ANDROID_INLINE entry: its admob code when it is flagged as admob, its plain
     * code otherwise; the result is cached in the field.
     */
    public String getInlineAdKey() {
        MasKey gObject = getGenericMasKeyObject("ANDROID_INLINE");
        if (gObject != null) {
            inlineAdKey = gObject.isAdmob() ? gObject.getAdmobCode() : gObject.getCode();
        }

        return inlineAdKey;
    }

    public void setInlineAdKey(String inlineAdKey) {
        this.inlineAdKey = inlineAdKey;
    }

    /**
     * Gives "admob" or "mas" from the same ANDROID_INLINE entry that getInlineAdKey reads, so the
     * key and its type always agree.
     */
    public String getInlineAdType() {
        MasKey gObject = getGenericMasKeyObject("ANDROID_INLINE");
        if (gObject != null) {
            inlineAdType = gObject.isAdmob() ? "admob" : "mas";
        }
        return inlineAdType;
    }

    public void setInlineAdType(String inlineAdType) {
        this.inlineAdType = inlineAdType;
    }

    /**
     * Returns the first entry whose type equals the argument, ignoring case, or null for an empty
     * type or when no entry matches.
     */
    private MasKey getGenericMasKeyObject(String type) {
        if (masKeysList != null && !TextUtils.isEmpty(type)) {
            for (MasKey masKey : masKeysList) {
                if (type.equalsIgnoreCase(masKey.getType())) return masKey;
            }
        }
        return null;
    }
}

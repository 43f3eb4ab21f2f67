/*
 * Holds one coupon as parsed from XML with the Simple XML annotations, and moves it to and from
 * the coupons content provider through ContentValues and Cursor. Parsing fills the per-language
 * name and description fields. getContentValues collapses them to one name and description for the
 * current locale, writes dates as "yyyy-MM-dd HH:mm:ss" text and joins list fields with ", ". The
 * Cursor constructor reverses this by matching column names. Static helpers build provider URIs
 * and qualified projections, run filtered queries into lists or counts, and update single columns
 * of one coupon row by id.
 */
package ch.nth.cityhighlights.models.coupon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.coupon.activation.ActivationResponse;
import ch.nth.cityhighlights.models.coupon.favorites.CFavorite;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false makes Simple XML skip XML elements that have no mapped field, and required =
 * false lets each mapped one be absent, leaving its Java default (0, null).
 */
@Root(strict = false)
public class Coupon implements Serializable, DatabaseContract.CouponEntry {

	private static final long serialVersionUID = 2417775048463460183L;

	/**
	 * One pattern serves both getContentValues (format) and the Cursor constructor (parse), so the
	 * three date columns round-trip as text; Locale.US keeps the digits ASCII whatever the device
	 * locale.
	 */
	private SimpleDateFormat mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	@Element(name = "couponId", required = false)
	int couponId;

	/**
	 * The XML can carry a highlightId both as a child element (read here as text) and as an
	 * attribute (read into highlightId2 as int); each is stored in its own column.
	 */
	@Element(name = "highlightId", required = false)
	String highlightId;

	@Attribute(name = "highlightId", required = false)
	int highlightId2;

	/**
	 * The local database "_id"; XML never sets it, and it is filled only when a cursor includes
	 * "_id".
	 */
	private long item_id;

	@Element(required = false)
	float lat;

	@Element(required = false)
	float lon;

	@Element(required = false)
	int totalCoupons;

	@Element(required = false)
	String couponNameDe;

	@Element(required = false)
	String couponNameEn;

	@Element(required = false)
	String couponNameIt;

	@Element(required = false)
	String couponNameFr;

	@Element(required = false)
	String couponNameEs;

	@Element(required = false)
	String couponNameRu;

	/**
	 * Set only from the "coupon_name" column, never from the per-language XML fields, so a freshly
	 * parsed coupon returns null from getName() until it is read back from the database.
	 */
	private String name;

	@Element(required = false)
	String couponDescriptionDe;

	@Element(required = false)
	String couponDescriptionEn;

	@Element(required = false)
	String couponDescriptionIt;

	@Element(required = false)
	String couponDescriptionFr;

	@Element(required = false)
	String couponDescriptionEs;

	@Element(required = false)
	String couponDescriptionRu;

	/**
	 * Like name, this is filled only from the "coupon_description" column of a cursor.
	 */
	private String description;

	@Element(required = false)
	String couponImageUrl;

	@Element(required = false)
	String couponThumbImageUrl;

	/**
	 * Category, subcategory, address, city, travelling types, seasons and top flag come only from
	 * highlight columns of a joined cursor, never from XML.
	 */
	private int mHighlightCategoryId;

	private int mHighlightSubcategoryId;

	@Element(required = false)
	Date startDate;

	@Element(required = false)
	Date expirationDate;

	@Element(required = false)
	String couponPrice;

	/**
	 * Created eagerly so the Cursor constructor can call its setters for is_fav, activated,
	 * coupon_number, remaining_count and should_update without a null check; getContentValues also
	 * dereferences it.
	 */
	private CFavorite couponInfo = new CFavorite();

	private String mHighlightAddress;
	/**
	 * Both lists start empty so getContentValues can call toString on them; the Cursor constructor
	 * replaces them only when the column text is non-empty.
	 */
	private List<Integer> mTravellingTypes = new ArrayList<>();
	private List<String> mSeasons = new ArrayList<>();
	/**
	 * Neither parsed nor persisted here; it keeps whatever setDistance last stored.
	 */
	float distance = 0;
	private int mCityId;
	private boolean mTopHighlight;

	/**
	 * date when the coupon was created
	 */
	@Element(required = false)
	Date dateCreated;

	/**
	 * Column names of the coupons table; getQualifiedColumnsForCouponList prefixes each with
	 * "coupons." for joined queries.
	 */
	public static final String[] PROJECTION_COUPON_DETAILS = { "coupon_id", "highlight_id", "highlight_id2", "lat", "lon",
			"total_coupons", "coupon_name", "coupon_description", "coupon_image_url", "coupon_thumb_image_url", "start_date",
			"expiration_date", "date_created", "coupon_price", "is_fav", "activated", "coupon_number",
			"remaining_count", "should_update" };

	/**
	 * Columns taken from the highlights table; they are appended after the coupon columns in that
	 * order.
	 */
	private static final String PROJECTION_HIGHLIGHT_DETAILS[] = { "address", "category_ref_id",
			"subcategory_ref_id", "travelling_types", "city_ref_id", "seasons",
			"top_highlight" };

	/**
	 * Keys that getContentValues writes but are passed to getContentValuesExcept to strip, leaving
	 * the coupon columns plus whatever CFavorite contributes.
	 */
	public static final String[] NOT_INCLUDE_COLUMNS = { "_id", "address", "category_ref_id",
			"subcategory_ref_id", "travelling_types", "city_ref_id", "seasons",
			"top_highlight" };

	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/coupons");
	}

	public static Uri getCouponWithCouponIdUri(Context context, int couponId) {
		return getContentUri(context).buildUpon().appendPath(String.valueOf(couponId)).build();
	}
	public static Uri getContentUriByCityId(Context context, int cityId) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context)).buildUpon().appendPath("city_coupons")
				.appendPath(String.valueOf(cityId)).build();
	}

	public Coupon() {

	}

	/**
	 * Reads only the row the caller has already positioned the cursor on. Columns are matched by
	 * name, so any projection works: unknown columns are ignored and absent ones keep their
	 * defaults; a null or zero-column cursor yields an empty coupon.
	 */
	public Coupon(Cursor cursor) {
		if (cursor == null)
			return;
		int colCount = cursor.getColumnCount();
		if (colCount <= 0)
			return;
		for (int j = 0; j < colCount; j++) {
			String fieldName = cursor.getColumnName(j);
			if (fieldName.equals("_id")) {
				// Read with getInt although item_id is a long.
				setItem_id(cursor.getInt(j));
			} else if (fieldName.equals("coupon_id")) {
				setCouponId(cursor.getInt(j));
			} else if (fieldName.equals("highlight_id")) {
				setHighlightId(cursor.getString(j));
			} else if (fieldName.equals("highlight_id2")) {
				setHighlightId2(cursor.getInt(j));
			} else if (fieldName.equals("lat")) {
				setLat(cursor.getFloat(j));
			} else if (fieldName.equals("lon")) {
				setLon(cursor.getFloat(j));
			} else if (fieldName.equals("total_coupons")) {
				setTotalCoupons(cursor.getInt(j));
			}
			// localization
			else if (fieldName.equals("coupon_name")) {
				setName(cursor.getString(j));
			} else if (fieldName.equals("coupon_description")) {
				setDescription(cursor.getString(j));
			}
			// images
			else if (fieldName.equals("coupon_image_url")) {
				setCouponImageUrl(cursor.getString(j));
			} else if (fieldName.equals("coupon_thumb_image_url")) {
				setCouponThumbImageUrl(cursor.getString(j));
			}
			// start date
			else if (fieldName.equals("start_date")) {
				// An empty or null value leaves the date null; a parse failure is logged and also
				// leaves it null, so the remaining columns are still read.
				try {
					if (!TextUtils.isEmpty(cursor.getString(j))) {
						setStartDate(mSimpleDateFormatFrom.parse(cursor.getString(j)));
					}
				} catch (Exception e) {
					Utils.doLogException(e);
				}
			}
			// expiration date
			else if (fieldName.equals("expiration_date")) {
				try {
					if (!TextUtils.isEmpty(cursor.getString(j))) {
						setExpirationDate(mSimpleDateFormatFrom.parse(cursor.getString(j)));
					}
				} catch (Exception e) {
					Utils.doLogException(e);
				}
			}
			// date created
			else if (fieldName.equals("date_created")) {
				try {
					if (!TextUtils.isEmpty(cursor.getString(j))) {
						setDateCreated(mSimpleDateFormatFrom.parse(cursor.getString(j)));
					}
				} catch (Exception e) {
					Utils.doLogException(e);
				}
			}

			else if (fieldName.equals("coupon_price")) {
				setCouponPrice(cursor.getString(j));
			} else if (fieldName.equals("is_fav")) {
				getCouponInfo().setIsFav(cursor.getInt(j));
			} else if (fieldName.equals("activated")) {
				getCouponInfo().setActivated(cursor.getInt(j));
			} else if (fieldName.equals("coupon_number")) {
				getCouponInfo().setCouponNumber(cursor.getFloat(j));
			} else if (fieldName.equals("remaining_count")) {
				getCouponInfo().setRemainingCount(cursor.getInt(j));
			} else if (fieldName.equals("should_update")) {
				// Only the stored integer 1 counts as true; any other value gives false.
				getCouponInfo().setMustUpdate(cursor.getInt(j) == 1);
			} else if (fieldName.equals("address")) {
				setHighlightAddress(cursor.getString(j));
			} else if (fieldName.equals("category_ref_id")) {
				setHighlightCategoryId(cursor.getInt(j));
			} else if (fieldName.equals("subcategory_ref_id")) {
				setHighlightSubcategoryId(cursor.getInt(j));
			} else if (fieldName.equals("travelling_types")) {
				// Stored text such as "1, 3" is split on commas and trimmed to [1, 3]. A piece
				// that is not an integer throws NumberFormatException out of this constructor; get
				// and getGenericList catch and log it.
				if (!TextUtils.isEmpty(cursor.getString(j))) {
					List<Integer> travellingTypes = new ArrayList<Integer>();
					String data = cursor.getString(j).trim();
					if (!TextUtils.isEmpty(data)) {
						String[] items = data.split(",");
						for (String item : items) {
							travellingTypes.add(Integer.valueOf(item.trim()));
						}
					}
					setTravellingTypes(travellingTypes);
				}

			} else if (fieldName.equals("city_ref_id")) {
				setCityId(cursor.getInt(j));
			} else if (fieldName.equals("top_highlight")) {
				// Read as text: only "true", in any case, gives true, so "1" gives false.
				setTopHighlight("true".equalsIgnoreCase(cursor.getString(j)));
			} else if (fieldName.equals("seasons")) {
				// Text such as "summer, winter" becomes ["summer", "winter"].
				if (!TextUtils.isEmpty(cursor.getString(j))) {
					List<String> result = new ArrayList<>();
					String data = cursor.getString(j).trim();
					if (!TextUtils.isEmpty(data)) {
						String[] items = data.split(",");
						for (String item : items) {
							result.add(item.trim());
						}
					}
					setSeasons(result);
				}
			}
		}
	}

	public int getHighlightId2() {
		return highlightId2;
	}

	public void setHighlightId2(int highlightId2) {
		this.highlightId2 = highlightId2;
	}

	public long getItem_id() {
		return item_id;
	}

	public void setItem_id(long item_id) {
		this.item_id = item_id;
	}

	public int getCouponId() {
		return couponId;
	}

	public void setCouponId(int couponId) {
		this.couponId = couponId;
	}

	public String getHighlightId() {
		return highlightId;
	}

	public void setHighlightId(String highlightId) {
		this.highlightId = highlightId;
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

	public int getTotalCoupons() {
		return totalCoupons;
	}

	public void setTotalCoupons(int totalCoupons) {
		this.totalCoupons = totalCoupons;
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

	public String getCouponImageUrl() {
		return couponImageUrl;
	}

	public void setCouponImageUrl(String couponImageUrl) {
		this.couponImageUrl = couponImageUrl;
	}

	public String getCouponThumbImageUrl() {
		return couponThumbImageUrl;
	}

	public void setCouponThumbImageUrl(String couponThumbImageUrl) {
		this.couponThumbImageUrl = couponThumbImageUrl;
	}

	public int getHighlightCategoryId() {
		return mHighlightCategoryId;
	}

	public void setHighlightCategoryId(int mainCategoryId) {
		this.mHighlightCategoryId = mainCategoryId;
	}

	public int getHighlightSubcategoryId() {
		return mHighlightSubcategoryId;
	}

	public void setHighlightSubcategoryId(int subcategoryId) {
		this.mHighlightSubcategoryId = subcategoryId;
	}

	public CFavorite getCouponInfo() {
		return couponInfo;
	}

	public void setCouponInfo(CFavorite couponInfo) {
		this.couponInfo = couponInfo;
	}

	public String getCouponPrice() {
		return couponPrice;
	}

	public void setCouponPrice(String couponPrice) {
		this.couponPrice = couponPrice;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getHighlightAddress() {
		return mHighlightAddress;
	}

	public void setHighlightAddress(String highlightAddress) {
		this.mHighlightAddress = highlightAddress;
	}

	public List<Integer> getTravellingTypes() {
		return mTravellingTypes;
	}

	public void setTravellingTypes(List<Integer> travellingTypes) {
		this.mTravellingTypes = travellingTypes;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public LatLng getLatLng() {
		return new LatLng(lat, lon);
	}

	public boolean isTopHighlight() {
		return mTopHighlight;
	}

	public void setTopHighlight(boolean topHighlight) {
		mTopHighlight = topHighlight;
	}

	public List<String> getSeasons() {
		return mSeasons;
	}

	public void setSeasons(List<String> seasons) {
		mSeasons = seasons;
	}

	/**
	 * The locale string is compared case-insensitively with each Localizations constant, and any
	 * other locale picks English. If the pick is empty the fallback chain runs. Example: locale
	 * "it", couponNameIt and couponNameEn empty, couponNameDe "Rabatt" gives "Rabatt". When every
	 * field is empty the original pick, null or "", is returned.
	 */
	private String getCouponNameByCurrentLocale(Context ctx) {
		String localizedName = null;
		String currentLocale = Utils.getCurrentLocaleStr(ctx);

		if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {

			localizedName = couponNameDe;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {

			localizedName = couponNameFr;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {

			localizedName = couponNameIt;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {

			localizedName = couponNameEs;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {

			localizedName = couponNameRu;
		} else {
			// English is the default language
			localizedName = couponNameEn;
		}

		if (TextUtils.isEmpty(localizedName)) {
			// try each one by one in English, German, French, Spanish and
			// Russian
			if (!TextUtils.isEmpty(couponNameEn)) {
				return couponNameEn;
			} else if (!TextUtils.isEmpty(couponNameDe)) {
				return couponNameDe;
			} else if (!TextUtils.isEmpty(couponNameFr)) {
				return couponNameFr;
			} else if (!TextUtils.isEmpty(couponNameEs)) {
				return couponNameEs;
			} else if (!TextUtils.isEmpty(couponNameRu)) {
				return couponNameRu;
			}
		}

		return localizedName;
	}

	/**
	 * Uses the same selection and fallback rules as getCouponNameByCurrentLocale, applied to the
	 * description fields.
	 */
	private String getCouponDescriptionByCurrentLocale(Context ctx) {
		String localizedDescription = null;
		String currentLocale = Utils.getCurrentLocaleStr(ctx);

		if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {

			localizedDescription = couponDescriptionDe;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {

			localizedDescription = couponDescriptionFr;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {

			localizedDescription = couponDescriptionIt;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {

			localizedDescription = couponDescriptionEs;
		} else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {

			localizedDescription = couponDescriptionRu;
		} else {
			// English is the default language
			localizedDescription = couponDescriptionEn;
		}

		if (TextUtils.isEmpty(localizedDescription)) {
			// try each one by one in English, German, French, Spanish and
			// Russian
			if (!TextUtils.isEmpty(couponDescriptionEn)) {
				return couponDescriptionEn;
			} else if (!TextUtils.isEmpty(couponDescriptionDe)) {
				return couponDescriptionDe;
			} else if (!TextUtils.isEmpty(couponDescriptionFr)) {
				return couponDescriptionFr;
			} else if (!TextUtils.isEmpty(couponDescriptionEs)) {
				return couponDescriptionEs;
			} else if (!TextUtils.isEmpty(couponDescriptionRu)) {
				return couponDescriptionRu;
			}
		}
		return localizedDescription;
	}

	public int getCityId() {
		return mCityId;
	}

	public void setCityId(int cityId) {
		this.mCityId = cityId;
	}

	/**
	 * Flattens the coupon into one column map. The locale is applied at write time, so the stored
	 * name and description stay in that language until the row is rewritten.
	 */
	public ContentValues getContentValues(Context context) {
		ContentValues cv = new ContentValues();
		cv.put("_id", getItem_id());
		cv.put("coupon_id", getCouponId());
		cv.put("highlight_id", getHighlightId());
		cv.put("highlight_id2", getHighlightId2());
		cv.put("lat", getLat());
		cv.put("lon", getLon());
		cv.put("total_coupons", getTotalCoupons());
		cv.put("coupon_name", getCouponNameByCurrentLocale(context));
		cv.put("coupon_description", getCouponDescriptionByCurrentLocale(context));
		cv.put("coupon_image_url", getCouponImageUrl());
		cv.put("coupon_thumb_image_url", getCouponThumbImageUrl());
		// All three formats share one try: format(null) throws, so a null start date also skips
		// expiration_date and date_created. For example, with startDate set and expirationDate
		// null, only start_date is put.
		try {
			cv.put("start_date", mSimpleDateFormatFrom.format(getStartDate()));
			cv.put("expiration_date", mSimpleDateFormatFrom.format(getExpirationDate()));
			cv.put("date_created", mSimpleDateFormatFrom.format(getDateCreated()));
		} catch (Exception e) {
		}
		cv.put("coupon_price", getCouponPrice());
		// CFavorite's values are merged after the coupon columns, so any key they share overwrites
		// the value put above.
		cv.putAll(getCouponInfo().getContentValues());

		cv.put("address", getHighlightAddress());
		cv.put("category_ref_id", getHighlightCategoryId());
		cv.put("subcategory_ref_id", getHighlightSubcategoryId());

		// List.toString gives "[1, 3]"; dropping the brackets leaves "1, 3", the form the Cursor
		// constructor splits. An empty list stores "".
		String travellingTypes = getTravellingTypes().toString();
		travellingTypes = travellingTypes.substring(1, travellingTypes.length() - 1);
		cv.put("travelling_types", travellingTypes);
		cv.put("city_ref_id", getCityId());

		// without seasons the travelling types value is reused
		String seasons = travellingTypes;
		// Seasons are null only after setSeasons(null); the default empty list stores "".
		if (getSeasons() != null) {
			seasons = getSeasons().toString();
			seasons = seasons.substring(1, seasons.length() - 1);
		}
		cv.put("seasons", seasons);

		return cv;
	}

	/**
	 * The selection is null, so the URI alone decides the rows; only the first row is turned into
	 * a Coupon. Returns null when there is no row or any exception occurs, including a null
	 * cursor, which fails at moveToFirst.
	 */
	public static Coupon get(Context context, Uri dataUri, String... prjection) {
		Coupon coupon = null;
		String selection = null;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(dataUri, prjection, selection, null, null);
			if (cur.moveToFirst()) {
				coupon = new Coupon(cur);
			}
		} catch (final Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return coupon;
	}

	/**
	 * Builds the full map and then removes each named key; names not present are ignored.
	 */
	public ContentValues getContentValuesExcept(Context context, String... columns) {
		ContentValues contentValues = getContentValues(context);
		for (String column : columns) {
			contentValues.remove(column);
		}
		return contentValues;
	}

	public static String addTablePrefix(String item) {
		return "coupons." + item;
	}

	/**
	 * With highlight details the array has 19 + 7 = 26 entries, coupon columns first; without it,
	 * 19. "_id" is in neither list, so coupons read with this projection keep item_id 0.
	 */
	public static String[] getQualifiedColumnsForCouponList(boolean includeHighlightDetails) {
		String[] PROJECTION = new String[PROJECTION_COUPON_DETAILS.length + (includeHighlightDetails ? PROJECTION_HIGHLIGHT_DETAILS.length : 0)];
		for (int i = 0; i < PROJECTION_COUPON_DETAILS.length; i++) {
			PROJECTION[i] = addTablePrefix(PROJECTION_COUPON_DETAILS[i]);
		}
		if (includeHighlightDetails) {
			for (int i = 0; i < PROJECTION_HIGHLIGHT_DETAILS.length; i++) {
				PROJECTION[PROJECTION_COUPON_DETAILS.length + i] = "highlights." + PROJECTION_HIGHLIGHT_DETAILS[i];
			}
		}
		return PROJECTION;
	}

	/**
	 * Updates the coupon with the given id using the given values.
	 * @return true if at least one row was updated
	 */
	public static boolean genericCouponsValuesSetter(Context context, int couponId, ContentValues contentValues) {
		return context.getContentResolver().update(getCouponWithCouponIdUri(context, couponId), contentValues, null, null) > 0;
	}

	/**
	 * Also raises should_update so getAllByUpdate later returns this coupon; both values are
	 * written as the strings "1" and "0".
	 */
	public static boolean setCouponFavoriteStatus(Context context, int couponId, boolean isFav) {
		ContentValues values = new ContentValues();
		values.put("is_fav", isFav ? "1" : "0");
		values.put("should_update", "1");
		return genericCouponsValuesSetter(context, couponId, values);
	}

	public static boolean setShouldUpdateStatus(Context context, int couponId, boolean mustUpdate) {
		ContentValues values = new ContentValues();
		values.put("should_update", mustUpdate ? "1" : "0");
		return genericCouponsValuesSetter(context, couponId, values);
	}

	/**
	 * Stores the number and remaining count from the response and sets activated to "1". After
	 * this getUnusedCount, which requires activated=0, skips the coupon and getActivatedCount
	 * counts it.
	 */
	public static boolean setCouponActivationResponse(Context context, int couponId, ActivationResponse response) {
		ContentValues values = new ContentValues();
		values.put("coupon_number", response.getCouponNumber());
		values.put("remaining_count", response.getRemainingCount());
		values.put("activated", "1");
		return genericCouponsValuesSetter(context, couponId, values);
	}

	/**
	 * Passes null selection and arguments, so every row the URI exposes is returned.
	 */
	public static List<Coupon> getAll(Context context, Uri contentUri, String... projection) {
		String selection = null;
		String[] selectionArgs = null;
		return getGenericList(context, contentUri, selection, selectionArgs, projection);
	}

	/**
	 * Counts coupons of the current city that are not activated, have remaining_count above 0 and
	 * lie strictly inside their start-to-expiry window now. Returns 0 when there is no current
	 * city or any query step fails. Example: start yesterday, expiry tomorrow is counted; an
	 * expiry already past is not.
	 */
	public static int getUnusedCount(Context context) {
		int unused = 0;
		try {
			// we take the unused coupons for the current city
			City currentCity = City.getCurrentCity(context, City.PROJECTION_ALL_DATA);
			if (currentCity == null)
				return unused;
			// The city id is concatenated into the SQL, while the activated and remaining values
			// are bound through the "?" arguments below.
			String selection = "highlights.city_ref_id=" + currentCity.getCityId()
					+ " AND coupons.activated=? AND coupons.remaining_count>?";
			String selectionArgs[] = { "0", "0" };

			List<Coupon> coupons = getGenericList(context, getContentUriByCityId(context, currentCity.getCityId()), selection, selectionArgs,
					"start_date", "expiration_date");
			// now we check that they are still available
			Iterator<Coupon> iter = coupons.iterator();
			while (iter.hasNext()) {
				Coupon coupon = iter.next();
				try {
					// A coupon missing either date is skipped and so is not counted.
					if (coupon.getStartDate() == null || coupon.getExpirationDate() == null)
						continue;
					// Nothing is removed from the list: "remove" only marks coupons outside the
					// window, and the others raise the count.
					boolean remove = !(coupon.getExpirationDate().after(new Date()) && coupon.getStartDate().before(new Date()));
					if (!remove)
						unused++;
				} catch (Exception e) {
					Utils.doLogException(e);
				}

			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
		return unused;
	}
	/**
	 * Returns -1 when anything fails, including a null current city, whose getCityId throws; a
	 * successful query returns its row count, 0 or more.
	 */
	public static int getActivatedCount(Context context) {
		int count = -1;
		Cursor cur = null;
		try {
			// we take the activated coupons for the current city
			City currentCity = City.getCurrentCity(context, City.PROJECTION_ALL_DATA);
			String selection = "highlights.city_ref_id=" + currentCity.getCityId() + " AND coupons.activated=?";
			String selectionArgs[] = { "1" };

			cur = context.getContentResolver().query(getContentUriByCityId(context, currentCity.getCityId()),
					new String[]{"coupon_id"}, selection, selectionArgs, null);
			count = cur.getCount();
		} catch (final Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return count;
	}

	/**
	 * The title is wrapped in "%" wildcards and bound as an argument, so any "%" or "_" it
	 * contains also acts as a wildcard.
	 */
	public static List<Coupon> getAllByTitle(Context context, String title, Uri contentUri, String... projection) {
		String selection = "LOWER(coupon_name)  LIKE ?";
		String[] selectionArgs = new String[] { "%" + title + "%" };
		return getGenericList(context, contentUri, selection, selectionArgs, projection);
	}

	/**
	 * Selects coupons.is_fav = 1 when the flag is true, otherwise coupons.is_fav = 0.
	 */
	public static List<Coupon> getAllFavorites(Context context, boolean hasBeneficit, Uri contentUri, String... projection) {
		String selection = Coupon.addTablePrefix("is_fav") + " = ?";
		String[] selectionArgs = { hasBeneficit ? "1" : "0" };
		return getGenericList(context, contentUri, selection, selectionArgs, projection);
	}

	/**
	 * Queries the plain /coupons URI for rows whose should_update is 1, as set by
	 * setCouponFavoriteStatus or setShouldUpdateStatus.
	 */
	public static List<Coupon> getAllByUpdate(Context context, String... projection) {
		String selection = Coupon.addTablePrefix("should_update") + " = ?";
		String[] selectionArgs = { "1" };
		return getGenericList(context, getContentUri(context), selection, selectionArgs, projection);
	}

	/**
	 * Builds one Coupon per row in the provider's order. Never returns null: a null cursor gives
	 * an empty list, and an exception is logged and returns the coupons read up to that row.
	 */
	private static List<Coupon> getGenericList(Context context, Uri contentUri, String selection, String[] selectionArgs, String... projection) {
		Cursor cur = null;
		List<Coupon> coupons = new ArrayList<Coupon>();
		try {
			cur = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					coupons.add(new Coupon(cur));
				} while (cur.moveToNext());
			}
		} catch (final Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return coupons;
	}
}

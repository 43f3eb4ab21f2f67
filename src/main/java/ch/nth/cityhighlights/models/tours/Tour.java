/*
 * Maps a city tour between three forms: Simple XML elements, content-provider cursor rows, and
 * ContentValues for writes. Readers such as getAll, get and findTourByName query the provider,
 * build each Tour from a row with the cursor constructor, and (except getAll) run one more query
 * per tour to load its highlight list. Writers build ContentValues and send them to the per-tour
 * details URI, usually also setting should_update to 1. Tours marked for deletion are only flagged
 * through should_delete, and getAllActive and getAllByUpdateDelete filter on those flags.
 */
package ch.nth.cityhighlights.models.tours;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, Simple XML skips unknown elements, and fields marked required=false
 * keep their defaults when missing from the input.
 */
@Root(name = "tour", strict = false)
public class Tour implements Serializable, DatabaseContract.ToursEntry {
	private static final long serialVersionUID = -4154929569452436917L;

	/**
	 * Has no start or end columns, so a Tour built from this projection keeps the empty
	 * TourLocation objects it starts with.
	 */
	private static final String[] PROJECTION_TOUR_LIST = { "id",
			"tour_id", "name",
			"city_id", "position" };
	public static final String[] PROJECTION_TOUR_DETAILS = {
			"tour_id", "name",
			"id", "city_id",
			"position",
			"start_lat", "start_lon",
			"end_lat", "end_lon",
			"should_update", "should_delete"
		};

	@Element(name = "name", required = false)
	private String name;

	@Element(name = "id", required = false)
	private String id;

	/**
	 * Read from an XML attribute, while the other mapped fields are read from child elements.
	 */
	@Attribute(name="tourId", required = false)
	private int tourId;

	@Element(name = "cityID", required = false)
	private int cityId;

	@Element(name="order", required=false)
	private int order;

	/**
	 * Given a non-null default so that the cursor constructor and getContentValues can call
	 * setLat, getLat and the like without a null check.
	 */
	@Element(name = "start", required = false)
	private TourLocation start = new TourLocation();

	@Element(name = "end", required = false)
	private TourLocation end = new TourLocation();

	@ElementList(name = "highlights", required = false)
	public Collection<TourHighlightID> highlights = new ArrayList<TourHighlightID>();

	/**
	 * Holds the provider's "_id" row key. It has no XML annotation, so parsed tours keep 0 here.
	 */
	private long itemId;
	
	/**
	 * No element name is given, so Simple XML matches elements named after the fields, mustDelete
	 * and mustUpdate.
	 */
	@Element(required = false)
	private boolean mustDelete;
	@Element(required = false)
	private boolean mustUpdate;

	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/tours");
	}
	
	public static Uri getDetailsContentUri(Context context, String id) {
		return getContentUri(context).buildUpon().appendPath(id).build();
	}

	/**
	 * this uri contains the whole list of the tours of a certain city
	 * 
	 * @param cityId
	 * @return
	 */
	public static Uri getContentUriByCityId(Context context, int cityId) {
		String authority = DataContentProvider.getAuthority(context);
		return Uri.parse("content://" + authority)
				.buildUpon().appendPath("city_tours")
				.appendPath(String.valueOf(cityId)).build();
	}

	public Tour() {
	}

	/**
	 * Sets fields by column name, so any projection and column order work. Columns it doesn't
	 * recognise are skipped, and columns missing from the row leave their fields at default
	 * values. A null cursor gives an empty Tour.
	 */
	public Tour(Cursor cursor) {
		if (cursor != null) {
			int columnCount = cursor.getColumnCount();
			if (columnCount > 0) {
				String columName = null;

				for (int i = 0; i < columnCount; i++) {
					columName = cursor.getColumnName(i);
					if (columName.equals("_id")) {
						setItem_id(cursor.getInt(i));
					} else if (columName.equals("id")) {
						setId(cursor.getString(i));
					} else if (columName.equals("tour_id")) {
						setTourId(cursor.getInt(i));
					} else if (columName.equals("name")) {
						setName(cursor.getString(i));
					} else if (columName.equals("city_id")) {
						setCityId(cursor.getInt(i));
					} else if (columName.equals("position")) {
						setOrder(cursor.getInt(i));
					} else if (columName.equals("start_lat")) {
						start.setLat(cursor.getString(i));
					} else if (columName.equals("start_lon")) {
						start.setLon(cursor.getString(i));
					} else if (columName.equals("end_lat")) {
						end.setLat(cursor.getString(i));
					} else if (columName.equals("end_lon")) {
						end.setLon(cursor.getString(i));
					} else if (columName.equals("should_update")) {
						// The flags are stored as integers, and any value other than 1 reads as
						// false.
						setMustUpdate(cursor.getInt(i) == 1);
					} else if (columName.equals("should_delete")) {
						setMustDelete(cursor.getInt(i) == 1);
					} 
				}
			}
		}
	}

	/**
	 * @return the item id
	 */
	public long getItemId() {
		return itemId;
	}

	/**
	 * @param item_id
	 *            the item_id to set
	 */
	public void setItem_id(long item_id) {
		this.itemId = item_id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the tourId
	 */
	public int getTourId() {
		return tourId;
	}

	/**
	 * @param id the tourId to set
	 */
	public void setTourId(int id) {
		this.tourId = id;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the cityId
	 */
	public int getCityId() {
		return cityId;
	}

	/**
	 * @param cityId
	 *            the cityId to set
	 */
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return the start
	 */
	public TourLocation getStart() {
		return start;
	}

	/**
	 * @param start
	 *            the start to set
	 */
	public void setStart(TourLocation start) {
		this.start = start;
	}

	/**
	 * @return the end
	 */
	public TourLocation getEnd() {
		return end;
	}

	/**
	 * @param end
	 *            the end to set
	 */
	public void setEnd(TourLocation end) {
		this.end = end;
	}

	/**
	 * @return the highlights
	 */
	public Collection<TourHighlightID> getHighlights() {
		return highlights;
	}

	/**
	 * @param highlights
	 *            the highlights to set
	 */
	public void setHighlights(Collection<TourHighlightID> highlights) {
		this.highlights = highlights;
	}
	
	/**
	 * @return the last high light
	 */
	public TourHighlightID getLastHighglight() {
		// Walks the whole collection, because a plain Collection has no index or last-element
		// access. If highlights is empty, the first next() throws NoSuchElementException.
		Iterator<TourHighlightID> iter = highlights.iterator();
		TourHighlightID highlight = iter.next();
		while (iter.hasNext()) {
			highlight = iter.next();
		}
		return highlight;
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

	@Override
	public String toString() {
		StringBuilder hl = new StringBuilder();
		for (TourHighlightID tourHighlightID : this.highlights) {
			hl.append("<" + tourHighlightID.getId() + " "+ tourHighlightID.getText()+">");
		}
		return " id: "
				+ id
				+ ", cityID: "
				+ cityId
				+ ", name: "
				+ name
				+ ", order"
				+ order
				+ ((end != null) ? ", end_lat " + end.getLat() + ", end_lon "
						+ end.getLon() : "")
				+ ((start != null) ? ", start_lat " + start.getLat()
						+ ", start_lon " + start.getLon() : "") + " highglihts "+hl.toString()+", delete? " + isMustDelete() + ", update? " + isMustUpdate();
	}

	/**
	 * Unlike getGenericTourList, this reads only tour rows and leaves each highlights collection
	 * empty.
	 */
	public static List<Tour> getAll(Context context,
			Uri contentUri, String... projection) {
		List<Tour> tours = new ArrayList<Tour>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, projection,
					null, null, null);
			// If the provider returns a null cursor, this call throws NullPointerException. The
			// catch below logs it, and the method returns an empty list.
			if (cursor.moveToFirst()) {
				do {
					tours.add(new Tour(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return tours;
	}
	
	public static List<Tour> getAllActive(Context context,
			Uri contentUri, String... projection) {
		
		// The selection arguments are strings compared against the stored 0/1 flag. The column is
		// written as tours.should_delete so it stays unambiguous if the provider joins other
		// tables for this URI.
		return getGenericTourList(context, contentUri, 
				"tours.should_delete = ?", 
				new String[]{"0"}, projection);
	}
	
	public static List<Tour> getAllByUpdateDelete(Context context,
			Uri contentUri, String... projection) {
		// Picks every tour that has either flag set, i.e. rows that still have pending changes to
		// process.
		String selection = "tours.should_update = ? OR tours.should_delete = ?"; 
		String[] selectionArgs = new String[]{"1", "1"};
		return getGenericTourList(context, contentUri, 
				selection,
				selectionArgs, projection);
	}
	
	private static List<Tour> getGenericTourList(Context context,
			Uri contentUri, String selection, String[] selectionArgs, String... projection) {
		List<Tour> tours = new ArrayList<Tour>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, projection,
					selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				do {
					Tour tour = new Tour(cursor);
					// Adds one highlight query per tour row, keyed by the tour's string id rather
					// than its numeric tourId.
					tour.setHighlights(TourHighlightID.getAll(context,
							TourHighlightID.getHighglightsWithTourIDUri(context, tour.getId()),
							TourHighlightID.PROJECTION_TOUR_HIGHLIGHTS));
					
					tours.add(tour);
					
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return tours;
	}

	/**
	 * Writes the flags as 1 or 0 integers, the same encoding the cursor constructor reads back. A
	 * call with start or end set to null would throw here, since both are dereferenced without
	 * checks.
	 */
	public ContentValues getContentValues() {
		ContentValues ctv = new ContentValues();
		ctv.put("_id", getItemId());
		ctv.put("id", getId());
		ctv.put("tour_id", getTourId());
		ctv.put("name", getName());
		ctv.put("city_id", getCityId());
		ctv.put("position", getOrder());
		ctv.put("start_lat", start.getLat());
		ctv.put("start_lon", start.getLon());
		ctv.put("end_lat", end.getLat());
		ctv.put("end_lon", end.getLon());
		ctv.put("should_update", isMustUpdate() ? 1:0);
		ctv.put("should_delete", isMustDelete() ? 1:0);
		return ctv;
	}

	/**
	 * Only the first row is used. If the query matches nothing, or fails, the method returns null.
	 */
	public static Tour get(Context context, Uri contentUri,
			String... projection) {
		Tour tour = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, projection,
					null, null, null);
			if (cursor.moveToFirst()) {
				tour = new Tour(cursor);
				tour.setHighlights(TourHighlightID.getAll(context,
						TourHighlightID.getHighglightsWithTourIDUri(context,
								tour.getId()),
						TourHighlightID.PROJECTION_TOUR_HIGHLIGHTS));
		} } catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tour;
	}

	public static Tour findTourByName(Context context,
			String name, String... projection) {
		Tour tour = null;
		Cursor cursor = null;
		try {
			// The name is passed as a LIKE pattern, so any % or _ characters in it act as
			// wildcards. When several rows match, only the first is returned.
			cursor = context.getContentResolver().query(getContentUri(context), projection,
					"name LIKE ?",new String[]{name}, null);
			if (cursor.moveToFirst()) {
				tour = new Tour(cursor);
				tour.setHighlights(TourHighlightID.getAll(context,
						TourHighlightID.getHighglightsWithTourIDUri(context,
								tour.getId()),
						TourHighlightID.PROJECTION_TOUR_HIGHLIGHTS));
		}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tour;
	}
	
	public static boolean updateTourOrder(Context context, String tid, int order) {
		ContentValues ctv = new ContentValues();
		ctv.put("position", order);
		// Marks the row as changed so that getAllByUpdateDelete will return it later.
		ctv.put("should_update", "1");
		return genericTourValuesSetter(context, tid, ctv);
	}
	
	public static boolean updateTourStartEndLocation(Context context,
			String tid, TourLocation start, TourLocation end) {
		ContentValues ctv = new ContentValues();
		// Only non-empty coordinates are put in the values, so a blank or missing value leaves the
		// stored column as it is rather than clearing it.
		if (start != null) {
			if (!TextUtils.isEmpty(start.getLat()))
				ctv.put("start_lat", start.getLat());
			if (!TextUtils.isEmpty(start.getLon()))
				ctv.put("start_lon", start.getLon());
		}
		
		if (end != null) {
			if (!TextUtils.isEmpty(end.getLat()))
				ctv.put("end_lat", end.getLat());
			if (!TextUtils.isEmpty(end.getLon()))
				ctv.put("end_lon", end.getLon());
		}
		
		
		ctv.put("should_update", "1");
		return genericTourValuesSetter(context, tid, ctv);
	}
	
	public static boolean setUpdateTour(Context context, Tour tour, boolean updateValue) {
		// Rewrites every column from the given object except the row key. So any unsaved field
		// changes on tour are written too, not just the flag.
		ContentValues ctv = tour.getContentValuesExcept("_id");
		ctv.put("should_update", updateValue? "1":"0");
		return genericTourValuesSetter(context, tour.getId(), ctv);
	}
	
	public static boolean setTourUpdate(Context context, String tid, boolean updateValue) {
		ContentValues ctv = new ContentValues();
		ctv.put("should_update", updateValue? "1":"0");
		return genericTourValuesSetter(context, tid, ctv);
	}
	
	public static boolean setTourDelete(Context context, String tid, boolean deleteValue) {
		ContentValues ctv = new ContentValues();
		ctv.put("should_delete", deleteValue? "1":"0");
		return genericTourValuesSetter(context, tid, ctv);
	}
	
	/**
	 * The update count is the only result. True means at least one row matched tid, and false
	 * means none did. Exceptions thrown by the resolver are not caught here.
	 */
	private static boolean genericTourValuesSetter(Context context, String tid, ContentValues cv) {
		
		if (context.getContentResolver().update(getDetailsContentUri(context, tid),
					 cv, null, null) >0) {
			return true;
		}
		
		return false;
	}
	
	public static void insertTour(Context context, Tour tourToCreate) {
		// should_update is removed and then put back as "1", so every new tour starts flagged for
		// update. Dropping _id lets the provider assign the row key.
		ContentValues contentValues = tourToCreate.getContentValuesExcept("_id", "should_update");
		contentValues.put("should_update", "1");
		context.getContentResolver().insert(getContentUri(context), contentValues);
	}
	
	/**
	 * Removes the row through the provider. Unlike setTourDelete, this does not just set a flag.
	 * The result is true only when at least one row was deleted.
	 */
	public static boolean deleteTour(Context context, Tour tourToDelete) {
		if (context.getContentResolver().delete(getDetailsContentUri(context, tourToDelete.getId()),
				null, null) > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the full value set first and then drops each named key. Names that are not present
	 * are ignored.
	 */
	public ContentValues getContentValuesExcept(String... fields) {
		ContentValues cnv = getContentValues();
		for(String f:fields) {
			cnv.remove(f);
		}
		return cnv;
	}
	public static String addTablePrefix(String column) {
		return "tours." + column;
	}
	
	/**
	 * Each column gets the tours. prefix, for example city_id becomes tours.city_id. The result is
	 * a new array each time, so callers may change it.
	 */
	public static String[] getQualifiedColumnsForList() {
		String[] qualCols = new String[PROJECTION_TOUR_LIST.length];
		
		for (int i=0; i<PROJECTION_TOUR_LIST.length; i++) {
			qualCols[i] = addTablePrefix(PROJECTION_TOUR_LIST[i]);
		}
		return qualCols;
	}
	public static String[] getQualifiedColumnsForDetails() {
		String[] qualCols = new String[PROJECTION_TOUR_DETAILS.length];
		
		for (int i=0; i<PROJECTION_TOUR_DETAILS.length; i++) {
			qualCols[i] = addTablePrefix(PROJECTION_TOUR_DETAILS[i]);
		}
		return qualCols;
	}
}

/*
 * Represents one highlight photo both as a Simple XML element and as a row of the highlight photos
 * table behind the content provider. The cursor constructor copies each known column into a field
 * by name and ignores the rest, so a partial projection leaves other fields at their defaults. The
 * static readers query the resolver and turn every row into an object, while the content-values
 * methods map the fields back to columns, storing the uploaded flag as 1 or 0.
 */
package ch.nth.cityhighlights.models.highlight.results;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "photo", strict = false)
public class HPhoto implements Serializable, DatabaseContract.HighlightImageEntry{
	
	private static final long serialVersionUID = 7622209713615219377L;
	/**
	 * Has no XML annotation, so it is set only from a cursor's _id column or through setId.
	 */
	private long id;
	
	private String highlightId;
	
	@Element(name = "photoUrl", required = false)
	private String photoUrl;
	
	@Element(name = "photoThumbUrl", required = false)
	private String photoThumbUrl;
	
	/**
	 * Defaults to true, so a photo parsed without this element, or read from a cursor without the
	 * uploaded column, counts as uploaded.
	 */
	@Element(required = false)
	private boolean uploaded = true;
	
	/**
	 * Leaves out _id, so objects read with this projection keep id 0.
	 */
	public static String[] PROJECTION_HIGHLIGHT_PHOTOS = new String[] {"highlight_id", "photo_url", "photo_thumb_url", "uploaded"};

	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + DataContentProvider.getAuthority(context)	+ "/highlight_photos");
	}
	/**
	 * Builds on HItem's content URI rather than this class's, giving that URI followed by
	 * /<highlightId>/photo.
	 */
	public static Uri getPhotosWithHighlightIdUri(Context context, String highlightId) {
		return HItem.getContentUri(context).buildUpon().appendPath(highlightId).appendPath("photo")
				.build();
	}
	
	
	
	public HPhoto(){}
	
	public HPhoto(Cursor c){
		if (c != null) {
			final int columns = c.getColumnCount();
			if (columns > 0) {
				for (int i = 0; i < columns; i++) {
					final String column = c.getColumnName(i);
					if (column.equals("_id")) {
						this.setId(c.getInt(i));
					} else if (column.equals("highlight_id")) {
						this.setHighlightId(c.getString(i));
					} else if (column.equals("photo_url")) {
						this.setPhotoUrl(c.getString(i));
					} else if (column.equals("photo_thumb_url")) {
						this.setPhotoThumbUrl(c.getString(i));
					} else if (column.equals("uploaded")) {
						// Only a stored 1 reads as uploaded; any other value reads as false.
						this.setUploaded(c.getInt(i)==1);
					} 
				}
			}
		}
	}
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getHighlightId() {
		return highlightId;
	}

	public void setHighlightId(String highlightId) {
		this.highlightId = highlightId;
	}
	
	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getPhotoThumbUrl() {
		return photoThumbUrl;
	}

	public void setPhotoThumbUrl(String photoThumbUrl) {
		this.photoThumbUrl = photoThumbUrl;
	}
	
	public static List<HPhoto> getAll(Context context, Uri uri, String... projection) {
		List<HPhoto> highlightPhotos = new ArrayList<HPhoto>();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			// A null cursor makes moveToFirst throw, and the catch below logs it, so the method
			// returns an empty list.
			if (cursor.moveToFirst()) {
				do {
					HPhoto highlightPhoto = new HPhoto(cursor);
					highlightPhotos.add(highlightPhoto);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			// Runs on every path, including after a logged exception.
			if (cursor != null)
				cursor.close();
		}

		return highlightPhotos;
	}
	

	/**
	 * Does the same query and row mapping as getAll.
	 */
	public static List<HPhoto> get(Context context, Uri uri, String... projection) {
		List<HPhoto> highlightPhotos = new ArrayList<HPhoto>();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					HPhoto image = new HPhoto(cursor);
					highlightPhotos.add(image);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return highlightPhotos;
	}
	
	public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Includes _id even while it is still 0; getContentValuesExcept("_id") leaves it out.
        values.put("_id", this.getId());
        values.put("highlight_id", this.getHighlightId());
        values.put("photo_url", this.getPhotoUrl());
        values.put("photo_thumb_url", this.getPhotoThumbUrl());
        values.put("uploaded", this.isUploaded() ? 1 : 0);
        return values;
    }
	
	public ContentValues getContentValuesExcept(String... exceptions) {
		final ContentValues values = getContentValues();
		// Removing a name that is not present has no effect, so unknown or repeated names are
		// simply passed over.
		for (String except : exceptions) {
			values.remove(except);
		}
		return values;
	}

}

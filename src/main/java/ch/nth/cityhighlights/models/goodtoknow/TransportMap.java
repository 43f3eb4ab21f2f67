/*
 * A transport map record that is read from XML through Simple XML annotations and stored or loaded
 * through the app's content provider. On write, getContentValues picks the image and thumbnail
 * URLs matching the current locale string and stores them in single "image" and "image_thumb"
 * columns. On read, the Cursor constructor fills only itemId, id, image and imageThumb, so the
 * per-language fields stay null on objects loaded from the database. getById and getAll query the
 * provider and map each row through that constructor, logging any exception instead of throwing
 * it.
 */
package ch.nth.cityhighlights.models.goodtoknow;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "transportMap", strict = false)
public class TransportMap implements DatabaseContract.TransportMapEntry {

    /**
     * Holds the database "_id" column and has no XML element, so it stays 0 on objects parsed from
     * XML and is still written as "_id" by getContentValues.
     */
    private long itemId;

    /**
     * Comes from the optional transportMapId element and stays 0 when that element is absent.
     */
    @Element(name = "transportMapId", required = false)
    private int id;

    /**
     * With strict=false on the root and required=false here, a missing language element leaves its
     * field null rather than failing the parse.
     */
    @Element(name = "image_de", required = false)
    private String imageDe;
    @Element(name = "image_en", required = false)
    private String imageEn;
    @Element(name = "image_fr", required = false)
    private String imageFr;
    @Element(name = "image_it", required = false)
    private String imageIt;
    @Element(name = "image_es", required = false)
    private String imageEs;
    @Element(name = "image_ru", required = false)
    private String imageRu;
    /**
     * Not mapped from XML: it is set only from the "image" column or the setter, and
     * getContentValues ignores it in favour of the locale-selected field.
     */
    private String image;

    @Element(name = "image_thumb_de", required = false)
    private String imageThumbDe;
    @Element(name = "image_thumb_en", required = false)
    private String imageThumbEn;
    @Element(name = "image_thumb_fr", required = false)
    private String imageThumbFr;
    @Element(name = "image_thumb_it", required = false)
    private String imageThumbIt;
    @Element(name = "image_thumb_es", required = false)
    private String imageThumbEs;
    @Element(name = "image_thumb_ru", required = false)
    private String imageThumbRu;
    /**
     * Filled like image, from the "image_thumb" column; getContentValues does not read it.
     */
    private String imageThumb;

    public TransportMap() {

    }

    public static Uri getContentUri(final Context context) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + DataContentProvider.getAuthority(context) + "/"
                + "transport_maps");
    }

    /**
     * Appends the id as one path segment, so id 7 gives ".../transport_maps/7".
     */
    public static Uri getContentUriForId(final Context context, final int id) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(id)).build();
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public void setImageThumb(String imageThumb) {
        this.imageThumb = imageThumb;
    }

    /**
     * Compares the locale string, ignoring case, with the DE, FR, IT, ES and RU constants in that
     * order; any other value, English included, falls back to imageEn. The matching field is
     * returned even when it is null, with no fallback to another language.
     */
    private String getImageByCurrentLocale(Context context) {
        String currentLocale = Utils.getCurrentLocaleStr(context);

        if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            return imageDe;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            return imageFr;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            return imageIt;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
            return imageEs;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
            return imageRu;
        } else {
            return imageEn;
        }
    }

    /**
     * Uses the same locale order and English fallback as getImageByCurrentLocale, so a stored
     * image and its thumbnail always come from the same language.
     */
    private String getImageThumbByCurrentLocale(Context context) {
        String currentLocale = Utils.getCurrentLocaleStr(context);

        if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            return imageThumbDe;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            return imageThumbFr;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            return imageThumbIt;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
            return imageThumbEs;
        } else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
            return imageThumbRu;
        } else {
            return imageThumbEn;
        }
    }

    /**
     * Lists every column the Cursor constructor reads except "_id", so a row loaded with this
     * projection leaves itemId at 0.
     */
    public static final String[] PROJECTION_ALL_DATA = new String[]{

            "id",

            "image",

            "image_thumb",
    };

    /**
     * Reads the cursor's current row, which the caller must already have positioned. Columns are
     * matched by name, so any projection works and unknown columns are ignored; a null cursor or
     * one with no columns leaves every field at its default.
     */
    public TransportMap(Cursor cursor) {

        if (cursor != null) {

            final int columnCount = cursor.getColumnCount();
            if (columnCount > 0) {

                for (int i = 0; i < columnCount; i++) {

                    String columnName = cursor.getColumnName(i);

                    if (columnName.equals("_id")) {

                        setItemId(cursor.getInt(i));

                    } else if (columnName.equals("id")) {

                        setId(cursor.getInt(i));

                    } else if (columnName.equals("image")) {

                        setImage(cursor.getString(i));

                    } else if (columnName.equals("image_thumb")) {

                        setImageThumb(cursor.getString(i));

                    }

                }

            }

        }

    }

    /**
     * Generates <code>ContentValues</code> containing all columns/values for this object,
     * using the image and thumbnail for the current locale.
     *
     * @return a new <code>ContentValues</code> with the data of this object
     */
    public ContentValues getContentValues(Context context) {

        ContentValues values = new ContentValues();

        // "_id" is always included, even when it is 0; getContentValuesExcept can drop it.
        values.put("_id", getItemId());

        values.put("id", getId());

        values.put("image", getImageByCurrentLocale(context));

        values.put("image_thumb", getImageThumbByCurrentLocale(context));

        return values;

    }

    /**
     * Builds the full set first and then removes each named column. Names that are not present
     * have no effect, and calling it with no arguments returns every column.
     */
    public ContentValues getContentValuesExcept(Context context, String... columnsToExclude) {
        ContentValues values = getContentValues(context);
        for (String column : columnsToExclude) {
            values.remove(column);
        }
        return values;
    }

    /**
     * Get a <code>TransportMap</code> given the transport map's ID.
     *
     * @param id the ID of the transport map to be received
     * @return a new <code>TransportMap</code> constructed from the first row returned for
     * <code>id</code>, or <code>null</code> if this item is not found
     */
    public static TransportMap getById(final Context context, final int id, final String... projection) {
        return genericGet(context, getContentUriForId(context, id), null, null, projection);
    }

    /**
     * Uses only the first row of the result. It returns null when there are no rows or when the
     * query throws; a null cursor from the resolver also ends in the catch block. The cursor is
     * closed in every case.
     */
    private static TransportMap genericGet(final Context context, Uri uri, final String selection,
                                       final String[] selectionArgs, final String... projection) {
        Cursor cr = null;
        TransportMap item = null;
        try {
            cr = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cr.moveToFirst()) {
                item = new TransportMap(cr);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return item;
    }

    /**
     * Queries the URI the caller passes, with no selection and no sort order, so the row order is
     * whatever the provider returns.
     */
    public static List<TransportMap> getAll(final Context context, Uri uri, final String... projection) {
        return getGenericTransportMapsList(context, uri, null, null, projection);
    }

    /**
     * Adds one new object per row. It never returns null: if the query or a row fails, it returns
     * the items collected before the failure.
     */
    private static List<TransportMap> getGenericTransportMapsList(final Context context, Uri uri,
                                                                  final String selection, final String selectionArgs[], final String... projection) {
        List<TransportMap> list = new ArrayList<TransportMap>();
        Cursor cr = null;
        try {
            cr = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cr.moveToFirst()) {
                do {
                    TransportMap item = new TransportMap(cr);
                    list.add(item);
                } while (cr.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return list;
    }
	
}

/*
 * Represents one souvenir both as an object mapped from XML and as a row of the souvenirs content
 * provider table. Simple XML fills the per-language name and description fields, the image, the
 * city id and the address list. getContentValues flattens the object into one row and keeps only
 * the name and description chosen for the current locale. Reading goes the other way: the Cursor
 * constructor copies the known columns into the single name and description fields, and getById
 * also loads the souvenir's addresses from SouvenirAddress by its id. The per-language fields are
 * never filled from the database, and name and description stay null after XML parsing.
 */
package ch.nth.cityhighlights.models.souvenirs;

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

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets parsing skip XML elements and attributes that have no matching field.
 */
@Root(name = "souvenir", strict = false)
public class Souvenir implements DatabaseContract.SouvenirEntry {

    private long itemId; // this is to support the _id column in the model from the database
    /**
     * Souvenir id from the XML id attribute; it is also written to the id column and is the key
     * that the addresses are looked up by.
     */
    @Attribute(name = "id", required = false)
    private int id;

    /**
     * Locale-resolved name, set only from the database name column and never from XML.
     */
    private String name;
    @Element(name = "name_de", required = false)
    private String nameDe;
    @Element(name = "name_fr", required = false)
    private String nameFr;
    @Element(name = "name_it", required = false)
    private String nameIt;
    @Element(name = "name_en", required = false)
    private String nameEn;
    @Element(name = "name_es", required = false)
    private String nameEs;
    @Element(name = "name_ru", required = false)
    private String nameRu;

    /**
     * Same split as name: this is filled only from the description column, while XML fills the six
     * suffixed fields below.
     */
    private String description;
    @Element(name = "description_de", required = false)
    private String descriptionDe;
    @Element(name = "description_fr", required = false)
    private String descriptionFr;
    @Element(name = "description_it", required = false)
    private String descriptionIt;
    @Element(name = "description_en", required = false)
    private String descriptionEn;
    @Element(name = "description_es", required = false)
    private String descriptionEs;
    @Element(name = "description_ru", required = false)
    private String descriptionRu;


    @Element(name = "image", required = false)
    private String image;
    @Element(name = "city_id", required = false)
    private int cityId;


    /**
     * Nested entries from the XML addresses element; for a souvenir read from the database this is
     * filled only by getById and stays null otherwise.
     */
    @ElementList(name = "addresses", required = false)
    List<SouvenirAddress> addresses;

    public static Uri getContentUri(Context ctx) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(ctx) + "/souvenirs");
    }

    public static Uri getContentUriForId(Context ctx, int id) {
        return getContentUri(ctx).buildUpon().appendPath(String.valueOf(id)).build();
    }

    /**
     * No-argument constructor for the XML parser, which then sets the annotated fields.
     */
    public Souvenir() {
    }

    /* getters and setters */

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameDe() {
        return nameDe;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameIt() {
        return nameIt;
    }

    private String getNameByCurrentLocale(Context ctx) {
        // Matching ignores case and checks the DE, FR, IT, ES and RU localization names; any other
        // locale string falls back to nameEn, which is null if the XML had no name_en element.
        String currentLocale = Utils.getCurrentLocaleStr(ctx);
        if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString()))
            return nameDe;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString()))
            return nameFr;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString()))
            return nameIt;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString()))
            return nameEs;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString()))
            return nameRu;
        else
            return nameEn;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public String getDescriptionDe() {
        return descriptionDe;
    }

    public String getDescriptionFr() {
        return descriptionFr;
    }

    public String getDescriptionIt() {
        return descriptionIt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private String getDescriptionByCurrentLocale(Context ctx) {
        // Uses the same locale mapping as getNameByCurrentLocale and returns the matching
        // description field, with descriptionEn as the fallback.
        String currentLocale = Utils.getCurrentLocaleStr(ctx);
        if (currentLocale.equalsIgnoreCase(Constants.Localizations.DE.toString()))
            return descriptionDe;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.FR.toString()))
            return descriptionFr;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.IT.toString()))
            return descriptionIt;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.ES.toString()))
            return descriptionEs;
        else if (currentLocale.equalsIgnoreCase(Constants.Localizations.RU.toString()))
            return descriptionRu;
        else
            return descriptionEn;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<SouvenirAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<SouvenirAddress> addresses) {
        this.addresses = addresses;
    }
    /* end of getters and setters */


    /* database access helper methods */

    public Souvenir(Cursor data) {
        // A null cursor, or one with no columns, leaves every field at its default of 0 or null.
        if (data != null) {
            int numCols = data.getColumnCount();
            if (numCols > 0) {
                for (int i = 0; i < numCols; i++) {
                    // Columns are matched by exact name, so any projection works: unknown columns
                    // are skipped, and columns missing from the projection leave their fields
                    // unset.
                    String colName = data.getColumnName(i);
                    if (colName.equals("_id")) {
                        // _id is read with getInt and widened to long.
                        setItemId(data.getInt(i));
                    } else if (colName.equals("id"))
                        setId(data.getInt(i));
                    else if (colName.equals("name"))
                        setName(data.getString(i));
                    else if (colName.equals("description"))
                        setDescription(data.getString(i));
                    else if (colName.equals("image"))
                        setImage(data.getString(i));
                    else if (colName.equals("city_id"))
                        setCityId(data.getInt(i));
                }
            }
        }
    }

    public ContentValues getContentValues(Context ctx) {
        // Builds one souvenirs row; name and description are resolved when this is called, so the
        // stored text belongs to the locale active at write time.
        ContentValues values = new ContentValues();
        // _id is always put, as 0 for a souvenir that came from XML; getContentValuesExcept lets a
        // caller drop it.
        values.put("_id", getItemId());
        values.put("id", getId());
        values.put("name", getNameByCurrentLocale(ctx));
        values.put("description", getDescriptionByCurrentLocale(ctx));
        values.put("image", getImage());
        values.put("city_id", getCityId());
        return values;
    }

    public ContentValues getContentValuesExcept(Context ctx, String... excludedCols) {
        ContentValues values = getContentValues(ctx);
        // Each named column is removed if present; names that are not in the values have no
        // effect.
        for (String excludedCol : excludedCols)
            values.remove(excludedCol);
        return values;
    }

    public static Souvenir getById(Context appContext, int id, String... projection) {
        // Queries the item URI with no selection and returns null if no row matches or the query
        // fails.
        return genericGet(appContext, getContentUriForId(appContext, id), null, null, projection);
    }

    private static Souvenir genericGet(Context appContext, Uri uri, String selection, String[] selectionArgs, String... projection) {
        Souvenir item = null;
        Cursor items = null;
        try {
            // Any failure in the query or the reads, including a null cursor, is caught below and
            // logged, and the method then returns null.
            items = appContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (items.moveToFirst()) {
                // Only the first row is used.
                item = new Souvenir(items);
                // Addresses are fetched by the id read from this row, so the projection needs the
                // id column; without it id stays 0 and the lookup uses 0.
                item.setAddresses(SouvenirAddress.getSouvenirAddressBySouvenirId(appContext, item.getId(), SouvenirAddress.PROJECTION_ALL_DATA));
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (items != null) {
                // The finally block closes the cursor on every path, including after an exception.
                items.close();
            }
        }
        return item;
    }

    public static List<Souvenir> getAll(Context appContext, Uri uri, String... projection) {
        // Unlike getById, this leaves the addresses of the returned items unloaded.
        return getGenericSouvenirList(appContext, uri, null, null, projection);
    }

    private static List<Souvenir> getGenericSouvenirList(Context appContext, Uri uri, String selection, String[] selectionArgs, String... projection) {
        // An empty result gives an empty list; if a row fails partway through, the rows read
        // before the failure are still returned.
        List<Souvenir> items = new ArrayList<Souvenir>();
        Cursor rowItems = null;
        try {
            // A null sort order leaves the row order to the provider.
            rowItems = appContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (rowItems.moveToFirst()) {
                do {
                    Souvenir item = new Souvenir(rowItems);
                    items.add(item);
                } while (rowItems.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (rowItems != null) {
                rowItems.close();
            }
        }
        return items;
    }

    /**
     * Lists every mapped column except _id, so items read with it keep itemId 0.
     */
    public static final String[] PROJECTION_ALL_DATA = { "id", "name", "description", "image", "city_id" };


    /* end of database access helper methods */
}

/*
 * Models a "good to know" question and answer with its addresses. XML parsing fills six language
 * versions of the question and answer, plus the id attribute and the address list.
 * getContentValues keeps only the version that matches the device locale and stores it as the
 * single question and answer columns. Reading goes the other way: the Cursor constructor fills
 * question and answer directly, and genericGet adds the addresses by querying GoodToKnowAddress
 * with the item's id. The language fields are therefore set only on objects parsed from XML.
 */
package ch.nth.cityhighlights.models.goodtoknow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.db.DatabaseHelper;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "goodToKnow", strict = false)
public class GoodToKnow implements DatabaseContract.GoodToKnowEntry {

    /**
     * Leaves out _id, so rows read with this projection keep itemId at 0.
     */
    public final static String[] PROJECTION_ALL_DATA = { "id", "question", "answer" };

    /**
     * Local row key. It has no XML mapping.
     */
    private long itemId;

    /**
     * Id from the XML attribute, also stored in the id column. This id, not itemId, links the
     * addresses to this item.
     */
    @Attribute(name = "id", required = false)
    private int id;

    /**
     * Locale-resolved text, set from the cursor. XML parsing leaves it null.
     */
    private String question;

    private String answer;

    @Element(name = "question_en", required = false)
    private String questionEn;

    @Element(name = "question_de", required = false)
    private String questionDe;

    @Element(name = "question_fr", required = false)
    private String questionFr;

    @Element(name = "question_it", required = false)
    private String questionIt;

    @Element(name = "question_es", required = false)
    private String questionEs;

    @Element(name = "question_ru", required = false)
    private String questionRu;

    @Element(name = "answer_en", required = false)
    private String answerEn;

    @Element(name = "answer_de", required = false)
    private String answerDe;

    @Element(name = "answer_fr", required = false)
    private String answerFr;

    @Element(name = "answer_it", required = false)
    private String answerIt;

    @Element(name = "answer_es", required = false)
    private String answerEs;

    @Element(name = "answer_ru", required = false)
    private String answerRu;

    /**
     * Package-visible and never filled by the Cursor constructor; only genericGet, the setter or
     * XML parsing set it.
     */
    @ElementList(name = "addresses", required = false)
    List<GoodToKnowAddress> addresses;

    public GoodToKnow() {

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

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Starts from the English text and replaces it when the current locale string equals, ignoring
     * case, the string form of the DE, FR, IT, ES or RU constant. Any other locale keeps English.
     * The chosen field is returned as it is, even when null.
     */
    private String getQuestionByCurrentLocale(Context context) {
        String locale = Utils.getCurrentLocaleStr(context);
        String result = questionEn;

        if (locale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            result = questionDe;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            result = questionFr;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            result = questionIt;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
            result = questionEs;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
            result = questionRu;
        }

        return result;
    }

    /**
     * Uses the same locale selection as getQuestionByCurrentLocale, applied to the answer fields.
     */
    private String getAnswerByCurrentLocale(Context context) {
        String locale = Utils.getCurrentLocaleStr(context);
        String result = answerEn;

        if (locale.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            result = answerDe;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            result = answerFr;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.IT.toString())) {
            result = answerIt;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.ES.toString())) {
            result = answerEs;
        }
        else if (locale.equalsIgnoreCase(Constants.Localizations.RU.toString())) {
            result = answerRu;
        }

        return result;
    }

    public List<GoodToKnowAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<GoodToKnowAddress> addresses) {
        this.addresses = addresses;
    }

    /**
     * Copies _id, id, question and answer by column name from the cursor's current row and ignores
     * other columns. A null or column-less cursor gives an empty object.
     */
    public GoodToKnow(Cursor cursor) {
        if (cursor != null) {
            int cursorCount = cursor.getColumnCount();
            if (cursorCount > 0) {
                for (int i = 0; i < cursorCount; i++) {
                    String name = cursor.getColumnName(i);
                    if (name.equals("_id")) {
                        setItemId(cursor.getInt(i));
                    }
                    else if (name.equals("id")) {
                        setId(cursor.getInt(i));
                    }
                    else if (name.equals("question")) {
                        setQuestion(cursor.getString(i));
                    }
                    else if (name.equals("answer")) {
                        setAnswer(cursor.getString(i));
                    }
                }
            }
        }
    }

    /**
     * Resolves question and answer for the locale at the moment of the call, so the same object
     * can store different text depending on the device language. It includes _id even when that is
     * still 0.
     */
    public ContentValues getContentValues(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("_id", getItemId());
        cv.put("id", getId());
        cv.put("question", getQuestionByCurrentLocale(context));
        cv.put("answer", getAnswerByCurrentLocale(context));
        return cv;
    }

    public ContentValues getContentValuesExcept(Context context, String... columnNames) {
        ContentValues cv = getContentValues(context);
        for (String columnName : columnNames) {
            cv.remove(columnName);
        }

        return cv;
    }

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/good_to_knows");
    }

    public static Uri getContentUriForId(Context context, int itemId) {
        return getContentUri(context).buildUpon().appendPath(String.valueOf(itemId)).build();
    }

    /**
     * Appends itemId to the URI as a path segment and adds no selection.
     */
    public static GoodToKnow getById(Context context, int itemId, String... projection) {
        return genericGet(context, GoodToKnow.getContentUriForId(context, itemId), null, null, projection);
    }

    /**
     * Reads only the first row. The addresses are looked up with the id read from that row, so the
     * projection needs the id column; without it the lookup uses 0. A failed address lookup leaves
     * an empty list, because that method catches its own exceptions. Any other exception is logged
     * and gives null. The cursor is always closed.
     */
    private static GoodToKnow genericGet(Context context, Uri uri, String selection,
                                         String[] selectArgs, String... projection) {
        GoodToKnow goodToKnow = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectArgs, null);
            if (cursor.moveToFirst()) {
                goodToKnow = new GoodToKnow(cursor);
                goodToKnow.setAddresses(GoodToKnowAddress.getGoodToKnowAddressByGoodToKnowId(context,
                        goodToKnow.getId(), GoodToKnowAddress.PROJECTION_ALL_DATA));
            }
        }
        catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return goodToKnow;
    }

    public static List<GoodToKnow> getAll(Context context, Uri uri, String... projection) {
        return getGenericGoodToKnowList(context, uri, null, null, projection);
    }

    /**
     * Unlike genericGet, builds each item from its row alone and does not load addresses. On an
     * exception the rows gathered so far are returned, so the result is never null.
     */
    private static List<GoodToKnow> getGenericGoodToKnowList(Context context, Uri uri, String selection,
            String[] selectionArgs, String... projection) {
        List<GoodToKnow> goodToKnows = new ArrayList<GoodToKnow>();
        Cursor cursor = null;
        try {
            // opens the writable database before querying
            DatabaseHelper.instance(context).getWritableDatabase();

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                do {
                    goodToKnows.add(new GoodToKnow(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return goodToKnows;
    }
}

/*
 * Represents a highlight tip that is read from XML through Simple annotations and stored through a
 * content provider. Instances come from XML, from the field constructor, or from a Cursor row
 * whose columns are matched by name; getContentValues turns one back into a row, using the same
 * date pattern so both directions agree. Static helpers build the provider URIs, insert tips
 * flagged for update, query lists, and change the update flag or like counts of one tip addressed
 * by its tip id. The should_update column marks the rows that getAllByUpdate later selects.
 */
package ch.nth.cityhighlights.models.highlight.tips;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class HTip implements BaseHighlightTipComment,
        DatabaseContract.HighlightTipEntry
{
    /**
     * Row id from the _ID column; it has no Simple annotation, so it never comes from or goes to
     * XML.
     */
    private long itemId;
    @Element(required = false)
    String highlightRefId;
    @Element(required = false)
    String secretTipId;
    @Element(required = false)
    String secretTipBody;
    @Element(required = false)
    Date dateCreated;
    @Element(required = false)
    String userName;
    @Element(required = false)
    String userId;
    @Element(required = false)
    String userImageUrl;
    @Element(required = false)
    private boolean mustUpdate;
    /**
     * Shared by the Cursor constructor and getContentValues, so stored dates are parsed with the
     * pattern they were written in: date, a space, time to seconds, a space, then a numeric zone
     * offset such as +0100.
     */
    private SimpleDateFormat mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss' 'ZZZ", Locale.US);;
    @Element(required = false)
    String like;
    @Element(required = false)
    int numberOfLikes;
    @Element(required = false)
    int numberOfDislikes;

    /**
     * Column names a caller can pass as a projection; _ID is absent, so tips read with it keep
     * itemId at 0.
     */
    public static final String[] PROJECTION_HIGHLIGHT_TIP = {
        "highlight_ref_id",
        "secret_tip_id",
        "secret_tip_body",
        "date_created",
        "user_name",
        "user_id",
        "user_image_url",
        "should_update",
        "like",
        "numberOfLikes",
        "numberOfDislikes",
    };

    public static Uri getContentUri(Context context)
    {
        return Uri.parse("content://"
                + DataContentProvider.getAuthority(context) + "/"
                + "highlight_tips");
    }

    /**
     * Appends the highlight id as one more path segment under the tips collection URI.
     */
    public static Uri getContentUriByHighlightId(Context context,
            String highlightId)
    {
        return getContentUri(context).buildUpon().appendPath(highlightId)
                .build();
    }

    /**
     * Uses the singular highlight_tip path, through which the update helpers address one tip by
     * its tip id rather than by highlight.
     */
    public static Uri getContentUriByTipId(Context context,
            String tip_refId)
    {
        return Uri.parse(
                "content://" + DataContentProvider.getAuthority(context) + "/"
                        + "highlight_tip").buildUpon()
                .appendPath(tip_refId).build();
    }

    public HTip()
    {
    }

    /**
     * Copies each known column by name and skips unknown ones, so any projection works; a null
     * cursor or one without columns leaves every field at its default. The cursor must already be
     * positioned on a row.
     */
    public HTip(Cursor cursor)
    {
        if (cursor != null)
        {
            int columnCount = cursor.getColumnCount();
            if (columnCount > 0)
            {
                String cName;
                for (int i = 0; i < columnCount; ++i)
                {
                    cName = cursor.getColumnName(i);
                    if (cName.equals((BaseColumns._ID)))
                    {
                        setItemId(cursor.getInt(i));
                    } else if (cName.equals("highlight_ref_id"))
                    {
                        setHighlightRefId(cursor.getString(i));
                    } else if (cName.equals("secret_tip_id"))
                    {
                        setSecretTipId(cursor.getString(i));
                    } else if (cName.equals("secret_tip_body"))
                    {
                        setSecretTipBody(cursor.getString(i));
                    } else if (cName.equals("date_created"))
                    {
                        // An empty or null stored date leaves dateCreated null; a value that fails
                        // to parse is logged and also leaves it null.
                        try
                        {
                            if (!TextUtils.isEmpty(cursor.getString(i)))
                                setDateCreated(mSimpleDateFormatFrom.parse(cursor.getString(i)));
                        } catch (Exception e)
                        {
                            Utils.doLogException(e);
                        }
                    } else if (cName.equals("user_name"))
                    {
                        setUserName(cursor.getString(i));
                    } else if (cName.equals("user_id"))
                    {
                        setUserId(cursor.getString(i));
                    } else if (cName.equals("user_image_url"))
                    {
                        setUserImageUrl(cursor.getString(i));
                    } else if (cName.equals("should_update"))
                    {
                        // Only a stored 1 reads as true; any other value gives false.
                        setMustUpdate(cursor.getInt(i) == 1);
                    } else if (cName.equals("like"))
                    {
                        setLike(cursor.getString(i));
                    } else if (cName.equals("numberOfLikes"))
                    {
                        setNumberOfLikes(cursor.getInt(i));
                    } else if (cName.equals("numberOfDislikes"))
                    {
                        setNumberOfDislikes(cursor.getInt(i));
                    }
                }
            }
        }
    }

    public HTip(String secretTipId, String text, String highlightRefId,
            Date dateCreated, boolean mustUpdate)
    {
        this.secretTipId = secretTipId;
        this.secretTipBody = text;
        this.highlightRefId = highlightRefId;
        this.dateCreated = dateCreated;
        this.mustUpdate = mustUpdate;
    }

    public long getItemId()
    {
        return itemId;
    }

    public void setItemId(long itemId)
    {
        this.itemId = itemId;
    }

    public String getSecretTipId()
    {
        return secretTipId;
    }

    public void setSecretTipId(String secretTipId)
    {
        this.secretTipId = secretTipId;
    }

    public String getSecretTipBody()
    {
        return secretTipBody;
    }

    public void setSecretTipBody(String text)
    {
        this.secretTipBody = text;
    }

    public String getHighlightRefId()
    {
        return highlightRefId;
    }

    public void setHighlightRefId(String highlightRefId)
    {
        this.highlightRefId = highlightRefId;
    }

    public Date getDateCreated()
    {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String authorName)
    {
        this.userName = authorName;
    }

    public String getUserImageUrl()
    {
        return userImageUrl;
    }

    public void setUserImageUrl(String authorImageUrl)
    {
        this.userImageUrl = authorImageUrl;
    }

    public boolean isMustUpdate()
    {
        return mustUpdate;
    }

    public void setMustUpdate(boolean mustUpdate)
    {
        this.mustUpdate = mustUpdate;
    }

    public String getLike()
    {
        return like;
    }

    public void setLike(String like)
    {
        this.like = like;
    }

    public int getNumberOfLikes()
    {
        return numberOfLikes;
    }

    public void setNumberOfLikes(int numberOfLikes)
    {
        this.numberOfLikes = numberOfLikes;
    }

    public int getNumberOfDislikes()
    {
        return numberOfDislikes;
    }

    public void setNumberOfDislikes(int numberOfDislikes)
    {
        this.numberOfDislikes = numberOfDislikes;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Builds a full row including _ID; a null date is written as an empty string, which the Cursor
     * constructor turns back into null, and a formatting failure is logged and leaves date_created
     * out.
     */
    public ContentValues getContentValues()
    {
        ContentValues cV = new ContentValues();
        cV.put(BaseColumns._ID,
                getItemId());
        cV.put("highlight_ref_id", getHighlightRefId());
        cV.put("secret_tip_id", getSecretTipId());
        cV.put("secret_tip_body", getSecretTipBody());
        try
        {
            cV.put("date_created",
                    getDateCreated() != null ? mSimpleDateFormatFrom.format(getDateCreated())
                            : "");
        } catch (Exception e)
        {
            Utils.doLogException(e);
        }
        cV.put("user_name", getUserName());
        cV.put("user_id", getUserId());
        cV.put("user_image_url", getUserImageUrl());
        cV.put("should_update", isMustUpdate() ? 1 : 0);
        cV.put("like", getLike());
        cV.put("numberOfLikes", getNumberOfLikes());
        cV.put("numberOfDislikes", getNumberOfDislikes());
        return cV;
    }

    /**
     * Returns getContentValues minus the named columns; names not present are ignored. For example
     * insertTip passes _ID so the provider can assign the row id.
     */
    public ContentValues getContentValuesExcept(String... keysToExclude)
    {
        ContentValues contentValues = getContentValues();
        for (String key : keysToExclude)
            contentValues.remove(key);
        return contentValues;
    }

    public static void insertTip(Context context, HTip item)
    {
        ContentValues contentValues = item.getContentValuesExcept(BaseColumns._ID);
        // Overrides the item's own flag, so every inserted tip is marked for update whatever
        // mustUpdate held.
        contentValues.put("should_update", "1");
        context.getContentResolver().insert(getContentUri(context),
                contentValues);
    }

    /**
     * Returns true when the provider reports at least one row changed for the tip id.
     */
    public static boolean setTipUpdate(Context context, String tipId,
            boolean setNeedsUpdateTo)
    {
        ContentValues values = new ContentValues();
        values.put("should_update", setNeedsUpdateTo ? "1" : "0");
        return genericTipValuesSetter(context, tipId, values);
    }

    /**
     * Sends the given columns to the single-tip URI with no selection, so the URI alone picks the
     * row; the result is true when the update count is above zero.
     */
    private static boolean genericTipValuesSetter(Context context,
            String tipId,
            ContentValues cV)
    {
        return context.getContentResolver()
                .update(getContentUriByTipId(context, tipId), cV, null, null) > 0;
    }

    public static List<HTip> getAll(Context context, Uri uri,
            String... projection)
    {
        return getGenericList(context, uri, null, null, projection);
    }

    /**
     * Returns one HTip per row in cursor order, or an empty list when there are no rows or the
     * query throws; a null cursor makes moveToFirst throw, which is caught and logged. The cursor
     * is closed in every case.
     */
    private static List<HTip> getGenericList(Context context, Uri uri,
            String selection, String[] selectionArgs, String... projection)
    {
        Cursor cursor = null;
        List<HTip> list = new ArrayList<HTip>();
        try
        {
            cursor = context.getContentResolver().query(uri,
                    projection,
                    selection,
                    selectionArgs,
                    null);
            if (cursor.moveToFirst())
            {
                do
                {
                    list.add(new HTip(cursor));
                } while (cursor.moveToNext());
                return list;
            }
        } catch (Exception e)
        {
            Utils.doLogException(e);
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Selects tips whose should_update column equals 1, that is the rows left pending by insertTip
     * or setTipUpdate with true.
     */
    public static List<HTip> getAllByUpdate(Context context,
            String... projection)
    {
        return getGenericList(context,
                getContentUri(context),
                "highlight_tips" + "."
                        + "should_update" + " = ? ",
                new String[] { "1" },
                projection);
    }

    /**
     * Writes only the like state and both counters, leaving the tip text, author and update flag
     * unchanged.
     */
    public static boolean updateTip(Context context, String tipId,
            String currentLike, int numberOfLikes,
            int numberOfDislikes)
    {
        ContentValues values = new ContentValues();
        values.put("like", currentLike);
        values.put("numberOfLikes", numberOfLikes);
        values.put("numberOfDislikes", numberOfDislikes);
        return genericTipValuesSetter(context, tipId,
                values);
    }

    /**
     * getContent and getId expose the tip body and tip id through the shared
     * BaseHighlightTipComment interface.
     */
    @Override
    public String getContent()
    {
        return secretTipBody;
    }

    @Override
    public String getId()
    {
        return secretTipId;
    }

}

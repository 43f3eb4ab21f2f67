/*
 * Maps a highlight comment between three forms: an XML element read by the Simple XML framework, a
 * row reached through the app's content provider, and the ContentValues used to write that row
 * back. The Cursor constructor and getContentValues are mirror images keyed by the same column
 * names, and both use one date pattern, so a date written by one can be parsed by the other. The
 * static helpers form a sync cycle. insertComment always stores a comment with should_update set
 * to 1, getAllByUpdate lists the rows still carrying that flag, and setCommentUpdate changes the
 * flag for one comment, located by its comment_id.
 */
package ch.nth.cityhighlights.models.highlight.comments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.models.highlight.tips.BaseHighlightTipComment;
import ch.nth.cityhighlights.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class HComment implements BaseHighlightTipComment, DatabaseContract.HighlightCommentEntry {

    @Element(required = false)
    private boolean mustUpdate;

    @Element(required = false)
    Date dateCreated;

    @Element(required = false)
    String highlightRefId;

    @Element(required = false)
    String userName;

    @Element(required = false)
    String userId;

    @Element(required = false)
    String userImageUrl;

    @Element(required = false)
    String commentBody;

    @Element(required = false)
    String commentId;
    /**
     * Database _id of the row. It has no XML annotation, so it stays 0 for objects built from XML
     * or from the field constructor.
     */
    private long itemId;

    /**
     * Leaves out _id, so comments loaded with this projection keep itemId at 0.
     */
    public static final String[] PROJECTION_HIGHLIGHT_COMMENT = new String[] {
            "highlight_ref_id",
            "comment_id",
            "comment_body",
            "date_created",
            "user_name",
            "user_id",
            "user_image_url",
            "should_update",
    };

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context)
                + "/highlight_comments");
    }

    /**
     * Builds the highlight_comments path with the highlight id appended as one extra segment, for
     * example highlight_comments/42 for id "42".
     */
    public static Uri getContentUriByHighlightId(Context context, String highlightId) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context)
                + "/highlight_comments").buildUpon()
                .appendPath(highlightId)
                .build();
    }

    /**
     * Uses the singular highlight_comment path with the comment_id appended.
     * genericCommentValuesSetter updates single comments through this URI.
     */
    public static Uri getContentUriByCommentId(Context context, String commentId) {
        return Uri.parse("content://" + DataContentProvider.getAuthority(context)
                + "/highlight_comment")
                .buildUpon()
                .appendPath(commentId)
                .build();
    }

    /**
     * The pattern is a date, a space, a time, a space and a numeric zone offset. Locale.US keeps
     * digits and separators the same on every device locale. Each instance has its own formatter,
     * and it is assigned before any constructor body runs, which the Cursor constructor relies on
     * when it parses dates.
     */
    private SimpleDateFormat mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss' 'ZZZ",
            Locale.US);

    public HComment() {

    }
    /**
     * Reads only the row the cursor is currently on, so the caller must position it first. Columns
     * are matched by name, unknown names are ignored, and columns missing from the projection
     * leave their fields at default values.
     */
    public HComment(Cursor cursor) {
        if (cursor != null) {
            int columnCount = cursor.getColumnCount();
            if (columnCount > 0) {
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName.equals("_id")) {
                        // Reads _id with getInt and widens it to the long itemId.
                        setId(cursor.getInt(i));
                    } else if (columnName.equals("highlight_ref_id")) {
                        setHighlightRefId(cursor.getString(i));
                    } else if (columnName.equals("comment_id")) {
                        setCommentId(cursor.getString(i));
                    } else if(columnName.equals("comment_body")){
                        setCommentBody(cursor.getString(i));
                    } else if(columnName.equals("date_created")){
                        // A null or empty date string leaves dateCreated null. This matches the
                        // empty string that getContentValues writes for a missing date. A parse
                        // failure is logged instead of thrown, so the rest of the row still loads.
                        try {
                            if (!TextUtils.isEmpty(cursor.getString(i))) {
                                setDateCreated(mSimpleDateFormatFrom.parse(cursor.getString(i)));
                            }
                        } catch (Exception e) {
                            Utils.doLogException(e);
                        }

                    } else if(columnName.equals("user_name")){
                        setUserName(cursor.getString(i));
                    }else if(columnName.equals("user_id")){
                        setUserId(cursor.getString(i));
                    } else if(columnName.equals("user_image_url")){
                        setUserImageUrl(cursor.getString(i));
                    } else if(columnName.equals("should_update")){
                        // Only the value 1 counts as true. Any other stored value reads as false.
                        setMustUpdate(cursor.getInt(i) == 1);
                    }
                }
            }
        }
    }

    /**
     * The user fields are not set here and stay null, and itemId stays 0.
     */
    public HComment(String commentId, String commentBody, String highlightRefId, Date dateCreated,
                    boolean mustUpdate) {
        this.commentId = commentId;
        this.commentBody = commentBody;
        this.highlightRefId = highlightRefId;
        this.dateCreated = dateCreated;
        this.mustUpdate = mustUpdate;
    }
    public long getItemId() {
        return itemId;
    }
    /**
     * Sets the database _id, while getId below returns commentId. A value passed here is therefore
     * not what getId returns.
     */
    public void setId(long dbId) {
        this.itemId = dbId;
    }

    public String getCommentId() {
        return commentId;
    }

    /**
     * Satisfies the shared tip/comment interface by exposing the comment body as generic content.
     */
    @Override
    public String getContent() {
        return commentBody;
    }

    /**
     * Returns the server-side comment id, not the database _id.
     */
    @Override
    public String getId() {
        return commentId;
    }
    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }
    public String getCommentBody() {
        return commentBody;
    }
    public void setCommentBody(String commentBody) {
        this.commentBody = commentBody;
    }
    @Override
    public String getHighlightRefId() {
        return highlightRefId;
    }
    public void setHighlightRefId(String highlightRefId) {
        this.highlightRefId = highlightRefId;
    }
    @Override
    public Date getDateCreated() {
        return dateCreated;
    }
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
    @Override
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    @Override
    public String getUserImageUrl() {
        return userImageUrl;
    }
    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }
    @Override
    public boolean isMustUpdate() {
        return mustUpdate;
    }
    public void setMustUpdate(boolean mustUpdate) {
        this.mustUpdate = mustUpdate;
    }
    @Override
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Retrieves all Comments items
     * @param context the context
     * @param uri the uri to query comments from
     * @param projection the fields to return
     * @return the list of all Comments
     */
    public static List<HComment> getAll(Context context, Uri uri, String... projection) {
        return HComment.getGenericList(context, uri,
                null, null, projection);
    }
    /**
     * Builds one HComment per result row, in the order the provider returns them. An empty result
     * gives an empty list. Any exception while querying or reading rows is logged, and whatever
     * list has been built so far is returned, so callers never receive null.
     */
    private static List<HComment> getGenericList(Context context, Uri uri,
                                                                  String selection,
                                                                  String[] selectionArgs,
                                                                  String... projection) {
        List<HComment> list = new ArrayList<HComment>();
        Cursor cursor = null;
        try {
            // Passes null as the sort order, so the row order is whatever the provider returns by
            // default.
            cursor = context.getContentResolver()
                    .query(uri, projection, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                do {
                    list.add(new HComment(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Always includes _id, so inserts must drop it, as insertComment does. An object with itemId 0
     * would otherwise write 0 as its key.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", getItemId());
        values.put("highlight_ref_id", getHighlightRefId());
        values.put("comment_id", getCommentId());
        values.put("comment_body", getCommentBody());
        // A null date is stored as an empty string rather than left out, which keeps the column
        // present for updates.
        try {
            values.put("date_created",
                    getDateCreated() != null ?
                            mSimpleDateFormatFrom.format(getDateCreated()) :
                            "");
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        values.put("comment_body", getCommentBody());
        values.put("user_name", getUserName());
        values.put("user_id", getUserId());
        values.put("user_image_url", getUserImageUrl());
        values.put("should_update", isMustUpdate() ? 1 : 0);
        return values;
    }

    /**
     * Gets the ContentValues, except the specified ones
     * @param columns the columns to exclude
     * @return the ContentValues without the specified columns
     */
    public ContentValues getContentValuesExcept(String... columns) {
        ContentValues values = getContentValues();
        for (String column : columns) {
            values.remove(column);
        }
        return values;
    }

    /**
     * Inserts new Comment
     * @param context the context
     * @param comment the HComment object to write to the database
     */
    public static void insertComment(Context context, HComment comment) {
        // Removes _id so the database assigns the row key for the new comment.
        ContentValues values = comment.getContentValuesExcept("_id");
        // Overrides the object's own mustUpdate, so every inserted comment is marked pending. It
        // uses the string "1", the same value getAllByUpdate passes as its selection argument.
        values.put("should_update", "1");
        context.getContentResolver().insert(getContentUri(context), values);
    }

    /**
     * Sets the "should update" status for the given comment
     * @param context the context
     * @param commentId the comment_id (not _id)
     * @param mustUpdate the value of should update comment
     * @return true if there was a db update, false if nothing got updated
     */
    public static boolean setCommentUpdate(Context context, String commentId, boolean mustUpdate) {
        ContentValues values = new ContentValues();
        // The flag is written as the string "1" or "0", in line with insertComment and the
        // selection argument in getAllByUpdate.
        values.put("should_update", mustUpdate ? "1" : "0");
        return genericCommentValuesSetter(context, commentId, values);
    }
    /**
     * Helper function for "setCommentUpdate" operations
     * @param context the context
     * @param commentId the comment_id (not _id)
     * @param values the ContentValues to update
     * @return true if there was a db update, false if nothing got updated
     */
    private static boolean genericCommentValuesSetter(Context context, String commentId,
                                                      ContentValues values) {
        // Targets the row through the comment-id URI with no extra selection. The result is false
        // when no row has that comment_id or nothing changed.
        int updated =  context.getContentResolver().update(
                HComment.getContentUriByCommentId(context, commentId), values, null, null);
        return updated > 0;
    }


    /**
     * Returns a list of comments that have to be updated
     * @param context the context
     * @param projection the fields to return
     * @return the list of all Comments
     */
    public static List<HComment> getAllByUpdate(Context context, String... projection) {
        // The column is qualified with the highlight_comments table name. Only rows whose flag
        // equals "1" are returned, which are those written by insertComment or later set to true
        // by setCommentUpdate.
        String[] selectionArgs = new String[] { "1" };
        return HComment.getGenericList(context, HComment.getContentUri(context),
                "highlight_comments.should_update = ? ",
                selectionArgs, projection);
    }
}

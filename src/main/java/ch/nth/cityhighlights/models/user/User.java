/*
 * Holds the signed-in user's profile, which Simple XML fills from a "user" element and which is
 * kept as a single row through the app's content provider at the "/user" URI. getContentValues
 * writes the fields to columns, and the Cursor constructor reads the same column names back, with
 * boolean flags stored as 1/0. The static getUser keeps the stored row in a static field. setUser
 * inserts or updates and then clears that field, delete removes the row and clears it, and
 * isMustUpdate reads through getUser. Provider errors in getUser, setUser, setForceLogOff and
 * isMustUpdate are logged and swallowed rather than thrown.
 */
package ch.nth.cityhighlights.models.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.db.DataContentProvider;
import ch.nth.cityhighlights.db.DatabaseContract;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false makes Simple XML ignore elements this class does not map. required = false on
 * every field lets a missing element keep the field's default of null, false or 0.
 */
@Root(name = "user", strict = false)
public class User implements DatabaseContract.UserEntry {

    /// ///////////////////////////////////////////////////////////////////////////////////////////
    /// /////////////////////////////// FIELDS  ///////////////////////////////////////////////////
    private static final String[] PROJECTION_USER_DETAILS = new String[]{
            "userId",
            "nickname",
            "birthDate",
            "gender",
            "relationshipStatus",
            "email",
            "slug_url",
            "registrationType",
            "xSessionId",
            "photoUrl",
            "force_logoff",
            "should_update",
            "removePhoto",
            "user_type",
    };
    /**
     * Process-wide cache shared by getUser, delete and setUser; null means nothing has been loaded
     * yet or no row was found.
     */
    private static User user;
    @Element(name = "userId", required = false)
    private String userId;
    @Element(name = "nickname", required = false)
    private String nickname;
    @Element(name = "birthDate", required = false)
    private String birthDate;
    @Element(name = "gender", required = false)
    private String gender;
    @Element(name = "relationshipStatus", required = false)
    private String relationshipStatus;
    @Element(name = "email", required = false)
    private String email;
    @Element(name = "slug_url", required = false)
    private String slugUrl;
    @Element(name = "registrationType", required = false)
    private String registrationType;
    @Element(name = "xSessionId", required = false)
    private String xSessionId;
    @Element(name = "photoUrl", required = false)
    private String photoUrl;
    /**
     * With no name given, Simple XML matches an element named after the field, mustUpdate, while
     * the database column for it is should_update.
     */
    @Element(required = false)
    private boolean mustUpdate;
    /**
     * statusCode comes only from XML. getContentValues and the Cursor constructor both skip it, so
     * a user loaded from the provider always has 0 here.
     */
    @Element(required = false)
    private int statusCode;
    @Element(required = false)
    private boolean removePhoto;
    /**
     * The XML element is forceLogOff, but the database column is force_logoff.
     */
    @Element(required = false)
    private boolean forceLogOff;
    /**
     * Starts as an empty string, but a cursor whose user_type value is null, or setUserType(null),
     * replaces it with null.
     */
    private String userType = new String();

    /// ///////////////////////////////////////////////////////////////////////////////////////////
    /// /////////////////////////////// CONSTRUCTORS //////////////////////////////////////////////
    public User() {
    }

    /**
     * Fills only the fields whose column appears in the cursor, reading from its current row, and
     * ignores unrecognised columns. A null or column-less cursor leaves a user with all defaults.
     * The cursor is neither moved nor closed here, so the caller must position it first and
     * remains responsible for it.
     */
    public User(Cursor cursor) {
        if (cursor != null) {
            int columns = cursor.getColumnCount();
            if (columns > 0) {
                for (int idx = 0; idx < columns; idx++) {
                    String columnName = cursor.getColumnName(idx);
                    // Names are compared exactly, so they must match PROJECTION_USER_DETAILS and
                    // the keys used in getContentValues.
                    if (columnName.equals("userId")) {
                        setUserId(cursor.getString(idx));
                    } else if (columnName.equals("nickname")) {
                        setNickname(cursor.getString(idx));
                    } else if (columnName.equals("birthDate")) {
                        setBirthDate(cursor.getString(idx));
                    } else if (columnName.equals("gender")) {
                        setGender(cursor.getString(idx));
                    } else if (columnName.equals("relationshipStatus")) {
                        setRelationshipStatus(cursor.getString(idx));
                    } else if (columnName.equals("email")) {
                        setEmail(cursor.getString(idx));
                    } else if (columnName.equals("slug_url")) {
                        setSlugUrl(cursor.getString(idx));
                    } else if (columnName.equals("registrationType")) {
                        setRegistrationType(cursor.getString(idx));
                    } else if (columnName.equals("xSessionId")) {
                        setSessionId(cursor.getString(idx));
                    } else if (columnName.equals("photoUrl")) {
                        setPhotoUrl(cursor.getString(idx));
                    } else if (columnName.equals("should_update")) {
                        // boolean flags are stored as 1/0 integers
                        boolean muste = cursor.getInt(idx) == 1;
                        setMustUpdate(muste);
                    } else if (columnName.equals("removePhoto")) {
                        // Any stored value other than 1 reads as false; for example, 2 gives
                        // false.
                        boolean remove = cursor.getInt(idx) == 1;
                        setRemovePhoto(remove);
                    } else if (columnName.equals("force_logoff")) {
                        boolean force = cursor.getInt(idx) == 1;
                        setForceLogOff(force);
                    } else if (columnName.equals("user_type")) {
                        setUserType(cursor.getString(idx));
                    }
                }
            }
        }
    }

    /// ///////////////////////////////////////////////////////////////////////////////////////////
    /// /////////////////////////////// METHODS  //////////////////////////////////////////////////
    public static Uri getContentUri(Context context) {
        String authority = DataContentProvider.getAuthority(context);
        String contentUriString = "content://" + authority + "/user";

        return Uri.parse(contentUriString);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(String relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(String registrationType) {
        this.registrationType = registrationType;
    }

    public String getSessionId() {
        return xSessionId;
    }

    public void setSessionId(String sessionId) {
        this.xSessionId = sessionId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getSlugUrl() {
        return slugUrl;
    }

    public void setSlugUrl(String slugUrl) {
        this.slugUrl = slugUrl;
    }

    public boolean isMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(boolean must) {
        this.mustUpdate = must;
    }

    public boolean isRemovePhoto() {
        return removePhoto;
    }

    public void setRemovePhoto(boolean remove) {
        this.removePhoto = remove;
    }

    public boolean isForceLogOff() {
        return forceLogOff;
    }

    public void setForceLogOff(boolean force) {
        this.forceLogOff = force;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String type) {
        this.userType = type;
    }

    /**
     * Mirrors the Cursor constructor, using the same column names, booleans as 1 or 0, and leaving
     * out statusCode. Null strings are put as nulls, so an update with these values clears any
     * column whose field is unset on this object.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("userId", getUserId());
        values.put("nickname", getNickname());
        values.put("birthDate", getBirthDate());
        values.put("gender", getGender());
        values.put("relationshipStatus", getRelationshipStatus());
        values.put("email", getEmail());
        values.put("slug_url", getSlugUrl());
        values.put("registrationType", getRegistrationType());
        values.put("xSessionId", getSessionId());
        values.put("photoUrl", getPhotoUrl());
        values.put("should_update", isMustUpdate() ? 1 : 0);
        values.put("removePhoto", isRemovePhoto() ? 1 : 0);
        values.put("force_logoff", isForceLogOff() ? 1 : 0);
        values.put("user_type", getUserType());
        return values;
    }

    public static User getUser(Context context) {
        // The result is cached in the static field only when a row is found. After that, later
        // calls never re-query the provider, so rows written by setForceLogOff are not seen until
        // delete or setUser clears the cache.
        if (user == null) {
            Cursor cursor = null;
            try {
                // If the resolver returns a null cursor, moveToFirst throws. The catch logs it and
                // null is returned with nothing cached.
                cursor = context.getContentResolver().query(getContentUri(context), PROJECTION_USER_DETAILS
                        , null, null, null);
                if (cursor.moveToFirst()) {
                    // The constructor copies the values out of the cursor, so the finally block
                    // can close it afterwards.
                    user = new User(cursor);
                } else {
                    if (!cursor.isClosed()) {
                        cursor.close();
                        // Setting it to null keeps the finally block from closing it a second
                        // time.
                        cursor = null;
                    }
                }
            } catch (Exception e) {
                // Failures are only logged. The static field stays null, so the next call queries
                // again.
                Utils.doLogException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return user;
    }

    public void delete(Context context) {
        // This looks up the stored user first, so it does nothing only when no row exists.
        if (getUser(context) != null) {
            // The table holds the one stored user, which is removed whether or not it has an id.
            // The cache is cleared so the next getUser queries again.
            context.getContentResolver().delete(getContentUri(context), null, null);
            user = null;
        }
    }

    /**
     * The parameter shadows the static cache field, which is why the field is reached below as
     * User.user.
     */
    public static void setUser(Context context, User user) {
        try {
            // The choice between insert and update depends on whether a cached or stored user
            // exists. The update passes no selection, so it rewrites every row of the table. The
            // cache is cleared afterwards so the next getUser returns the user just stored.
            if (getUser(context) == null) {
                context.getContentResolver().insert(getContentUri(context), user.getContentValues());
            } else {
                context.getContentResolver().update(getContentUri(context), user.getContentValues()
                        , null, null);
            }
            User.user = null;

            // Runs only after the row has been written, and a null or empty photo URL skips it. An
            // exception from ImgLoader is caught by the same handler below, and the stored row
            // stays in place.
            if (!TextUtils.isEmpty(user.getPhotoUrl())) {
                ImgLoader imgLoader = new ImgLoader(context, null, user.getPhotoUrl());
                imgLoader.cacheOnly();
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Unlike the instance setForceLogOff(boolean), which changes only the object, this writes the
     * flag straight to the provider. With no selection it affects every row. Because only this one
     * key is put, the other columns keep their values.
     */
    public static void setForceLogOff(Context context) {
        try {
            ContentValues values = new ContentValues();
            // Stored as the string "1". The Cursor constructor reads it back with getInt and
            // compares it to 1.
            values.put("force_logoff", "1");
            context.getContentResolver().update(getContentUri(context), values, null, null);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Returns false when no user is stored, when the lookup throws, or when the flag is off. The
     * value comes from whatever getUser has cached, not from a fresh query.
     */
    public static boolean isMustUpdate(Context context) {
        boolean must = false;
        try {
            User user = getUser(context);
            if (user != null) {
                must = user.isMustUpdate();
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }

        return must;
    }

}

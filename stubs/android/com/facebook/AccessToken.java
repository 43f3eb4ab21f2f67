// Stand-in for the Facebook SDK AccessToken: the signed-in account's token (id, name, e-mail).
// There is none until a login answers with the account a test has set (see LoginManager).
package com.facebook;

public final class AccessToken {

    private static AccessToken sCurrent;

    /**
     * Unlike the SDK's token, no token string, permissions or expiry are kept.
     */
    private final String mUserId;
    private final String mName;
    private final String mEmail;

    public AccessToken(String userId, String name, String email) {
        mUserId = userId;
        mName = name;
        mEmail = email;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }
}

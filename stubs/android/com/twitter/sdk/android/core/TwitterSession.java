// Stand-in for the Twitter Kit TwitterSession: the signed-in account's id and user name.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long mUserId;
    private final String mUserName;

    public TwitterSession(long userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }
}

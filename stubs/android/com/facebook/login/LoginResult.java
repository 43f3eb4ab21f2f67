// Stand-in for the Facebook SDK LoginResult: carries the new access token.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    /**
     * No granted or denied permissions, unlike the SDK.
     */
    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}

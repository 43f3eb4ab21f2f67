// Stand-in for the Facebook SDK LoginManager: no Facebook screen opens. A login answers (on the main
// thread, after the current message, to the callback registered last) "cancelled", unless a test has
// called setSignedInAccount: then it succeeds with that account's token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager sInstance = new LoginManager();
    private static AccessToken sSignedInAccount;

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    /** For tests only: the account the next logins answer with; a null id signs out. */
    public static synchronized void setSignedInAccount(String id, String name, String email) {
        sSignedInAccount = id == null ? null : new AccessToken(id, name, email);
        if (id == null) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /**
     * The callbackManager is unused; the callback is kept here instead.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * The permissions are ignored here.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        answer();
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        answer();
    }

    /**
     * Clears only the current token; the test account stays, so the next login succeeds again with
     * it.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void answer() {
        final FacebookCallback<LoginResult> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken account;
                synchronized (LoginManager.class) {
                    account = sSignedInAccount;
                }
                if (callback == null) {
                    return;
                }
                if (account == null) {
                    callback.onCancel();
                } else {
                    AccessToken.setCurrentAccessToken(account);
                    callback.onSuccess(new LoginResult(account));
                }
            }
        });
    }
}

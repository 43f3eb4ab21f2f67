// Stand-in for the Twitter Kit TwitterAuthClient: no Twitter screen opens. authorize answers (on the
// main thread, after the current message) with a failure "cancelled", unless a test has called
// setSignedInAccount: then it succeeds with that account's session, which becomes the active one.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static TwitterSession sSignedInAccount;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** For tests only: the account the next sign-ins answer with (Twitter gives the app no e-mail);
     * a null name signs out. */
    public static synchronized void setSignedInAccount(long id, String name) {
        sSignedInAccount = name == null ? null : new TwitterSession(id, name);
        if (name == null) {
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TwitterSession account;
                synchronized (TwitterAuthClient.class) {
                    account = sSignedInAccount;
                }
                if (account == null) {
                    callback.failure(new TwitterException("Authorization cancelled"));
                } else {
                    TwitterCore.getInstance().getSessionManager().setActiveSession(account);
                    callback.success(new Result<TwitterSession>(account));
                }
            }
        });
    }

    public void cancelAuthorize() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

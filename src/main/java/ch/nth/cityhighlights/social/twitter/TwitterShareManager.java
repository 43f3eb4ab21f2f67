/*
 * Makes sure a Twitter session is active before sharing. tryToShare answers at once when the
 * session manager already holds a session. Otherwise it starts authorization on the given activity
 * and passes on the outcome. The auth client is created lazily and kept, and the screen must
 * forward its activity results to handleOnActivityResult for that outcome to arrive. isLogged and
 * logOut act on the shared session manager, so they affect every user of the Twitter session, not
 * just this instance.
 */
package ch.nth.cityhighlights.social.twitter;

import android.app.Activity;
import android.content.Intent;

import ch.nth.cityhighlights.util.Utils;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Makes sure a Twitter session exists before a screen opens the tweet composer: with an active
 * session the callback is told at once, otherwise the user is asked to sign in first.
 */
public class TwitterShareManager {

    private TwitterAuthClient mTwitterAuthClient;

    public interface TwitterShareCallback {
        void onTwitterShareAvailable();

        void onTwitterShareFailed();
    }

    public static boolean isLogged() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    public static void logOut() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    public void tryToShare(Activity activity, final TwitterShareCallback callback) {
        if (isLogged()) {
            callback.onTwitterShareAvailable();
            return;
        }
        try {
            // Kept across calls, so the client that started a sign-in is the one that later
            // receives its activity result.
            if (mTwitterAuthClient == null) {
                mTwitterAuthClient = new TwitterAuthClient();
            }
            mTwitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    // Any returned result counts as success here; the session is not inspected.
                    callback.onTwitterShareAvailable();
                }

                @Override
                public void failure(TwitterException exception) {
                    callback.onTwitterShareFailed();
                }
            });
        } catch (Exception e) {
            // A sign-in that throws while starting is logged and still reaches
            // onTwitterShareFailed, so the callback is not left waiting.
            Utils.doLogException(e);
            callback.onTwitterShareFailed();
        }
    }

    /**
     * The screens hand every activity result here; only the sign-in started by tryToShare is
     * answered.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Before the first sign-in no client exists, so the results are ignored.
        if (mTwitterAuthClient != null) {
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}

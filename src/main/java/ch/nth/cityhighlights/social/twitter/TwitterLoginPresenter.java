/*
 * Drives a Twitter sign-in. A button click has the view authorize with the presenter's single auth
 * client, and a returned session is turned into a User that is handed back to the view. Every
 * report to the view is skipped once the view is no longer active, so a callback that arrives
 * after the screen has gone does nothing.
 */
package ch.nth.cityhighlights.social.twitter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

public class TwitterLoginPresenter implements TwitterLoginContract.Presenter {

    private TwitterAuthClient mTwitterAuthClient;
    private TwitterLoginContract.View mView;

    /**
     * The auth client is created once here; the screen must forward its activity results to
     * getTwitterAuthClient() for the authorization callback to fire.
     */
    public TwitterLoginPresenter(TwitterLoginContract.View view) {
        mView = view;
        mTwitterAuthClient = new TwitterAuthClient();
    }

    public TwitterAuthClient getTwitterAuthClient() {
        return mTwitterAuthClient;
    }

    @Override
    public void onLoginButtonClicked() {
        mView.authorizeTwitterAuthClient(mTwitterAuthClient, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // A success that carries no session is treated as a failed login.
                if (result != null && result.data != null) {
                    requestUserData(result.data);
                } else if (mView.isActive()) {
                    mView.onTwitterLoginFailed();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (mView.isActive()) {
                    mView.onTwitterLoginFailed();
                }
            }
        });
    }

    /**
     * The login screen needs the account's id and screen name; Twitter gives no e-mail or gender
     * here, and no picture is taken over.
     */
    private void requestUserData(TwitterSession session) {
        if (mView.isActive()) {
            // The session's user id is kept. Its user name fills both the second and third
            // constructor arguments, and the last two are null.
            mView.onTwitterLoginSuccess(new User(session.getUserId(), session.getUserName(),
                    session.getUserName(), null, null));
        }
    }
}

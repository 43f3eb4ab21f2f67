/*
 * The presenter gives the view an auth client and a callback so the view can run authorization. It
 * then reports back through onTwitterLoginSuccess or onTwitterLoginFailed. The presenter calls
 * these only while isActive, inherited from BaseViewContract, is true.
 */
package ch.nth.cityhighlights.social.twitter;

import ch.nth.cityhighlights.common.base.BaseViewContract;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

/**
 * Contract between the Twitter login screen and its presenter.
 */
public interface TwitterLoginContract {

    interface View extends BaseViewContract {
        /**
         * The view starts the sign-in with its own activity, using the client and callback it is
         * given.
         */
        void authorizeTwitterAuthClient(TwitterAuthClient authClient, Callback<TwitterSession> callback);

        void onTwitterLoginSuccess(User loggedInUser);

        void onTwitterLoginFailed();
    }

    interface Presenter {
        void onLoginButtonClicked();
    }
}

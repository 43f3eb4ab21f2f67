/*
 * Defines the view and presenter roles for Facebook login: the presenter registers a login
 * callback and reports a user or a failure to the view.
 */
package ch.nth.cityhighlights.social.facebook;

import ch.nth.cityhighlights.common.base.BaseViewContract;
import ch.nth.cityhighlights.models.facebook.FacebookUser;

public interface FacebookLoginContract {

    interface View extends BaseViewContract {
        void onFacebookLoginSuccess(FacebookUser loggedInUser);

        void onFacebookLoginFailed();
    }

    interface Presenter {
        void registerCallback();
    }
}

/*
 * Connects Facebook LoginManager results to a login view. The constructor creates the
 * CallbackManager, which the Facebook SDK expects the hosting screen to feed its activity results
 * through via getCallbackManager. registerCallback must run before login starts. On success, the
 * user's id, name, email and gender are fetched asynchronously from the Graph API, parsed with
 * Gson into a FacebookUser and passed to the view. Cancel and error report a failure, and every
 * view call is made only while the view is active.
 */
package ch.nth.cityhighlights.social.facebook;

import android.os.Bundle;

import ch.nth.cityhighlights.models.facebook.FacebookUser;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;

import org.json.JSONObject;

public class FacebookLoginPresenter implements FacebookLoginContract.Presenter {

    private CallbackManager mCallbackManager;
    private FacebookLoginContract.View mView;

    public FacebookLoginPresenter(FacebookLoginContract.View view) {
        mView = view;
        mCallbackManager = createCallbackManager();
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    @Override
    public void registerCallback() {
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A success that carries no access token reports nothing to the view.
                if(loginResult != null && loginResult.getAccessToken() != null) {
                    requestUserData(loginResult.getAccessToken());
                }
            }

            @Override
            public void onCancel() {
                // Checking isActive keeps results from reaching a view that is no longer shown.
                if (mView.isActive()) {
                    mView.onFacebookLoginFailed();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (mView.isActive()) {
                    mView.onFacebookLoginFailed();
                }
            }
        });
    }

    private CallbackManager createCallbackManager() {
        return CallbackManager.Factory.create();
    }

    private void requestUserData(AccessToken accessToken) {
        // The callback runs when the Graph request completes; a null object or a response error
        // leaves the view without a result.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            if(object != null && response.getError() == null) {
                FacebookUser loggedInUser = parseJsonToFacebookUser(object);
                loginWithFacebookUser(loggedInUser);
            }
        });
        Bundle parameters = new Bundle();
        // The fields parameter limits the /me response to these four values.
        parameters.putString("fields", "id,name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Converts a Graph API user JSON object to a {@link FacebookUser} model.
     */
    private FacebookUser parseJsonToFacebookUser(JSONObject jsonObject) {
        // Gson reads only JSON text, so the org.json object is serialized first; keys map onto
        // FacebookUser fields by name.
        return new Gson().fromJson(jsonObject.toString(), FacebookUser.class);
    }

    private void loginWithFacebookUser(FacebookUser facebookUser) {
        if(mView.isActive()) {
            // A null user, for example one Gson could not build, is reported as a failed login.
            if(facebookUser != null) {
                mView.onFacebookLoginSuccess(facebookUser);
            } else {
                mView.onFacebookLoginFailed();
            }
        }
    }
}

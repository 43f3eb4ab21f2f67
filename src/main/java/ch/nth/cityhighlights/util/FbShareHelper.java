/*
 * Shares a link on Facebook through the SDK's share dialog, logging in with publish permissions
 * first when the SDK holds no access token. tryShare stores the content and listener, then either
 * shows the dialog or starts login from the given fragment; the login callback later shows the
 * stored content and reports the outcome to the listener. The share dialog and the login manager
 * both report through one CallbackManager, so the host must forward onActivityResult to
 * handleOnActivityResult or no callback fires. The listener hears only login outcomes.
 */
package ch.nth.cityhighlights.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import ch.nth.cityhighlights.listeners.GenericResponseListener;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class FbShareHelper {
    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;
    private GenericResponseListener mShareListener;
    private ShareLinkContent mContent;

    /**
     * Share outcome callback: success and cancel are ignored and errors are only logged, so the
     * stored listener is never told how the share itself ended.
     */
    private FacebookCallback mFacebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException e) {
            Utils.doLogException(e);
        }
    };

    /**
     * Activity constructor
     */
    public FbShareHelper(final Activity activity) {
        mCallbackManager = CallbackManager.Factory.create();
        if (activity != null) {
            // Without an activity no dialog is created and mShareDialog stays null.
            mShareDialog = new ShareDialog(activity);
            mShareDialog.registerCallback(mCallbackManager, mFacebookCallback);
        }
    }

    /**
     * Share post on Facebook
     */
    public void tryShare(final Fragment fragment, final ShareLinkContent content, final GenericResponseListener shareListener) {
        mContent = content;
        mShareListener = shareListener;
        if (isLoggedOff()) {
            tryLogin(fragment);
        } else {
            mShareDialog.show(content);
        }
    }

    public static boolean isLoggedOff() {
        return (AccessToken.getCurrentAccessToken() == null);
    }

    /**
     * Try login with Facebook  with write permissions
     *
     * @param fragment fragment that initiated login
     */
    private void tryLogin(final Fragment fragment) {
        if (fragment == null) {
            notifyListener(false);
            return;
        }
        // Each login attempt registers a fresh callback on the shared LoginManager, bound to this
        // helper's callback manager.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Shows the content stored by tryShare now that a token exists; the
                        // listener is told of success whether or not content was stored.
                        if (mContent != null) {
                            mShareDialog.show(mContent);
                        }
                        notifyListener(true);
                    }

                    @Override
                    public void onCancel() {
                        notifyListener(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Utils.doLogException(exception);
                        notifyListener(false);
                    }
                });

        // The login result arrives through the host's onActivityResult, then
        // handleOnActivityResult, then the callback registered above.
        LoginManager.getInstance().logInWithPublishPermissions(fragment, null);
    }

    /**
     * Handles response in onActivityResult
     * Should be called from fragment or activity that initiated login
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null){
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void notifyListener(boolean success) {
        if (mShareListener != null) {
            if (success) {
                mShareListener.onSuccess();
            } else {
                mShareListener.onError();
            }
        }
    }

    /**
     * Force log off
     */
    public static void forceLogOff() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        // Sends a DELETE to /me/permissions to revoke the app's granted permissions; the local
        // logOut runs in the completion callback whatever the response, clearing the current
        // token.
        new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me/permissions/", null, HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse)
                    {
                        LoginManager.getInstance().logOut();
                    }
                }).executeAsync();
    }
}

/*
 * Presents the login screen and sends the user to Facebook or Twitter sign-in, to an email
 * connection screen, or straight into the main screen as an anonymous user. Both social sign-ins
 * report back through the presenter view contracts and end in one shared tryLogin. tryLogin posts
 * the email, user id and login type to the login URL from settings, then either stores the
 * returned user and opens Main, or hands the collected profile data to Signup. The progress
 * dialog, both presenters and the localized texts for the title, buttons, dialog and failure toast
 * are all set up once in onCreate and used by the later callbacks.
 */
package ch.nth.cityhighlights.login.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.EmailConnection;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.activities.Signup;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.async.user.AsyncMobileLoginRequestor;
import ch.nth.cityhighlights.listeners.FetchUserListener;
import ch.nth.cityhighlights.models.facebook.FacebookUser;
import ch.nth.cityhighlights.social.facebook.FacebookLoginContract;
import ch.nth.cityhighlights.social.facebook.FacebookLoginPresenter;
import ch.nth.cityhighlights.social.twitter.TwitterLoginContract;
import ch.nth.cityhighlights.social.twitter.TwitterLoginPresenter;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.AppRater;
import ch.nth.cityhighlights.views.TypefaceButton;

import com.dd.plist.NSDictionary;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements FacebookLoginContract.View, TwitterLoginContract.View {

    @BindView(R.id.textView_login_title)
    TextView mLoginTitle;
    @BindView(R.id.button_facebook)
    TypefaceButton mFacebookButton;
    @BindView(R.id.button_twitter)
    Button mTwitterButton;
    @BindView(R.id.button_email)
    Button mEmailButton;
    @BindView(R.id.button_skip_login)
    Button mSkipLoginButton;

    private ProgressDialog mProgressDialog;
    private String mDialogTitle;
    private String mLoginFailedStr;

    private FacebookLoginPresenter mFacebookLoginPresenter;
    private TwitterLoginPresenter mTwitterLoginPresenter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The orientation is requested before super.onCreate and before the layout is inflated, so
        // tablets start in landscape.
        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding has to follow setContentView so the annotated view fields are filled before
        // loadViewTitles writes text into them.
        ButterKnife.bind(this);

        mProgressDialog = new ProgressDialog(this);

        mFacebookLoginPresenter = new FacebookLoginPresenter(this);
        // Registering here lets Facebook results that come back through onActivityResult reach the
        // presenter's CallbackManager.
        mFacebookLoginPresenter.registerCallback();

        mTwitterLoginPresenter = new TwitterLoginPresenter(this);

        loadViewTitles();
        AppRater.postponeRating(LoginActivity.this);
    }

    @OnClick({R.id.button_facebook, R.id.button_twitter, R.id.button_email, R.id.button_skip_login})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.button_facebook:
                // Facebook login is started directly through the SDK's LoginManager, asking for
                // profile and email read permissions; its result comes back through
                // onActivityResult, which passes it on to the presenter's CallbackManager.
                LoginManager.getInstance().
                        logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.button_twitter:
                mTwitterLoginPresenter.onLoginButtonClicked();
                break;
            case R.id.button_email:
                startActivity(new Intent(LoginActivity.this, EmailConnection.class));
                // Finishing here and in the other navigation paths removes the login screen from
                // the back stack, so pressing back from the next screen does not return to it.
                finish();
                break;
            case R.id.button_skip_login:
                doSkipLogin();
                break;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both SDKs deliver their authorization results as activity results, so every result is passed
     * to the Facebook CallbackManager and to the Twitter auth client.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFacebookLoginPresenter != null) {
            CallbackManager callbackManager = mFacebookLoginPresenter.getCallbackManager();
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

        if (mTwitterLoginPresenter != null) {
            TwitterAuthClient twitterAuthClient = mTwitterLoginPresenter.getTwitterAuthClient();
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }



    /*
        Twitter view contract callback methods
     */

    @Override
    public void authorizeTwitterAuthClient(TwitterAuthClient authClient,
            com.twitter.sdk.android.core.Callback<TwitterSession> callback) {
        // Cancelling first clears any authorization still running on this client before a new one
        // starts.
        authClient.cancelAuthorize();
        authClient.authorize(LoginActivity.this, callback);
    }

    @Override
    public boolean isActive() {
        // Reports false once the activity is finishing, so callers can tell that the screen is
        // going away.
        return !isFinishing();
    }

    /*
        Facebook-, and Twitter- view contract callback methods
     */

    @Override
    public void onFacebookLoginSuccess(FacebookUser user) {
        tryLogin(user);
    }

    @Override
    public void onTwitterLoginSuccess(User user) {
        tryLogin(user);
    }

    @Override
    public void onFacebookLoginFailed() {
        Utils.doToast(LoginActivity.this, mLoginFailedStr);
    }

    @Override
    public void onTwitterLoginFailed() {
        Utils.doToast(LoginActivity.this, mLoginFailedStr);
    }





    /**
     * Private methods
     */

    private void loadViewTitles() {
        try {
            LocalizationLoader localizationLoader = LocalizationLoader.getInstance(LoginActivity.this);
            NSDictionary dict = localizationLoader.getLocalizations();
            if (dict != null) {
                setTitleToView(mLoginTitle, PlistParser.getStringProperty(dict, "authenticate.titleLabel"));
                setTitleToView(mFacebookButton, PlistParser.getStringProperty(dict, "Authenticate.FacebookLogin"));
                setTitleToView(mTwitterButton, PlistParser.getStringProperty(dict, "Authenticate.TwitterLogin"));
                setTitleToView( mEmailButton, PlistParser.getStringProperty(dict, "Authenticate.MailLogin"));
                setTitleToView(mSkipLoginButton, PlistParser.getStringProperty(dict, "login.skip"));

                mDialogTitle = PlistParser.getStringProperty(dict, "common.activityIndicator.loading");
                mLoginFailedStr =PlistParser.getStringProperty(dict, "alert.loginFailed.message");
            }

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * A null or empty title is ignored, so callers can pass lookups that may have failed.
     */
    private void setTitleToView(View view, String title) {
        if (!TextUtils.isEmpty(title)) {
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                textView.setText(title);
            } else if (view instanceof Button) {
                Button button = (Button)view;
                button.setText(title);
            }
        }
    }

    /**
     * Maps a Facebook user onto the common login arguments, including gender and email.
     */
    private void tryLogin(FacebookUser user) {
        tryLogin(user.getName(), user.getUserId(), user.getGender(), Constants.LoginTypes.FACEBOOK, user.getEmail(), user.getUserPictureUrl());
    }

    private void tryLogin(User user) {
        // Twitter gives no gender or email here, so both are passed as null, and the numeric id is
        // turned into a string; for example, id 12345 becomes "12345".
        tryLogin(user.screenName, ""+user.id, null, Constants.LoginTypes.TWITTER, null,  user.profileImageUrl);
    }

    /**
     * Shows the progress dialog, then sends email, userId and the lowercased login type to the
     * loginUrl setting. A returned user with a non-empty session id counts as logged in and goes
     * to saveUserData. A null user, an empty session id, or onUserNotAvailable all send the
     * collected profile data on to Signup. The dialog is hidden only on the Signup paths; on
     * success the activity finishes instead.
     */
    private void tryLogin(final String name, final String userId, final String gender, final Constants.LoginTypes loginType, final String email, final String picture) {
        try {
            showProgressDialog();
            Map<String, Object> params = new HashMap<>();
            params.put("email", email);
            params.put("userId", userId);
            // For example, FACEBOOK becomes "facebook"; Locale.ROOT keeps this result the same
            // whatever the device language.
            params.put("loginType", loginType.toString().toLowerCase(Locale.ROOT));

            AsyncMobileLoginRequestor loginRequestor = new AsyncMobileLoginRequestor(
                    LoginActivity.this,
                    SettingsLoader.getInstance(LoginActivity.this).getSettingsValue("loginUrl"),
                    params,
                    new FetchUserListener() {
                        @Override
                        public void onUserAvailable(ch.nth.cityhighlights.models.user.User user) {
                            if (user == null || TextUtils.isEmpty(user.getSessionId())) {
                                hideProgressDialog();
                                showSignupScreen(name, userId, gender, loginType, email, picture);
                            } else {
                                Utils.doLog("login and show main");
                                saveUserData(user);
                            }
                        }

                        @Override
                        public void onUserNotAvailable(int responseCode) {
                            hideProgressDialog();
                            showSignupScreen(name, userId, gender, loginType, email, picture);
                        }
                    });
            loginRequestor.run();

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Packs the social profile into extras for Signup. The login type is sent as its enum ordinal,
     * so the receiving screen must read it back against the same constant order.
     */
    private void showSignupScreen(final String name, final String userId, final String gender, final Constants.LoginTypes loginType, final String email, final String picture) {
        try {
            Intent intent = new Intent(LoginActivity.this, Signup.class);

            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("user_id", userId);
            bundle.putString("gender", gender);
            bundle.putString("email", email);
            bundle.putString("picture", picture);
            bundle.putInt("login_type", loginType.ordinal());

            intent.putExtras(bundle);
            startActivity(intent);
            super.finish();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Marks the user as registered, stores it through User.setUser with the application context,
     * then opens Main and closes this screen; nothing happens for a null user.
     */
    private void saveUserData(ch.nth.cityhighlights.models.user.User user) {
        if (user != null) {
            try {
                user.setUserType(Constants.UserTypes.REGISTERED.name()); // type of user: anonymous/registered
                ch.nth.cityhighlights.models.user.User.setUser(getApplicationContext(), user);

                startActivity(new Intent(LoginActivity.this, Main.class));
                super.finish();

            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    }


    private void showProgressDialog() {
        // The title comes from localization and is null if loading it failed.
        mProgressDialog.setTitle(mDialogTitle);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // hide keeps the same dialog instance so later login attempts can show it again.
        mProgressDialog.hide();
    }

    /**
     * Builds an anonymous user with the fixed anonymous nickname and the defaultSession setting as
     * its session id. It stores that user the same way a login would, then opens Main without
     * contacting the login server.
     */
    private void doSkipLogin() {
        try {
            ch.nth.cityhighlights.models.user.User user = new ch.nth.cityhighlights.models.user.User();
            user.setUserType(Constants.UserTypes.ANONYMOUS.name()); // type of user: anonymous
            user.setNickname(Constants.AnonymousUser); // nickname
            user.setSessionId(SettingsLoader.getInstance(getApplicationContext()).
                    getSettingsValue("defaultSession")); // session id
            ch.nth.cityhighlights.models.user.User.setUser(getApplicationContext(), user);

            startActivity(new Intent(LoginActivity.this, Main.class));
            super.finish();

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }
}

/*
 * Validates the e-mail field, and the password for login, before any request, then posts through
 * an async requestor while a progress dialog shows. Login sends the e-mail plus MD5 hashes of it
 * and of the password. A user with a session id is stored as registered and Main is opened;
 * anything else ends in a toast. The forgot-password and resend-verification links share
 * trySendEmailRequest, which differs only in the settings key and the success message. Back and
 * home always return to LoginActivity.
 */
package ch.nth.cityhighlights.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseActivity;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.async.user.AsyncMobileLoginRequestor;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.listeners.FetchUserListener;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * E-mail login: logs a registered user in with e-mail and password, or opens Signup for a new
 * account; also asks the server for a password reset or a new verification mail.
 */
public class EmailConnection extends BaseActivity {

    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private ProgressDialog mProgressDialog;

    /**
     * Localized messages; they stay null when no localizations are loaded.
     */
    private String mMailValidationStr;
    private String mPasswordValidationStr;
    private String mInvalidCredentialsStr;
    private String mLoginFailedStr;
    private String mRequestFailedStr;
    private String mVerificationMailSentStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_connection);

        mEditTextEmail = (EditText) findViewById(R.id.editText_email_login_email);
        mEditTextPassword = (EditText) findViewById(R.id.editText_email_login_password);
        mProgressDialog = new ProgressDialog(this);

        // All four views share one listener that dispatches on the view id. The field is
        // initialised before onCreate runs, so it is not null here.
        findViewById(R.id.button_email_login).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_email_signup).setOnClickListener(mOnClickListener);
        findViewById(R.id.textView_email_login_forgot_password).setOnClickListener(mOnClickListener);
        findViewById(R.id.textView_email_login_resend_verification).setOnClickListener(mOnClickListener);

        // Also creates the action bar, so without localizations there is no custom title bar.
        loadViewTitles();
    }

    @Override
    public void onScreenLayoutDetected() {
        // Tablet layouts lock this screen to landscape.
        if (isTabletLayoutEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The action-bar home arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // back leads to the choice of login types
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing after the start keeps this screen out of the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing at destruction would leak its window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Each branch either validates and posts, or leaves for Signup; clicks on any other view do
     * nothing.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.button_email_login) {
                tryLogin();
            } else if (id == R.id.button_email_signup) {
                // Signup replaces this screen, which is finished.
                startActivity(new Intent(EmailConnection.this, Signup.class));
                finish();
            } else if (id == R.id.textView_email_login_forgot_password) {
                trySendEmailRequest(Constants.SettingsKeys.PASSWORD_RESET);
            } else if (id == R.id.textView_email_login_resend_verification) {
                trySendEmailRequest(Constants.SettingsKeys.MAIL_VERIFICATION_RESEND_URL);
            }
        }
    };

    /**
     * Every label is optional: setTitleToView skips empty texts, so the layout's own text stays
     * wherever the localization has none.
     */
    private void loadViewTitles() {
        NSDictionary dict = LocalizationLoader.getInstance(this).getLocalizations();
        if (dict == null) {
            return;
        }
        createCustomActionBar(PlistParser.getStringProperty(dict, "emailLogin.title"), true);
        setTitleToView(R.id.textView_email_login_already_title, PlistParser.getStringProperty(dict, "emailLogin.alreadyTitle"));
        setTitleToView(R.id.textView_email_login_already_text, PlistParser.getStringProperty(dict, "emailLogin.alreadyText"));
        setTitleToView(R.id.textView_email_login_new_title, PlistParser.getStringProperty(dict, "emailLogin.newTitle"));
        setTitleToView(R.id.textView_email_login_new_text, PlistParser.getStringProperty(dict, "emailLogin.newText"));
        setTitleToView(R.id.button_email_login, PlistParser.getStringProperty(dict, "button.login"));
        setTitleToView(R.id.button_email_signup, PlistParser.getStringProperty(dict, "button.signup"));
        setTitleToView(R.id.textView_email_login_forgot_password, PlistParser.getStringProperty(dict, "button.forgotPassword"));

        String emailHint = PlistParser.getStringProperty(dict, "email.entryPlaceholder");
        if (!TextUtils.isEmpty(emailHint)) {
            mEditTextEmail.setHint(emailHint);
        }
        String passwordHint = PlistParser.getStringProperty(dict, "password.passwordPlaceholder");
        if (!TextUtils.isEmpty(passwordHint)) {
            mEditTextPassword.setHint(passwordHint);
        }

        mProgressDialog.setTitle(PlistParser.getStringProperty(dict, "common.activityIndicator.loading"));
        mMailValidationStr = PlistParser.getStringProperty(dict, "signUp.validationError.mail");
        mPasswordValidationStr = PlistParser.getStringProperty(dict, "signUp.validationError.password");
        mInvalidCredentialsStr = PlistParser.getStringProperty(dict, "alert.invalidCredentials.message");
        mLoginFailedStr = PlistParser.getStringProperty(dict, "alert.loginFailed.message");
        mRequestFailedStr = PlistParser.getStringProperty(dict, "common.requestFailedAlertMessage");
        mVerificationMailSentStr = PlistParser.getStringProperty(dict, "alert.verificationMailSent.message");
    }

    /**
     * Views that are missing or are not TextViews are left alone; Buttons are TextViews and do get
     * their text.
     */
    private void setTitleToView(int viewId, String title) {
        View view = findViewById(viewId);
        if (!TextUtils.isEmpty(title) && view instanceof TextView) {
            ((TextView) view).setText(title);
        }
    }

    /**
     * Returns the entered e-mail, or null (after telling the user) when it is empty or malformed.
     */
    private String getValidEmail() {
        // Leading and trailing spaces are trimmed before the pattern check, and the trimmed
        // address is the one returned.
        String email = mEditTextEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Utils.doToast(this, mMailValidationStr);
            return null;
        }
        return email;
    }

    private void tryLogin() {
        final String email = getValidEmail();
        if (email == null) {
            return;
        }
        // The password is taken as typed, without trimming, so spaces count.
        String password = mEditTextPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Utils.doToast(this, mPasswordValidationStr);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(Constants.ParameterKeys.EMAIL, email);
        // The user id is the MD5 of the e-mail, and the password is sent only as its MD5 hash; the
        // e-mail itself goes in plain text.
        params.put(Constants.ParameterKeys.USER_ID, Utils.md5(email));
        params.put(Constants.ParameterKeys.PASSWORD, Utils.md5(password));
        // Locale.US keeps the lower-casing independent of the device language, which could
        // otherwise change letters such as I.
        params.put(Constants.ParameterKeys.LOGIN_TYPE, Constants.LoginTypes.EMAIL.toString().toLowerCase(Locale.US));

        mProgressDialog.show();
        new AsyncMobileLoginRequestor(this,
                SettingsLoader.getInstance(this).getSettingsValue(Constants.SettingsKeys.LOGIN_URL),
                params, new FetchUserListener() {
                    @Override
                    public void onUserAvailable(User user) {
                        // A reply without a session id counts as refused credentials and is
                        // reported with code 401.
                        if (user == null || TextUtils.isEmpty(user.getSessionId())) {
                            onLoginFailed(401);
                        } else {
                            saveUserData(user);
                        }
                    }

                    @Override
                    public void onUserNotAvailable(int responseCode) {
                        onLoginFailed(responseCode);
                    }
                }).run();
    }

    /**
     * Ignored once the activity is finishing; otherwise hides the dialog and picks the message.
     */
    private void onLoginFailed(int responseCode) {
        if (isFinishing()) {
            return;
        }
        mProgressDialog.hide();
        // no answer at all (-1) is a failed request, any answer a refused e-mail or password
        Utils.doToast(this, responseCode == -1 ? mLoginFailedStr : mInvalidCredentialsStr);
    }

    /**
     * Marks the user as registered before storing it, then opens Main and closes this screen. An
     * exception is only logged, which leaves this screen as it is.
     */
    private void saveUserData(User user) {
        try {
            user.setUserType(Constants.UserTypes.REGISTERED.name());
            User.setUser(getApplicationContext(), user);
            startActivity(new Intent(this, Main.class));
            finish();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Password reset and verification mail resend both post the entered e-mail to their settings
     * key.
     */
    private void trySendEmailRequest(final String settingsKey) {
        // Same e-mail validation as login, so an empty or malformed address never reaches the
        // server.
        String email = getValidEmail();
        if (email == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(Constants.ParameterKeys.EMAIL, email);
        // Sends the device's current locale string as the language.
        params.put(Constants.ParameterKeys.LANG, Utils.getCurrentLocaleStr(this));

        mProgressDialog.show();
        new AsyncMobilePostRequestor(this, SettingsLoader.getInstance(this).getSettingsValue(settingsKey),
                params, new FetchStringContentListener() {
                    @Override
                    public void onStringContentAvailable(String stringContent) {
                        // The answer can come after the user has left; a finishing activity is
                        // left untouched.
                        if (isFinishing()) {
                            return;
                        }
                        // Both outcomes only hide the dialog, and the screen stays open for
                        // another attempt.
                        mProgressDialog.hide();
                        // The reset confirmation comes from app resources and the verification
                        // confirmation from the localizations.
                        Utils.doToast(EmailConnection.this,
                                Constants.SettingsKeys.PASSWORD_RESET.equals(settingsKey)
                                        ? getString(R.string.screens_password_reset_sent)
                                        : mVerificationMailSentStr);
                    }

                    @Override
                    public void onStringContentNotAvailable(int responseCode) {
                        if (isFinishing()) {
                            return;
                        }
                        mProgressDialog.hide();
                        Utils.doToast(EmailConnection.this, mRequestFailedStr);
                    }
                }).run();
    }
}

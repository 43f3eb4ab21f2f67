/*
 * Runs the sign-up screen for both plain email registration and completing a profile that arrives
 * from another login provider through intent extras. onCreate fills the form from those extras,
 * applies localized labels and picks a scratch image file. The avatar flow chains activity
 * results: gallery or camera output goes into the scratch file, then to a crop screen, whose
 * result path becomes the local avatar. Submitting validates the form, holds a progress dialog and
 * wake lock, and posts to the signup endpoint. Email sign-ups then return to the email screen,
 * while other login types log in straight away and open Main.
 */
package ch.nth.cityhighlights.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseActivity;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.async.user.AsyncMobileLoginRequestor;
import ch.nth.cityhighlights.listeners.FetchUserListener;
import ch.nth.cityhighlights.listeners.PhotoPickerListener;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FileUtils;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Signup extends BaseActivity {

	/**
	 * View references are looked up once in onCreate; the click listener tells clicks apart by
	 * comparing the clicked view against these fields.
	 */
	private EditText mEditTextNickname;
	private EditText mEditTextEmail;
	private EditText mEditTextPassword;
	private EditText mEditTextRepeatedPassword;
	private Button mButtonGender;
	private ImageView mImageViewAvatar;
	private Button mButtonSignup;
	private TextView mTextViewTOS;
	private TextView mTextViewPolicy;

	private ProgressDialog mProgressDialog;
	/**
	 * Shared scratch file: the camera writes into it, gallery images are copied into it, and it is
	 * always the image handed to the crop screen, so each new pick overwrites the last.
	 */
	private File mFileTemp;
	/**
	 * Dim-screen wake lock held from submit until dismissProgressDialog, so the request is not cut
	 * short by the screen turning off.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Path of the cropped local avatar; when non-empty it takes priority over the remote mPicture
	 * URL on submit, and it also stops onResume from reloading the remote image.
	 */
	private String picturePath;
	/**
	 * Index into the fixed list [unspecified, male, female]; getGenderName turns it into the value
	 * sent to the server.
	 */
	private int mSelectedGenderOption = 0;
	private String mUserName = "";
	private String mUserEmail = "";
	private String mUserId = "";
	// picture url
	private String mPicture = "";
	private String mGender = "";
	// login type. check Constants
	private Constants.LoginTypes mLoginType = Constants.LoginTypes.EMAIL;

	/**
	 * Localized alert texts filled by loadViewTitles; they stay null if the localization
	 * dictionary is unavailable.
	 */
	private String mSignupFailedString;
	private String mMailVerificationString;
	private String mUsernameTakenMessageStr;
	private String mUserEmailTakenMessageStr;
	private String mInvalidCredentials;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be bound before loadData, initListeners and loadViewTitles, because all three
		// write to or attach to them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		mEditTextNickname = (EditText) findViewById(R.id.editText_nickname);
		mEditTextEmail = (EditText) findViewById(R.id.editText_email);
		mEditTextPassword = (EditText) findViewById(R.id.editText_password);
		mEditTextRepeatedPassword = (EditText) findViewById(R.id.editText_repeat_password);
		mButtonGender = (Button) findViewById(R.id.button_gender);
		mImageViewAvatar = (ImageView) findViewById(R.id.imageView_avatar);
		mButtonSignup = (Button) findViewById(R.id.button_signup);
		mTextViewTOS = (TextView) findViewById(R.id.textView_tos);
		mTextViewPolicy = (TextView) findViewById(R.id.textView_policy);
		mProgressDialog = new ProgressDialog(this);
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "ch_wake_lock");
		loadData();
		initListeners();
		loadViewTitles();
		// External storage is used when mounted; otherwise the scratch photo falls back to the
		// app's private files directory under the same name.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
		} else {
			mFileTemp = new File(getApplicationContext().getFilesDir(), "temp_photo.jpg");
		}
	}

	@Override
	public void onScreenLayoutDetected() {
		// Tablet layouts are locked to landscape; phone layouts keep the default orientation.
		if (Signup.this.isTabletLayoutEnabled()) {
			Signup.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so a freshly cropped picturePath is already set
		// here and the remote image is not drawn over it.
		if (!TextUtils.isEmpty(mPicture) && TextUtils.isEmpty(picturePath)) {
			new ImgLoader(this, mImageViewAvatar, mPicture).run();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, camera or crop leaves the current avatar as it is.
		if (resultCode != RESULT_OK)
			return;
		try {
			switch (requestCode) {
			// Request codes: 1 is the gallery pick, 2 is the camera capture, and 3 is the crop
			// screen, which returns the final image path in "image-path".
			case 1:
				tryCropImage(data);
				break;
			case 2:
				handleCameraPhoto(data);
				break;
			case 3:
				String photoPath = data.getStringExtra("image-path");
				if (!TextUtils.isEmpty(photoPath)) {
					getAndDisplayBitmapForPath(photoPath);
				}
				break;
			}
		} catch (Exception e) {
			// Any failure while handling a result, such as a null intent or an unreadable stream,
			// is only logged.
			Utils.doLogException(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int idItem = item.getItemId();
		if (idItem == android.R.id.home) {
			// Both the up button and back go through the same path, which finishes this screen and
			// opens the login entry screen that matches mLoginType.
			closeCurrentDisplayPreviousActivity();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		closeCurrentDisplayPreviousActivity();
	};

	private void loadData() {
		// Any extras at all mean a provider profile is being completed, so the password fields are
		// hidden and validateViews skips password checks for non-EMAIL types.
		if (getIntent().getExtras() != null) {
			hidePasswordViews();
			if (getIntent().getExtras() != null) {
				mUserName = getIntent().getExtras().getString("name");
				mUserId = getIntent().getExtras().getString("user_id");
				mGender = getIntent().getExtras().getString("gender");
				mUserEmail = getIntent().getExtras().getString("email");
				mPicture = getIntent().getExtras().getString("picture");
				// The int extra indexes the enum's declaration order; a missing key reads as 0 and
				// yields the first constant.
				mLoginType = Constants.LoginTypes.values()[getIntent().getExtras().getInt("login_type")];
			}
			if (!TextUtils.isEmpty(mUserName)) {
				mEditTextNickname.setText(mUserName);
			}
			if (!TextUtils.isEmpty(mUserEmail)) {
				mEditTextEmail.setText(mUserEmail);
			}
			if (!TextUtils.isEmpty(mPicture)) {
				new ImgLoader(this, mImageViewAvatar, mPicture).run();
			}
			// The button first shows the raw gender text, and the loop then looks for a
			// case-insensitive match among the localized labels. For example, "Male" matching the
			// localized "male" gives index 1 and keeps "Male" on the button.
			if (!TextUtils.isEmpty(mGender)) {
				mButtonGender.setText(mGender);
				NSDictionary localizationsDict = LocalizationLoader.getInstance(this).getLocalizations();
				if (localizationsDict != null) {
					List<String> dataList = new ArrayList<String>();
					dataList.add(PlistParser.getStringProperty(localizationsDict, "unspecified"));
					dataList.add(PlistParser.getStringProperty(localizationsDict, "male"));
					dataList.add(PlistParser.getStringProperty(localizationsDict, "female"));
					for (int i = 0; i < dataList.size(); i++) {
						if (dataList.get(i).toLowerCase(Locale.US).equals(mGender.toLowerCase(Locale.US))) {
							mButtonGender.setText(mGender);
							mSelectedGenderOption = i;
						}
					}
				}
			}
		}
		// Index 0 covers both "unspecified" and "no match", and in both cases the button text is
		// replaced by the localized unspecified label.
		if (mSelectedGenderOption == 0) {
			trySelectGenderOption(0);
		}
	}

	private void initListeners() {
		mButtonSignup.setOnClickListener(mOnClickListener);
		mImageViewAvatar.setOnClickListener(mOnClickListener);
		mTextViewTOS.setOnClickListener(mOnClickListener);
		mTextViewPolicy.setOnClickListener(mOnClickListener);
		mButtonGender.setOnClickListener(mOnClickListener);
	}

	/**
	 * The list order here must match getGenderName and trySelectGenderOption, since only the
	 * chosen index is stored.
	 */
	private void showGenderSelectionDialog(int defaultOptionIndex) {
		NSDictionary localizationsDict = LocalizationLoader.getInstance(this).getLocalizations();
		if (localizationsDict == null)
			return;
		List<String> dataList = new ArrayList<String>();
		dataList.add(PlistParser.getStringProperty(localizationsDict, "unspecified"));
		dataList.add(PlistParser.getStringProperty(localizationsDict, "male"));
		dataList.add(PlistParser.getStringProperty(localizationsDict, "female"));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PlistParser.getStringProperty(localizationsDict, "gender"));
		// A tap both stores the index and relabels the button; cancel leaves the previous choice.
		builder.setSingleChoiceItems(dataList.toArray(new CharSequence[dataList.size()]), defaultOptionIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						mSelectedGenderOption = item;
						trySelectGenderOption(item);
						dialog.dismiss();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void showImageSelectionDialog() {
		try {
			NSDictionary localizationsDict = LocalizationLoader.getInstance(this).getLocalizations();
			if (localizationsDict == null)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(PlistParser.getStringProperty(localizationsDict, "PhotoPicker.ActionSheet.Title"));
			List<String> list = new ArrayList<String>();

			list.add(PlistParser.getStringProperty(localizationsDict, "PhotoPicker.ActionSheet.TakePhoto"));
			list.add(PlistParser.getStringProperty(localizationsDict, "PhotoPicker.ActionSheet.ChoosFromLibrary"));
			// The delete entry is shown only when a local or remote avatar exists, so position 2
			// in the switch below is only reachable when there is something to clear.
			if (!TextUtils.isEmpty(picturePath) || !TextUtils.isEmpty(mPicture)) {
				list.add(PlistParser.getStringProperty(localizationsDict, "General.Delete"));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, list);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Positions follow the list order built above: 0 is camera, 1 is gallery, 2 is
					// delete.
					switch (item) {
					case 0:
						takePicture();
						break;
					case 1:
						openGallery();
						break;
					case 2:
						tryDeleteUserPhoto();
						break;
					}
				}
			});
			builder.show();
		} catch (Exception ex) {
			Utils.doLogException(ex);
		}
	}

	private void hidePasswordViews() {
		findViewById(R.id.linearLayout_password).setVisibility(View.GONE);
		findViewById(R.id.linearLayout_repeated_password).setVisibility(View.GONE);
		findViewById(R.id.view_divider_password).setVisibility(View.GONE);
		findViewById(R.id.view_divider_repated_password).setVisibility(View.GONE);
	}

	/**
	 * Both sources are cleared, so a later submit goes through postData() with no photo parameter.
	 */
	private void tryDeleteUserPhoto() {
		picturePath = "";
		mImageViewAvatar.setImageResource(R.drawable.profile_placeholder);
		mPicture = "";
	}

	/**
	 * Every label is skipped when the localization dictionary is null, and so is each one whose
	 * string is empty, so the layout's defaults stay in place.
	 */
	private void loadViewTitles() {
		NSDictionary localizationsDict = LocalizationLoader.getInstance(this).getLocalizations();
		if (localizationsDict != null) {
			setTitleToView(mEditTextRepeatedPassword, PlistParser.getStringProperty(localizationsDict, "password.repeat"));
			setTitleToView(mEditTextPassword,
					PlistParser.getStringProperty(localizationsDict, "password.passwordPlaceholder"));
			setTitleToView(mEditTextEmail, PlistParser.getStringProperty(localizationsDict, "email.entryPlaceholder"));
			setTitleToView(mEditTextNickname, PlistParser.getStringProperty(localizationsDict, "nickname"));

			setTitleToView(findViewById(R.id.button_signup),
					PlistParser.getStringProperty(localizationsDict, "button.signup"));
			setTitleToView(findViewById(R.id.textView_tos),
					PlistParser.getStringProperty(localizationsDict, "termsAndConditions"));
			setTitleToView(findViewById(R.id.textView_policy),
					PlistParser.getStringProperty(localizationsDict, "privacyPolicy"));
			setTitleToView(findViewById(R.id.textView_profile_picture_label),
					PlistParser.getStringProperty(localizationsDict, "signup.avatarPicture"));
			setTitleToView(findViewById(R.id.textView_gender_label),
					PlistParser.getStringProperty(localizationsDict, "gender"));
			setTitleToView(findViewById(R.id.textView_repeated_password_label),
					PlistParser.getStringProperty(localizationsDict, "password.repeat"));
			setTitleToView(findViewById(R.id.textView_password_label),
					PlistParser.getStringProperty(localizationsDict, "password.passwordPlaceholder"));
			setTitleToView(findViewById(R.id.textView_email_label),
					PlistParser.getStringProperty(localizationsDict, "email"));
			setTitleToView(findViewById(R.id.textView_nickname_label),
					PlistParser.getStringProperty(localizationsDict, "nickname"));
			createCustomActionBar(PlistParser.getStringProperty(localizationsDict, "signup.title"), true);
			mProgressDialog.setTitle(PlistParser.getStringProperty(localizationsDict, "common.activityIndicator.loading"));
			mSignupFailedString = PlistParser.getStringProperty(localizationsDict, "alert.signupFailed.message");
			mMailVerificationString = PlistParser.getStringProperty(localizationsDict,
					"alert.verificationMailSent.message");
			mUsernameTakenMessageStr = PlistParser.getStringProperty(localizationsDict,
					"alert.user.usernameTaken.message");
			mUserEmailTakenMessageStr = PlistParser
					.getStringProperty(localizationsDict, "alert.user.emailTaken.message");
			mInvalidCredentials = PlistParser.getStringProperty(localizationsDict, "alert.invalidCredentials.message");
		}
	}

	private void setTitleToView(View view, String localizedString) {
		if (!TextUtils.isEmpty(localizedString)) {
			// EditText is tested first because it is a TextView subclass, so input fields get a
			// hint rather than text.
			if (view instanceof EditText) {
				((EditText) view).setHint(localizedString);
			} else if (view instanceof TextView) {
				((TextView) view).setText(localizedString);
			} else if (view instanceof Button) {
				((Button) view).setText(localizedString);
			}
		}
	}

	/**
	 * Returns the first localized error message, checking nickname, then empty email, then email
	 * format, then password rules for EMAIL logins. An empty string means the form is valid; it is
	 * also returned when localizations are missing, in which case nothing is checked.
	 */
	private String validateViews() {
		NSDictionary localizationsDict = LocalizationLoader.getInstance(this).getLocalizations();
		if (localizationsDict != null) {
			String nickName = mEditTextNickname.getText().toString();
			String email = mEditTextEmail.getText().toString();
			String password = mEditTextPassword.getText().toString();
			String repeatedPassword = mEditTextRepeatedPassword.getText().toString();
			if (TextUtils.isEmpty(nickName)) {
				return PlistParser.getStringProperty(localizationsDict, "signUp.validationError.nickname");
			} else if (TextUtils.isEmpty(email)) {
				return PlistParser.getStringProperty(localizationsDict, "signUp.validationError.mail");
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				return PlistParser.getStringProperty(localizationsDict, "signUp.validationError.mail");
			} else {
				if (mLoginType == Constants.LoginTypes.EMAIL) {
					if (TextUtils.isEmpty(password) || TextUtils.isEmpty(repeatedPassword)) {
						return PlistParser.getStringProperty(localizationsDict, "signUp.validationError.password");
					} else if (password.length() < getResources().getInteger(R.integer.signup_min_password_length)
							|| password.length() > getResources().getInteger(R.integer.signup_max_password_length)) {
						return PlistParser.getStringProperty(localizationsDict, "signUp.validationError.password");
					} else if (!password.equals(repeatedPassword)) {
						return PlistParser.getStringProperty(localizationsDict, "signUp.validationError.passwordMissmatch");
					}
				}
			}
		}
		return "";
	}

	/**
	 * Also releases the wake lock, so every request callback path ends with both the dialog and
	 * the lock cleared.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null & mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		doWakeLock(false);
	}

	/**
	 * Sets only the button label; callers that need the stored index must set
	 * mSelectedGenderOption themselves.
	 */
	private void trySelectGenderOption(int index) {
		NSDictionary localizationsDict = LocalizationLoader.getInstance(this).getLocalizations();
		if (localizationsDict != null) {
			List<String> dataList = new ArrayList<String>();
			dataList.add(PlistParser.getStringProperty(localizationsDict, "unspecified"));
			dataList.add(PlistParser.getStringProperty(localizationsDict, "male"));
			dataList.add(PlistParser.getStringProperty(localizationsDict, "female"));
			mButtonGender.setText(dataList.get(index));
		}
	}

	/**
	 * Nothing is sent and no dialog is shown if validation fails; the error is shown as a toast.
	 */
	private void tryCreateNewUser() {
		String validationResult = validateViews();
		if (!TextUtils.isEmpty(validationResult)) {
			Utils.doToast(this, validationResult);
			return;
		}
		mProgressDialog.show();
		doWakeLock(true);

		// pick the picture source: remote url, local file or none
		if (!TextUtils.isEmpty(mPicture) && TextUtils.isEmpty(picturePath)) {
			postData(mPicture, false);
		} else if (!TextUtils.isEmpty(picturePath)) {
			postData(picturePath, true);
		} else {
			postData();
		}
	}

	private void postData() {
		postData(null, false);
	}

	/**
	 * Builds the signup request. data is a file path when isAFile is true and a remote URL
	 * otherwise, and null or empty means no photo.
	 */
	private void postData(String data, boolean isAFile) {
		try {
			Map<String, Object> parameters = new HashMap<String, Object>();
			// Provider sign-ups reuse the provider's user id, while email sign-ups derive one from
			// the MD5 of the entered email.
			if (!TextUtils.isEmpty(mUserId)) {
				parameters.put("userId", mUserId);
			} else {
				parameters.put("userId", Utils.md5(mEditTextEmail.getText().toString()));
			}

			parameters.put("loginType", mLoginType.toString().toLowerCase(Locale.US));
			parameters.put("email", mEditTextEmail.getText().toString());
			parameters.put("gender", getGenderName());
			parameters.put("nickname", mEditTextNickname.getText().toString());
			// Only email sign-ups carry a password, and it is sent as its MD5 hash.
			if (mLoginType.toString().equalsIgnoreCase(Constants.LoginTypes.EMAIL.toString())) {
				parameters.put("password", Utils.md5(mEditTextPassword.getText().toString()));
			}
			if (!TextUtils.isEmpty(data)) {
				if (isAFile) {
					File photo = new File(data);
					// A path whose file no longer exists is dropped silently, and the sign-up goes
					// ahead without a photo.
					if (photo.exists()) {
						parameters.put("userPhoto", photo);
					}
				} else {
					parameters.put("userPhotoUrl", data);
				}
			}
			String lang = FragmentUtils.getLangReplacementStr(this);
			// Slashes are stripped from the language segment, so "de/" becomes "de", and an empty
			// result falls back to "en".
			lang = lang.replace("/", "");
			parameters.put("lang", TextUtils.isEmpty(lang) ? "en" : lang);
			FetchUserListener fetchUserListener = new FetchUserListener() {
				@Override
				public void onUserAvailable(User mUser) {
					dismissProgressDialog();
					if (mUser != null) {
						// Email sign-ups finish here and show the verification-mail toast, while
						// provider sign-ups continue into an immediate login with the id and email
						// the server returned.
						if (mLoginType == Constants.LoginTypes.EMAIL) {
							closeCurrentDisplayPreviousActivity(true);
						} else {
							tryLogin(mUser.getEmail(), mUser.getUserId());
						}
					} else {
						Utils.doLog("user is null");
					}
				}

				@Override
				public void onUserNotAvailable(int postDataStatusCode) {
					// handle error case
					Utils.doLog("user is not created");
					dismissProgressDialog();

					Utils.doLog("> " + (getApplicationContext() != null) + " " + !TextUtils.isEmpty(mSignupFailedString));
					// Status 409 shows the email-taken message and 412 the username-taken message;
					// any other code falls back to the generic signup-failed text when it was
					// loaded.
					if (postDataStatusCode == 409) {
						Utils.doToast(getApplicationContext(), mUserEmailTakenMessageStr);
					} else if (postDataStatusCode == 412) {
						Utils.doToast(getApplicationContext(), mUsernameTakenMessageStr);
					} else if (getApplicationContext() != null && !TextUtils.isEmpty(mSignupFailedString)) {
						Utils.doToast(getApplicationContext(), mSignupFailedString);
					}
				}
			};
			// The extra true argument is passed only for the signup call; the login request in
			// tryLogin omits it.
			AsyncMobileLoginRequestor asyncMobileLoginRequestor = new AsyncMobileLoginRequestor(this,
					SettingsLoader.getInstance(this).getSettingsValue("signupUrl"),
					parameters, true, fetchUserListener);
			asyncMobileLoginRequestor.run();
		} catch (Exception ex) {
			Utils.doLogException(ex);
		}
	}

	/**
	 * Release checks isHeld first, so calling dismissProgressDialog more than once does not throw.
	 */
	private void doWakeLock(boolean on) {
		try {
			if (on) {
				mWakeLock.acquire();
			} else {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		} catch (Exception ex) {
			Utils.doLogException(ex);
		}
	}

	private void closeCurrentDisplayPreviousActivity() {
		closeCurrentDisplayPreviousActivity(false);
	}

	/**
	 * Finishes this screen, then opens EmailConnection for email logins or LoginActivity for the
	 * others; done adds the verification-mail toast after a successful email sign-up.
	 */
	private void closeCurrentDisplayPreviousActivity(boolean done) {
		finish();
		if (done) {
			Utils.doToast(getApplicationContext(), mMailVerificationString);
		}
		startActivity(new Intent(this, (mLoginType == Constants.LoginTypes.EMAIL) ? EmailConnection.class : LoginActivity.class));
	}

	/**
	 * Marks the user as REGISTERED before storing it, then replaces this screen with Main.
	 */
	private void saveUserData(User mUser) {
		if (mUser != null) {
			try {
				mUser.setUserType(Constants.UserTypes.REGISTERED.name());
				User.setUser(this, mUser);
				startActivity(new Intent(this, Main.class));
				finish();
			} catch (Exception e) {
				Utils.doLogException(e);
			}
		}
	}

	/**
	 * Both id and email are required; if either is missing the user sees the generic failure and
	 * the dialog and wake lock are cleared without a request.
	 */
	private void tryLogin(String userEmail, String userId) {
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userEmail)) {
			if (getApplicationContext() != null && !TextUtils.isEmpty(mSignupFailedString)) {
				Utils.doToast(getApplicationContext(), mSignupFailedString);
			}
			dismissProgressDialog();
			return;
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("email", userEmail);
		parameters.put("userId", userId);
		parameters.put("loginType", mLoginType.toString().toLowerCase(Locale.US));
		FetchUserListener fetchUserListener = new FetchUserListener() {

			@Override
			public void onUserAvailable(User mUser) {
				dismissProgressDialog();
				if (mUser != null) {
					Utils.doLog("user name " + mUser.getNickname() + "with session id " + mUser.getSessionId());
					saveUserData(mUser);
				} else {
					Utils.doLog("user is null");
				}
			}

			@Override
			public void onUserNotAvailable(int postDataStatusCode) {
				// handle error case
				Utils.doLog("onUserNotAvailable");
				dismissProgressDialog();
				// Unlike the signup callback, any unrecognized status here shows the
				// invalid-credentials message.
				if (postDataStatusCode == 409) {
					Utils.doToast(getApplicationContext(), mUserEmailTakenMessageStr);
				} else if (postDataStatusCode == 412) {
					Utils.doToast(getApplicationContext(), mUsernameTakenMessageStr);
				} else {
					Utils.doToast(getApplicationContext(), mInvalidCredentials);
				}
			}
		};

		AsyncMobileLoginRequestor asyncMobileLoginRequestor = new AsyncMobileLoginRequestor(this,
				SettingsLoader.getInstance(this).getSettingsValue("loginUrl"),
				parameters, fetchUserListener);
		asyncMobileLoginRequestor.run();
	}

	/**
	 * The camera already wrote into mFileTemp through EXTRA_OUTPUT, so the returned intent is not
	 * needed and cropping starts from the scratch file.
	 */
	private void handleCameraPhoto(Intent data) {
		startCropImage();
	}

	private void tryCropImage(Intent data) {
		try {
			// Gallery content URIs cannot be handed to the crop screen directly, so the stream is
			// first copied into mFileTemp.
			InputStream inputStream = getContentResolver().openInputStream(data.getData());
			FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
			FileUtils.copyStream(inputStream, fileOutputStream);
			fileOutputStream.close();
			inputStream.close();
			startCropImage();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void startCropImage() {
		startCropImage(mFileTemp);
	}

	/**
	 * The path is stored before decoding, so a decode failure still leaves picturePath set for
	 * submit even though the preview is not updated.
	 */
	private void getAndDisplayBitmapForPath(String photoPath) {
		picturePath = photoPath;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_4444 uses two bytes per pixel instead of four for ARGB_8888, which halves the
			// preview's memory use.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			Bitmap b = BitmapFactory.decodeFile(picturePath, options);
			mImageViewAvatar.setImageBitmap(b);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Aspect 100 by 100 asks for a square crop, and the result comes back under request code 3.
	 */
	private void startCropImage(File fileTemp) {
		try {
			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra("image-path", fileTemp.getPath());
			intent.putExtra("scale", true);
			intent.putExtra("aspectY", 100);
			intent.putExtra("aspectX", 100);
			intent.putExtra("check_dimensions", false);
			startActivityForResult(intent, 3);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void takePicture() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The capture app writes the full image into the scratch file rather than returning it
			// in the result intent.
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void openGallery() {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Sends fixed English keys whatever the displayed language; any index outside 0 to 2 yields an
	 * empty string.
	 */
	private String getGenderName() {
		if (mSelectedGenderOption == 0) {
			return "unspecified";
		} else if (mSelectedGenderOption == 1) {
			return "male";
		} else if (mSelectedGenderOption == 2) {
			return "female";
		}

		return "";
	}

	/*** view click capture */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == mButtonSignup) {
				tryCreateNewUser();
				Utils.doLog("signup button clicked");
			} else if (v == mButtonGender) {
				showGenderSelectionDialog(mSelectedGenderOption);
			} else if (v == mImageViewAvatar) {
				showImageSelectionDialog();
			} else if (v == mTextViewTOS) {
				Intent browser = new Intent(Signup.this, WebviewActivity.class);
				browser.putExtra("title", mTextViewTOS.getText());
				String langReplacementStr = FragmentUtils.getLangReplacementStr(Signup.this);
				// The "%LANG%/" placeholder in the configured URL is replaced with the current
				// language segment, trailing slash included.
				browser.putExtra("url", SettingsLoader.getInstance(Signup.this).getSettingsValue("toc")
						.replace("%LANG%/", langReplacementStr));
				startActivity(browser);
			} else if (v == mTextViewPolicy) {
				Intent browser = new Intent(Signup.this, WebviewActivity.class);
				browser.putExtra("title", mTextViewPolicy.getText());
				String langReplacementStr = FragmentUtils.getLangReplacementStr(Signup.this);
				browser.putExtra("url", SettingsLoader.getInstance(Signup.this).getSettingsValue("privacy")
						.replace("%LANG%/", langReplacementStr));
				startActivity(browser);
			}
		}
	};

	/**
	 * Stores the created file as the local avatar and previews it with the same reduced-memory
	 * decode as getAndDisplayBitmapForPath; the status argument is not checked.
	 */
	PhotoPickerListener mPhotoPickerListener = new PhotoPickerListener() {
		@Override
		public void onPictureCreated(String filePath, PhotoPickerListener.PhotoPickerErrorStatuses status) {
			picturePath = filePath;
			try {
				// Decode the image file into a smaller version to preserve
				// memory
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.ARGB_4444;
				Bitmap b = BitmapFactory.decodeFile(picturePath, o);
				mImageViewAvatar.setImageBitmap(b);
			} catch (Exception e) {
				Utils.doLogException(e);
			}
		}
	};

}

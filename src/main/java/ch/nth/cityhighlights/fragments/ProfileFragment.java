/*
 * Lets a signed-in user view and edit nickname, email, gender and avatar. onCreateView binds the
 * views and listeners, loadViewTitles fills labels, messages and the gender array from the
 * localization dictionary, and loadUserData copies the stored User into the fields. Every edit
 * path (the Done key, gender OK, a new or deleted photo) ends in updateProfile, which validates,
 * writes the stored User and sends it through FragmentUtils.updateProfile. Photos go from the
 * camera or gallery into one temp file, then through CropImage, and the resulting path waits in
 * picturePath until the server reply clears it.
 */
package ch.nth.cityhighlights.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.CropImage;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.FetchStringContentNStatusListener;
import ch.nth.cityhighlights.listeners.PhotoPickerListener;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileFragment extends BaseContentFragment {

	private TextView mTextDefineProfile;
	private TextView mTextNickname;
	private TextView mTextGender;
	private TextView mTextSelectedGender;
	private TextView mTextAvatar;
	private ImageView mImageAvatar;
	private Button mButtonLogout;

	private EditText mEditNickName;
	private LinearLayout mLayoutEmail;
	private TextView mTextChangePass;
	private LinearLayout mLayoutChangePass;
	private TextView mTextViewEmail;
	private LinearLayout mProfileLayout;
	private View mViewEmail;
	private View mViewChangePass;
	private EditText mEditTextEmail;

	private String mFailedUpdateStr;
	private String mUserFillAllFields;
	private String mEmailFormatWrong;
	private String mUsernameTakenMessageStr;
	private String mUserEmailTakenMessageStr;
	/**
	 * Localized labels indexed 0 unspecified, 1 male, 2 female. getGenderId and getGenderName use
	 * the same order. The entries stay null until loadViewTitles finds a dictionary.
	 */
	String[] gender = new String[3];
	/**
	 * Committed gender index that getGenderName sends. tempSelection holds the dialog's pending
	 * choice until OK copies it here.
	 */
	private int selection = 0;
	private int tempSelection = 0;
	/**
	 * One scratch file shared by camera capture, the gallery copy and the crop input, so each new
	 * pick overwrites the previous one.
	 */
	private File mFileTemp;
	/**
	 * Path of the cropped image waiting to be uploaded. When it is empty, updateProfile(true)
	 * turns it into a photo-removal request.
	 */
	protected String picturePath;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the external storage root when it is mounted, and the app's private files directory
		// otherwise.
		String state = Environment.getExternalStorageState();
	    if ( Environment.MEDIA_MOUNTED.equals(state) ) {
	        mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
	    } else {
	        mFileTemp = new File(getActivity().getFilesDir(), "temp_photo.jpg");
	    }
		Utils.sendGAScreenView(getActivity(), "Profile");
	}

	public static ProfileFragment newInstance() {
		ProfileFragment fragment = new ProfileFragment();
		fragment.backstackRemove();
		return fragment;
	}

	/**
	 * Does nothing when the dictionary is null, which leaves the labels, messages, gender entries
	 * and action bar title unset.
	 */
	public void loadViewTitles() {
		Context context = getActivity();
		NSDictionary localizationDict = LocalizationLoader.getInstance(context).getLocalizations();
		if (localizationDict != null) {		
			setTitleToView(mTextNickname, PlistParser.getStringProperty(localizationDict, "nickname"));
			setTitleToView(mTextViewEmail, PlistParser.getStringProperty(localizationDict, "email"));
			setTitleToView(mTextGender, PlistParser.getStringProperty(localizationDict, "gender"));
			setTitleToView(mTextAvatar, PlistParser.getStringProperty(localizationDict, "signup.avatarPicture"));
			setTitleToView(mTextDefineProfile, PlistParser.getStringProperty(localizationDict, "Profile.DefinePerson"));
			setTitleToView(mButtonLogout, PlistParser.getStringProperty(localizationDict, "Settings.LogOut"));
			setTitleToView(mTextChangePass, PlistParser.getStringProperty(localizationDict, "Profile.ChangePassword"));
			mFailedUpdateStr = PlistParser.getStringProperty(localizationDict, "B2b.Settings.ProfileUpdateFailed");
			mUsernameTakenMessageStr = PlistParser.getStringProperty(localizationDict, "alert.user.usernameTaken.message");
			mUserEmailTakenMessageStr = PlistParser.getStringProperty(localizationDict, "alert.user.emailTaken.message");
			mUserFillAllFields = PlistParser.getStringProperty(localizationDict, "alert.user.fillAllFields");
			mEmailFormatWrong = PlistParser.getStringProperty(localizationDict, "signUp.validationError.mail");
			gender[0] = PlistParser.getStringProperty(localizationDict, "unspecified");
			gender[1] = PlistParser.getStringProperty(localizationDict, "male");
			gender[2] = PlistParser.getStringProperty(localizationDict, "female");
			String title = PlistParser.getStringProperty(localizationDict, "Profile.Title");
			createCustomActionBar(title);
			setHomeAsUpIcon(R.drawable.ic_menu_2);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so every field the loader touches is already bound.
		loadUserData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker leaves the profile untouched.
		if(resultCode!=Activity.RESULT_OK){
			return;
		}
		getView().requestLayout();
		// The request codes match the starters below: 1 is openGallery, 2 is takePicture and 3 is
		// startCropImage. Camera and gallery both lead to a crop, and only the crop result saves
		// the profile.
		switch (requestCode) {
		// camera
		case 2:
			// The camera wrote straight into mFileTemp through EXTRA_OUTPUT, so the result intent
			// is not read.
			handleCameraPhoto(data);
			break;
		// gallery
		case 1:
			tryCropImage(data);
			break;
		// crop
		case 3:
			// The crop result carries the cropped file's path under "image-path". An empty or
			// missing path saves nothing.
			String filePath = data.getStringExtra("image-path");
			if (!TextUtils.isEmpty(filePath)) {
				getAndDisplayBitmapForPath(filePath);
			}
			break;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		mProfileLayout = (LinearLayout) v.findViewById(R.id.linearLayout_profile);
		mTextDefineProfile = (TextView) v.findViewById(R.id.typefaceTextViewDefineProfile);
		mTextNickname = (TextView) v.findViewById(R.id.TypefaceTextViewNickname);
		mTextGender = (TextView) v.findViewById(R.id.TypefaceTextViewGender);
		mTextSelectedGender = (TextView) v.findViewById(R.id.TypefaceTextViewSelectedGender);
		mTextSelectedGender.setOnClickListener(mGenderOnClickListener);
		mTextAvatar = (TextView) v.findViewById(R.id.TypefaceTextViewAvatar);
		mLayoutEmail = (LinearLayout) v.findViewById(R.id.linearLayout_email);
		mLayoutChangePass = (LinearLayout) v.findViewById(R.id.linearLayout_change_pass);
		mLayoutChangePass.setOnClickListener(mOnClickListener);
		mTextChangePass = (TextView) v.findViewById(R.id.TypefaceTextView_change_pass);
		mViewEmail = v.findViewById(R.id.view_email);
		mTextViewEmail = (TextView) v.findViewById(R.id.typefaceTextView_email);
		mViewChangePass = v.findViewById(R.id.view_change_pass);
		mEditTextEmail = (EditText) v.findViewById(R.id.TypefaceEditText_email);
		mEditTextEmail.setOnEditorActionListener(mOnEditorActionListener);
		mEditNickName = (EditText) v.findViewById(R.id.typefaceEditTextNickname);
		mEditNickName.setOnEditorActionListener(mOnEditorActionListener);
		mImageAvatar = (ImageView) v.findViewById(R.id.imageViewAvatar);
		mImageAvatar.setOnClickListener(mOnClickListener);
		mButtonLogout = (Button) v.findViewById(R.id.logOut);
		mButtonLogout.setOnClickListener(mOnClickListener);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the spinner and re-enables the form, so the screen is not left locked when the
		// user leaves in the middle of a request.
		doShowProgressLayout(false);
	}

	/**
	 * Maps a stored gender string to its index in the gender array, ignoring case. Lowercasing
	 * with Locale.US makes "MALE" become "male" whatever the device locale. Any other value, such
	 * as "other", gives -1.
	 */
	private int getGenderId(String nameGender) {
		int id = -1;
		nameGender = nameGender.toLowerCase(Locale.US);
		if (nameGender.compareTo("unspecified")==0) {
			id = 0;
		} else if (nameGender.compareTo("male")==0) {
			id = 1;
		} else if (nameGender.compareTo("female")==0) {
			id = 2;
		}
		return id;
	}

	/**
	 * Inverse of getGenderId for the committed selection. An index outside 0..2 yields "".
	 */
	private String getGenderName() {
		String name = ""; 
		if (selection == 0) {
			name =  "unspecified";
		} else if (selection == 1) {
			name =  "male";
		} else if (selection == 2) {
			name =  "female";
		}
		return name;
	}

	/**
	 * Builds an action list whose positions set the meaning of which: 0 is camera, 1 is gallery
	 * and 2 is delete. The delete row is added only when the stored user has a photo URL, so
	 * position 2 exists only then. A null activity is logged and shows nothing. A null dictionary
	 * also shows nothing, without logging.
	 */
	private void showImageSelectionDialog() {
		try {
			Context context = getActivity();
			if (context == null) {
				throw new Exception("Context is null");
			}
			NSDictionary localizationDict = LocalizationLoader.getInstance(context).getLocalizations();
			if (localizationDict == null) {
				return;
			}
			boolean shouldShowRemove = !TextUtils.isEmpty(User.getUser(getActivity()).getPhotoUrl());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			List<String> entries = new ArrayList<String>();
			entries.add(PlistParser.getStringProperty(localizationDict, "PhotoPicker.ActionSheet.TakePhoto"));
			entries.add(PlistParser.getStringProperty(localizationDict, "PhotoPicker.ActionSheet.ChoosFromLibrary"));
			if (shouldShowRemove) {
				entries.add(PlistParser.getStringProperty(localizationDict, "General.Delete"));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, entries);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						takePicture();
						break;
					case 1:
						openGallery();
						break;
					case 2:
						tryDeleteUserPhoto();
						break;

					default:
						break;
					}
				}
			});
			builder.show();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Copies the stored user into the form and keeps selection in step with the gender shown. The
	 * avatar loads from its URL with the placeholder as fallback, or shows the placeholder when no
	 * URL is stored. An exception is logged and leaves any fields not yet reached unchanged.
	 */
	private void loadUserData() {
		try {
			User user = User.getUser(getActivity());
			if (user != null) {
				mEditNickName.setText(user.getNickname());
				int index = getGenderId(user.getGender());
				mTextSelectedGender.setText(gender[index].toUpperCase(Locale.getDefault()));
				selection = index;
				String avatarUrl = user.getPhotoUrl();
				if (!TextUtils.isEmpty(avatarUrl)) {
					new ImgLoader(mImageAvatar.getContext(), mImageAvatar, avatarUrl).run(null, R.drawable.profile_placeholder, 50);
				} else {
					mImageAvatar.setBackgroundResource(R.drawable.profile_placeholder);
				}
				// The email field is filled only for email registrations. Other login types hide
				// both the password-change row and the email row.
				if(!TextUtils.isEmpty(user.getEmail()) && user.getRegistrationType().compareTo(Constants.LoginTypes.EMAIL.toString()) == 0) {
					mEditTextEmail.setText(user.getEmail());
				} else {
					setChangePasswordLayoutVisiblity(false);
					setEmailLayoutVisiblity(false);
				}
				// Runs for every user, so the email row and its divider are hidden after each
				// load.
				setEmailLayoutVisiblity(false);
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Keeps the root layout enabled exactly when the spinner is hidden.
	 */
	private void doShowProgressLayout(boolean show) {
		showProgressLayout(show);
		mProfileLayout.setEnabled(!show);
	}

	PhotoPickerListener mPhotoPickerListener = new PhotoPickerListener() {

		@Override
		public void onPictureCreated(String path, PhotoPickerErrorStatuses status) {
			picturePath = path;
			updateProfile(true);
		}
	};

	/**
	 * With withPicture false the photo fields stay as stored. With true it sends picturePath, or a
	 * removal flag when the path is empty. A failed validation returns before anything is written.
	 * The edited user is stored locally with mustUpdate set before the request starts, and the
	 * spinner shows until either callback hides it.
	 */
	private void updateProfile(boolean withPicture) {
		try {
			Context context = getActivity();
			if (context == null) {
				throw new Exception("Context is null");
			}
			if (!validateNickAndEmail()) {
				return;
			}
			User user = User.getUser(getActivity());
			user.setNickname(mEditNickName.getText().toString());
			user.setEmail(mEditTextEmail.getText().toString());
			user.setGender(getGenderName());
			if (withPicture) {
				if (!TextUtils.isEmpty(picturePath)) {
					user.setPhotoUrl(picturePath);
					user.setRemovePhoto(false);
				} else {
					user.setPhotoUrl("");
					user.setRemovePhoto(true);
				}
			}
			user.setMustUpdate(true);			
			user.setUserType(Constants.UserTypes.REGISTERED.name());
			User.setUser(getActivity(), user);
			doShowProgressLayout(true);
			FragmentUtils.updateProfile(getActivity(), new FetchStringContentNStatusListener() {

				@Override
				public void onStringContentNotAvailable(int statusCode) {
					// On failure the form is reloaded from the stored user, and a toast appears
					// only when a network connection is active.
					doShowProgressLayout(false);
					loadUserData();
					if (Utils.hasActiveNetworkConnection(getActivity())) {
						Utils.doToast(getActivity(), mFailedUpdateStr);
					}
				}

				@Override
				public void onStringContentAvailable(String result, int statusCode) {
					doShowProgressLayout(false);
					try {
						BitmapFactory.Options options=new BitmapFactory.Options();
						// ARGB_4444 uses two bytes per pixel instead of four, which halves the
						// avatar bitmap's memory.
						options.inPreferredConfig=Bitmap.Config.ARGB_4444;
						if (!TextUtils.isEmpty(picturePath)) {
							Bitmap bm = BitmapFactory.decodeFile(picturePath, options);
							mImageAvatar.setImageBitmap(bm);
						}						
						// 409: e-mail already taken, 412: nickname already taken
						if (statusCode == 409) {
							Utils.doToast(getActivity(), mUserEmailTakenMessageStr);
							mEditTextEmail.setText(User.getUser(getActivity()).getEmail());
						} else if (statusCode == 412) {
							Utils.doToast(getActivity(), mUsernameTakenMessageStr);
							mEditNickName.setText(User.getUser(getActivity()).getNickname());
						}
					} catch (Exception e) {
						Utils.doLogException(e);
					}
					// Cleared once the reply is handled, so the next upload starts from an empty
					// path.
					picturePath = "";
				}
			});
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	/**
	 * The empty path makes updateProfile(true) send an empty photo URL with removePhoto set. The
	 * placeholder is shown right away, without waiting for the reply.
	 */
	private void tryDeleteUserPhoto() {
		picturePath = "";
		updateProfile(true);
		mImageAvatar.setImageResource(R.drawable.profile_placeholder);
	}

	/**
	 * The checks run in order and the last failing one picks the toast, so an empty nickname
	 * together with a malformed email shows only the email-format message. Each invalid field is
	 * reset to the stored user's value. Email is checked only while its divider view is visible.
	 * An exception is logged and the result found so far is returned.
	 */
	private boolean validateNickAndEmail() {
		boolean success = true;
		String msgToDisplay = "";
		try {
			if (TextUtils.isEmpty(mEditNickName.getText().toString())) {
				mEditNickName.setText(User.getUser(getActivity()).getNickname());
				msgToDisplay = mUserFillAllFields;
				success = false;
			}
			if (mViewEmail.getVisibility() == View.VISIBLE) {
				if (TextUtils.isEmpty(mEditTextEmail.getText().toString())) {
					mEditTextEmail.setText(User.getUser(getActivity()).getEmail());
					msgToDisplay = mUserFillAllFields;
					success = false;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(mEditTextEmail.getText()).matches()) {
					mEditTextEmail.setText(User.getUser(getActivity()).getEmail());
					msgToDisplay = mEmailFormatWrong;
					success = false;
				}
			}
			if (!TextUtils.isEmpty(msgToDisplay)) {
				Utils.doToast(getActivity(), msgToDisplay);
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
		return success;
	}

	private void handleCameraPhoto(Intent data) {
		Context context = getActivity();
		if(context == null){
			return;
		}
		startCropImage();
	}

	/**
	 * Copies the picked content URI into mFileTemp so CropImage gets a plain file path. A failure
	 * is logged and no crop starts.
	 */
	private void tryCropImage(Intent data) {
		try {
			InputStream is = getActivity().getContentResolver().openInputStream(data.getData());

			OutputStream os = new FileOutputStream(mFileTemp);

			FileUtils.copyStream(is, os);
			os.close();
			is.close();

			startCropImage();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void startCropImage() {
		startCropImage(mFileTemp);
	}

	private void getAndDisplayBitmapForPath(String path) {
		picturePath = path;
		updateProfile(true);
	}

	/**
	 * Equal aspectX and aspectY ask for a square crop. The result comes back to onActivityResult
	 * with request code 3.
	 */
	private void startCropImage(File file) {
		try {
			Intent intent = new Intent(getActivity(), CropImage.class);
			intent.putExtra("image-path", file.getPath());
			intent.putExtra("scale", true);
			intent.putExtra("aspectY", 100);
			intent.putExtra("aspectX", 100);
			intent.putExtra("check_dimensions", false);

			startActivityForResult(intent, 3);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Asks the camera app to write the photo into mFileTemp. Request code 2 sends the result to
	 * handleCameraPhoto.
	 */
	private void takePicture() {
		Context context = getActivity();
		if(context == null){
			return;
		}
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));

			startActivityForResult(intent, 2);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void openGallery() {
		try {
			// Request code 1 sends the chosen image's URI to tryCropImage.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");

			startActivityForResult(intent, 1);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Hides the rows with GONE rather than INVISIBLE, so they give up their space. The email
	 * divider's visibility also decides whether the email is validated.
	 */
	private void setEmailLayoutVisiblity(boolean visible) {
		mLayoutEmail.setVisibility(visible ? View.VISIBLE : View.GONE);
		mViewEmail.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setChangePasswordLayoutVisiblity(boolean visible) {
		mLayoutChangePass.setVisibility(visible ? View.VISIBLE : View.GONE);
		mViewChangePass.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * One listener shared by three views, which it tells apart by identity.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mImageAvatar) {
				showImageSelectionDialog();
			} else if (v == mLayoutChangePass) {
				replaceFragment(new ChangePasswordFragment(), false);
			} else if (v == mButtonLogout) {
				tryLogOut();
			}
		}
	};

	private OnEditorActionListener mOnEditorActionListener = new OnEditorActionListener() {

		// Done on either the nickname or the email field saves without touching the photo.
		// Returning true consumes the action, and other actions fall through to default handling.
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				updateProfile(false);
				return true;
			}
			return false;
		}
	};

	private void tryLogOut() {
		try {
			// Anonymous users get the login confirmation instead of the logout confirmation.
			if (User.getUser(getActivity()) != null && User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
				FragmentUtils.displayLoginConfirmationDialog(getActivity());
			} else {
				FragmentUtils.displayLogoutConfirmationDialog(getActivity());
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private OnClickListener mGenderOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Preselects the stored user's gender, not the unsaved selection. A value of -1
				// checks no item and keeps the previous tempSelection, so pressing OK without a
				// tap commits that earlier choice.
				int current = getGenderId(User.getUser(getActivity()).getGender());
				if (current >= 0) {
					tempSelection = current;
				}
				builder.setCancelable(true)
				.setSingleChoiceItems(gender, current, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface which, int item) {
						tempSelection = item;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {			
						// Only OK commits the choice. Cancelling leaves selection and the label
						// unchanged, but tempSelection keeps the abandoned choice.
						selection = tempSelection;
						mTextSelectedGender.setText(gender[selection].toUpperCase(Locale.getDefault()));
						updateProfile(false);
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
				Utils.doLogException(e);
			}

		}
	};

}

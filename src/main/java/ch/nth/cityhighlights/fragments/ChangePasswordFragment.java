/*
 * Lets the user change a password from a form with three fields: old, new and repeated new. The
 * options menu's edit item is relabelled with a localized "change" text and acts as the submit
 * button. Pressing it runs tryChangePassword, which first calls validateViews and toasts the first
 * error it returns, and otherwise posts the hashed old and new passwords to the URL stored under
 * the "userPasswordUpdate" setting. loadViewTitles loads all labels and messages, then invalidates
 * the menu so the item picks up its title.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordFragment  extends BaseContentFragment {
	
	private EditText mEditTextOldPass;
	private EditText mEditTextNewPass;
	private EditText mEditTextRepeatPass;
	
	private TextView mTextViewOldPass;
	private TextView mTextViewNewPass;
	private TextView mTextViewRepeatPass;
	
	/**
	 * These start empty so the menu title and toasts have a non-null value before loadViewTitles
	 * replaces them; they stay empty if no dictionary is found.
	 */
	private String mSuccessStr = "";
	private String mErrorStr = "";
	private String mChangeStr = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    // Without this, onCreateOptionsMenu is never called and the change action does not appear.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	            	
	    View serView =
	    		inflater.inflate(R.layout.fragment_change_password, container, false);

	    mTextViewOldPass = (TextView)serView.findViewById(R.id.textView_old_password);
	    mTextViewNewPass = (TextView)serView.findViewById(R.id.textView_new_password);
	    mTextViewRepeatPass = (TextView)serView.findViewById(R.id.textView_repeat_password);
	    
	    mEditTextOldPass = (EditText)serView.findViewById(R.id.editText_old_password);
	    mEditTextNewPass = (EditText)serView.findViewById(R.id.editText_new_password);
	    mEditTextRepeatPass = (EditText)serView.findViewById(R.id.editText_repeat_password);
		
	    return serView;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    	super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
        
        // The shared edit menu carries an info action that this screen does not use.
        menu.findItem(R.id.action_info).setVisible(false);
        menu.findItem(R.id.menu_item_edit).setTitle(mChangeStr);       
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_edit) {
        	
        	// Any exception from submitting, including the "Context is null" case thrown by
        	// tryChangePassword, is logged, and the click still counts as handled.
        	try {
	            tryChangePassword();
            } catch (Exception e) {
            	Utils.doLogException(e);
            }

            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void loadViewTitles() {
		
		NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (dictionary != null) {
			
			// The same localized string is applied to each label and to its matching input field.
			setTitleToView(mTextViewOldPass, PlistParser.getStringProperty(dictionary, "Profile.ChangePassword.LabelOldPassword"));
			setTitleToView(mEditTextOldPass, PlistParser.getStringProperty(dictionary, "Profile.ChangePassword.LabelOldPassword"));
			
			setTitleToView(mTextViewNewPass, PlistParser.getStringProperty(dictionary, "B2b.ResetPasswordNew.NewPassword"));
			setTitleToView(mEditTextNewPass, PlistParser.getStringProperty(dictionary, "B2b.ResetPasswordNew.NewPassword"));
			
			setTitleToView(mTextViewRepeatPass, PlistParser.getStringProperty(dictionary, "changepassword.repeatnewplaceholder"));
			setTitleToView(mEditTextRepeatPass, PlistParser.getStringProperty(dictionary, "changepassword.repeatnewplaceholder"));
			
			mSuccessStr = PlistParser.getStringProperty(dictionary, "Mobile.PasswordChanged.BodyDescription");
			mErrorStr = PlistParser.getStringProperty(dictionary, "B2b.Merchant.PasswordReset.FailedToChangePassword");
			mChangeStr = PlistParser.getStringProperty(dictionary, "Button.Change.Title");
			
			createCustomActionBar(PlistParser.getStringProperty(dictionary, "Profile.ChangePassword"), false);
			setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
			// Rebuilds the options menu so onCreateOptionsMenu runs again now that mChangeStr
			// holds the localized text; without it the item could keep the earlier empty title.
			getActivity().supportInvalidateOptionsMenu();
		}
	}
    
	private void tryChangePassword() throws Exception {
				
		// An empty result means the form passed. A non-empty one is a localized message, which is
		// shown as a toast, and nothing is sent.
		String errorMessage = validateViews();
		if (!TextUtils.isEmpty(errorMessage)) {
			
			Utils.doToast(getActivity(), errorMessage);
			return;
		}
		
		if (getActivity() == null)
			throw new Exception("Context is null");

		Map<String, Object> requestParameters = new HashMap<String, Object>();
		
		String oldPassword = mEditTextOldPass.getText().toString();
		// Only the values returned by Utils.md5 go into the request, never the typed text. The
		// repeat field is not sent, because validateViews already required it to equal the new
		// password.
		requestParameters.put("oldPassword", Utils.md5(oldPassword));
		
		String newPassword = mEditTextNewPass.getText().toString();
		requestParameters.put("newPassword", Utils.md5(newPassword));
		
		// run() executes the request against the endpoint looked up in settings, and the listener
		// chooses between the localized failure and success toasts.
		new AsyncMobilePostRequestor(getActivity(), 
				SettingsLoader.getInstance(getActivity()).getSettingsValue("userPasswordUpdate"), 
									 requestParameters, 
									 new FetchStringContentListener() {
			
			@Override
			public void onStringContentNotAvailable(int resultCode) {

				// The result code is only logged; every failure shows the same mErrorStr.
				Utils.doLog("tryChangePassword > " + resultCode);
				Utils.doToast(getActivity(), mErrorStr);
			}
			
			@Override
			public void onStringContentAvailable(String result) {
				
				Utils.doLog("changed password > " + result);
	    		Utils.doToast(getActivity(), mSuccessStr);
			}
		}).run();
	}
	
	/**
	 * The checks run in a fixed order and the first one that fails decides the message. First, the
	 * old password must be present and at least the signup minimum length. Then the new and repeat
	 * fields must both be filled, the new password must be within the signup min–max length, and
	 * the two must match. Example: if the minimum were 6, an old password "abc" returns the
	 * oldPass error even when the new fields are also wrong.
	 */
	private String validateViews() {
		
		try {
			
			if (getActivity() == null)
				throw new Exception("Context is null");
			
			NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();
			// With no localization dictionary, none of the checks below run and the empty result
			// is returned.
			if (dictionary != null) {
				
				String oldPassword = mEditTextOldPass.getText().toString();
				String newPassword = mEditTextNewPass.getText().toString();
				String confirmPassword = mEditTextRepeatPass.getText().toString();
				
				if (TextUtils.isEmpty(oldPassword) || oldPassword.length() < getResources().getInteger(R.integer.signup_min_password_length))
					return PlistParser.getStringProperty(dictionary, "signUp.validationError.oldPass");
				
				else if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword))
					return PlistParser.getStringProperty(dictionary, "signUp.validationError.password");
				
				else if (newPassword.length() < getResources().getInteger(R.integer.signup_min_password_length) ||
						 newPassword.length() > getResources().getInteger(R.integer.signup_max_password_length))
					return PlistParser.getStringProperty(dictionary, "signUp.validationError.password");
					
				else if (!newPassword.equals(confirmPassword))
					return PlistParser.getStringProperty(dictionary, "signUp.validationError.passwordMissmatch");
			}
		} catch (Exception e) {
			
			Utils.doLogException(e);
		}
		
		// An empty string tells tryChangePassword that the form may be submitted.
		return "";
	}
}

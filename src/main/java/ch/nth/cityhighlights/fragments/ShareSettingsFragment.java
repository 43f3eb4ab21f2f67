/*
 * Shows whether Facebook and Twitter sharing are currently authorized and lets the user revoke
 * either one. When the activity is created, each toggle is set from the static login check of its
 * share helper. Tapping a toggle logs that service out and turns the toggle off. Labels, the
 * description text, the title and the back icon all come from the localization dictionary.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.social.twitter.TwitterShareManager;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FbShareHelper;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

public class ShareSettingsFragment extends BaseContentFragment {

    private TextView textViewFacebook;
    private TextView textViewTwitter;
    private TextView mTextViewShareNotification;
    private ToggleButton toggleButtonFacebook;
    private ToggleButton toggleButtonTwitter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_settings, container, false);
        toggleButtonFacebook = (ToggleButton) view.findViewById(R.id.toggleButton_facebook);
        toggleButtonTwitter = (ToggleButton) view.findViewById(R.id.toggleButton_twitter);
        textViewFacebook = (TextView) view.findViewById(R.id.textView_facebook);
        textViewTwitter = (TextView) view.findViewById(R.id.textView_twitter);
        mTextViewShareNotification = (TextView) view.findViewById(R.id.textView_share_notification);
        toggleButtonFacebook.setOnClickListener(mOnClickListener);
        toggleButtonTwitter.setOnClickListener(mOnClickListener);
        return view;
    }

    @Override
    public void loadViewTitles() {
        NSDictionary dic = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if(dic != null) {
            setTitleToView(textViewFacebook, PlistParser.getStringProperty(dic, "Settings.Invite.Facebook"));
            setTitleToView(textViewTwitter, PlistParser.getStringProperty(dic, "Settings.Invite.Twitter"));
            setTitleToView(mTextViewShareNotification, PlistParser.getStringProperty(dic, "settings.sharing.description"));
            final String title = PlistParser.getStringProperty(dic, "Settings.ShareSettings");
            createCustomActionBar(title);
            // The back icon, like the title and labels, is set only when the dictionary is loaded.
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both login states are read from static helper methods, so no helper instance is needed
        // on this screen.
        final boolean isLogged = TwitterShareManager.isLogged();
        final boolean authorized = !FbShareHelper.isLoggedOff();

        Utils.doLog(" authorized fb? " + authorized + " twitter? " + isLogged);

        // Each toggle reflects its own service. For example, with Facebook logged in and Twitter
        // not, the Facebook toggle is checked and enabled, and the Twitter toggle is unchecked and
        // disabled.
        toogleButton(toggleButtonFacebook, authorized);
        toogleButton(toggleButtonTwitter, isLogged);


    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A ToggleButton flips its own checked state before this listener runs, so each branch
            // sets it back to false after logging out. Only checked toggles are enabled, so any
            // tap means revoke.
            if (v == toggleButtonFacebook) {
                FbShareHelper.forceLogOff();
                toogleButton(toggleButtonFacebook, false);
            } else if (v == toggleButtonTwitter) {
                TwitterShareManager.logOut();
                toogleButton(toggleButtonTwitter, false);
            }
        }
    };

    /**
     * Checked and enabled are always set to the same value, so a service that is not logged in
     * shows a toggle the user cannot tap. The block below runs on every call, whatever isChecked
     * is. If the account was registered through Facebook or Twitter (compared ignoring case), the
     * user is marked for forced logoff. Any exception there is logged and swallowed, so the toggle
     * state already set stays in place.
     */
    private void toogleButton(ToggleButton button, boolean isChecked) {
        if(button != null){
            button.setChecked(isChecked);
            button.setEnabled(isChecked);

            try {
                String type = User.getUser(getActivity()).getRegistrationType();
                if (!TextUtils.isEmpty(type)
                        && (type.equalsIgnoreCase(Constants.LoginTypes.FACEBOOK.name()) || type
                        .equalsIgnoreCase(Constants.LoginTypes.TWITTER.name()))) {
                    User.setForceLogOff(getActivity());
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    }

}

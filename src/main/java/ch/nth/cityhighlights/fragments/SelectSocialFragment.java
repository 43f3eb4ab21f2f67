/*
 * Offers three ways to invite friends: opening a contacts screen, sharing a Facebook link, or
 * opening a Twitter composer with a prefilled message. The share helpers are created in onCreate
 * and the buttons are found in onCreateView. The buttons get their one shared click listener in
 * onActivityCreated, so clicks only work once all three steps have run. Button labels and the
 * action bar title come from the localization dictionary. Every activity result is passed on to
 * both share helpers.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.social.twitter.TwitterShareManager;
import ch.nth.cityhighlights.util.FbShareHelper;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.views.TypefaceTextView;

import com.dd.plist.NSDictionary;
import com.facebook.share.model.ShareLinkContent;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

public class SelectSocialFragment extends BaseContentFragment {

	private static final String TAG = "SelectSocialFragment";
	private TypefaceTextView mButtonContacts;
	private TypefaceTextView mButtonFacebook;
	private TypefaceTextView mButtonTwitter;
	/**
	 * Created once in onCreate and used both for the Facebook share and for forwarding activity
	 * results.
	 */
	private FbShareHelper mFbShareHelper;

	/**
	 * Created once in onCreate and used both for the Twitter share and for forwarding activity
	 * results.
	 */
	private TwitterShareManager mTwitterShareManager;

	public SelectSocialFragment() {

	}

	public static SelectSocialFragment newInstance() {
		return new SelectSocialFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		mFbShareHelper = new FbShareHelper(getActivity());
		mTwitterShareManager = new TwitterShareManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_select_social, container, false);
		mButtonContacts = (TypefaceTextView) rootView.findViewById(R.id.contacts_button);
		mButtonFacebook = (TypefaceTextView) rootView.findViewById(R.id.facebook_button);
		mButtonTwitter = (TypefaceTextView) rootView.findViewById(R.id.twitter_button);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must be Main, or the cast on the next line throws a
		// ClassCastException; that call turns off the host's slide-in menu.
		setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
		((Main) getActivity()).enableSlideInMenu(false);
		// The listeners are attached here rather than in onCreate, because the button fields are
		// only set once onCreateView has run, which happens before this callback.
		initListeners();

	}

	@Override
	public void loadViewTitles() {
		NSDictionary dic = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		// If no dictionary is loaded, the buttons keep their layout text and no custom action bar
		// is created.
		if (dic != null) {
			setTitleToView(mButtonContacts, PlistParser.getStringProperty(dic, "Settings.Invite.Contacts"));
			setTitleToView(mButtonFacebook, PlistParser.getStringProperty(dic, "Settings.Invite.Facebook"));
			setTitleToView(mButtonTwitter, PlistParser.getStringProperty(dic, "Settings.Invite.Twitter"));
			final String title = PlistParser.getStringProperty(dic, "Settings.InviteFriends");
			createCustomActionBar(title);
		}
	}

	private void initListeners() {
		mButtonContacts.setOnClickListener(mOnClickListener);
		mButtonFacebook.setOnClickListener(mOnClickListener);
		mButtonTwitter.setOnClickListener(mOnClickListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This method does not filter results by request code: each result goes to both helpers. A
		// helper that was never created is skipped.
		if (mFbShareHelper != null) {
			mFbShareHelper.handleOnActivityResult(requestCode, resultCode, data);
		}

		if (mTwitterShareManager != null) {
			mTwitterShareManager.handleOnActivityResult(requestCode, resultCode, data);
		}

        Log.d(TAG, "onActivityResult() called with: " + "requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
    }

	/**
	 * One listener is shared by all three buttons. It tells them apart by comparing the clicked
	 * view with the stored button fields.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the contacts branch checks for an attached activity here. The two share methods
			// do their own checks.
			if (v == mButtonContacts && getActivity() != null) {
				((Main) getActivity()).replaceFragment(SelectContactFragment.newInstance("CONTACTS"), false);
			} else if (v == mButtonFacebook) {
				shareViaFacebook();
			} else if (v == mButtonTwitter) {
				shareViaTwitter();
			}
		}
	};

	private void shareViaFacebook() {
		// Returns early when the fragment is detached, because both the localization loader and
		// the share helper need the activity.
		if (getActivity() == null) {
			return;
		}
		NSDictionary dic = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (dic != null) {
			String message = PlistParser.getStringProperty(dic, "Contacts.FBLinkDescription");
			// The link URL is fixed; only the quote comes from localization. With a null
			// dictionary nothing is shared at all.
			final ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse("https://www.sharelink.example/")).setQuote(message).build();
            // Both outcomes are only written to the log, so this screen shows the user no result.
            mFbShareHelper.tryShare(this, content, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "onSuccess() called");
                }

                @Override
                public void onError() {
                    Log.e(TAG, "onError() called");
                }
            });
		}
	}

	private void shareViaTwitter() {
		NSDictionary dic = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (dic != null) {
            final String twitterMessage = PlistParser.getStringProperty(dic, "Contacts.TwitterMessage");
            // The message is read before this check, so that the anonymous callback below can
            // capture it as a final local.
            if (getActivity() != null && mTwitterShareManager != null) {
                final TwitterShareManager.TwitterShareCallback twitterShareCallback
                        = new TwitterShareManager.TwitterShareCallback() {
                    @Override
                    public void onTwitterShareAvailable() {
                        // getting a valid session
                        final TwitterSession twitterSession =
                                TwitterCore.getInstance().getSessionManager().getActiveSession();
                        // The composer intent is built from the session that is active when the
                        // callback fires, together with the localized message captured from the
                        // enclosing method.
                        final Intent intent = new ComposerActivity.Builder(getActivity())
                                .session(twitterSession)
                                .text(twitterMessage)
                                .createIntent();
                        startActivity(intent);
                    }

                    @Override
                    public void onTwitterShareFailed() {

                    }
                };
                // The manager decides which callback runs. The composer opens only from
                // onTwitterShareAvailable.
                mTwitterShareManager.tryToShare(getActivity(), twitterShareCallback);

            }
        }
	}
}

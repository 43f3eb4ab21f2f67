/*
 * Lists device contacts, each row with an optional photo, the contact's name and an invite button.
 * The constructor sorts the given list by name, ignoring case, and loads the localized button
 * label. getView inflates or reuses a row, and createFromContactUser fills every part of it from
 * the contact at that position. The invite button is enabled only for contacts with an email.
 * Clicking it passes the contact to the listener given to the constructor.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.models.invite.Contact;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.TypefaceButton;
import ch.nth.cityhighlights.views.TypefaceTextView;

import com.dd.plist.NSDictionary;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements ListAdapter {

	// ============================================= Members ===================================================

	private Context context;
	private List<Contact> users;
	private String mInviteStr;
	private GenericItemSelectionListener mListener;

	// ======================================== Constructor & Helpers ========================================

	public ContactListAdapter(Context context, List<Contact> users, GenericItemSelectionListener listener) {
		this.context = context;
		this.users = users;
		this.mListener = listener;
		// Sorts the caller's list in place, so the caller sees the new order too. Every contact
		// needs a non-null name for this comparator.
		Collections.sort(this.users, new Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		// With a null context no localized label is loaded, and the button keeps the text from its
		// layout.
		if(context != null){
			loadViewTitles(context);
		}
	}

	// ============================================ Public Methods ===========================================

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// No holder is used: a recycled row is looked up again with findViewById, and all of its
		// views are rewritten in createFromContactUser.
		if (convertView == null) {
			vi = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);
		}

		Contact user = users.get(position);
		// Logs each contact's name, email and photo URI every time its row is bound.
		Utils.doLog(user.getName() + ": " + user.getEmail() + "{ " + user.getPhotoUri() + " }");
		return createFromContactUser(vi, user);
	}

	// ============================================= Protected Methods ==================================================

	private View createFromContactUser(View vi, final Contact user) {
		// LinearLayout.LayoutParams takes pixels, so the photo is 50 by 50 pixels whatever the
		// screen density, and these params replace the layout's own on each bind.
		if (user.getPhotoUri() != null) {
			vi.findViewById(R.id.contact_image).setVisibility(View.VISIBLE);
			((ImageView) vi.findViewById(R.id.contact_image)).setLayoutParams(
					new LinearLayout.LayoutParams(50, 50));
			((ImageView) vi.findViewById(R.id.contact_image)).setImageURI(user.getPhotoUri());
		} else {
			vi.findViewById(R.id.contact_image).setVisibility(View.GONE);
		}

		((TypefaceTextView) vi.findViewById(R.id.contact_name)).setText(user.getName());
		final TypefaceButton inviteButton = ((TypefaceButton) vi.findViewById(R.id.invite_button));
		// The localized label replaces the layout text only when it is non-empty.
		if(!TextUtils.isEmpty(mInviteStr)){
			inviteButton.setText(mInviteStr);
		}

		// A disabled button does not fire clicks, so a listener left from an earlier contact on a
		// recycled row is never called for a contact without an email.
		if (user.getEmail() != null) {
			inviteButton.setEnabled(true);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onSelectedObject(user);
				}
			});
		} else {
			inviteButton.setEnabled(false);
		}
		return vi;
	}


	/**
	 * Reads the invite label under the "Profile.Social.Invite" key; if no localization dictionary
	 * is available, mInviteStr stays null.
	 */
	private void loadViewTitles(Context context){
		NSDictionary localization = LocalizationLoader.getInstance(context).getLocalizations();
		if(localization != null){
			mInviteStr = PlistParser.getStringProperty(localization, "Profile.Social.Invite");
		}
	}
}

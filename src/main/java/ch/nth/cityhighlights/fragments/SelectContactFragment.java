/*
 * Lists the device's contacts that have an email address and sends a chosen contact an invitation
 * email. On start, when the provider argument is "CONTACTS", an AsyncTask reads the phone rows,
 * keeps one row per contact id, looks up that contact's email and builds Contact items.
 * onPostExecute passes them to setAdatpter, which fills the list, hides the spinner and wires
 * selection to sendMailInvitation. That method builds an ACTION_SEND intent with localized subject
 * and body and opens a chooser. Pausing cancels the running task.
 */
package ch.nth.cityhighlights.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.ContactListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.models.invite.Contact;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectContactFragment extends BaseContentFragment {
	private ListView contactList;
	private String provider;
	private boolean isFirstAttempt = true;
	/**
	 * Kept so onPause can cancel the contact query.
	 */
	private AsyncTask<Void, Void, List<?>> async;
	private String mEmailSendTitle;
	private String mShareSuccessStr;
	private String mTwitterErrorStr;
	private ProgressBar mProgressBar;

	public static SelectContactFragment newInstance(String provider) {
		SelectContactFragment fragment = new SelectContactFragment();
		Bundle args = new Bundle();
		args.putString("social.provider", provider);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the argument, provider stays null.
		if (getArguments() != null && getArguments().containsKey("social.provider")) {
			provider = getArguments().getString("social.provider");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_contact_list, container, false);
		contactList = (ListView) mView.findViewById(R.id.listView1);
		mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar1);

		// The spinner stays visible until setAdatpter runs.
		doShowProgressLayout(true);

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (isFirstAttempt){
			initContactList();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (async != null) {
			// After cancellation AsyncTask calls onCancelled instead of onPostExecute, so the
			// adapter is not set.
			async.cancel(true);
		}
	}

	private void createContactList() {

		async = new AsyncTask<Void, Void, List<?>>() {

			@Override
			protected List<?> doInBackground(Void... params) {

				List<Contact> children = new ArrayList<Contact>();
				try {

					if (getActivity() == null) {
						throw new Exception("Context is null");
					}

					Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
					Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

					ContentResolver cr = getActivity().getContentResolver();

					// Phone rows come one per number, so a contact with two numbers appears twice.
					Cursor c3 = cr.query(uri, null, null, null, null);
					Set<String> seenContactIds = new HashSet<String>();
					while (c3.moveToNext()) {

						String contactId = c3.getString(c3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						// Set.add returns false for an id already seen; e.g. contact "7" with two
						// numbers has its second row skipped.
						if (!seenContactIds.add(contactId)) {
							continue;
						}
						String thumb = c3.getString(c3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
						String name = c3.getString(c3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						c3.getString(c3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						// The email query runs once per contact id; further phone rows of the
						// same contact are skipped above.
						String emailSelection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
						Cursor emailCursor = cr.query(emailUri, null, emailSelection, new String[] { contactId }, null);

						String email = "";
						// Each matching row overwrites email, so a contact with several addresses
						// keeps the last row the cursor returns.
						while (emailCursor.moveToNext()) {
							email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						}

						emailCursor.close();

						Uri imageUri = null;

						if (thumb != null) {
							// The photo id is a data row id and is appended to the Data URI; a
							// non-numeric value throws and ends the whole query with null.
							imageUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(thumb));
						}

						// keep only contacts that have an email address
						if (!TextUtils.isEmpty(email)) {
							children.add(new Contact(imageUri, name, email));
						}

					}

					c3.close();

					return children;
				} catch (Exception e) {
					Utils.doLogException(e);
					// null marks failure: setAdatpter then hides the spinner and leaves the list
					// empty.
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<?> result) {

				setAdatpter(result);

			}

		};

		async.execute();

	}

	protected void setAdatpter(List<?> result) {

		if (result == null) {
			doShowProgressLayout(false);
			return;
		}

		// The cast holds because doInBackground only ever returns a List of Contact.
		ContactListAdapter contactAdatper = new ContactListAdapter(getActivity(), (List<Contact>) result, new GenericItemSelectionListener() {

			@Override
			public void onSelectedObject(Object object) {

					if (object instanceof Contact) {
						Contact item = (Contact) object;
						sendMailInvitation(item);
					}
			}

		});
		contactList.setAdapter(contactAdatper);

		doShowProgressLayout(false);
	}

	private void doShowProgressLayout(boolean show) {
		// GONE removes the spinner's space, while the list stays INVISIBLE and keeps its space
		// during loading.
		mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		contactList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	}

	private void initContactList() {

		// Only the "CONTACTS" provider starts the query; any other value starts no task.
		if (provider.compareTo("CONTACTS") == 0) {
			createContactList();
		}

	}

	@Override
	public void loadViewTitles() {
		NSDictionary dictionaries = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (dictionaries != null) {
			mEmailSendTitle = PlistParser.getStringProperty(dictionaries, "MyPostcards.Send.Email");
			mShareSuccessStr = PlistParser.getStringProperty(dictionaries, "General.Success.Created");
			mTwitterErrorStr = PlistParser.getStringProperty(dictionaries, "Share.ErrorTwitter");

			createCustomActionBar(PlistParser.getStringProperty(dictionaries, "Settings.InviteFriends"));
		}
	}

	protected void sendMailInvitation(Contact item) {

		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { item.getEmail() });

		NSDictionary dictionaries = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		// Without localizations the intent carries only the recipient address.
		if (dictionaries != null) {

			// The body is parsed as HTML, matching the text/html type set above.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(PlistParser.getStringProperty(dictionaries, "Contacts.ContactEmailBody")));

			intent.putExtra(Intent.EXTRA_SUBJECT, PlistParser.getStringProperty(dictionaries, "Contacts.ContactEmailHeader"));
		}

		try {
			// The chooser title comes from loadViewTitles.
			getActivity().startActivity(Intent.createChooser(intent, mEmailSendTitle));
		} catch (ActivityNotFoundException ex) {
			Utils.doLogException(ex);
			// Thrown when no app can handle the send intent; the user gets a short toast instead.
			Toast.makeText(getActivity(), R.string.there_are_no_email_clients_installed, Toast.LENGTH_SHORT).show();
		}
	}

}

/*
 * Shows a web page for the forum screen through the shared web-view base, built from a URL plus
 * parameter and value lists passed as fragment arguments. On creation it reports a screen view.
 * When the base asks for titles, it reads the localized error texts and the screen title. Once the
 * activity exists, a missing network connection opens a dialog whose positive button retries
 * loading the page.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseWebViewFragment;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;

public class MeetAndDiscussFragment extends BaseWebViewFragment {

	private String mErrorTitle;
	private String mErrorMessage;

	public static MeetAndDiscussFragment newInstance(String url, ArrayList<String> parameterList, ArrayList<String> valuesList) {
		MeetAndDiscussFragment fragment = new MeetAndDiscussFragment();

		// The argument keys must match the ones the base web-view fragment reads back; parameters
		// and values are stored as two separate lists.
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putStringArrayList("parameter.list", parameterList);
		args.putStringArrayList("values.list", valuesList);

		fragment.backstackRemove();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.sendGAScreenView(getActivity(), "Forum");
	}

	@Override
	public void loadViewTitles() {
		NSDictionary dict = LocalizationLoader.getInstance(getActivity()).getLocalizations();

		// With no dictionary, both error strings stay null, so the retry dialog then appears with
		// no title or message.
		if (dict != null) {
			mErrorTitle = PlistParser.getStringProperty(dict, "meetAndDiscuss.errorAlertView.title");
			mErrorMessage = PlistParser.getStringProperty(dict, "meetAndDiscuss.errorAlertView.message");
			String str = PlistParser.getStringProperty(dict, "meetAndDiscuss");
			displayTitle(str);
			setCheckForHighlightLink(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!Utils.hasActiveNetworkConnection(getActivity())) {
			displayRetryDialog();
		}
	}

	private void displayRetryDialog() {
		// Any exception from building or showing the dialog is logged, and the dialog is simply
		// not shown.
		try {
			new AlertDialog.Builder(getActivity()).setTitle(mErrorTitle).setMessage(mErrorMessage)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tryLoadWebPage();
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						// Declining only closes the dialog; nothing is loaded.
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} catch (Exception e) {
			Utils.doLogException(e);
		}

	}
}

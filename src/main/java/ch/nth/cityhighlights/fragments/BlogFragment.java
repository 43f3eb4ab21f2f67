/*
 * Shows blog content in the inherited web view, built from a URL plus matching parameter and value
 * lists passed in through newInstance. Once the activity exists it checks connectivity and, when
 * offline, offers a dialog whose confirm button retries the page load. The dialog's title and
 * message are localized strings that loadViewTitles reads beforehand.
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

/**
 * Fragment which is used to load various blogs content
 *
 */
public class BlogFragment extends BaseWebViewFragment {

    /**
     * Localized retry dialog texts, set by loadViewTitles; they stay null if no localization
     * dictionary is found.
     */
    private String mErrorTitle;
	private String mErrorMessage;
		
	/**
	 * The parameter and value lists are stored side by side in the argument bundle under
	 * "parameter.list" and "values.list", next to the URL under "url".
	 */
	public static BlogFragment newInstance(String url, ArrayList<String> parameterList, ArrayList<String> valuesList) {

		BlogFragment blogFragment = new BlogFragment();
		
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putStringArrayList("parameter.list", parameterList);
        args.putStringArrayList("values.list", valuesList);

        blogFragment.backstackRemove();
		blogFragment.setArguments(args);
		
		return blogFragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.sendGAScreenView(getActivity(), "Forum");
    }

	@Override
	public void loadViewTitles() {
		
		NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (dictionary != null) {
			
			mErrorTitle = PlistParser.getStringProperty(dictionary, "meetAndDiscuss.errorAlertView.title");
			mErrorMessage = PlistParser.getStringProperty(dictionary, "meetAndDiscuss.errorAlertView.message");

			displayTitle(PlistParser.getStringProperty(dictionary, "Menu.Blog"));
            setCheckForHighlightLink(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Only the offline case is handled here; with a connection this method shows nothing.
		if (!Utils.hasActiveNetworkConnection(getActivity()))
			displayRetryDialog();
	}
	
	private void displayRetryDialog() {

		try {
			
			new AlertDialog.Builder(getActivity())
			.setTitle(mErrorTitle)
			.setMessage(mErrorMessage)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
			    public void onClick(DialogInterface dialog, int which) { 
			    	
			    	// Retries through the inherited tryLoadWebPage.
			    	tryLoadWebPage();
			    }
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    // Declining only closes the dialog, so the page stays unloaded until something
			    // else triggers a load.
			    public void onClick(DialogInterface dialog, int which) { 

			        // close dialog
			    }
			}).show();
		}
		catch (Exception e) {

			// Failures while building or showing the dialog are only logged, so the fragment keeps
			// running.
			Utils.doLogException(e);
		}
	}
}

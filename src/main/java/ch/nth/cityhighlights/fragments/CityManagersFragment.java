/*
 * Lists city managers sorted by name under a localized header, and opens a details screen for the
 * tapped manager. Loading goes through the bound data service: onResume asks it to fetch for the
 * selected city, or sets a flag so that onDataServiceConnected starts the fetch once binding
 * completes. The list is rebuilt from the content provider only when the service reports back with
 * command 12 or 2. A 401 result opens the login screen instead. The scroll position is saved in
 * onPause and restored after each rebuild.
 */
package ch.nth.cityhighlights.fragments;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.CityManagersAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment which is used to show all city managers 
 * 
 */
@Deprecated
public class CityManagersFragment  extends BaseGPSListenerFragment {

	private ListView mListView;
	private TextView mTextViewHeader;
	private TextView mTextViewEmpty;

	private CityManagersAdapter mAdapter;
	/**
	 * First visible row, saved in onPause and reapplied by sortAndDisplayData so that a reload
	 * keeps the scroll position; 0 means the top.
	 */
	private int mSelectedListViewIndex = 0;
	
	public static CityManagersFragment newInstance() {
		
		CityManagersFragment highlightslistFragment = new CityManagersFragment();
		highlightslistFragment.backstackRemove();
		
		return highlightslistFragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.sendGAScreenView(getActivity(), "City managers");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View serView =
				inflater.inflate(R.layout.fragment_higlights_list, container, false); 
		
		mListView = (ListView)serView.findViewById(R.id.highlights_list);
		mTextViewEmpty = (TextView)serView.findViewById(R.id.textView_no_data);
		
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.city_managers_list_header, mListView, false);
        mTextViewHeader = (TextView)header.findViewById(R.id.textView_city_managers_header_title);
        // The header is added as non-selectable, so clicks on it never reach onItemClickListener
        // and it takes list position 0 ahead of the managers.
        mListView.addHeaderView(header, null, false);

		mListView.setOnItemClickListener(onItemClickListener);

        return serView;
	}

	@Override
	public void onPause() {

		super.onPause();
		
		// Hiding the progress layout here keeps it from being left visible if the fragment pauses
		// in the middle of a load.
		doShowProgressLayout(false);
		// This must run before the fragment leaves, because sortAndDisplayData restores this index
		// on the next load.
		mSelectedListViewIndex = mListView.getFirstVisiblePosition();
	}
	
	@Override
	public void loadViewTitles() {
		
		NSDictionary dictionary = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (dictionary != null) {
			
			createCustomActionBar(PlistParser.getStringProperty(dictionary, "Menu.CityManagers"));
			setTitleToView(mTextViewEmpty, PlistParser.getStringProperty(dictionary, "CityManagers.NoManagers"));
			setTitleToView(mTextViewHeader, PlistParser.getStringProperty(dictionary, "infoText.CityManagers"));
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		loadData();
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		setHomeAsUpIcon(R.drawable.ic_menu_2);
	}
	
	private void loadData() {
		
		try {
						
		    // The city id is read from shared preferences on every load, so a changed selection is
		    // picked up on the next resume.
		    int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
			if (mIsDataServiceBound && mDataService != null) {
				
				showProgressLayout(true);
				// This only starts the request; the results arrive later through
				// onDataServiceMessageReceived.
				mDataService.getHighlightsByCityId(cityId, 3);
				mPleaseStartDownloadAfterBinding = false;
			}
			else {

				// The request is deferred while the service is unbound; onDataServiceConnected
				// checks this flag and calls loadData again.
				mPleaseStartDownloadAfterBinding = true;
			}
		}
		catch (Exception e) {
			
			Utils.doLogException(e);
		}
	}
	
	/**
	 * Show/hide main layout and the progress layout
	 * 
	 * @param pleaseShowProgressLayout - true if progress layout should be visible 
	 */
	private void doShowProgressLayout(boolean pleaseShowProgressLayout) {
		
		showProgressLayout(pleaseShowProgressLayout);
		// INVISIBLE rather than GONE keeps the list's space in the layout while the spinner shows.
		mListView.setVisibility(pleaseShowProgressLayout ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Sort and display data
	 */
	private void sortAndDisplayData() {
		
		try {

			if (getActivity() == null)
				throw new Exception("Context is null");

			List<CityManager> managers = new ArrayList<CityManager>();
			try {

                // If reading from the content provider throws, the empty list above is kept and
                // the empty-state text is shown.
                managers =  CityManager.getAll(getActivity(), CityManager.getContentUri(getActivity()), CityManager.PROJECTION_ALL_DATA);
			} catch (Exception e) {

				Utils.doLogException(e);
			}

			// sort city managers
			Collections.sort(managers, new Comparator<CityManager>() {

				@Override
				public int compare(CityManager lhs, CityManager rhs) {

					// Sorting uses String.compareTo, which is case-sensitive, so "Zoe" comes
					// before "anna".
					return lhs.getName().compareTo(rhs.getName());
				}
			});

			mAdapter = new CityManagersAdapter(getActivity(), managers);
			mListView.setAdapter(mAdapter);
			// Restores the row saved in onPause, with no pixel offset.
			mListView.setSelectionFromTop(mSelectedListViewIndex, 0);

			// we finally know if db is empty
			if ((mAdapter.getCount()) == 0)
                mListView.setEmptyView(mTextViewEmpty);
		}
		catch (Exception e) {

			Utils.doLogException(e);
		}
	}
	
	/**
	 * List view on click listener
	 */
	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			try {

				// getItemAtPosition goes through the list's header-aware adapter, so the header
				// row does not shift which manager is returned.
				CityManager cityManager = (CityManager)parent.getItemAtPosition(position);

				Uri cityManagerUri = CityManager.getContentUriByCityManagerId(getActivity(), cityManager.getId());
				// The details screen gets a content URI built from the manager's id, not the
				// object itself.
				replaceFragment(CityManagerDetailsFragment.newInstance(cityManagerUri), false);
			}
			catch (Exception e) {
				
				Utils.doLogException(e);
			}
		}
	};

	@Override
	public void onDataServiceConnected() {
		
		// While a periodic download is running, only the spinner is shown and a deferred request
		// stays pending.
		if (mDataService.isPeriodicDownloadInProgress())
			showProgressLayout(true);
		
		else if (mPleaseStartDownloadAfterBinding)
			loadData();
	}

	@Override
	public void onDataServiceDisconnected() {
	}

	@Override
	public void onDataServiceMessageReceived(int whatCommand, int resultCode) {
		
		// Only these two command codes rebuild the list; any other message is ignored and the
		// spinner is left as it is.
		if (whatCommand == 12 || 
			whatCommand == 2) {

			// switch off progress layout
			doShowProgressLayout(false);
			
			// 401, user not logged in
			if (resultCode == 401) {
				
				Utils.showLoginActivity(getActivity());
				return;
			}
			
			// success
			Utils.doLog("Got city managers: ");
			sortAndDisplayData();
		}
	}

	@Override
	protected void onLocationFound(Location location) {

		// do nothing
	}
}

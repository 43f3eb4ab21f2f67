/*
 * Shows the current city's inhabitant presentations as swipeable pages, one TextFragment per city
 * comment, with a dot indicator, and lets users who are not anonymous open a text editor to add
 * one. onCreateView reads the current city and sets the action bar title. onActivityCreated then
 * loads the localized hint and starts SetAdapterTask, which builds the pager adapter in the
 * background and attaches it in onPostExecute. Since onCreateView runs before onActivityCreated,
 * the city is set before the task pages through its comments.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.EditTextActivity;
import ch.nth.cityhighlights.adapters.SimplePagerAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.viewpager.CirclePageIndicator;

import com.dd.plist.NSDictionary;

import java.io.Serializable;

public class PresentationByInhabitantsFragment extends BaseContentFragment {
	
	//view pager
    private ViewPager mViewPager;
    private SimplePagerAdapter mPageAdapter;
    private CirclePageIndicator mCircleIndicator;
    
    //city to display presentations for
    private City mCity;
    
    private String mEditTextHint;
    
	public PresentationByInhabitantsFragment() {
		//empty ctor required for fragment subclasses
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//load layout
		View view = inflater.inflate(R.layout.fragment_presentation_by_inhabitants, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mCircleIndicator = (CirclePageIndicator) view.findViewById(R.id.circle);
        // This city supplies the action bar title, the editor title and the comments that
        // SetAdapterTask turns into pages.
        mCity = City.getCurrentCity(getActivity(), "city_id", "name");
        //set title to the actionbar
        createCustomActionBar(mCity.getName(), false);
        return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.city_details_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Even after handling the edit item, the result of super is returned rather than true.
		if (item.getItemId() == R.id.action_edit) {
			tryAddNewPresentation();			
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadViewTitles();
        new SetAdapterTask().execute();
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
	}
	
	@Override
	public void loadViewTitles() {
		//load localized string
		NSDictionary rootDict = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		
		if (rootDict != null) {
			mEditTextHint = PlistParser.getStringProperty(rootDict, "inhabitantsPresentation.new.placeholder");
		}
	}

	/**
	 * Try to add a new presentation if user may do so
	 */
	private void tryAddNewPresentation() {
		try {

			// Only users whose type equals ANONYMOUS, ignoring case, get the login dialog; when no
			// user is stored, the editor opens.
			if (User.getUser(getActivity()) != null && User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
				FragmentUtils.displayLoginRequiredDialog(getActivity());
				return;
			}

			Intent intent = new Intent(getActivity(), EditTextActivity.class);
			
			Bundle bundle = new Bundle();
			// The title falls back to an empty string when there is no city, and the flag asks the
			// editor to validate the text as a city presentation.
			bundle.putString("title", mCity != null ? mCity.getName() : "");
			bundle.putString("edit.text.hint", mEditTextHint);
			bundle.putBoolean("validate.city.presentation", true);
			
			intent.putExtras(bundle);
			
			startActivity(intent);
		
		} catch (Exception e) {
			// Any failure, including a user with a null type, is only logged and no editor opens.
			Utils.doLogException(e);
		}
	}

	/**
     * Sets the adapter for the view pager
     */
    private class SetAdapterTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		if (getActivity() != null) {
    			// The adapter uses the activity's fragment manager, and pages follow the order of
    			// the city's comment list.
    			mPageAdapter = new SimplePagerAdapter(getActivity().getSupportFragmentManager());
    			
    			for (int i = 0; i < mCity.getCityComments().size(); i++) {
    				TextFragment textFragment = new TextFragment();
                    Bundle bundle = new Bundle();
                    // Each comment is cast to Serializable to go into the bundle, so comment
                    // objects must be serializable or this cast throws.
                    bundle.putSerializable("comment", (Serializable) mCity.getCityComments().get(i));
                    textFragment.setArguments(bundle);
                    mPageAdapter.add(textFragment);
    			}
    		}
    		
    		return null;

    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		// The adapter stays null when the activity was gone while the background work ran, and
    		// then nothing is attached.
    		if (mPageAdapter == null) {
    			return;
    		}
    		mViewPager.setAdapter(mPageAdapter);
            mPageAdapter.notifyDataSetChanged();

            // The indicator is shown only for two or more pages; a single presentation hides it.
            mCircleIndicator.setVisibility(mPageAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
            mCircleIndicator.setViewPager(mViewPager);
            mCircleIndicator.setFillColor(Color.GRAY);
            mCircleIndicator.setStrokeColor(Color.GRAY);
    	}
    	
    }
}

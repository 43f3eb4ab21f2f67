/*
 * Shows details for the currently selected city: a swipeable image pager over its top highlights
 * with a circle page indicator, plus the city's name and description. initData fills everything in
 * once, after the activity is created. It also sets the action bar title and the back icon, which
 * is why loadViewTitles has nothing to do. Tapping a pager image opens a photo viewer over the
 * same highlight list. The slide-in menu of the Main activity is disabled when this screen starts.
 */
package ch.nth.cityhighlights.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.ImageViewPagerAdapter;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.TypefaceTextView;
import ch.nth.cityhighlights.views.viewpager.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Display 
 * 
 * - image view pager of the top highlights
 * - city name and description
 * 
 */
public class CityDetailsFragment extends BaseContentFragment {
	
	private ViewPager mViewPager;
	private CirclePageIndicator mCircleIndicator;
	private TypefaceTextView mTextViewCityName;
	private TypefaceTextView mTextViewCityDescription;
	
	/**
	 * Starts empty and stays empty if the highlight query throws, so the click handler always has
	 * a list to hand on.
	 */
	private List<HItem> mTop10Highlights = new ArrayList<HItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.sendGAScreenView(getActivity(), "City details");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View serView =
                inflater.inflate(R.layout.fragment_city_details, container, false);

        mViewPager = (ViewPager)serView.findViewById(R.id.viewPager_city_details);
        // On tablets the pager is given a fixed height from an integer resource at full width,
        // replacing the height it had from the layout.
        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {

            int photoViewerHeight = getResources().getInteger(R.integer.photo_height_generic_details_fragment);
            mViewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, photoViewerHeight));
        }

        mCircleIndicator = (CirclePageIndicator)serView.findViewById(R.id.circlePageIndicator_city_details);
        mTextViewCityName = (TypefaceTextView)serView.findViewById(R.id.textView_city_details_title);
        mTextViewCityDescription = (TypefaceTextView)serView.findViewById(R.id.textView_city_details_content);

        return serView;
    }

    @Override
    public void loadViewTitles() {

        // all are loaded in initData if data is ready
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be Main.
        initData();
        ((Main) getActivity()).enableSlideInMenu(false);
    }

    private void initData() {

        try {

            // The current city supplies both the id used to build the highlight content URI and
            // the name and description shown below.
            City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);

            // get 10 highlights
            mTop10Highlights =
                    HItem.getTop10(getActivity(),
                            HItem.getContentUriByCityId(getActivity(), currentCity.getCityId()),
                            HItem.getQualifiedColumnsForList(false));

            // load images
            ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(getActivity(), new HItems(mTop10Highlights), new GenericItemSelectionListener() {
                @Override
                public void onSelectedObject(Object selectedObject) {

                    // A null selection opens nothing.
                    HItem selectedItem = (HItem) selectedObject;
                    if (selectedItem != null) {

                        // The viewer receives the tapped item together with the full top list,
                        // wrapped in a new HItems, so it can page through the same set.
                        replaceFragment(PhotoViewerFragment.newInstance(selectedItem, new HItems(mTop10Highlights)), false);
                    }

                }
            });
            mViewPager.setAdapter(adapter);
            // The indicator is bound only after the adapter is set, because it reads its page
            // count from the pager's adapter.
            mCircleIndicator.setViewPager(mViewPager);

            // The city name appears both as the action bar title and in the name text view.
            createCustomActionBar(currentCity.getName());
            mCircleIndicator.setFillColor(Color.GRAY);
            mCircleIndicator.setStrokeColor(Color.GRAY);
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);

            mTextViewCityName.setText(currentCity.getName());
            mTextViewCityDescription.setText(Utils.replaceBackCharInContent(currentCity.getDescription()));

            // With no highlights, the pager and indicator are removed from the layout so only the
            // name and description remain; otherwise both are made visible again.
            if (mTop10Highlights.size() == 0) {

                mViewPager.setVisibility(View.GONE);
                mCircleIndicator.setVisibility(View.GONE);
            }
            else {

                mViewPager.setVisibility(View.VISIBLE);
                mCircleIndicator.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {

            // Any failure, such as a missing current city or a failed query, is logged, and the
            // rest of the view setup is skipped, leaving the views as they were inflated.
            Utils.doLogException(e);
        }
    }
}

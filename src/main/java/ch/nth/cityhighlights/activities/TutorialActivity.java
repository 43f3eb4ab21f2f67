/*
 * Shows a swipeable set of tutorial pages and records whether the user wants to skip the intro
 * next time. On creation it merges the tutorials for the selected city (placed first) with the
 * generic ones parsed from the bundled tutorials/tutorial.xml asset. It feeds them to a fragment
 * pager adapter that picks the fragment type from each entry's class. Button and checkbox labels
 * come from the plist localization when one is loaded. The checkbox starts from the stored
 * skip_intro_pref value, and that value is written back only when the Done button is pressed.
 */
package ch.nth.cityhighlights.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.TutorialCityFragment;
import ch.nth.cityhighlights.fragments.TutorialFragment;
import ch.nth.cityhighlights.models.city.CityTutorial;
import ch.nth.cityhighlights.models.tutorial.Tutorial;
import ch.nth.cityhighlights.models.tutorial.Tutorials;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.TutorialMarker;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.TypefaceButton;
import ch.nth.cityhighlights.views.TypefaceCheckBox;
import ch.nth.cityhighlights.views.viewpager.CirclePageIndicator;

import com.dd.plist.NSDictionary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class TutorialActivity extends FragmentActivity implements View.OnClickListener {

    private TypefaceButton helpButton;
    private TypefaceCheckBox helpCheckbox;
    private CirclePageIndicator mCircleIndicator;
    private ViewPager mViewPager;
    private static final String TAG = "TutorialActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.view_pager_indicator);

        helpCheckbox = (TypefaceCheckBox) findViewById(R.id.tutorial_checkbox);
        // Pre-fills the checkbox from the stored preference, which is false when nothing was saved
        // yet.
        helpCheckbox.setChecked(isChecked());

        helpButton = (TypefaceButton) findViewById(R.id.tutorial_button);
        helpButton.setOnClickListener(this);

        // The list is built once here; the pager never reloads it while this activity lives.
        mViewPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager(),
                getAllTutorials()));

        mCircleIndicator.setViewPager(mViewPager);
        // Both colours are opaque white in ARGB form, so filled and outlined dots look the same
        // colour.
        mCircleIndicator.setFillColor(0xFFFFFFFF);
        mCircleIndicator.setStrokeColor(0xFFFFFFFF);

        // Runs last because it writes into helpCheckbox and helpButton, which are only looked up
        // above.
        loadViewTitles();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the Done button has this listener, so the skip preference is saved only on this
            // path; leaving with the back key keeps the old value.
            case R.id.tutorial_button:
                saveSkipIntroScreenPref();
                finish();
                break;
        }
    }

    private void loadViewTitles() {
        LocalizationLoader ll = LocalizationLoader.getInstance(this);
        NSDictionary localization = ll.getLocalizations();
        // With no localization dictionary loaded, the labels keep their layout text.
        if(null == localization) return;

        setTitleToView(helpCheckbox, PlistParser.getStringProperty(localization, "Tutorial.DontShowAgain"));

        setTitleToView(helpButton, PlistParser.getStringProperty(localization, "Tutorial.Done"));
    }

    /**
     * Null or empty titles are ignored so a missing localization key does not blank a label;
     * EditText is tested before TextView so it gets a hint rather than text.
     */
    private void setTitleToView(View view, String titleText) {
        if (!TextUtils.isEmpty(titleText)) {
            if (view instanceof EditText) {
                ((EditText) view).setHint(titleText);
            } else if (view instanceof TextView) {
                ((TextView) view).setText(titleText);
            } else if (view instanceof Button) {
                ((Button) view).setText(titleText);
            }
        }
    }

    public void saveSkipIntroScreenPref() {
        try {
            // Stores the current checkbox state under skip_intro_pref; any failure is only logged
            // and the activity still finishes.
            PreferenceHelper.instance(this).writeBooleanPreference(
                    "city_higlihts_shared_preference", "skip_intro_pref"
                    , helpCheckbox.isChecked());

        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Returns city tutorials first, then the generic ones. For example, 2 city entries plus 3 from
     * the asset give 5 pages, and the city pages sit at positions 0 and 1. With cityId -1, or no
     * city tutorials, only the generic list is returned, and that list can be null.
     */
    private List<TutorialMarker> getAllTutorials() {
        int cityId = PreferenceHelper.instance(this).getIntPreference("city_higlihts_shared_preference",
                "selected.city.id");
        Log.d(TAG, "getAllTutorials: "+cityId);
        if (cityId == -1)
            return getTutorials();

        List<CityTutorial> CityTutorials = CityTutorial.getForCurrentCity(this, CityTutorial.PROJECTION_ALL_DATA);
        if(CityTutorials == null || CityTutorials.isEmpty()) {
            Log.d(TAG, "getAllTutorials() called CityTutorials is empty");
            return getTutorials();
        }

        List<TutorialMarker> allTutorials = new ArrayList<TutorialMarker>();
        allTutorials.addAll(CityTutorials);

        List<TutorialMarker> tutorials = getTutorials();
        // getTutorials returns null when the asset cannot be read or parsed, so that result is
        // skipped rather than added.
        if (tutorials != null)
            allTutorials.addAll(tutorials);

        return allTutorials;
    }

    /**
     * Parses the asset with the Simple XML Persister into Tutorials and copies its entries into a
     * new list; any exception is logged and yields null.
     */
    private List<TutorialMarker> getTutorials() {
        try {
            InputStream in_s = getAssets().open("tutorials/tutorial.xml");
            Persister persister = new Persister();
            Tutorials tutorials = persister.read(Tutorials.class, in_s);
            List<TutorialMarker> result = new ArrayList<TutorialMarker>();
            result.addAll(tutorials.getData());
            return result;
        } catch (Exception e) {
            Utils.doLogException(e);
            return null;
        }
    }

    private boolean isChecked() {
        return PreferenceHelper.instance(this).getBooleanPreference("city_higlihts_shared_preference"
                , "skip_intro_pref", false);

    }

    /**
     * Pager adapter that shows one fragment per tutorial entry.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        /**
         * Owned copy of the input list; a null input leaves it empty, so getCount returns 0 and no
         * page is built.
         */
        private List<TutorialMarker> mTutorials = new ArrayList<TutorialMarker>();

        public ScreenSlidePagerAdapter(FragmentManager fm, List<TutorialMarker> tutorials) {
            super(fm);
            if (tutorials != null)
                mTutorials.addAll(tutorials);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0..size-1 yield null instead of throwing.
            if (position >= mTutorials.size() || position < 0) {
                return null;
            }
            TutorialMarker marker = mTutorials.get(position);
            // Generic entries get TutorialFragment and city entries get TutorialCityFragment; a
            // marker of any other type yields null.
            if (marker instanceof Tutorial)
                return TutorialFragment.newInstance((Tutorial) marker);
            else if (marker instanceof CityTutorial)
                return TutorialCityFragment.newInstance((CityTutorial) marker);

            return null;
        }

        @Override
        public int getCount() {
            return mTutorials.size();
        }
    }

}

/*
 * Follows the tutorial flow. After Barcelona is picked, Main must start TutorialActivity with more
 * than one page, and the city's page must come first with the city description in a WebView.
 * Ticking the checkbox and pressing the button finishes the tutorial and stores the skip flag. The
 * tutorial switch in Settings starts it again.
 */
package ch.nth.cityhighlights.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.fragments.SettingsFragment;
import ch.nth.cityhighlights.fragments.TutorialCityFragment;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job U1: the tutorial after the city data loads (city page first), "don't show again", and from the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialJobsTest {

    @Before
    public void setUp() {
        AppFlow.backend();
    }

    private static boolean skipIntro(Activity activity) {
        // Reads the preference file and key the tutorial writes; the result is false when the flag
        // was never set.
        return PreferenceHelper.instance(activity).getBooleanPreference("city_higlihts_shared_preference", "skip_intro_pref", false);
    }

    @Test
    public void tutorialFollowsTheCityDownloadAndCanBeTurnedOff() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        Activity tutorial = AppFlow.next(main, 5000);
        assertTrue(String.valueOf(tutorial), tutorial instanceof TutorialActivity);
        AppFlow.screenshot(tutorial, "tutorial");
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter().getCount() > 1);
        // the city's own page comes first
        Fragment first = ((FragmentActivity) tutorial).getSupportFragmentManager().getFragments().get(0);
        assertTrue(first instanceof TutorialCityFragment);
        WebView description = first.getView().findViewById(R.id.textView_tutorial_description);
        // The description is loaded as HTML data, so the shadow's last loadDataWithBaseURL call is
        // searched for the city sentence.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Swipe through the highlights of Barcelona."));

        ((CheckBox) tutorial.findViewById(R.id.tutorial_checkbox)).setChecked(true);
        AppFlow.click(tutorial, R.id.tutorial_button);
        assertTrue(tutorial.isFinishing());
        // The flag is already stored when the button click returns, so no idling is needed before
        // reading it.
        assertTrue(skipIntro(tutorial));

        AppFlow.click(main, R.id.button_settings);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof SettingsFragment));
        // The settings fragment gets 500 ms of looper time before its switch is looked up and
        // clicked.
        AppFlow.idle(500);
        AppFlow.click(main, R.id.switchTutorialButton);
        Intent again = shadowOf(main).getNextStartedActivity();
        // The settings switch starts the tutorial even though the skip flag is now set.
        assertEquals(TutorialActivity.class.getName(), again.getComponent().getClassName());
    }
}

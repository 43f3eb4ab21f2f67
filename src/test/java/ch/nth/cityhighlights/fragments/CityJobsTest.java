/*
 * Drives the running app through AppFlow to check two city jobs end to end: switching the current
 * city from the slide menu, with the stored City id that follows, and the older city details and
 * inhabitants' presentation screens, which are opened straight into Main. Each test starts its own
 * Main Activity and picks a city before anything else. The Backend handle from setUp is only read
 * back at the end, to see what the app posted. The presentation test idles before counting pages.
 * It polls the backend because the send completes later.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.EditTextActivity;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.city.City;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs C1 (change the city from the menu) and C2 (the legacy city details and inhabitants' presentations). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityJobsTest {

    /**
     * Set before every test; the presentation test reads from it the presentations the app sent.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Runs before each test, ahead of starting any Activity, as in the other test classes
        // here.
        backend = AppFlow.backend();
    }

    @Test
    public void cityIsChangedFromTheMenu() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        // Clicking the current-city button in the slide menu reopens the picker, captured as
        // city_picker. With a city already chosen, the find-highlights button must stay enabled.
        AppFlow.click(main, R.id.slide_menu_curent_city_button);
        AppFlow.screenshot(main, "city_picker");
        assertTrue(main.findViewById(R.id.button_find_highlights).isEnabled());

        AppFlow.pickCity(main, "Zurich");
        // The choice is persisted: reading the current city back gives id 2 for Zurich, and 1 for
        // Barcelona further down.
        assertEquals(2, City.getCurrentCity(main, City.PROJECTION_ALL_DATA).getCityId());
        assertTrue(((Button) main.findViewById(R.id.slide_menu_curent_city_button)).getText().toString().contains("Zurich"));

        AppFlow.click(main, R.id.slide_menu_curent_city_button);
        assertTrue(main.findViewById(R.id.button_find_highlights).isEnabled());
        // Switching back shows the change goes both ways; the stored id returns to 1.
        AppFlow.pickCity(main, "Barcelona");
        assertEquals(1, City.getCurrentCity(main, City.PROJECTION_ALL_DATA).getCityId());
    }

    // C2 has no entry point in the app (SelectCityFragment, which opened these screens, is deprecated):
    // the screens are opened directly in Main for the current city.
    @Test
    public void legacyCityScreensShowTheCityAndTakeAPresentation() {
        // A Facebook login is needed because the sent presentation is checked for the user id
        // fb-1001.
        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");

        // The fragment is opened directly in Main, and its title must show the city picked just
        // above.
        AppFlow.open(main, new CityDetailsFragment());
        AppFlow.screenshot(main, "city_details");
        assertEquals("Barcelona", ((TextView) main.findViewById(R.id.textView_city_details_title)).getText().toString());
        // The details pager must have at least one page for the city.
        assertTrue(((ViewPager) main.findViewById(R.id.viewPager_city_details)).getAdapter().getCount() > 0);

        PresentationByInhabitantsFragment presentations = (PresentationByInhabitantsFragment) AppFlow.open(main,
                new PresentationByInhabitantsFragment());
        // The test idles before expecting the two presentations the backend seeds for the city.
        AppFlow.idle(500);
        AppFlow.screenshot(main, "presentations");
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());

        // The edit action is fired on the fragment with a fake menu item instead of through the
        // action bar. It must start an EditTextActivity within 2 seconds.
        presentations.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Activity edit = AppFlow.next(main, 2000);
        assertTrue(edit instanceof EditTextActivity);
        ((EditText) edit.findViewById(R.id.editText_edit_text_content)).setText("Best tapas in Gracia.");
        AppFlow.click(edit, R.id.button_edit_text_send);
        // Polls for up to 10 seconds until the backend holds exactly one presentation. That
        // presentation must carry the logged-in user's id and the typed text.
        assertTrue(AppFlow.idleUntil(10000, () -> backend.presentations().size() == 1));
        Map<String, String> sent = backend.presentations().get(0);
        assertEquals("fb-1001", sent.get("user"));
        assertEquals("Best tapas in Gracia.", sent.get("text"));
    }
}

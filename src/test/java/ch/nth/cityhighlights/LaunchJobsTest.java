/*
 * Drives the launch path under Robolectric. Each test first brings up the test backend through
 * AppFlow.backend, then uses AppFlow to launch the app and run the main looper until the next
 * screen appears. One test follows the splash screen to login; the other continues anonymously and
 * checks the stored session and the city picker.
 */
package ch.nth.cityhighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.fragments.SelectCityFragmentV2;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.user.User;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs L1 (launch and bootstrap), L5 (continue anonymously) and C1 (pick the city). */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    @Before
    public void setUp() {
        AppFlow.backend();
    }

    @Test
    public void splashLoadsSettingsAndOpensLogin() {
        // AppFlow.next runs the looper for up to 20000 ms so the splash's settings load can open
        // the following activity.
        Activity login = AppFlow.next(AppFlow.launch(), 20000);
        assertTrue(login instanceof LoginActivity);
    }

    @Test
    public void anonymousUserReachesTheCityPicker() {
        Activity main = AppFlow.startAnonymous();
        assertTrue(main instanceof Main);
        User user = User.getUser(main);
        assertNotNull(user);
        assertEquals("anonymous-session", user.getSessionId());
        // The city picker is a fragment inside Main, not an activity, so the test polls Main's
        // content instead of waiting for a new activity.
        assertTrue(AppFlow.idleUntil(20000, () -> AppFlow.content(main) instanceof SelectCityFragmentV2));
    }
}

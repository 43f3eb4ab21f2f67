/*
 * Checks the report-as-inappropriate path of EditTextActivity. setUp resets the backend, clears
 * User's static cache and stores a registered user with a known session. The test starts the
 * activity with report extras, types a text and selects the menu item. It waits until the activity
 * finishes and checks the single report the backend recorded.
 */
package ch.nth.cityhighlights.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import org.robolectric.RuntimeEnvironment;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class EditTextActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        backend.reset();
        // Reflection clears the static cached user, so setUser and later reads use this test's
        // user and not one left over from an earlier test.
        Field cached = User.class.getDeclaredField("user");
        cached.setAccessible(true);
        cached.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setUserType(Constants.UserTypes.REGISTERED.name());
        user.setSessionId("anna-session");
        // A registered user type is stored, matching what a signed-in user would have when sending
        // a report.
        User.setUser(context, user);
    }

    @Test
    public void reportOfAHighlightReachesTheBackend() throws Exception {
        // as HighlightDetailsFragment.trySetAsInappropriate starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextActivity.class)
                .putExtra("is.highlight.inapropriate.post", true)
                .putExtra("highlight.id", "hl-1")
                .putExtra("title", "Old Town")
                .putExtra("display.menu", true);
        EditTextActivity activity = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText_edit_text_content)).setText("Closed for good");
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        // This reuses EmailConnectionTest.waitFor, which advances the looper while the request
        // runs on another thread.
        EmailConnectionTest.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exactly one report is expected, which also shows the menu action sent its request only
        // once.
        assertEquals(1, backend.reports().size());
        Map<String, String> report = backend.reports().get(0);
        // The report carries the account id linked to the stored session, not the session string
        // itself.
        assertEquals("anna-id", report.get("user"));
        assertEquals("hl-1", report.get("highlightId"));
        assertEquals("Closed for good", report.get("text"));
    }
}

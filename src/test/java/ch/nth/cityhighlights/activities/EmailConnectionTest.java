/*
 * Exercises the email login screen against the test backend. setUp resets the backend, clears the
 * account's photo URL and clears User's static cache. login fills both fields and presses the
 * button, and waitFor drives the main looper until a condition holds. The tests cover a correct
 * login, a wrong password, validation of empty fields, and password reset for a known and an
 * unknown address.
 */
package ch.nth.cityhighlights.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import org.robolectric.RuntimeEnvironment;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailConnectionTest {

    /**
     * This is the application context, shared by User reads and AppFlow.text lookups in every
     * test.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        Backend backend = Backend.start();
        backend.reset();
        // without a photo User.setUser leaves FileDownloader alone (its service is not bound here)
        backend.account("anna-id").photoUrl = "";
        context = RuntimeEnvironment.getApplication();
        // User caches the stored user in a static field that outlives each test's database
        Field cached = User.class.getDeclaredField("user");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /**
     * Polls up to 200 times. Each pass advances the looper 50 ms of simulated time and sleeps 20
     * ms so background threads can post results, about 10 s simulated in the worst case. A final
     * idle runs whatever is still queued. It never fails on its own if the condition stays false;
     * the callers' assertions catch that.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns right after the click without idling, so each caller chooses how long to wait.
     */
    private EmailConnection login(String email, String password) throws InterruptedException {
        EmailConnection activity = Robolectric.buildActivity(EmailConnection.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_email_login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.editText_email_login_password)).setText(password);
        activity.findViewById(R.id.button_email_login).performClick();
        return activity;
    }

    @Test
    public void rightPasswordOpensMainWithTheSessionStored() throws Exception {
        EmailConnection activity = login("anna@example.com", "secret1");
        // Finishing marks success; the next started intent must then name Main.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        User user = User.getUser(context);
        // The session and user type are read back through User, so the login must have stored
        // them, not only opened Main.
        assertEquals("anna-session", user.getSessionId());
        assertEquals(Constants.UserTypes.REGISTERED.name(), user.getUserType());
    }

    @Test
    public void wrongPasswordStaysAndSaysSo() throws Exception {
        EmailConnection activity = login("anna@example.com", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // AppFlow.text resolves the app's keyed text, so the assertion follows the configured
        // wording. The next line stops the match from passing when both texts are empty.
        assertEquals(AppFlow.text(context, "alert.invalidCredentials.message"), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login stores no user and starts no activity.
        assertNull(User.getUser(context));
    }

    @Test
    public void emptyFieldsAreToldAndNothingIsSent() throws Exception {
        EmailConnection activity = login("anna@example.com", "");
        // Validation runs on the click itself, so one idle is enough here, unlike the cases that
        // wait for network results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppFlow.text(context, "signUp.validationError.password"), ShadowToast.getTextOfLatestToast());
        // the progress dialog only shows while a request runs
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) activity.findViewById(R.id.editText_email_login_email)).setText("");
        // With the email cleared, the forgot-password click fails email validation before any
        // request is sent.
        activity.findViewById(R.id.textView_email_login_forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppFlow.text(context, "signUp.validationError.mail"), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void passwordResetIsAskedForTheEnteredAddress() throws Exception {
        EmailConnection activity = Robolectric.buildActivity(EmailConnection.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_email_login_email)).setText("anna@example.com");
        activity.findViewById(R.id.textView_email_login_forgot_password).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A known address gets the reset-sent string from the app's resources.
        assertEquals(activity.getString(R.string.screens_password_reset_sent), ShadowToast.getTextOfLatestToast());

        // The toast record is reset so that the next waitFor waits for a new toast instead of
        // matching the first one.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.editText_email_login_email)).setText("nobody@example.com");
        activity.findViewById(R.id.textView_email_login_forgot_password).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // An unknown address gets the generic request-failed message instead of the reset
        // confirmation.
        assertEquals(AppFlow.text(context, "common.requestFailedAlertMessage"), ShadowToast.getTextOfLatestToast());
    }
}

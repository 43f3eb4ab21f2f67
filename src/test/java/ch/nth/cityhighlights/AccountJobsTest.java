/*
 * Robolectric tests that drive the app end to end through AppFlow against the Backend, which setUp
 * brings back to its seed data before each test. Each test starts at the launcher and logs in by
 * e-mail, Facebook or Twitter, signing an account in on the SDK's static hook and clearing it in a
 * finally block. It then walks the screens and checks both the UI (toasts, dialogs, started
 * activities) and the accounts the Backend stored. Every step waits on the main looper before the
 * next one reads the screen, so removing a wait lets assertions run before the app has answered.
 */
package ch.nth.cityhighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import ch.nth.cityhighlights.activities.CropImage;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.activities.Signup;
import ch.nth.cityhighlights.activities.WebviewActivity;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.fragments.ChangePasswordFragment;
import ch.nth.cityhighlights.fragments.ProfileFragment;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs L2, L3, L6-L10: social login, sign-up, profile, password, log out and an expired session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Read directly by the tests to check what the app's requests changed on the server side.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Also clears the app's static singletons, so no test sees the user or caches that the
        // previous test left.
        backend = AppFlow.backend();
    }

    /**
     * A missing id gives a NullPointerException here, not the named AssertionError that
     * AppFlow.click raises.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Splash, LoginActivity's e-mail button and EmailConnection with anna's seed account: Main. */
    private static Activity startWithEmail() {
        // Waits up to 20 s for Splash to start the login screen, then logs in.
        return emailLogin(AppFlow.next(AppFlow.launch(), 20000));
    }

    /**
     * Shared by startWithEmail and the expired-session test, which reaches the login screen
     * through a relaunch instead.
     */
    private static Activity emailLogin(Activity login) {
        AppFlow.click(login, R.id.button_email);
        Activity email = AppFlow.next(login, 5000);
        // The Backend's seed e-mail account; passwordChangeNeedsTheOldPassword relies on the
        // stored hash of this same password.
        type(email, R.id.editText_email_login_email, "anna@example.com");
        type(email, R.id.editText_email_login_password, "secret1");
        AppFlow.click(email, R.id.button_email_login);
        // Null if nothing starts within 10 s, which makes the callers' instanceof checks fail.
        return AppFlow.next(email, 10000);
    }

    /** Whether the activity starts one of the given type within the time (Main may start the tutorial first). */
    private static boolean started(Activity from, Class<?> type, long millis) {
        // Each poll drains the whole started-activity queue, so a match queued behind another
        // start is still found; intents read in a poll are used up whether they match or not.
        return AppFlow.idleUntil(millis, () -> {
            for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Starts without an explicit component are skipped.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    private static ProfileFragment openProfile(Activity main) {
        AppFlow.click(main, R.id.button_profile);
        // The profile appears through a fragment transaction, so it is polled for; the extra 500
        // ms lets its pending work run before the caller reads its views.
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof ProfileFragment));
        AppFlow.idle(500);
        return (ProfileFragment) AppFlow.content(main);
    }

    @Test
    public void facebookLoginOfAKnownAccountOpensMain() {
        // fb-1001 is an account the Backend knows, so the login goes straight to Main rather than
        // Signup.
        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        assertTrue(main instanceof Main);
        User user = User.getUser(main);
        assertEquals("ben-session", user.getSessionId());
        assertEquals(Constants.UserTypes.REGISTERED.name(), user.getUserType());
    }

    @Test
    public void twitterLoginOfAKnownAccountOpensMain() {
        Activity login = AppFlow.next(AppFlow.launch(), 20000);
        // Static hook that TwitterAuthClient reads; the finally block clears it so later tests
        // start signed out.
        TwitterAuthClient.setSignedInAccount(2002, "cleo");
        try {
            AppFlow.click(login, R.id.button_twitter);
            Activity main = AppFlow.next(login, 10000);
            assertTrue(main instanceof Main);
            assertEquals("cleo-session", User.getUser(main).getSessionId());
        } finally {
            TwitterAuthClient.setSignedInAccount(0, null);
        }
    }

    @Test
    public void unknownFacebookAccountSignsUpAndReachesMain() throws Exception {
        // An id the Backend doesn't know, so the login lands on Signup, filled in from the
        // Facebook profile.
        Activity signup = AppFlow.startWithFacebook("fb-9009", "Dora", "dora@example.com");
        assertTrue(signup instanceof Signup);
        AppFlow.screenshot(signup, "signup");
        assertEquals("Dora", ((EditText) signup.findViewById(R.id.editText_nickname)).getText().toString());
        // an avatar from the gallery, cropped
        AppFlow.click(signup, R.id.imageView_avatar);
        // Item 1 of the avatar dialog opens the picker whose result is fed back below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(signup).getNextStartedActivityForResult().intent;
        // Answers the picker with a 300×300 JPEG file URI, after which Signup starts CropImage for
        // a result.
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AppFlow.galleryPhoto(300, 300))));
        Intent crop = shadowOf(signup).getNextStartedActivityForResult().intent;
        // Robolectric only records started activities, so CropImage is built here from Signup's
        // intent and its save result is handed back to Signup.
        Activity cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropImage.findViewById(R.id.button_crop_image_save).performClick();
        shadowOf(signup).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
        // Empties the queue so that AppFlow.next below waits for what the sign-up starts, not for
        // a leftover start.
        while (shadowOf(signup).getNextStartedActivity() != null) { } // the gallery and the crop screen

        AppFlow.click(signup, R.id.button_signup);
        Activity main = AppFlow.next(signup, 10000);
        assertTrue(String.valueOf(main), main instanceof Main);
        // Looked up by the login id the account was created with; null would mean no account was
        // made.
        Backend.Account account = backend.account("fb-9009");
        assertEquals("dora@example.com", account.email);
        assertEquals("facebook", account.loginType);
        assertEquals(account.session, User.getUser(main).getSessionId());
        // The photo URL points into the Backend's file store, which shows the cropped avatar was
        // uploaded.
        assertTrue(account.photoUrl, account.photoUrl.startsWith(Backend.BASE + "/files/"));
    }

    @Test
    public void signupWithATakenEmailOrNicknameIsToldAndStays() {
        // Uses a seed account's e-mail under an unknown Facebook id, so the sign-up is refused on
        // the e-mail.
        Activity signup = AppFlow.startWithFacebook("fb-9009", "Dora", "ben@example.com");
        AppFlow.click(signup, R.id.button_signup);
        assertTrue(AppFlow.idleUntil(10000, () -> ShadowToast.getLatestToast() != null));
        // Expected texts come from the app's own localization, so the test follows changes to the
        // translations.
        assertEquals(AppFlow.text(signup, "alert.user.emailTaken.message"), ShadowToast.getTextOfLatestToast());

        // Cleared so that the next wait sees only the second refusal's toast.
        ShadowToast.reset();
        type(signup, R.id.editText_email, "dora@example.com");
        // A free e-mail but another seed account's nickname, so the refusal moves on to the
        // nickname.
        type(signup, R.id.editText_nickname, "cleo");
        AppFlow.click(signup, R.id.button_signup);
        assertTrue(AppFlow.idleUntil(10000, () -> ShadowToast.getLatestToast() != null));
        assertEquals(AppFlow.text(signup, "alert.user.usernameTaken.message"), ShadowToast.getTextOfLatestToast());
        // Neither refusal may create the account or leave Signup.
        assertNull(backend.account("fb-9009"));
        assertNull(shadowOf(signup).getNextStartedActivity());

        // the terms link opens the server's page
        AppFlow.click(signup, R.id.textView_tos);
        Intent tos = shadowOf(signup).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), tos.getComponent().getClassName());
        assertTrue(tos.getStringExtra("url").endsWith("/api/toc"));
    }

    @Test
    public void editedNicknameReachesTheServer() {
        // Seeded so the later gender check can tell a kept value from one the dialog overwrote.
        backend.account("anna-id").gender = "female";
        Activity main = startWithEmail();
        AppFlow.pickCity(main, "Barcelona");
        openProfile(main);
        AppFlow.screenshot(main, "profile");

        EditText nickname = main.findViewById(R.id.typefaceEditTextNickname);
        assertEquals("anna", nickname.getText().toString());
        nickname.setText("anna2");
        // The editor's done action sends the change; the wait then polls the Backend rather than
        // the screen.
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppFlow.idleUntil(10000, () -> "anna2".equals(backend.account("anna-id").nickname)));
        // Waits for the app to refresh its stored user after the update before reading the
        // nickname from it.
        AppFlow.idleUntil(5000, () -> !User.isMustUpdate(main));
        assertEquals("anna2", User.getUser(main).getNickname());

        // OK in the gender dialog without a pick keeps the saved gender
        main.findViewById(R.id.TypefaceTextViewSelectedGender).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive button's request run before the refresh is waited for.
        AppFlow.idle(500);
        AppFlow.idleUntil(5000, () -> !User.isMustUpdate(main));
        // The server still holds the value seeded at the start of the test.
        assertEquals("female", backend.account("anna-id").gender);
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() {
        Activity main = startWithEmail();
        AppFlow.pickCity(main, "Barcelona");
        openProfile(main);
        // offered to e-mail accounts only
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_change_pass).getVisibility());
        AppFlow.click(main, R.id.linearLayout_change_pass);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof ChangePasswordFragment));
        AppFlow.idle(500);
        ChangePasswordFragment fragment = (ChangePasswordFragment) AppFlow.content(main);
        AppFlow.screenshot(main, "change_password");

        type(main, R.id.editText_old_password, "wrong1");
        type(main, R.id.editText_new_password, "secret2");
        type(main, R.id.editText_repeat_password, "secret2");
        // Submits through the fragment's options-menu handler with a RoboMenuItem, without a real
        // menu.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
        assertTrue(AppFlow.idleUntil(10000, () -> ShadowToast.getLatestToast() != null));
        assertEquals(AppFlow.text(main, "B2b.Merchant.PasswordReset.FailedToChangePassword"), ShadowToast.getTextOfLatestToast());
        // The Backend stores an MD5 of the password, so the unchanged hash shows the wrong old
        // password changed nothing.
        assertEquals(Backend.md5("secret1"), backend.account("anna-id").password);

        ShadowToast.reset();
        // Only the old password is corrected; the new and repeated fields keep their earlier text.
        type(main, R.id.editText_old_password, "secret1");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
        assertTrue(AppFlow.idleUntil(10000, () -> ShadowToast.getLatestToast() != null));
        assertEquals(AppFlow.text(main, "Mobile.PasswordChanged.BodyDescription"), ShadowToast.getTextOfLatestToast());
        assertEquals(Backend.md5("secret2"), backend.account("anna-id").password);
    }

    @Test
    public void logOutForgetsTheUserAndOpensLogin() {
        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
        openProfile(main);
        AppFlow.click(main, R.id.logOut);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppFlow.text(main, Constants.TranslationKeys.LOGOUT_CONFIRMATION_MESSAGE),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Skips other starts, such as the tutorial, while looking for LoginActivity.
        assertTrue(started(main, LoginActivity.class, 5000));
        // Logging out must also drop the stored user.
        assertNull(User.getUser(main));
    }

    @Test
    public void anonymousUserLogsInWithFacebookFromTheMenu() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        AppFlow.click(main, R.id.button_profile);
        // The profile button asks an anonymous user to log in, and its positive button starts
        // LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle(200);
        Intent intent = null;
        // Keeps the last LoginActivity start and drops the others; if none was queued, intent
        // stays null and the build below fails.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) { // the tutorial too
            intent = next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName()) ? next : intent;
        }
        // Built here because Robolectric only records the start.
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        com.facebook.login.LoginManager.setSignedInAccount("fb-1001", "Ben", "ben@example.com");
        try {
            AppFlow.click(login, R.id.button_facebook);
            // A long wait, because the Facebook login, the Backend's calls and Main's start all
            // happen within it.
            assertTrue(started(login, Main.class, 30000));
        } finally {
            com.facebook.login.LoginManager.setSignedInAccount(null, null, null);
        }
        // The login screen's context reads the same stored user that Main uses.
        assertEquals("ben-session", User.getUser(login).getSessionId());
        assertEquals(Constants.UserTypes.REGISTERED.name(), User.getUser(login).getUserType());
    }

    @Test
    public void sessionTheServerDoesNotKnowSendsTheUserToLogin() {
        // A user whose session the Backend doesn't know, stored before the first launch as if an
        // earlier run had left it.
        User user = new User();
        user.setUserId("fb-1001");
        user.setNickname("ben");
        user.setSessionId("expired-session");
        user.setUserType(Constants.UserTypes.REGISTERED.name());
        User.setUser(org.robolectric.RuntimeEnvironment.getApplication(), user);

        Activity main = AppFlow.next(AppFlow.launch(), 20000);
        assertTrue(main instanceof Main);
        // Main opens with the stored user, and LoginActivity must follow once the session is
        // refused.
        assertTrue(started(main, LoginActivity.class, 20000));
        // a relaunch asks for the login again
        Activity login = AppFlow.next(AppFlow.launch(), 20000);
        // The refusal must survive a relaunch: the launcher now goes to LoginActivity, not to
        // Main.
        assertTrue(login instanceof LoginActivity);

        // logging in again gets the user in to stay
        main = emailLogin(login);
        assertTrue(main instanceof Main);
        // With a valid session, no further start of LoginActivity may come within 20 s.
        assertFalse(started(main, LoginActivity.class, 20000));
        assertEquals("anna-session", User.getUser(main).getSessionId());
        // The new login must clear the force-log-off flag that the refused session set.
        assertFalse(User.getUser(main).isForceLogOff());
        // A further relaunch keeps the user signed in.
        assertTrue(AppFlow.next(AppFlow.launch(), 20000) instanceof Main);
    }
}

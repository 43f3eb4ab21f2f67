/*
 * Drives the coupon screens against the test backend. couponList() reaches a grid of the city's
 * three coupons, openCoupon() opens one by id, and the tests check the buttons, dialogs, toasts
 * and intents that follow. Results are checked on both sides. coupon() reads the coupon row the
 * app has stored, while get() and post() call the backend directly with a chosen session. The
 * direct calls read what the server holds, or stage another user's or device's action before the
 * app acts. In the refusal test that staging must come before the app's own clicks.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.service.CouponLocationService;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs K1 and K3-K7 (coupons), as ben (seed Facebook account) in Barcelona; K2 is in CouponMapFragmentTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponJobsTest {

    @Before
    public void setUp() {
        // Runs before each test, ahead of any Activity.
        AppFlow.backend();
    }


    @Test
    public void k1ListsTheCityCouponsAndTheRadiusFilterNarrowsThem() {
        Activity main = couponList(AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com"));
        AppFlow.screenshot(main, "k1-coupons");

        // Filter panel from the action bar title: within 1 km of an unknown position leaves none.
        AppFlow.click(main, R.id.layout_actionbar_one_item_spinner);
        ((RadioButton) main.findViewById(R.id.button_option_1km)).setChecked(true);
        // Apply refilters the grid: with a 1 km radius and no known position every coupon drops
        // out, and the no-data text becomes visible.
        AppFlow.click(main, R.id.button_apply);
        assertTrue(AppFlow.idleUntil(5000, () -> grid(main).getCount() == 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_no_data).getVisibility());
    }

    @Test
    public void k3OpensTheCouponDetailsAndItsLocation() {
        Activity main = couponList(AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com"));
        // The coupon is opened by id, not by grid position, so the order of the seeded coupons
        // does not matter.
        CouponDetailsFragment details = openCoupon(main, 2);
        AppFlow.screenshot(main, "k3-coupon-details");
        assertEquals("Two for one entry", text(main, R.id.couponName));
        assertEquals("12 EUR", text(main, R.id.textView_couponPriceValue));
        // The address button's label starts with the venue name, and tapping it opens the generic
        // map.
        assertTrue(text(main, R.id.TypefaceButton_addressButton).startsWith("Museu Picasso"));

        AppFlow.click(main, R.id.TypefaceButton_addressButton);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof GenericMapFragment));
    }

    @Test
    public void k4ActivatesACouponOnTheServerAndShowsItsNumber() throws Exception {
        Activity main = couponList(AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com"));
        openCoupon(main, 1);
        // Activation asks for confirmation first; confirm() presses the positive button.
        AppFlow.click(main, R.id.activateCuopon);
        confirm();

        // Once the server accepts, the button is disabled, its label reads Active and the
        // coupon-number row becomes visible.
        assertTrue(AppFlow.idleUntil(5000, () -> !main.findViewById(R.id.activateCuopon).isEnabled()));
        assertEquals("Active", text(main, R.id.activateCuopon));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tableRow_coupon_id).getVisibility());
        Coupon stored = coupon(1);
        assertTrue(stored.getCouponInfo().isActivated());
        // The number shown is the stored coupon number cast to int, as a decimal string. The
        // server's per-user vars for city 1 must mark coupon 1 activated but not favourite.
        assertEquals(String.valueOf((int) stored.getCouponInfo().getCouponNumber()), text(main, R.id.couponIdValue));
        assertTrue(get("couponVarsUrl?cityId=1", "ben-session").contains("couponId=\"1\" isFav=\"0\" activated=\"1\""));
    }

    @Test
    public void k4ServerRefusalsUsedUpAndAlreadyActivated() throws Exception {
        Activity main = couponList(AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com"));
        // Meanwhile anna takes the only coupon 2, and ben activates coupon 3 on another device.
        post("couponActivate", "anna-session", "couponId=2");
        post("couponActivate", "ben-session", "couponId=3");

        openCoupon(main, 2);
        AppFlow.click(main, R.id.activateCuopon);
        confirm();
        // Coupon 2 is refused as used up: the toast matches that app text, nothing is stored as
        // activated and the button stays enabled.
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.text(main, "Coupon.ActivateFailNoCoupons").equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(coupon(2).getCouponInfo().isActivated());
        assertTrue(main.findViewById(R.id.activateCuopon).isEnabled());

        // Goes back to the grid so that coupon 3 can be opened.
        main.onBackPressed();
        AppFlow.idle(500);
        openCoupon(main, 3);
        AppFlow.click(main, R.id.activateCuopon);
        confirm();
        // For coupon 3 the toast is the already-used text. Yet the stored row still ends up
        // activated and the button disabled, matching the server.
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.text(main, "Coupon.ActivateFailUsed").equals(ShadowToast.getTextOfLatestToast())));
        // The server's answer still counts: the coupon shows as activated with its number.
        assertTrue(AppFlow.idleUntil(5000, () -> coupon(3).getCouponInfo().isActivated()));
        assertFalse(main.findViewById(R.id.activateCuopon).isEnabled());
    }

    @Test
    public void k4AndK5AnonymousUserGetsTheLoginRequiredDialog() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        couponList(main);
        openCoupon(main, 1);
        // Both activation and favouriting check the login before anything else. Each click shows
        // the login-required message, and the first dialog is dismissed before the second click.
        String loginRequired = AppFlow.text(main, "loginRequired.alert.message");
        AppFlow.click(main, R.id.activateCuopon);
        assertEquals(loginRequired, shadowOf(latestDialog()).getMessage().toString());
        latestDialog().dismiss();
        AppFlow.click(main, R.id.addToFavorites);
        assertEquals(loginRequired, shadowOf(latestDialog()).getMessage().toString());
        // Nothing is stored locally for the anonymous user either.
        assertFalse(coupon(1).getCouponInfo().isActivated());
        assertFalse(coupon(1).getCouponInfo().isFav());
    }

    @Test
    public void k5FavouriteCouponIsStoredOnTheServerAndCanBeRemoved() throws Exception {
        Activity main = couponList(AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com"));
        openCoupon(main, 3);
        AppFlow.click(main, R.id.addToFavorites);
        // Favouriting has no confirmation, so the test polls the server's vars until coupon 3 is
        // marked favourite. The lambda wraps the checked exception that get() can throw.
        assertTrue(AppFlow.idleUntil(5000, () -> {
            try {
                return get("couponVarsUrl?cityId=1", "ben-session").contains("couponId=\"3\" isFav=\"1\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals("Unfavorite", text(main, R.id.addToFavorites));
        assertTrue(coupon(3).getCouponInfo().isFav());

        // A second click removes the favourite. After a fixed one-second idle, the server shows
        // isFav 0 and the label switches back.
        AppFlow.click(main, R.id.addToFavorites);
        AppFlow.idle(1000);
        assertTrue(get("couponVarsUrl?cityId=1", "ben-session").contains("couponId=\"3\" isFav=\"0\""));
        assertEquals("Favorite", text(main, R.id.addToFavorites));
    }

    @Test
    public void k6SharesTheCouponLinkByMail() {
        Activity main = couponList(AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com"));
        openCoupon(main, 1);
        shadowOf(main).clickMenuItem(R.id.action_share);
        AlertDialog dialog = latestDialog();
        // The share dialog offers three choices, and index 2, the last, is the one this test uses
        // for mail.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(2);
        AppFlow.idle(300);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected link is the couponShareUrl setting plus "/" and the coupon id, so coupon 1
        // ends in /1.
        String link = ch.nth.cityhighlights.async.data.SettingsLoader.getInstance(main).getSettingsValue("couponShareUrl") + "/1";
        assertTrue(String.valueOf(mail.getStringExtra(Intent.EXTRA_TEXT)).contains(link));
        java.util.ArrayList<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The last attached stream must be a logo.jpg file, and the text must contain a phrase
        // from the seeded coupon.
        assertTrue(files.get(files.size() - 1).getPath().endsWith("logo.jpg"));
        assertTrue(String.valueOf(mail.getStringExtra(Intent.EXTRA_TEXT)).contains("A fresh juice"));
    }

    @Test
    public void k7NotificationSwitchStartsAndStopsTheCouponLocationService() {
        Activity main = couponList(AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com"));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Empties the record of started services before the click, so the next one taken comes
        // from the notification action.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services the start itself asked for
        }
        shadowOf(main).clickMenuItem(R.id.action_notification);
        AppFlow.idle(200);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CouponLocationService.class.getName(), started.getComponent().getClassName());
        // The first click starts the coupon location service and shows this toast; the second
        // click stops the same service.
        assertEquals("Activate location", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.action_notification);
        AppFlow.idle(200);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(CouponLocationService.class.getName(), stopped.getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    /** Picks Barcelona (when Main still shows the city picker) and opens the coupons from the menu. */
    static Activity couponList(Activity main) {
        // Picks a city only when Main is not already on FindMyHighlightsFragment, so a test that
        // picked Barcelona itself is not asked again.
        if (!(AppFlow.content(main) instanceof FindMyHighlightsFragment)) {
            AppFlow.pickCity(main, "Barcelona");
        }
        AppFlow.click(main, R.id.button_coupons);
        // Waits up to 15 s for the coupon fragment and a grid of exactly three coupons, the seeded
        // count for the city. Otherwise it fails, naming the fragment shown.
        if (!AppFlow.idleUntil(15000, () -> AppFlow.content(main) instanceof CouponListFragment
                && grid(main) != null && grid(main).getCount() == 3)) {
            throw new AssertionError("coupon list not shown: " + AppFlow.content(main));
        }
        return main;
    }

    static GridView grid(Activity main) {
        return main.findViewById(R.id.gridView_coupon);
    }

    private static CouponDetailsFragment openCoupon(Activity main, int couponId) {
        GridView grid = grid(main);
        for (int i = 0; i < grid.getCount(); i++) {
            // Matches on the Coupon id from the adapter; the position is used only for the click.
            if (((Coupon) grid.getAdapter().getItem(i)).getCouponId() == couponId) {
                grid.performItemClick(null, i, grid.getItemIdAtPosition(i));
                // The result of this wait is not asserted; the half-second idle after it lets the
                // details fill.
                AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof CouponDetailsFragment);
                AppFlow.idle(500);
                return (CouponDetailsFragment) AppFlow.content(main);
            }
        }
        throw new AssertionError("no coupon " + couponId);
    }

    private static void confirm() {
        // Presses the positive button of whatever dialog was shown last, so callers use it
        // straight after the click that opens the confirmation.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle(300);
    }

    private static AlertDialog latestDialog() {
        // Takes the last dialog shown and fails with "no dialog" when there was none; the cast
        // requires it to be an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Coupon coupon(int couponId) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Reads the coupon through the app's own content uri and list columns with the application
        // context. The result reflects what the app stored, whatever screen is open.
        return Coupon.get(context, Coupon.getCouponWithCouponIdUri(context, couponId), Coupon.getQualifiedColumnsForCouponList(true));
    }

    static String get(String path, String session) throws Exception {
        return call("GET", path, session, null);
    }

    static String post(String path, String session, String body) throws Exception {
        return call("POST", path, session, body);
    }

    /**
     * Shared by get and post: it sets the session header and writes a form body only when one is
     * given. It returns the whole response as UTF-8. For a status of 400 or more, getInputStream
     * throws an IOException, which reaches the test as its own exception.
     */
    private static String call(String method, String path, String session, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-sessionId", session);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

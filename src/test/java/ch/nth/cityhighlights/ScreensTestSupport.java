package ch.nth.cityhighlights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.service.DataLoadingService;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the screen tests: the backend stand-in, anna signed in, city 1 downloaded, a screen opened in Main. */
public final class ScreensTestSupport {

	private ScreensTestSupport() {
	}

	/** Seed data, anna's session and Barcelona (city 1) downloaded as the data service does it; returns the backend. */
	public static Backend cityDownloaded() {
		Backend backend = Backend.start();
		backend.reset();
		Context context = RuntimeEnvironment.getApplication();
		SettingsLoader.getInstance(context).readFromAssets(context);
		User user = new User();
		user.setUserId("anna-id");
		user.setNickname("anna");
		user.setEmail("anna@example.com");
		user.setSessionId("anna-session");
		user.setUserType(Constants.UserTypes.REGISTERED.name());
		User.setUser(context, user);
		PreferenceHelper.instance(context).writeIntPreference("city_higlihts_shared_preference", "selected.city.id", 1);
		DataLoadingService service = Robolectric.setupService(DataLoadingService.class);
		service.downloadAllByCities(1, 0);
		waitFor(() -> Coupon.getAll(context, Coupon.getContentUriByCityId(context, 1), Coupon.getQualifiedColumnsForCouponList(true)).size() > 0);
		return backend;
	}

	/** Main with the fragment shown the way the app's screens replace each other. */
	public static Main open(Fragment fragment) {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
		controller.get().replaceFragment(fragment, false);
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (AsyncTask results, posted work) until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

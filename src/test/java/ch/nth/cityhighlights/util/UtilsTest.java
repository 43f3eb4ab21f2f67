/*
 * Tests small helpers of Utils and Slugify: which HTTP codes count as success, the MD5 output
 * format, the content language and when a language change demands a reload, premium state after
 * billing restarts, and slugs for share links. Each test runs on a fresh AppContext application
 * with English as the default locale. The PreferenceHelper singleton is cleared by reflection
 * before each test, and the default locale and test purchases are restored afterwards.
 */
package ch.nth.cityhighlights.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import com.android.billingclient.api.BillingClient;
import java.lang.reflect.Field;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class UtilsTest {

    private Context context;
    private Locale savedLocale;

    @Before
    public void setUp() throws Exception {
        // PreferenceHelper keeps the first context it was given; each test has a new application.
        Field instance = PreferenceHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        savedLocale = Locale.getDefault();
        // Fixes the device language so getCurrentLocaleStr starts from "en" whatever the JVM
        // default is.
        Locale.setDefault(Locale.ENGLISH);
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
        // Called with no purchases, so a purchase set by one test does not carry into the next.
        BillingClient.setTestPurchases();
    }

    @Test
    public void onlyTheListedHttpCodesAreSuccessful() {
        assertTrue(Utils.checkSuccessfulResponse(200));
        assertTrue(Utils.checkSuccessfulResponse(201));
        // 204 is a 2xx code yet still gives false: only the codes the method lists count as
        // success.
        assertFalse(Utils.checkSuccessfulResponse(204));
        assertFalse(Utils.checkSuccessfulResponse(401));
    }

    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
    }

    @Test
    public void languageChangeForcesAnUpdateUntilTheNewLanguageIsLoaded() {
        PreferenceHelper prefs = PreferenceHelper.instance(context);
        // Fresh install: nothing loaded yet, device language.
        assertEquals("en", Utils.getCurrentLocaleStr(context));
        // Trace: with nothing stored, the result is false. With stored "en" equal to current "en",
        // it is false. After picking German, current "de" differs from stored "en", so it is true.
        // Storing "de" makes them equal again, and it is false.
        assertFalse(Utils.shouldUpdateByLanguage(context));

        // LocalizationLoader records the language it loaded.
        prefs.writeStringPreference(Constants.CITY_HIGHLIGHTS_SHARED_PREFERENCE, Constants.CURRENT_LOCALE_PREFERENCE, "en");
        assertFalse(Utils.shouldUpdateByLanguage(context));

        // Settings: the user picks German.
        Utils.setForceUpdateByLocale(context, Locale.GERMAN);
        assertEquals("de", Utils.getCurrentLocaleStr(context));
        assertTrue(Utils.shouldUpdateByLanguage(context));

        prefs.writeStringPreference(Constants.CITY_HIGHLIGHTS_SHARED_PREFERENCE, Constants.CURRENT_LOCALE_PREFERENCE, "de");
        assertFalse(Utils.shouldUpdateByLanguage(context));
    }

    @Test
    public void unsupportedDeviceLanguageFallsBackToEnglish() {
        Locale.setDefault(Locale.JAPANESE);
        // A device language the app does not support falls back to English for content.
        assertEquals("en", Utils.getCurrentLocaleStr(context));
    }

    @Test
    public void premiumOnlyAfterAPurchase() {
        // restartBilling rebuilds BillingManager and idles the main looper, so its purchase query
        // is answered before Utils is asked.
        restartBilling();
        assertFalse(Utils.isPremiumUser());
        assertTrue(Utils.shouldShowBuyPremiumViews());

        BillingClient.setTestPurchases(context.getString(R.string.remove_ads_sku));
        restartBilling();
        assertTrue(Utils.isPremiumUser());
        assertFalse(Utils.shouldShowBuyPremiumViews());
        assertFalse(Utils.shouldShowBuyPremiumDialog());
    }

    @Test
    public void slugForShareLinks() {
        // With true, case is lowered, and the accent, "&", "!" and outer spaces drop out, with the
        // inner spaces becoming hyphens. With false, case is kept and "#" is dropped.
        assertEquals("zurich-the-lake", new Slugify(true).slugify("  Zürich & the Lake! "));
        assertEquals("Cafe-1", new Slugify(false).slugify("Café #1"));
    }

    private static void restartBilling() {
        BillingManager.destroy();
        BillingManager.init();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Tests Main's ad behaviour against the test backend, which records every ad request's query
 * string. Each test reaches Barcelona through AppFlow, idles the main looper and checks two
 * things: which masAppId and masInline values were asked for, and what the ad views show. returnTo
 * replays the pause and resume that the system sends to Main when the tutorial on top finishes.
 */
package ch.nth.cityhighlights.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.test.platform.app.InstrumentationRegistry;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.fragments.FavoritesFragment;
import ch.nth.cityhighlights.fragments.MyToursList;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.mas.AdView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs A1 (the city's intro banner, 10 s after the help screen, once per city) and A2 (inline ads and the city
 * banner on content screens). The ads config comes from the manifest's MAS_CONFIG_URL, served by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsJobsTest {

    /**
     * A new backend comes from AppFlow.backend before each test; adAskedFor scans its recorded ad
     * queries.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = AppFlow.backend();
    }

    @Test
    public void introBannerShowsOnceTenSecondsAfterTheHelpScreen() {
        Activity main = cityWithHelpScreenSeen();
        // No banner request exists right after returning from the help screen. One must appear
        // only later, within 30000 ms of idling.
        assertFalse(adAskedFor("masAppId=bcn-standard"));
        assertTrue(AppFlow.idleUntil(30000, () -> adAskedFor("masAppId=bcn-standard")));
        AdView banner = main.findViewById(R.id.ad_view);
        // The request alone is not enough: the banner counts as shown only once the AdView has a
        // child view.
        assertTrue(AppFlow.idleUntil(5000, () -> banner.getChildCount() > 0));
        assertEquals(View.VISIBLE, banner.getVisibility());
        AppFlow.screenshot(main, "intro_banner");

        // The request count is recorded, the help screen is shown again and the looper idles past
        // the 10 s delay. An unchanged count proves the banner is requested only once per city.
        int asked = backend.adRequests().size();
        ((Main) main).tryDisplayHelpScreen(); // back on the city's start screen
        AppFlow.idle(12000);
        assertEquals(asked, backend.adRequests().size());
    }

    @Test
    public void premiumUserGetsNoBannerAndNoInlineAds() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        // The flag is set before the tutorial finishes and Main resumes, so the resume already
        // sees a premium user.
        Utils.setIsPremiumUser(true); // this test's own purchase
        Activity tutorial = AppFlow.next(main, 5000);
        tutorial.finish();
        returnTo(main);
        // 12000 ms covers the 10 s banner delay, so a missing request here cannot come from
        // stopping too early.
        AppFlow.idle(12000);
        assertEquals(View.GONE, main.findViewById(R.id.ad_view).getVisibility());
        assertFalse(adAskedFor("masAppId=bcn-standard"));

        AppFlow.open(main, FavoritesFragment.newInstance());
        FrameLayout inline = main.findViewById(R.id.frame_ad_container);
        // Either outcome passes: the screen may have no inline container, or its container holds
        // no ad.
        assertTrue(inline == null || inline.getChildCount() == 0);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp") // a screen as wide as the served images, so Ion shows them whole
    public void contentScreensShowTheInlineAdAndTheCityBanner() {
        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
        FrameLayout inline = main.findViewById(R.id.frame_ad_container);
        assertEquals(View.VISIBLE, inline.getVisibility());
        assertTrue(inline.getChildAt(0) instanceof AdView);
        // adAskedFor checks each part separately, so the two parts may come from one request or
        // from different ones.
        assertTrue(AppFlow.idleUntil(10000, () -> adAskedFor("masAppId=bcn-inline") && adAskedFor("masInline=true")));
        assertTrue(AppFlow.idleUntil(5000, () -> ((AdView) inline.getChildAt(0)).getChildCount() > 0));
        AppFlow.screenshot(main, "inline_ad");

        AppFlow.click(main, R.id.button_my_tours);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof MyToursList));
        AppFlow.idle(1000);
        // Every queued start intent is drained so that the next one read is the intent from the
        // banner click.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the help screen
        ImageView banner = main.findViewById(R.id.imageView_banner);
        // The banner bitmap loads asynchronously, so the test polls for up to 20000 ms until the
        // ImageView shows one.
        assertTrue(AppFlow.idleUntil(20000, () -> AppFlow.shownBitmap(banner) != null));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // banner_bcn_tours.png is served at 480x320
        assertEquals("480x320", AppFlow.shownBitmap(banner).getWidth() + "x" + AppFlow.shownBitmap(banner).getHeight());
        AppFlow.click(main, R.id.imageView_banner);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The click opens a browser VIEW intent for the cityInfoHTML page under Backend.BASE.
        assertEquals(Backend.BASE + "/api/cityInfoHTML/1", browser.getDataString());
    }

    /** Anonymous user in Barcelona who has looked at the help screen and come back to Main. */
    private Activity cityWithHelpScreenSeen() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        Activity tutorial = AppFlow.next(main, 5000);
        assertTrue(String.valueOf(tutorial), tutorial instanceof TutorialActivity);
        tutorial.finish();
        returnTo(main);
        return main;
    }

    /** The system's part when the activity on top finishes: Main is paused before and resumed after. */
    private static void returnTo(Activity main) {
        // The instrumentation calls pause and then resume on Main directly. The 200 ms idle lets
        // work posted from onResume run.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        AppFlow.idle(200);
    }

    private boolean adAskedFor(String part) {
        // Null queries are skipped. The result is true on the first query that contains part as a
        // substring, so it also matches longer values that begin with part.
        for (String query : backend.adRequests()) {
            if (query != null && query.contains(part)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Exercises the community screens reached from Main's buttons. These are the city manager profile
 * with its lists, expandable answers and mail link; the meet-and-discuss and blog pages; and the
 * info action. For the two web pages, the loaded URL and extra headers are read from the WebView
 * shadow. The info action swaps in the current screen's help text. Each test starts its own Main,
 * picks Barcelona, clicks a button and waits for the expected fragment before checking views.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.views.accordion.ExpandableAccordionGtkItem;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs M1 (the city manager), M2 (meet and discuss), M3 (the city blog) and M4 (a screen's info text). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityJobsTest {

	@Before
	public void setUp() {
		// Runs before each test, ahead of starting Main.
		AppFlow.backend();
	}

	@Test
	public void cityManagerShowsProfileListsAndAnswersAndTakesMail() {
		Activity main = AppFlow.startAnonymous();
		AppFlow.pickCity(main, "Barcelona");
		// Drains every Activity start recorded so far, such as the help screen. The chooser taken
		// later is then the one from the mail click.
		while (shadowOf(main).getNextStartedActivity() != null) { } // the help screen (job A1)
		AppFlow.click(main, R.id.button_city_managers);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof CityManagerDetailsFragment));
		AppFlow.idle(1000);
		AppFlow.screenshot(main, "city_manager");

		assertEquals("Marta Puig", ((TextView) main.findViewById(R.id.TypefaceButton_manager_title)).getText().toString());
		assertEquals(2, ((LinearLayout) main.findViewById(R.id.linearLayout_hobbies_list_container)).getChildCount());
		// The child counts come from the seeded manager data: two hobbies, four souvenirs and
		// three highlights.
		assertEquals(4, ((LinearLayout) main.findViewById(R.id.linearLayout_souvenirs_list_container)).getChildCount()); // each with its shop
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.linearLayout_highlights_list_container)).getChildCount());
		LinearLayout goodToKnow = main.findViewById(R.id.linearLayout_good_to_know_container);
		View question = null;
		// Keeps the last accordion item whose content has zero height, that is, a collapsed
		// answer. Other kinds of child view are skipped by the instanceof check.
		for (int i = 0; i < goodToKnow.getChildCount(); i++) {
			View row = goodToKnow.getChildAt(i);
			if (row instanceof ExpandableAccordionGtkItem && row.findViewById(R.id.content_container).getHeight() == 0) {
				question = row;
			}
		}
		assertTrue(question != null);
		// Tapping the title expands the item. The idle gives it time before the height is read
		// again.
		question.findViewById(R.id.title_accordion_view).performClick();
		AppFlow.idle(1500);
		assertTrue(question.findViewById(R.id.content_container).getHeight() > 0);

		AppFlow.click(main, R.id.linearLayout_email);
		// The mail link starts a chooser wrapping an ACTION_SEND intent, and its address list must
		// hold just the manager's address.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"marta@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void meetAndDiscussLoadsTheForumWithTheUsersSession() {
		Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
		AppFlow.pickCity(main, "Barcelona");
		AppFlow.click(main, R.id.button_meet_and_discuss);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof MeetAndDiscussFragment));

		WebView web = main.findViewById(R.id.webView_content);
		// For a logged-in user, the URL carries the language segment en. The headers carry the
		// session plus country and city ids, both 1 for Barcelona.
		assertEquals(Backend.BASE + "/api/en/meetAndDiscussUrl", shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals("ben-session", headers.get("X-sessionId"));
		assertEquals("1", headers.get("X-ChCountryId"));
		assertEquals("1", headers.get("X-ChCityId"));
	}

	@Test
	public void blogLoadsTheCityPageWithoutASessionForAnonymousUsers() {
		Activity main = AppFlow.startAnonymous();
		AppFlow.pickCity(main, "Barcelona");
		AppFlow.click(main, R.id.button_blog);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof BlogFragment));

		WebView web = main.findViewById(R.id.webView_content);
		assertEquals(Backend.BASE + "/api/blogUrl/en/barcelona", shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		// Without a login no session header is sent at all, only the city id. The blog URL ends in
		// the language and the city name.
		assertFalse(headers.containsKey("X-sessionId"));
		assertEquals("1", headers.get("X-ChCityId"));
	}

	@Test
	public void infoActionShowsTheScreensHelpText() {
		Activity main = AppFlow.startAnonymous();
		AppFlow.pickCity(main, "Barcelona");
		AppFlow.click(main, R.id.button_coupons);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof CouponListFragment));
		AppFlow.idle(500);
		// Info is a menu action on the coupon list; it replaces the content with InfoTextFragment.
		shadowOf(main).clickMenuItem(R.id.action_info);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof InfoTextFragment));
		AppFlow.idle(500);
		AppFlow.screenshot(main, "info_text");

		String text = ((TextView) main.findViewById(R.id.textView_info_content)).getText().toString();
		// The shown text must equal the app text under infoText.Coupons. That text must also be
		// non-empty, so that two empty strings cannot pass.
		assertEquals(AppFlow.text(main, "infoText.Coupons"), text);
		assertFalse(text.isEmpty());
	}
}

/*
 * Checks that user data written through FragmentUtils (tours, favourite locations, diaries, diary
 * entries and the profile) reaches a backend HTTP server, and that the local records are marked or
 * cleared to match. The backend starts once for the class and is reset before each test, and then
 * a registered user with a known session is stored. After each test that user is deleted. The
 * await and profile helpers turn the asynchronous listener calls into return values: a listener
 * fills an AtomicReference and waitFor runs the main looper until it is set. The get helper reads
 * the server's own state over HTTP to confirm what arrived.
 */
package ch.nth.cityhighlights.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.async.data.ToursLoader;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.listeners.FetchStringContentNStatusListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourHighlightID;
import ch.nth.cityhighlights.models.tours.TourLocation;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.service.DataLoadingService;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's writes of user data against the backend stand-in (anna's session), as the screens and the send queue make them. */
@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

	/**
	 * Shared by every test in the class and started only once, so the per-test reset is what keeps
	 * one test's server data out of the next.
	 */
	private static Backend backend;
	private Context context;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Before
	public void signIn() {
		// Reset comes before sign-in, so a test never sees tours or diaries that an earlier test
		// left on the server.
		backend.reset();
		context = RuntimeEnvironment.getApplication();
		// Settings are read from the app assets before any FragmentUtils call runs in the test.
		SettingsLoader.getInstance(context).readFromAssets(context);
		User user = new User();
		user.setUserId("anna-id");
		user.setNickname("anna");
		user.setEmail("anna@example.com");
		// The session string matches the X-sessionId header that the get helper sends, so direct
		// reads see this user's data.
		user.setSessionId("anna-session");
		user.setUserType(Constants.UserTypes.REGISTERED.name());
		User.setUser(context, user);
	}

	@After
	public void forgetUser() {
		User user = User.getUser(context);
		// The guard skips the delete when no user is stored at that point.
		if (user != null) user.delete(context);
	}

	@Test
	public void createdTourIsReturnedByTheNextDownload() {
		Tour tour = new Tour();
		tour.setCityId(1);
		tour.setName("Old town");
		tour.setOrder(1);
		tour.setStart(new TourLocation("47.37", "8.54"));
		tour.setEnd(new TourLocation("0", "0"));
		tour.getHighlights().add(new TourHighlightID("5", "hl-5"));
		assertEquals("success", await(l -> FragmentUtils.createTour(context, tour, l)));
		// A successful create leaves the stored tour without the must-update mark.
		assertFalse(storedTour(tour.getId()).isMustUpdate());

		// Only the server's copy can bring the tour back.
		Tour.deleteTour(context, tour);
		AtomicReference<String> loaded = new AtomicReference<>();
		// run() is called directly on the test thread, and waitFor then covers an answer that
		// arrives at once as well as one posted to the main looper.
		new ToursLoader(context, 1, new GenericResponseCodeListener() {
			@Override
			public void onSuccess() {
				loaded.set("success");
			}

			@Override
			public void onError(int code) {
				loaded.set("error " + code);
			}
		}).run();
		waitFor(() -> loaded.get() != null);
		assertEquals("success", loaded.get());
		Tour downloaded = storedTour(tour.getId());
		assertEquals("Old town", downloaded.getName());
		// The downloaded copy carries a server tour id above zero, which shows it came from the
		// server's list.
		assertTrue(downloaded.getTourId() > 0);
		// Highlights are looked up by the tour's local id, so they must have been stored again by
		// the download.
		List<TourHighlightID> highlights = TourHighlightID.getAll(context, TourHighlightID.getHighglightsWithTourIDUri(context, tour.getId()));
		assertEquals("hl-5", highlights.get(0).getText());
	}

	@Test
	public void updatedLocationReachesTheServerAndClearsTheMark() throws Exception {
		FavoriteLocation location = new FavoriteLocation();
		location.setCityId(1);
		location.setTitle("Hotel");
		location.setLatitude(47.3);
		location.setLongitude(8.5);
		assertEquals("success", await(l -> FragmentUtils.createFavoriteLocation(context, location, l)));

		location.setTitle("Hotel Central");
		assertEquals("success", await(l -> FragmentUtils.updateFavoriteLocation(context, location, l)));

		// This reads the server's list directly instead of the local store.
		assertTrue(get("userLocationsGetUrl?cityId=1").contains("<title>Hotel Central</title>"));
		// No favourite location is left queued for update or delete once the update succeeded.
		assertTrue(FavoriteLocation.getAllByUpdateDelete(context, FavoriteLocation.PROJECTION_LIST).isEmpty());
	}

	@Test
	public void removedTourIsGoneLocallyAndOnTheServer() throws Exception {
		Tour tour = new Tour();
		tour.setCityId(1);
		tour.setName("Lake");
		assertEquals("success", await(l -> FragmentUtils.createTour(context, tour, l)));
		assertTrue(get("toursGet?cityId=1").contains("<name>Lake</name>"));

		assertEquals("success", await(l -> FragmentUtils.removeTour(context, tour, l)));

		assertNull(storedTour(tour.getId()));
		// The check matches the name anywhere in the listing, not only inside a name element, so
		// any trace of the tour fails it.
		assertFalse(get("toursGet?cityId=1").contains("Lake"));
	}

	@Test
	public void diaryWrittenWithoutAWorkingSessionIsSentByTheQueueLater() throws Exception {
		// With a session the server rejects, the create reports error, but the diary stays stored
		// locally and marked for sending.
		User.getUser(context).setSessionId("expired-session");
		Diary diary = new Diary();
		diary.setCityRefId(1);
		diary.setTitle("Summer");
		diary.setOrder(1);
		assertEquals("error", await(l -> FragmentUtils.createDiary(context, diary, l)));
		// Exactly one diary waits for sending: the one whose create just failed.
		assertEquals(1, Diary.getAllByUpdateDelete(context, Diary.getQualifiedColumnsForList()).size());

		User.getUser(context).setSessionId("anna-session");
		DataLoadingService service = Robolectric.setupService(DataLoadingService.class);
		// The test relies on this download pass to send the queued diary, and then waits until
		// nothing is pending.
		service.downloadAllByCities(1, 0);
		waitFor(() -> Diary.getAllByUpdateDelete(context, Diary.getQualifiedColumnsForList()).isEmpty());

		assertTrue(get("diaryGetUrl").contains("<title>Summer</title>"));
	}

	@Test
	public void savedDiaryEntryIsAnsweredOnceOnTheMainThread() {
		DiaryEntry entry = new DiaryEntry();
		entry.setDiaryId("d-1");
		entry.setTitle("Market");
		entry.setText("Fresh juice");
		entry.setCityRefId(1);
		// A thread-safe list, because a callback may add to it while waitFor reads it from the
		// test thread.
		List<String> answers = new CopyOnWriteArrayList<>();
		FragmentUtils.createDiaryEntry(context, entry, false, new GenericResponseListener() {
			@Override
			public void onSuccess() {
				answers.add("success on main " + (Looper.myLooper() == Looper.getMainLooper()));
			}

			@Override
			public void onError() {
				answers.add("error on main " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		});
		waitFor(() -> !answers.isEmpty());
		// After the first answer the main looper keeps running for about 500 ms, so a late second
		// callback would still be recorded. The list must then hold exactly one success, delivered
		// on the main thread.
		long settled = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals(Arrays.asList("success on main true"), answers);
	}

	@Test
	public void profileConflictsArriveAsAnswers() {
		User user = User.getUser(context);
		user.setEmail("ben@example.com");
		// Both conflict statuses come through onStringContentAvailable, so the helper reports them
		// as "answer" plus the code.
		user.setMustUpdate(true);
		User.setUser(context, user);
		assertEquals("answer 409", profile());
		// The must-update mark is cleared even though the server answered with a 409 conflict.
		assertFalse(User.isMustUpdate(context));

		user.setEmail("anna@example.com");
		user.setNickname("cleo");
		User.setUser(context, user);
		assertEquals("answer 412", profile());

		user.setNickname("anna2");
		user.setMustUpdate(true);
		User.setUser(context, user);
		assertEquals("answer 200", profile());
		assertFalse(User.isMustUpdate(context));
		// The backend account holds the new nickname, which confirms the 200 answer stored the
		// change.
		assertEquals("anna2", backend.account("anna-id").nickname);
	}

	// ---------------------------------------------------------------- helpers

	private String profile() {
		AtomicReference<String> result = new AtomicReference<>();
		FragmentUtils.updateProfile(context, new FetchStringContentNStatusListener() {
			@Override
			public void onStringContentAvailable(String body, int statusCode) {
				result.set("answer " + statusCode);
			}

			@Override
			public void onStringContentNotAvailable(int statusCode) {
				result.set("failed " + statusCode);
			}
		});
		waitFor(() -> result.get() != null);
		return result.get();
	}

	private Tour storedTour(String id) {
		// The removal test expects null here once the row is gone.
		return Tour.get(context, Tour.getDetailsContentUri(context, id), Tour.PROJECTION_TOUR_DETAILS);
	}

	/**
	 * Lets await take any FragmentUtils write that reports through a GenericResponseListener.
	 */
	private interface Call {
		void run(GenericResponseListener listener);
	}

	private String await(Call call) {
		// Returns "success" or "error", whichever callback had run by the time waitFor saw a
		// value.
		AtomicReference<String> result = new AtomicReference<>();
		call.run(new GenericResponseListener() {
			@Override
			public void onSuccess() {
				result.set("success");
			}

			@Override
			public void onError() {
				result.set("error");
			}
		});
		waitFor(() -> result.get() != null);
		return result.get();
	}

	/** Runs the main looper (AsyncTask results) until the condition holds, for at most 10 s. */
	private static void waitFor(BooleanSupplier condition) {
		// The 10 s deadline is checked before each pass, so a condition that never holds fails the
		// test with "timed out" instead of returning.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives background threads time to post their results before the
				// looper runs again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked, so callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
	}

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + path).openConnection();
		c.setRequestProperty("X-sessionId", "anna-session");
		// A status other than 200 fails the test before the body is read as UTF-8.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

/*
 * Checks DirectionsExecutor against the test backend's directions. A walk from START through two
 * waypoints to END must come back as one polyline longer than 2000 and be kept in TourRoutesHolder
 * for offline use. route runs the executor, captures the callback's lines in an AtomicReference
 * and idles the looper until they arrive.
 */
package ch.nth.cityhighlights.async.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.TourRoutesHolder;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectionsExecutorTest {

	private static final LatLng START = new LatLng(41.3874, 2.1686);
	private static final LatLng END = new LatLng(41.4036, 2.1744);
	private static final List<LatLng> POINTS = Arrays.asList(new LatLng(41.3817, 2.1716), new LatLng(41.3852, 2.1809));

	@Test
	public void decodesTheWalkingRouteThroughTheTourAndKeepsItForOffline() {
		Backend.start();
		Context context = RuntimeEnvironment.getApplication();
		PolylineOptions line = route(context).get(0);

		// The stand-in's straight legs: 5 points each, sharing their ends.
		List<LatLng> points = line.getPoints();
		// Three legs of 5 points each share their end points, giving 3*5-2 = 13 points. The first
		// leg ends at index 4 on the first waypoint, and index 12 is END.
		assertEquals(13, points.size());
		assertNear(START, points.get(0));
		assertNear(POINTS.get(0), points.get(4));
		assertNear(END, points.get(12));
		// One stored entry shows the finished route was kept for offline use.
		assertEquals(1, TourRoutesHolder.instance(context).getTourDirections().getDirections().size());
	}

	private static List<PolylineOptions> route(Context context) {
		AtomicReference<List<PolylineOptions>> result = new AtomicReference<>();
		new DirectionsExecutor(context, 7, START, END, POINTS, true, (lines, warnings, distance) -> {
			// The callback's assertion fails the test if the reported distance is 2000 or less.
			assertTrue(distance > 2000);
			result.set(lines);
		}).run();
		// The result arrives through the looper, so the test idles for up to 30000 ms until the
		// reference is set.
		assertTrue(ch.nth.cityhighlights.AppFlow.idleUntil(30000, () -> result.get() != null));
		assertEquals(1, result.get().size());
		return result.get();
	}

	private static void assertNear(LatLng expected, LatLng actual) {
		// A tolerance of 1e-5 degrees allows for the rounding of encoded polyline coordinates.
		assertEquals(expected.latitude, actual.latitude, 1e-5);
		assertEquals(expected.longitude, actual.longitude, 1e-5);
	}
}

/*
 * Checks that the map button on the coupon list swaps the content for a CouponMapFragment with one
 * marker per coupon of the current city. It also checks that tapping a marker's info window opens
 * that coupon's details.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import com.google.android.gms.maps.model.Marker;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job K2: the coupon list's map button shows the city's coupons on a map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponMapFragmentTest {


	@Test
	public void showsOneMarkerPerCouponOfTheCityAndOpensTheTappedCoupon() {
		AppFlow.backend();
		Activity main = CouponJobsTest.couponList(AppFlow.startAnonymous());
		shadowOf(main).clickMenuItem(R.id.action_coupon_list_map);
		// Both conditions are needed: the fragment can be on screen before its map is ready, and
		// reading markers from a null mMap would throw.
		assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof CouponMapFragment
				&& ((CouponMapFragment) AppFlow.content(main)).mMap != null));
		CouponMapFragment fragment = (CouponMapFragment) AppFlow.content(main);
		AppFlow.idle(500);
		AppFlow.screenshot(main, "k2-coupon-map");

		// The seed's three coupons of Barcelona, none of Zurich's.
		List<Marker> markers = fragment.mMap.getMarkers();
		assertEquals(3, markers.size());

		// Calls the listener the fragment installed on the map directly, with the first marker,
		// rather than simulating a touch on the map view.
		fragment.mMap.getOnInfoWindowClickListener().onInfoWindowClick(markers.get(0));
		AppFlow.idle(500);
		assertTrue(AppFlow.content(main) instanceof CouponDetailsFragment);
	}
}

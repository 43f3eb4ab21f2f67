package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.ScreensTestSupport;
import ch.nth.cityhighlights.activities.Main;
import com.google.android.gms.maps.model.Marker;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponMapFragmentTest {

	@Test
	public void showsOneMarkerPerCouponOfTheCityAndOpensTheTappedCoupon() {
		ScreensTestSupport.cityDownloaded();
		CouponMapFragment fragment = CouponMapFragment.newInstance();
		Main main = ScreensTestSupport.open(fragment);
		ScreensTestSupport.waitFor(() -> fragment.mMap != null);

		// The seed's three coupons of Barcelona, none of Zurich's.
		List<Marker> markers = fragment.mMap.getMarkers();
		assertEquals(3, markers.size());

		fragment.mMap.getOnInfoWindowClickListener().onInfoWindowClick(markers.get(0));
		ScreensTestSupport.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CouponDetailsFragment);
	}
}

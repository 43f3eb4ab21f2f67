package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.ScreensTestSupport;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditHighlightTest {

	private Backend backend;
	private EditHighlight fragment;
	private Main main;

	@Before
	public void openForm() {
		backend = ScreensTestSupport.cityDownloaded();
		fragment = EditHighlight.newInstance();
		main = ScreensTestSupport.open(fragment);

		// Category: the first one the dialog offers; place: as the location picker reports it.
		main.findViewById(R.id.button_edit_highlight_category).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(0);
		main.findViewById(R.id.button_edit_highlight_address).performClick();
		ScreensTestSupport.idle();
		PickLocationFragment picker = (PickLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		Bundle place = new Bundle();
		place.putDouble("latitude", 41.3874);
		place.putDouble("longitude", 2.1686);
		place.putString("cupon.address", "Placa de Catalunya 1, Barcelona");
		picker.notifyListener(place);
		main.getSupportFragmentManager().popBackStackImmediate();
		ScreensTestSupport.idle();

		text(R.id.editText_edit_highlight_description, "Rooftop with a view over the old town.");
		text(R.id.editText_edit_highlight_web, "http://rooftop.example.com");
	}

	@Test
	public void sendsANewHighlightThatTheNextDownloadReturns() throws Exception {
		text(R.id.editText_edit_highlight_name, "Rooftop Bar");
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
		ScreensTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != fragment);

		String stored = backend.highlightsXml(1);
		assertTrue(stored.contains("<title_en>Rooftop Bar</title_en>"));
		assertTrue(stored.contains("<address>Placa de Catalunya 1, Barcelona</address>"));
	}

	@Test
	public void refusesAHighlightWithoutTitle() throws Exception {
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
		long end = System.currentTimeMillis() + 1000;
		ScreensTestSupport.waitFor(() -> System.currentTimeMillis() > end);

		assertFalse(backend.highlightsXml(1).contains("Rooftop with a view"));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == fragment);
	}

	private void text(int id, String value) {
		((EditText) main.findViewById(id)).setText(value);
	}
}

/*
 * Robolectric tests that drive the app through AppFlow, signed in with a seed social account and
 * set to one city, and then read the backend to check what the highlight edit form saved. Two
 * tests fill the "present my highlight" form through openForm; one saves it, and the other leaves
 * out the title and expects the save to be refused. The third opens an existing highlight's update
 * form from the highlight list and saves a new description under a locale that formats digits in
 * Arabic-Indic script. A pass is judged only by the form closing and by the XML or tips the
 * backend returns.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs H10 (suggest an update to a highlight) and H11 (present my highlight). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditHighlightTest {

	private Backend backend;
	private Activity main;

	@Before
	public void setUp() {
		// The backend is fetched before the app starts, so that the sign-in and city choice below
		// talk to it.
		backend = AppFlow.backend();
		main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
		AppFlow.pickCity(main, "Barcelona");
	}

	@Test
	public void presentedHighlightAndItsTipAreReturnedByTheNextDownloads() throws Exception {
		EditHighlight form = openForm();
		text(R.id.editText_edit_highlight_name, "Rooftop Bar");
		text(R.id.editText_edit_highlight_tip, "Ask for the corner table");
		AppFlow.screenshot(main, "H11-present");
		form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
		// The form being replaced as the content fragment is the sign that the save went through;
		// the check waits up to 10 seconds.
		assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) != form));

		String stored = backend.highlightsXml(1);
		assertTrue(stored.contains("<title_en>Rooftop Bar</title_en>"));
		// One contiguous substring, so it also checks that category, subcategory, the geocoded
		// address and the coordinates are stored next to each other in this order.
		assertTrue(stored.contains("<categoryRefId>1</categoryRefId><subcategoryRefId>-1</subcategoryRefId>"
				+ "<address>La Rambla 91, Barcelona</address><lat>41.3817</lat><lon>2.1716</lon>"));
		assertTrue(stored, stored.contains("<photos><photo><photoUrl>" + Backend.BASE + "/files/"));
		// The greedy leading match picks the last highlightId in the XML that is directly followed
		// by cityRefId 1, and keeps only its value.
		String id = stored.replaceAll("(?s).*<highlightId>([^<]*)</highlightId>\\s*<cityRefId>1</cityRefId>.*", "$1");
		// Polls the tips endpoint for up to 5 seconds instead of reading once, so a tip that is
		// stored after the form closes still passes.
		assertTrue(AppFlow.idleUntil(5000, () -> read("secretTips?highlightId=" + id).contains("Ask for the corner table")));
	}

	@Test
	public void refusesAHighlightWithoutTitle() throws Exception {
		EditHighlight form = openForm();
		// openForm never fills the name, so this save has no title.
		form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
		AppFlow.idle(1000);

		assertFalse(backend.highlightsXml(1).contains("Rooftop with a view"));
		// A refused save leaves the form on screen and stores nothing with the typed description.
		assertSame(form, AppFlow.content(main));
	}

	@Test
	public void suggestedUpdateChangesTheHighlightOnTheServer() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_list_map);
		AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightListFragment);
		ListView list = main.findViewById(R.id.highlights_list);
		AppFlow.idleUntil(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Clicks the row whose HItem title matches. The loop keeps going after the click, so a
		// duplicate title would be clicked again.
		for (int i = 0; i < list.getCount(); i++) {
			if ("Jazz Night at the Harbour".equals(((HItem) list.getItemAtPosition(i)).getTitle())) {
				list.performItemClick(null, i, 0);
			}
		}
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightDetailsFragment));
		AppFlow.idle(500);
		AppFlow.click(main, R.id.TypefaceTextView_updateHighlight);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof EditHighlight));
		EditHighlight form = (EditHighlight) AppFlow.content(main);
		AppFlow.idle(300);
		text(R.id.editText_edit_highlight_description, "Bring a blanket; the concert starts at sunset.");
		Locale locale = Locale.getDefault();
		// Set only around the save, so that the date formatting during the upload sees this
		// locale.
		Locale.setDefault(Locale.forLanguageTag("en-u-nu-arab")); // a device that shows Arabic-Indic digits
		try {
			form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
			assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) != form));
		} finally {
			// Restored in finally so that later tests in the same run keep the default locale even
			// if an assertion fails.
			Locale.setDefault(locale);
		}

		String stored = backend.highlightsXml(1);
		assertTrue(stored.contains("<description_en>Bring a blanket; the concert starts at sunset.</description_en>"));
		assertTrue(stored.contains("<title_en>Jazz Night at the Harbour</title_en>"));
		// The lazy group keeps only the text between the highlight's id and the first closing
		// highlights tag that follows it.
		String times = stored.replaceAll("(?s).*<highlightId>bcn-jazz</highlightId>(.*?)</highlights>.*", "$1");
		// Java's \d matches only ASCII 0-9, so this fails if the start time was written with the
		// locale's Arabic-Indic digits.
		assertTrue(times, times.matches("(?s).*<eventStartTime>\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} [+-]\\d{4}</eventStartTime>.*"));
		assertFalse(stored.contains("<travellingTypeRefId>556</travellingTypeRefId>")); // the client's "from the city manager"
	}

	/** The menu's "present my highlight", with category, place (by address), description, web and a photo filled in. */
	private EditHighlight openForm() throws Exception {
		AppFlow.click(main, R.id.button_present_my_highliht);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof EditHighlight));
		EditHighlight form = (EditHighlight) AppFlow.content(main);
		AppFlow.idle(300);

		// Category: the first one the dialog offers; place: an address typed in the picker, found by the web geocoder.
		AppFlow.click(main, R.id.button_edit_highlight_category);
		// Item 0 is the first category the dialog lists.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		AppFlow.click(main, R.id.button_edit_highlight_address);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof PickLocationFragment));
		PickLocationFragment picker = (PickLocationFragment) AppFlow.content(main);
		AppFlow.idle(300);
		EditText address = main.findViewById(R.id.editText_pick_location);
		address.setText("La Rambla 91, Barcelona");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The marker's latitude must equal exactly 41.3817, the value that the first test expects
		// to find stored.
		assertTrue(AppFlow.idleUntil(10000, () -> picker.mMap.getMarkers().size() == 1
				&& picker.mMap.getMarkers().get(0).getPosition().latitude == 41.3817));
		back();

		// A photo from the gallery.
		AppFlow.click(main, R.id.button_edit_highlight_photos);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof PhotoPickerFragment));
		AppFlow.idle(300);
		GridView grid = main.findViewById(R.id.gridview_photo_picker);
		// Clicks the grid's first cell; item 1 of the dialog that follows is the option that sends
		// out a pick intent.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		// Takes the pick intent that the app started, so that the same request can be answered
		// below.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		File photo = AppFlow.galleryPhoto(1400, 1000);
		// the gallery answers with a media store entry of the file
		Uri picked = Uri.parse("content://gallery/images/1");
		// The fake media-store row gives the file path and an orientation of 0 for the picked URI,
		// which is what the app reads back through the content resolver.
		RoboCursor entry = new RoboCursor();
		entry.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION));
		entry.setResults(new Object[][] {{photo.getPath(), 0}});
		shadowOf(main.getContentResolver()).setCursor(picked, entry);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The grid reaching two entries shows that the picked photo was added next to the cell
		// already there.
		assertTrue(AppFlow.idleUntil(10000, () -> grid.getAdapter().getCount() == 2));
		back();

		text(R.id.editText_edit_highlight_description, "Rooftop with a view over the old town.");
		text(R.id.editText_edit_highlight_web, "http://rooftop.example.com");
		return form;
	}

	private void back() {
		((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().popBackStackImmediate();
		AppFlow.idle(300);
	}

	private void text(int id, String value) {
		((EditText) main.findViewById(id)).setText(value);
	}

	/**
	 * GET on the backend's api with the seed session header. IOException is rethrown as the
	 * unchecked AssertionError so that read can run inside an idleUntil condition.
	 */
	private static String read(String keyAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + keyAndQuery).openConnection();
			c.setRequestProperty("X-sessionId", "ben-session");
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}

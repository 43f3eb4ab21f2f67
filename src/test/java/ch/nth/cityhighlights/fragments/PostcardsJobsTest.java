/*
 * Robolectric tests for the postcard screens, each starting from a signed-in seed account in one
 * city and the postcards grid opened through openGrid. Postcards are first placed on the backend
 * with postcardOnServer, a form POST sent with the seed session header. The tests then use the UI
 * (taps, drags, dialogs and activity results fed back by hand) and check results both on screen
 * and by reading the backend again with get. tap and drag build raw touch events, because the
 * draggable grid reacts to touches rather than to item clicks.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.PDF;
import ch.nth.cityhighlights.activities.WebviewActivity;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.views.draggablegridview.DraggableGridView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs P1 (browse and delete my postcards), P2 (create one), P3 (PDF preview), P4 (send by e-mail) and P5 (send by post: PayPal or
 * premium SMS), each from the menu's My postcards button.
 * The postcards are made on the server beforehand (as from another device) for the seed Facebook account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardsJobsTest {

	private static final String SESSION = "ben-session";

	private Activity main;

	@Before
	public void setUp() {
		// Only makes sure the backend is running; each test starts the app itself, after its own
		// server data is in place.
		AppFlow.backend();
	}

	@Test
	public void myPostcardsAreListedAndADeletedOneLeavesTheServer() throws Exception {
		postcardOnServer("pc-1", "Greetings from the beach", 1);
		postcardOnServer("pc-2", "Greetings from the hill", 2);
		// Three tiles: the new-postcard tile at index 0 plus the two server postcards.
		DraggableGridView grid = openGrid(3);
		AppFlow.screenshot(main, "postcards_grid");
		assertEquals("Greetings from the hill", title(grid, 1)); // highest order first
		assertEquals("Greetings from the beach", title(grid, 2));

		shadowOf(main).clickMenuItem(R.id.menu_item_edit);
		AppFlow.idle(300);
		// Index 2 is the order-1 beach card; its remove icon has to be visible once the menu has
		// switched the grid to edit mode.
		View remove = grid.getChildAt(2).findViewById(R.id.imageView_postcard_photo_remove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();

		assertTrue(AppFlow.idleUntil(5000, () -> grid.getChildCount() == 2));
		assertEquals("Greetings from the hill", title(grid, 1));
		// Reads the server's list for city 1 to show that the deletion was sent to the server and
		// not only made on screen.
		String onServer = get("/api/getPostcardsUrl?cityId=1");
		assertTrue(onServer, onServer.contains("pc-2"));
		assertFalse(onServer, onServer.contains("pc-1"));

		// a card dropped on the "new postcard" tile stays after it
		drag(grid, 1, 0);
		assertEquals("Greetings from the hill", title(grid, 1));
	}

	@Test
	public void newPostcardWithAGalleryPhotoIsSavedOnTheServer() throws Exception {
		// Storage permissions are granted before the grid opens, so that the gallery and crop
		// steps run without a permission request.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With no server postcards, the only tile is the new-postcard tile.
		DraggableGridView grid = openGrid(1);
		tap(grid, 0); // the "new postcard" tile
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof PostcardEdit));
		AppFlow.idle(500);

		// the photo: gallery, then the crop screen
		AppFlow.click(main, R.id.imageView_postcard_single);
		// Item 1 of the photo dialog is the choice that starts an ACTION_PICK, as the next
		// assertion confirms.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		java.io.File photo = AppFlow.galleryPhoto(1400, 1000);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
		AppFlow.idle(300);
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		// Runs the crop activity for real with the app's crop intent, presses save, and passes its
		// result code and intent back as the answer to that request.
		Activity cropImage = org.robolectric.Robolectric.buildActivity(ch.nth.cityhighlights.activities.CropImage.class, crop).setup().get();
		cropImage.findViewById(R.id.button_crop_image_save).performClick();
		shadowOf(main).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
		AppFlow.idle(300);

		((EditText) main.findViewById(R.id.editText_postcard_text)).setText("Hola from Barcelona");
		// the recipient: Dora from the contacts, with her address in "Schweiz"
		org.robolectric.Robolectric.setupContentProvider(SettingsJobsTest.Contacts.class, android.provider.ContactsContract.AUTHORITY);
		AppFlow.click(main, R.id.button_select_recipient);
		Intent contact = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, contact.getAction());
		shadowOf(main).receiveResult(contact, Activity.RESULT_OK, new Intent().setData(
				android.net.Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, "1")));
		AppFlow.idle(300);
		assertEquals("Dora", ((EditText) main.findViewById(R.id.editText_postcard_first_name)).getText().toString());
		assertEquals("8001", ((EditText) main.findViewById(R.id.editText_postcard_zip)).getText().toString());
		// The country button shows the English name, not the name stored with the contact.
		assertEquals("Switzerland", ((TextView) main.findViewById(R.id.button_postcard_country)).getText().toString());
		AppFlow.screenshot(main, "postcard_edit");

		shadowOf(main).clickMenuItem(R.id.menu_item_edit); // done: saved, then the new postcard's details
		// The save uploads the photo, so up to 30 seconds are allowed before the details screen
		// must appear.
		assertTrue(AppFlow.idleUntil(30000, () -> AppFlow.content(main) instanceof PostcardDetails));
		AppFlow.idle(500);
		assertEquals("Hola from Barcelona", ((TextView) main.findViewById(R.id.textView_postcard_details)).getText().toString());
		// Polls the server's list until it holds both the text and an image element, which shows
		// the photo was uploaded as well.
		assertTrue(AppFlow.idleUntil(15000, () -> {
			try {
				String onServer = get("/api/getPostcardsUrl?cityId=1");
				return onServer.contains("<text>Hola from Barcelona</text>") && onServer.contains("<image>");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
	}

	@Test
	public void previewShowsThePdfTheServerGenerated() throws Exception {
		postcardOnServer("pc-1", "Greetings from the beach", 1);
		openDetails();

		AppFlow.click(main, R.id.button_postcard_preview_pdf);
		// Waits up to 10 seconds for the next activity the app starts; it has to be the PDF viewer
		// in preview mode.
		Activity pdf = AppFlow.next(main, 10000);
		assertTrue(String.valueOf(pdf), pdf instanceof PDF);
		assertEquals(PDF.COMM_PDF_PREVIEW, pdf.getIntent().getIntExtra("postcard.pdf.command", -1));
		TextView page = pdf.findViewById(R.id.pdf_reader_navigation_page);
		// The page indicator reads "1 / 1" only once the PDF has loaded, which shows the PDF
		// arrived.
		assertTrue(AppFlow.idleUntil(10000, () -> "1 / 1".equals(page.getText().toString())));
		AppFlow.screenshot(pdf, "postcard_pdf");

		// leaving the details before the server's answer: the answer opens nothing
		main.findViewById(R.id.button_postcard_preview_pdf).performClick();
		main.onBackPressed();
		AppFlow.idle(3000);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sendByMailNeedsAValidAddressAndThenTheServerMailsIt() throws Exception {
		postcardOnServer("pc-1", "Greetings from the beach", 1);
		openDetails();
		EditText email = main.findViewById(R.id.editText_receiver_email);

		email.setText("not-an-address");
		AppFlow.click(main, R.id.button_send_via_email);
		// An invalid address sets an error on the field. peek leaves the queue untouched while it
		// checks that nothing was started.
		assertNotNull(email.getError());
		assertNull(shadowOf(main).peekNextStartedActivity());

		email.setText("friend@example.com");
		AppFlow.click(main, R.id.button_send_via_email);
		Activity pdf = AppFlow.next(main, 10000);
		// The viewer gets the receiving address as the "email" extra.
		assertEquals("friend@example.com", pdf.getIntent().getStringExtra("email"));
		shadowOf(pdf).clickMenuItem(R.id.action_send_pdf);
		assertTrue(AppFlow.idleUntil(10000, pdf::isFinishing));
		// The toast text is looked up from the same localization key that the app uses.
		assertEquals(AppFlow.text(pdf, "postcards.details.sendOnEmail.success.message"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendByPostPaysWithPayPalOrAPremiumSms() throws Exception {
		// Telephony is declared before the details open; the steps below then expect two payment
		// options, the second ending in an SMS intent.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		postcardOnServer("pc-1", "Greetings from the beach", 1);
		openDetails();
		AppFlow.click(main, R.id.button_send_via_post);
		Activity pdf = AppFlow.next(main, 10000);
		assertEquals(PDF.COMM_PAYMENT_DELIVERY, pdf.getIntent().getIntExtra("postcard.pdf.command", -1));

		shadowOf(pdf).clickMenuItem(R.id.action_send_pdf);
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Exactly two options: item 0 opens the payment page in the web view, and item 1 goes to
		// the SMS route.
		assertEquals(2, options.getListView().getCount());
		shadowOf(options).clickOnItem(0);
		Intent paypal = shadowOf(pdf).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), paypal.getComponent().getClassName());
		assertEquals(Backend.BASE + "/api/postcardPaypalUrl/pc-1" /* English: no language segment */, paypal.getStringExtra("url"));
		assertEquals(SESSION, paypal.getStringExtra("X-sessionId"));

		shadowOf(pdf).clickMenuItem(R.id.action_send_pdf);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Waits for a new dialog, distinct from the options dialog, that is showing and has a
		// positive button; that is the confirmation shown before the SMS.
		assertTrue(AppFlow.idleUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != options && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle(300); // the dialog hands the click on through its handler
		Intent sms = shadowOf(pdf).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body is "PC " followed by the postcard id, sent to the short number checked
		// next.
		assertEquals("PC pc-1", sms.getStringExtra("sms_body"));
		assertEquals("959", sms.getStringExtra("address"));
	}

	/** The seed Facebook account in Barcelona, with the postcards grid opened; waits for the given tiles. */
	private DraggableGridView openGrid(int tiles) {
		main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
		AppFlow.pickCity(main, "Barcelona");
		// The loop body is empty; each call removes one started activity, so the loop empties the
		// queue before the grid is used.
		while (shadowOf(main).getNextStartedActivity() != null) { } // the help screen (job A1)
		AppFlow.click(main, R.id.button_my_postcards);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof MyPostcardsFragment));
		DraggableGridView grid = main.findViewById(R.id.gridview_postcards);
		// The failure message includes the tile count at the time of the check.
		assertTrue("tiles: " + grid.getChildCount(), AppFlow.idleUntil(10000, () -> grid.getChildCount() == tiles));
		AppFlow.idle(300);
		return grid;
	}

	/** Taps the first postcard of the grid: its details. */
	private void openDetails() {
		// Two tiles: the new-postcard tile and the one server postcard, which is at index 1.
		DraggableGridView grid = openGrid(2);
		tap(grid, 1);
		assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof PostcardDetails));
		AppFlow.idle(500);
		AppFlow.screenshot(main, "postcard_details");
	}

	private static void tap(View grid, int index) {
		View child = ((DraggableGridView) grid).getChildAt(index);
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the tile's centre 50 ms apart, which the grid treats as a tap and
		// not a long press.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppFlow.idle(300);
	}

	/** Long-presses a tile of the grid in edit mode and drops it on another. */
	private static void drag(DraggableGridView grid, int from, int to) {
		View source = grid.getChildAt(from);
		View target = grid.getChildAt(to);
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				source.getLeft() + source.getWidth() / 2f, source.getTop() + source.getHeight() / 2f, 0));
		// The one-second pause between down and move is what turns the touch into a long press
		// that lifts the tile.
		AppFlow.idle(1000);
		float x = target.getLeft() + target.getWidth() / 2f;
		float y = target.getTop() + target.getHeight() / 2f;
		// The event times continue the same gesture: a move at 1100 ms, then the release at 1200
		// ms over the target's centre.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_MOVE, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, x, y, 0));
		AppFlow.idle(300);
	}

	private static String title(DraggableGridView grid, int index) {
		return ((TextView) grid.getChildAt(index).findViewById(R.id.textView_postcard_photo_title)).getText().toString();
	}

	/** A postcard stored on the server for the seed Facebook account in Barcelona. */
	private static void postcardOnServer(String id, String text, int order) throws Exception {
		// The text and photo URL are URL-encoded; the rest of the fixed recipient and layout
		// fields are already form-safe.
		String body = "postcardId=" + id + "&text=" + URLEncoder.encode(text, "UTF-8") + "&cityId=1&layoutType=0"
				+ "&weatherType=1&moodType=2&order=" + order + "&firstName=Ana&lastName=Ruiz&street=Main+street+1"
				+ "&zip=8000&city=Zurich&country=Switzerland&postcardPhotoUrl_0="
				+ URLEncoder.encode(Backend.BASE + "/img/postcard.png", "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/postcardsUpdateUrl").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-sessionId", SESSION);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Requires HTTP 200. Closing the response stream afterwards releases the connection.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	private static String get(String path) throws Exception {
		// GET with the seed session header, returning the body decoded as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + path).openConnection();
		c.setRequestProperty("X-sessionId", SESSION);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

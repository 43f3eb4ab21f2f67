/*
 * Checks a highlight's comments and secret-tips screen against the test backend over HTTP. Other
 * users' posts are seeded with write() before the app starts. The app is then driven through
 * Barcelona's highlight list to a highlight's details, and from there to the list. What the server
 * now stores is fetched with read() under the logged-in user's session. The main field must be set
 * by start() or by the test itself before any view helper runs. rows() leaves out the load-more
 * footer, and rowText() asks the adapter for a fresh row, so positions that are not laid out can
 * be read too.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.highlight.results.HItem;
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

/** Jobs T1-T4: a highlight's comments and secret tips, read in pages, written, liked and flagged. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsAndTipsJobsTest {

    /**
     * Null until start() or a test assigns it; text(), open() and openDetails() all read views
     * through it.
     */
    private Activity main;

    @Before
    public void setUp() {
        // The result is unused here because writes and reads go straight to Backend.BASE.
        AppFlow.backend();
    }

    @Test
    public void commentsArriveTenAtATime() throws Exception {
        // Twelve comments are two more than a page, so the list must show a load-more footer.
        for (int i = 1; i <= 12; i++) {
            // Even i goes to "anna-session" and odd i to "cleo-session". Comment 12, the newest,
            // therefore belongs to the anna-session user, whose name is checked in row 0.
            String author = i % 2 == 0 ? "anna-session" : "cleo-session"; // anna and cleo take turns
            // The day of the month is i, so a later i is newer; %02d pads it, so i = 3 gives day
            // 03. enc() form-encodes the spaces and the plus sign.
            write(author, "commentUpdate", "commentId=c" + i + "&highlightId=bcn-sagrada&commentBody=Comment+" + i
                    + "&dateCreated=" + enc(String.format("2024-05-%02d 10:00:00 +0000", i)));
        }
        start("Sagrada Familia");
        // The details row ends with the total from the server, 12, although only ten rows are
        // shown on opening.
        assertTrue(text(R.id.TypefaceTextView_comments), text(R.id.TypefaceTextView_comments).endsWith("(12)"));

        ListView list = open(R.id.LinearLayout_comments);
        AppFlow.screenshot(main, "T1-comments");
        // The first page holds ten comments, newest first, so row 0 is Comment 12.
        assertEquals(10, rows(list));
        assertEquals("Comment 12", rowText(list, 0, R.id.textView_comment));
        assertEquals("anna", rowText(list, 0, R.id.textView_username));
        ImageView avatar = list.getChildAt(0).findViewById(R.id.imageView_user);
        // The avatar loads asynchronously: the test waits up to 20 s for any bitmap, then compares
        // pixel (0,0) with the image the backend serves for that user. A placeholder would not
        // match.
        assertTrue(AppFlow.idleUntil(20000, () -> AppFlow.shownBitmap(avatar) != null));
        // anna's served photo, not the placeholder
        assertEquals(android.graphics.BitmapFactory.decodeStream(new URL(Backend.BASE + "/img/user_anna.png").openStream()).getPixel(0, 0),
                AppFlow.shownBitmap(avatar).getPixel(0, 0));
        // Exactly one footer, the load-more button, while more comments remain on the server.
        assertEquals(1, list.getFooterViewsCount());

        AppFlow.click(main, R.id.button_load_more);
        // After the second page all 12 rows are present, and the footer is gone because nothing is
        // left.
        assertTrue(AppFlow.idleUntil(10000, () -> rows(list) == 12));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void writtenCommentReachesTheServerAndTheList() {
        start("Park Guell");
        ListView list = open(R.id.LinearLayout_comments);
        // No comments are seeded for this highlight, so the list starts empty.
        assertEquals(0, rows(list));

        ((EditText) main.findViewById(R.id.editText_comment)).setText("Go early in the morning");
        AppFlow.click(main, R.id.button_send);

        assertTrue(AppFlow.idleUntil(10000, () -> rows(list) == 1));
        assertEquals("Go early in the morning", rowText(list, 0, R.id.textView_comment));
        // Checks that the server stored the body under the logged-in user's user name, not just
        // that the local list shows it.
        String stored = read("comments?highlightId=bcn-guell");
        assertTrue(stored, stored.contains("<commentBody>Go early in the morning</commentBody>") && stored.contains("<userName>ben</userName>"));
        // After a successful send the field is cleared.
        assertEquals("", text(R.id.editText_comment));
    }

    @Test
    public void anonymousUserCannotWriteAComment() {
        // Without a login, the comment field has no key listener, so typing is refused. A tap
        // opens a dialog instead, and the server must still hold zero comments.
        main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        openDetails("Park Guell");
        open(R.id.LinearLayout_comments);
        EditText field = main.findViewById(R.id.editText_comment);
        assertNull(field.getKeyListener());

        field.performClick();
        AppFlow.idle(300);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(read("comments?highlightId=bcn-guell").contains("<count>0</count>"));
    }

    @Test
    public void likedTipCountsForTheServerAndTheRow() {
        // One tip is seeded from another session, with no likes yet.
        write("anna-session", "secretTipsUpdate", "secretTipId=t1&highlightId=bcn-guell&secretTipBody=Free+entry+before+8"
                + "&dateCreated=" + enc("2024-05-01 10:00:00 +0000"));
        start("Park Guell");
        ListView list = open(R.id.LinearLayout_secretTips);
        assertEquals(1, rows(list));
        // getView builds a row bound to position 0; clicking its like text stands for the user's
        // like.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0", ((TextView) row.findViewById(R.id.textView_like)).getText().toString());

        row.findViewById(R.id.textView_like).performClick();

        // Polls rowText, which rebuilds the row each time, until it shows one like. The server
        // must then report the like for the reading session and a count of 1.
        assertTrue(AppFlow.idleUntil(10000, () -> rowText(list, 0, R.id.textView_like).equals("1")));
        String stored = read("secretTips?highlightId=bcn-guell");
        assertTrue(stored, stored.contains("<like>true</like>") && stored.contains("<numberOfLikes>1</numberOfLikes>"));
    }

    @Test
    public void flaggedCommentIsNoLongerServed() {
        write("anna-session", "commentUpdate", "commentId=c1&highlightId=bcn-guell&commentBody=Rude+words"
                + "&dateCreated=" + enc("2024-05-01 10:00:00 +0000"));
        start("Park Guell");
        ListView list = open(R.id.LinearLayout_comments);
        assertEquals(1, rows(list));

        // The flag icon asks for confirmation first; the positive button confirms it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_flag).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The flagged comment drops out of what the server serves: the count falls back to 0 and
        // its body is gone.
        assertTrue(AppFlow.idleUntil(10000, () -> read("comments?highlightId=bcn-guell").contains("<count>0</count>")));
        assertFalse(read("comments?highlightId=bcn-guell").contains("Rude words"));
    }

    /** Ben (the seed Facebook account) in Barcelona, on the details of the highlight. */
    private void start(String highlight) {
        main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
        openDetails(highlight);
    }

    /**
     * Opens the highlight list from the list/map action, waits for rows, and clicks the row whose
     * HItem title matches exactly. It fails with "no row" plus the title when nothing matches.
     */
    private void openDetails(String title) {
        shadowOf(main).clickMenuItem(R.id.action_list_map);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightListFragment));
        ListView list = main.findViewById(R.id.highlights_list);
        assertTrue(AppFlow.idleUntil(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((HItem) list.getItemAtPosition(i)).getTitle())) {
                // The click passes a null view and id 0, so the handler is reached with the
                // position alone.
                list.performItemClick(null, i, 0);
                assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightDetailsFragment));
                // The extra idle lets the details fill before a test clicks one of their rows.
                AppFlow.idle(500);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Clicks the comments or tips row of the details and waits for the downloaded list. */
    private ListView open(int row) {
        // row is a layout id of the details, either LinearLayout_comments or
        // LinearLayout_secretTips. Both lead to the same fragment and list view.
        AppFlow.click(main, row);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof CommentsAndTipsFragment));
        ListView list = main.findViewById(R.id.listView_comments);
        // Waits up to 10 s for the adapter to be set.
        assertTrue(AppFlow.idleUntil(10000, () -> list.getAdapter() != null));
        AppFlow.idle(300);
        return list;
    }

    private static int rows(ListView list) {
        // The adapter's count includes footers: ten comments plus the load-more footer give
        // getCount 11, and rows returns 10.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Form-encodes the string, so a space becomes +. The checked exception is wrapped so that
     * callers need no throws clause.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another user's write, as their app sends it. */
    private static void write(String session, String key, String form) {
        // POSTs a form body to /api/<key> under the given session header. Any status but 200 fails
        // the test, and an I/O error becomes an AssertionError.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + key).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-sessionId", session);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What the next download of the settings key brings Ben. */
    private static String read(String keyAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + keyAndQuery).openConnection();
            // Always sends "ben-session", the session the Facebook test user gets in the app, so
            // the reply is what that user's app would receive.
            c.setRequestProperty("X-sessionId", "ben-session");
            try (InputStream in = c.getInputStream()) {
                // Reads the whole body and decodes it as UTF-8.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}

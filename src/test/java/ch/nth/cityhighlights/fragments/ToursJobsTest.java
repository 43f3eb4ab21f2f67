/*
 * Tests ben's tours in Barcelona against the backend. setUp posts one tour, Gaudi, with the three
 * stops of STOPS and a start at the city centre, then signs in through Facebook and picks
 * Barcelona. Each test drives the tour screens with menu clicks, editor actions and taps, then
 * reads the saved state back with call, which sends requests under ben-session and fails on any
 * status but 200. Server checks that follow a UI action are polled through toursHave inside
 * idleUntil. openMyTours and openTour are the shared ways into the list and the tour map.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

/** Jobs R1-R6: the tours of the signed-in Facebook seed user (ben) in Barcelona. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToursJobsTest {

    /** The seed tour's stops, in a poor order: Park Guell, La Boqueria, Sagrada Familia. */
    private static final String STOPS = "102:bcn-guell,103:bcn-boqueria,101:bcn-sagrada";

    /**
     * The current test's activity, set in setUp and used by tours and every helper.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // The tour is posted after the backend starts and before sign-in. STOPS is URL-encoded
        // because it holds commas and colons, and an end of 0,0 is the form the models read as no
        // end point.
        AppFlow.backend();
        // ben already has a tour on the server, starting at the city centre.
        call("POST", "toursUpdate", "id=t-gaudi&name=Gaudi&cityID=1&order=1&start_lat=41.3851&start_lon=2.1734"
                + "&end_lat=0&end_lon=0&highlights=" + URLEncoder.encode(STOPS, "UTF-8"));
        main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
    }

    @Test
    public void r1MyToursListsTheServersTours() {
        openMyTours();
        AppFlow.screenshot(main, "r1-tours");
        // The list must show only the tour posted in setUp.
        assertEquals(1, tours().getAdapter().getCount());
        assertEquals("Gaudi", text(tours().getChildAt(0), R.id.textView_tour_list_title));
    }

    @Test
    public void r2TypedNameCreatesATourAndTheRemoveIconDeletesOne() throws Exception {
        openMyTours();
        EditText name = main.findViewById(R.id.editText_my_tours_list);
        name.setText("Old town");
        // Done on the name field creates a tour; the list is then awaited at two rows, and the
        // server must hold the new name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppFlow.idleUntil(10000, () -> tours().getAdapter().getCount() == 2));
        assertTrue(call("GET", "toursGet?cityId=1", null).contains("<name>Old town</name>"));

        // Edit mode shows a remove icon on each row.
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        AppFlow.idle(500);
        AppFlow.screenshot(main, "r2-tours-edit");
        // The icon is tapped with touch events rather than performClick. Row 0 is expected to be
        // Gaudi, because afterwards the server must no longer hold that name.
        tap(tours().getChildAt(0).findViewById(R.id.click_remove));
        assertTrue(AppFlow.idleUntil(10000, () -> tours().getAdapter().getCount() == 1));
        assertFalse(call("GET", "toursGet?cityId=1", null).contains("<name>Gaudi</name>"));
    }

    @Test
    public void r3HighlightIsAddedToThePickedTour() throws Exception {
        // Opens a highlight that is not in the tour; add to guides must lead to the tour list
        // showing the single tour.
        AppFlow.open(main, HighlightDetailsFragment.newInstance(HItem.getContentUriForHighlightId(main, "bcn-picasso")));
        AppFlow.click(main, R.id.TypefaceButton_addToGuides);
        assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof MyToursList
                && tours().getAdapter() != null && tours().getAdapter().getCount() == 1));
        // Selecting the tour and then the edit item leaves the list screen, after which the
        // server's tour must hold bcn-picasso.
        tours().performItemClick(tours().getChildAt(0), 0, 0);
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        assertTrue(AppFlow.idleUntil(10000, () -> !(AppFlow.content(main) instanceof MyToursList)));
        assertTrue(call("GET", "toursGet?cityId=1", null).contains(">bcn-picasso</tourHighlightID>"));
    }

    @Test
    public void r4GeocodedStartIsSavedAndTheWalkingRouteIsDrawn() throws Exception {
        MyToursEdit edit = openTour();
        AppFlow.screenshot(main, "r4-tour-map");
        EditText start = main.findViewById(R.id.editText_my_position_start);
        start.setText("Museu Picasso");
        start.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Geocoding Museu Picasso must save those coordinates as the tour's start.
        assertTrue(AppFlow.idleUntil(20000, () -> toursHave("<start><lat>41.3852</lat><lon>2.1809</lon></start>")));
        // a seed address typed without its comma: "Moll de la Fusta 2, Barcelona"
        EditText end = main.findViewById(R.id.editText_my_position_end);
        end.setText("Moll de la Fusta 2");
        end.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Geocoding the end address must save those coordinates as the end.
        assertTrue(AppFlow.idleUntil(20000, () -> toursHave("<end><lat>41.3767</lat><lon>2.1801</lon></end>")));

        // Walking mode draws the route: the city button's text must end in a km distance, and the
        // map must hold at least one polyline.
        shadowOf(main).clickMenuItem(R.id.action_foot);
        Button city = main.findViewById(R.id.button_my_tour_city);
        assertTrue(AppFlow.idleUntil(10000, () -> city.getText().toString().endsWith(" km)")));
        assertFalse(edit.mMap.getPolylines().isEmpty());
    }

    @Test
    public void r5OptimiseVisitsTheNearestStopNext() throws Exception {
        openTour();
        // The edit action on the map reorders the stops. From the centre start, the expected order
        // is Boqueria, Sagrada, Guell.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        assertTrue(AppFlow.idleUntil(10000, () -> toursHave("<highlights><tourHighlightID id=\"103\">bcn-boqueria"
                + "</tourHighlightID><tourHighlightID id=\"101\">bcn-sagrada</tourHighlightID>"
                + "<tourHighlightID id=\"102\">bcn-guell</tourHighlightID></highlights>")));
    }

    @Test
    public void r6RemovedStopLeavesTheTour() throws Exception {
        openTour();
        // Switches to the stop list, which must show the three stops from setUp.
        shadowOf(main).clickMenuItem(R.id.action_list_map);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof TourHighlightListFragment));
        AppFlow.idle(500);
        ListView stops = main.findViewById(R.id.TouchListView_highlight_list);
        assertEquals(3, stops.getAdapter().getCount());
        shadowOf(main).clickMenuItem(R.id.action_edit);
        AppFlow.idle(500);
        AppFlow.screenshot(main, "r6-tour-stops-edit");
        // Row 1 is expected to be Boqueria, the second stop in STOPS; after removal the server
        // keeps Guell and Sagrada only.
        View row = stops.getChildAt(1);
        row.findViewById(R.id.click_remove).performClick();
        assertTrue(AppFlow.idleUntil(10000, () -> stops.getAdapter().getCount() == 2));
        String tours = call("GET", "toursGet?cityId=1", null);
        assertFalse(tours.contains("bcn-boqueria"));
        assertTrue(tours.contains("bcn-guell") && tours.contains("bcn-sagrada"));
    }

    /** Whether ben's tours on the server hold the text. */
    private static boolean toursHave(String text) {
        try {
            // Any exception is rethrown unchecked, so the helper can sit inside idleUntil lambdas.
            return call("GET", "toursGet?cityId=1", null).contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void openMyTours() {
        AppFlow.click(main, R.id.button_my_tours);
        // At least one drawn child is required, because callers read getChildAt(0) right after
        // this returns.
        assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof MyToursList
                && tours().getAdapter() != null && tours().getChildCount() > 0));
        AppFlow.idle(500);
    }

    /** My tours, then the tour's row: its map. */
    private MyToursEdit openTour() {
        openMyTours();
        // Clicking the first row opens that tour's map screen.
        tours().performItemClick(tours().getChildAt(0), 0, 0);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof MyToursEdit));
        // A full second of idle time lets the map screen finish setting up before tests read its
        // fields.
        AppFlow.idle(1000);
        return (MyToursEdit) AppFlow.content(main);
    }

    private ListView tours() {
        return main.findViewById(R.id.listView_my_tours_list);
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the view, through the list's touch handling. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, location plus half the size: a 40x40 view
        // at 300,120 gives 320,140.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        // DOWN and UP, 50 ms apart, are dispatched at the root view, so parent views route them as
        // they would a finger's touch.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppFlow.idle(500);
    }

    /** A request of ben's session to the backend's /api/PATH; returns the body. */
    public static String call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-sessionId", "ben-session");
        // A non-null form turns the request into a form-encoded body; setDoOutput must come before
        // getOutputStream.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status but 200 fails the test here, before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

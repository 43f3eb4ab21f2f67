/*
 * Drives the app under Robolectric as the seed Facebook account in Barcelona and checks the
 * highlight features against the local backend: map markers, the rated list with distances, the
 * category filter, title search, details, contact intents, rating and sharing. Each test calls
 * start() first. start() sets the main field, which openList, openDetails and text all read, so
 * those helpers work only after it. Where the UI loads asynchronously, the tests wait by polling
 * with AppFlow.idleUntil. get() reads server state over HTTP to confirm what the app sent.
 * tearDown clears the signed-in Twitter account that the share test sets, so it does not carry
 * into later tests.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs H1-H8: the city's highlights on the map and in the list, filter, search, details, contact, rating, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighlightsJobsTest {

    private Backend backend;
    private Activity main;

    @Before
    public void setUp() {
        // Fetched before every test, ahead of any AppFlow start and any HTTP call made through
        // get().
        backend = AppFlow.backend();
    }

    @After
    public void tearDown() {
        // Account id 0 with a null name undoes the setSignedInAccount(2002, ...) call in the share
        // test.
        TwitterAuthClient.setSignedInAccount(0, null);
    }

    /** Ben (the seed Facebook account) in Barcelona, on the map. */
    private void start() {
        // The login must come first, because pickCity works on the activity it returns.
        main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
    }

    @Test
    public void mapShowsAMarkerAtEveryHighlightOfTheCity() {
        start();
        // Right after a city is picked the content is the map fragment, so this cast holds only
        // while start() lands on the map.
        FindMyHighlightsFragment map = (FindMyHighlightsFragment) AppFlow.content(main);
        GoogleMap googleMap = map.mMap;
        Set<String> expected = new HashSet<>();
        // Expected positions come from the content provider for city id 1. They are collected in a
        // set of location strings, so equal spots collapse; the count of 8 therefore also shows
        // that every highlight has its own spot.
        for (HItem h : HItem.getAll(main, HItem.getContentUriByCityId(main, 1), HItem.getQualifiedColumnsForList(true))) {
            expected.add(h.getLocation().toString());
        }
        assertEquals(8, expected.size());
        // a redraw that comes before the posted markers of the one before draws them twice, on the same spots
        AppFlow.idleUntil(15000, () -> positions(googleMap).equals(expected));
        AppFlow.screenshot(main, "H1-map");
        // The idleUntil result above is not asserted, so a timeout shows up here as a mismatch
        // between the two sets.
        assertEquals(expected, positions(googleMap));
    }

    /**
     * Marker positions are collected into a set of LatLng strings, so markers drawn twice on the
     * same spots still compare equal to the expected set.
     */
    private static Set<String> positions(GoogleMap googleMap) {
        Set<String> shown = new HashSet<>();
        for (Marker m : googleMap.getMarkers()) {
            shown.add(m.getPosition().toString());
        }
        return shown;
    }

    @Test
    public void listShowsTheHighlightsBestRatedFirstWithTheirDistance() {
        // the user stands on Placa de Catalunya
        Context app = RuntimeEnvironment.getApplication();
        // The permission, the enabled GPS provider and the simulated fix are all set before
        // start(), so a location exists when the app opens and the list can measure distances from
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.3870);
        here.setLongitude(2.1700);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        start();

        ListView list = openList();
        AppFlow.idle(1000);
        AppFlow.screenshot(main, "H2-list");
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list must hold all 8 highlights. Each adjacent pair (i-1, i) for i from 1 to 7 must
        // have a non-increasing rate, with Sagrada Familia on top.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Sagrada Familia", ((HItem) list.getItemAtPosition(0)).getTitle());
        for (int i = 1; i < 8; i++) {
            assertTrue(((HItem) list.getItemAtPosition(i - 1)).getRate() >= ((HItem) list.getItemAtPosition(i)).getRate());
        }
        // Passing a null convertView inflates a fresh row for position 0, so its distance text can
        // be read even if the row is not laid out.
        View first = list.getAdapter().getView(0, null, list);
        String distance = ((TextView) first.findViewById(R.id.textView_list_distance)).getText().toString();
        // Either decimal separator is accepted so the check does not depend on locale; for example
        // "Distance: 1.84 km" matches.
        assertTrue(distance, distance.matches(".*: 1[.,]8\\d km"));
    }

    @Test
    public void filterWithoutACategoryHidesItsHighlights() {
        start();
        ListView list = openList();
        ToursJobsTest.tap(main.findViewById(R.id.text_actionbar_one_item_title)); // the bar's title opens the filters
        AppFlow.idle(1000);
        ExpandableListView categories = main.findViewById(R.id.expandableListView_list);
        ExpandableListAdapter adapter = categories.getExpandableListAdapter();
        int nature = -1; // category 3 (seed "Nature"): Park Guell, Barceloneta Beach
        // The loop keeps the last group whose category id is 3. nature stays -1 when there is
        // none, which the assertion below reports.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Object group = adapter.getGroup(i);
            if (group instanceof HCategory && ((HCategory) group).getCategoryId() == 3) {
                nature = i;
            }
        }
        assertTrue("no category 3 in the filter", nature >= 0);
        AppFlow.screenshot(main, "H3-filter");
        // the names read on the panel: "Select all" and a subcategory stand out from its colour
        int panel = ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.linearLayout_filter_main).getBackground()).getColor();
        assertNotEquals(panel, ((TextView) adapter.getGroupView(0, false, null, categories)
                .findViewById(R.id.textView_filter_dropdown_item)).getCurrentTextColor());
        // Finds the first group that has at least one subcategory, so that a child row's text
        // colour can be checked too.
        int withSubcategories = 0;
        while (adapter.getChildrenCount(withSubcategories) == 0) {
            withSubcategories++;
        }
        assertNotEquals(panel, ((TextView) adapter.getChildView(withSubcategories, 0, false, null, categories)
                .findViewById(R.id.textView_filter_dropdown_subitem)).getCurrentTextColor());
        // Clicks the name of category 3's row and applies the filter. The 8 highlights less its 2
        // leave the 6 waited for below.
        adapter.getGroupView(nature, false, null, categories).findViewById(R.id.textView_filter_dropdown_item).performClick();
        AppFlow.click(main, R.id.button_apply);

        assertTrue(AppFlow.idleUntil(5000, () -> list.getAdapter().getCount() == 6));
        for (int i = 0; i < 6; i++) {
            assertTrue(((HItem) list.getItemAtPosition(i)).getCategoryRefId() != 3);
        }
    }

    @Test
    public void searchFindsHighlightsByTitleAndOpensTheDetails() {
        start();
        ((TextView) main.findViewById(R.id.editText_search)).setText("Bar");
        AppFlow.idle(500);
        // The search results include section headers, so the loop below keeps only the HItem
        // entries and records Barceloneta Beach's position among all rows.
        ListView results = main.findViewById(R.id.pinnedHeaderListView_search);
        AppFlow.screenshot(main, "H4-search");
        List<String> titles = new ArrayList<>();
        int beach = -1;
        for (int i = 0; i < results.getCount(); i++) {
            Object item = results.getItemAtPosition(i);
            if (item instanceof HItem) {
                titles.add(((HItem) item).getTitle());
                if ("Barceloneta Beach".equals(((HItem) item).getTitle())) {
                    beach = i;
                }
            }
        }
        // Compared as sets, so order does not matter. Only titles containing "Bar" count, not
        // addresses that mention Barcelona.
        assertEquals(new HashSet<>(Arrays.asList("Bar Pinotxo", "Barceloneta Beach")), new HashSet<>(titles));

        // The position passed is the row index, headers included, that the loop recorded.
        results.performItemClick(null, beach, 0);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightDetailsFragment));
        AppFlow.idle(500);
        assertEquals("Passeig Maritim 1, Barcelona", text(R.id.TypefaceButton_addressButton));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp") // a screen as wide as the served images, so Ion shows them whole
    public void detailsShowTheHighlight() {
        start();
        openDetails("Sagrada Familia");
        AppFlow.screenshot(main, "H5-details");
        assertEquals("Carrer de Mallorca 401, Barcelona", text(R.id.TypefaceButton_addressButton));
        assertTrue(text(R.id.TypefaceTextView_description).startsWith("Gaudi's unfinished basilica"));
        // Accepts "4.8/5 (120)" or "4,8/5 (120)", depending on the locale's decimal separator.
        assertTrue(text(R.id.TypefaceButton_rating), text(R.id.TypefaceButton_rating).matches("4[.,]8/5 \\(120\\)"));
        assertEquals("Sights, Architecture", text(R.id.TypefaceTextView_categoryValue)); // seed category 1, subcategory 11
        assertEquals("Line L2, L5, Station Sagrada Familia", text(R.id.textView_transportation));
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewPager_highlight_details).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.circlePageIndicator_highlight_details).getVisibility());
        ImageView photo = main.findViewById(R.id.viewPager_highlight_details).findViewWithTag(0); // its first page
        // Photos are downloaded, so the test waits up to 20 s for a bitmap to appear in the first
        // page.
        assertTrue(AppFlow.idleUntil(20000, () -> AppFlow.shownBitmap(photo) != null));
        // bcn-sagrada_1.png is served at 480x320
        assertEquals("480x320", AppFlow.shownBitmap(photo).getWidth() + "x" + AppFlow.shownBitmap(photo).getHeight());

        photo.performClick(); // the photo viewer
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof PhotoViewerFragment));
        ImageView viewed = main.findViewById(R.id.image_details_image);
        assertTrue(AppFlow.idleUntil(20000, () -> AppFlow.shownBitmap(viewed) != null));
        assertEquals("480x320", AppFlow.shownBitmap(viewed).getWidth() + "x" + AppFlow.shownBitmap(viewed).getHeight());
    }

    @Test
    public void contactRowsCallMailAndOpenTheWebsite() {
        start();
        openDetails("Sagrada Familia");
        // Clearing the queue means each getNextStartedActivity below returns the activity started
        // by the click just before it.
        shadowOf(main).clearNextStartedActivities();

        AppFlow.click(main, R.id.LinearLayout_telephone);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34 932 080 414", call.getData().toString());

        AppFlow.click(main, R.id.LinearLayout_email);
        // The mail intent arrives wrapped, so it is read from the outer intent's EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@bcn-sagrada.example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body must carry the share link for highlight 101.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Backend.BASE + "/api/highlightShareUrl/101"));

        AppFlow.click(main, R.id.LinearLayout_web);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/sagrada", web.getData().toString());
    }

    @Test
    public void ratingIsStoredOnTheServer() throws Exception {
        start();
        openDetails("Park Guell");
        // OK without a pick sends no rating
        AppFlow.click(main, R.id.TypefaceButton_rating);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle(1000);
        // Choice index 3 gives rate 4 below, so rate 1 would be the first choice's value; its
        // absence shows the empty pick sent nothing.
        assertFalse(get("highlightVarsUrl?cityId=1").contains("highlightId=\"bcn-guell\" isFav=\"0\" rate=\"1\""));

        AppFlow.click(main, R.id.TypefaceButton_rating);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // clickOnItem(3) picks the fourth choice, which the server must then record as rate 4.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Polls the server for up to 10 s, because the rating is sent asynchronously.
        assertTrue(AppFlow.idleUntil(10000, () -> get("highlightVarsUrl?cityId=1").contains("highlightId=\"bcn-guell\" isFav=\"0\" rate=\"4\"")));
        AppFlow.idle(500);
        // The rating must also reach the local store, which is read back through the content
        // provider.
        HItem stored = HItem.get(main, HItem.getContentUriForHighlightId(main, "bcn-guell"), HItem.getQualifiedColumnsForList(false));
        assertEquals(4f, stored.getHighlightInfo().getRate(), 0f);
    }

    @Test
    public void shareOffersTwitterAndMailWithTheHighlightsLink() {
        start();
        // The account is signed in before the details open, so the share flow finds it.
        TwitterAuthClient.setSignedInAccount(2002, "cleo");
        HighlightDetailsFragment details = openDetails("Sagrada Familia");
        String link = Backend.BASE + "/api/highlightShareUrl/101";
        shadowOf(main).clearNextStartedActivities();

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The share dialog offers three choices; index 1 opens the tweet composer and index 2
        // opens mail.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        AppFlow.idle(300);
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), tweet.getComponent().getClassName());
        String text = tweet.getStringExtra(ComposerActivity.EXTRA_TEXT);
        // The tweet text must start with the title and end with " - " followed by the share link.
        assertTrue(text, text.startsWith("Sagrada Familia") && text.endsWith(" - " + link));

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        AppFlow.idle(300);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sagrada Familia", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        // The mail must carry an attachment list in EXTRA_STREAM.
        assertNotNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Switches from map to list through the menu, then waits for the list fragment and for its
     * adapter to have rows. The extra 300 ms idle lets the rows lay out.
     */
    private ListView openList() {
        shadowOf(main).clickMenuItem(R.id.action_list_map);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightListFragment));
        ListView list = main.findViewById(R.id.highlights_list);
        assertTrue(AppFlow.idleUntil(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        AppFlow.idle(300);
        return list;
    }

    /**
     * Searches the list rows by exact title, taps the match and returns the details fragment. It
     * throws AssertionError when no row has that title.
     */
    private HighlightDetailsFragment openDetails(String title) {
        ListView list = openList();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((HItem) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, 0);
                assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightDetailsFragment));
                AppFlow.idle(500);
                return (HighlightDetailsFragment) AppFlow.content(main);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** What the next download of the settings key brings Ben. */
    private static String get(String keyAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + keyAndQuery).openConnection();
            c.setRequestProperty("X-sessionId", "ben-session");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

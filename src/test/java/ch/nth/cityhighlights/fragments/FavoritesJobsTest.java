/*
 * Drives the favourites screens for the seed Facebook user in Barcelona against the local backend.
 * It covers highlight groups (personal ones and the city managers' paid group), favourite coupons
 * and places, and sending a group's highlights to a tour. Most tests seed the server first with
 * post or personalGroup, then call favorites(), which waits until the city managers' group is
 * listed, and act through taps and menu items. Saves happen in the background, so server checks go
 * through answer or serverHas inside AppFlow.idleUntil, and group() reads the app's local copy.
 * Test purchases are cleared before and after each test so a bought group cannot carry over.
 */
package ch.nth.cityhighlights.fragments;

import static ch.nth.cityhighlights.fragments.CouponJobsTest.get;
import static ch.nth.cityhighlights.fragments.CouponJobsTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import com.android.billingclient.api.BillingClient;
import com.mobeta.android.dslv.DragSortListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs F1-F9 (favourites) and R3 from a group, as ben (seed Facebook account) in Barcelona with its city managers' group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesJobsTest {

    /**
     * The city managers' group name exactly as listed; row lookups compare against it.
     */
    private static final String CM_GROUP = "Markets and tapas";
    /**
     * Purchase token of that group. Passing it to setTestPurchases makes the store report the
     * group as bought.
     */
    private static final String CM_TOKEN = "group.bcn.markets";

    @Before
    public void setUp() {
        AppFlow.backend();
        // Called with no tokens, so every test starts with the city managers' group unbought.
        BillingClient.setTestPurchases();
    }

    @After
    public void noPurchases() {
        // Cleared again afterwards, so a token set by f4 or f7 is not seen by later tests.
        BillingClient.setTestPurchases();
    }

    @Test
    public void f1ShowsGroupsWithPricesFavouriteCouponsAndPlaces() throws Exception {
        // Marks coupon 3 as favourite and stores one place on the server before the app starts, so
        // the first download already includes both.
        post("couponUpdate", "ben-session", "couponId=3&favorite=1");
        post("userLocationsUpdateUrl", "ben-session", "userLocationId=loc-1&title=Hotel+Arts&address=Marina+19&lat=41.386&lon=2.196&cityId=1");
        Activity main = favorites();
        AppFlow.screenshot(main, "f1-favorites");
        // rowView builds the row from the adapter, so the group is found even if it is not laid
        // out.
        View cmRow = rowView(list(main), CM_GROUP);
        assertNotNull(cmRow);

        // The coupon and place tabs share one DragSortListView, so dslv returns whichever list the
        // tab is showing.
        AppFlow.click(main, R.id.controlButton_FavCoupons);
        assertTrue(AppFlow.idleUntil(5000, () -> dslv(main).getAdapter() != null && dslv(main).getAdapter().getCount() == 1));
        assertEquals(3, ((ch.nth.cityhighlights.models.coupon.Coupon) dslv(main).getAdapter().getItem(0)).getCouponId());

        AppFlow.click(main, R.id.controlButton_FavLocations);
        // The places check also tests the item type, because the coupon adapter with one item can
        // still be in place right after the tab switch.
        assertTrue(AppFlow.idleUntil(20000, () -> dslv(main).getAdapter() != null && dslv(main).getAdapter().getCount() == 1
                && dslv(main).getAdapter().getItem(0) instanceof ch.nth.cityhighlights.models.locations.FavoriteLocation));
        assertEquals("Hotel Arts", ((ch.nth.cityhighlights.models.locations.FavoriteLocation) dslv(main).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void f2CreatesAndDeletesAPersonalGroup() throws Exception {
        Activity main = favorites();
        // The field for a new group name lives inside one of the list's rows, so rows are built
        // until one contains it.
        EditText name = (EditText) findInRows(list(main), R.id.editText_add_group_favorites_list);
        name.setText("Rooftops");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppFlow.idleUntil(10000, () -> serverHas("favoritesGroups/get?cityId=1", "<name>Rooftops</name>")));
        assertTrue(AppFlow.idleUntil(5000, () -> row(list(main), "Rooftops") >= 0));

        // Edit mode shows the remove icons. Clicking the icon in a freshly built row deletes the
        // group on the server and removes its row.
        shadowOf(main).clickMenuItem(R.id.action_favorite_edit);
        AppFlow.idle(500);
        rowView(list(main), "Rooftops").findViewById(R.id.click_remove).performClick();
        assertTrue(AppFlow.idleUntil(10000, () -> !serverHas("favoritesGroups/get?cityId=1", "Rooftops")));
        assertEquals(-1, row(list(main), "Rooftops"));
    }

    @Test
    public void f3AddsAHighlightToAGroupFromItsDetails() throws Exception {
        // Group g-day starts with one highlight; entries are number:highlightId pairs separated by
        // commas.
        personalGroup("g-day", "Day one", "101:bcn-sagrada");
        Activity main = favorites();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Opens the bcn-guell highlight's details directly, without going through the highlight
        // list.
        AppFlow.open(main, HighlightDetailsFragment.newInstance(HItem.getContentUriForHighlightId(context, "bcn-guell")));
        AppFlow.click(main, R.id.TypefaceButton_addToFavourites);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof AddGroupFavoritesFragment));
        ListView groups = main.findViewById(R.id.listView_my_tours_list);
        assertTrue(AppFlow.idleUntil(5000, () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1));
        AppFlow.screenshot(main, "f3-add-to-group");
        // g-day is the only group offered. Picking it and saving adds bcn-guell, so the server
        // lists it and the local store holds two highlights.
        groups.performItemClick(null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        assertTrue(AppFlow.idleUntil(10000, () -> serverHas("favoritesGroups/get?cityId=1", ">bcn-guell</favoritesHighlightID>")));
        assertEquals(2, group("g-day").getHighlights().size());
    }

    @Test
    public void f4CopiesABoughtCityManagerGroupIntoMyGroups() throws Exception {
        personalGroup("g-parks", "Parks", "102:bcn-guell");
        BillingClient.setTestPurchases(CM_TOKEN);
        Activity main = favorites();
        // added to "Parks", whose highlight the group's replace once the overwrite is confirmed
        openGroup(main, CM_GROUP);
        AppFlow.click(main, R.id.LinearLayout_addToPersonal);
        // Item 1 of the add-to-personal dialog adds to an existing group; item 0, used later,
        // copies the group as a new one.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof AddGroupFavoritesFragment));
        ListView groups = main.findViewById(R.id.listView_my_tours_list);
        assertTrue(AppFlow.idleUntil(5000, () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1));
        groups.performItemClick(null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // overwrite
        // Takes the text after g-parks's id up to the first closing highlights tag, so only that
        // group's highlights are searched.
        java.util.function.Supplier<String> parks = () -> answer("favoritesGroups/get?cityId=1").split("<id>g-parks</id>")[1].split("</highlights>")[0];
        assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof GroupFavoritesFragment)); // the group's details
        assertTrue(parks.get(), parks.get().contains(">bcn-boqueria</favoritesHighlightID>"));
        assertFalse(parks.get(), parks.get().contains("bcn-guell"));
        // The local copy of g-parks now holds 5 highlights, the same number the unlocked city
        // managers' group lists in f7.
        assertEquals(5, group("g-parks").getHighlights().size());

        // copied as a new group of mine
        AppFlow.click(main, R.id.button_favorites);
        assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof FavoritesFragment && row(list(main), CM_GROUP) >= 0));
        GroupFavoritesFragment cm = openGroup(main, CM_GROUP);
        // The group is still bought in this test, so the add-to-personal bar stays visible when it
        // is reopened.
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_addToPersonal).getVisibility());
        AppFlow.click(main, R.id.LinearLayout_addToPersonal);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // A different GroupFavoritesFragment instance on screen means the copy was created and
        // opened.
        assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof GroupFavoritesFragment && AppFlow.content(main) != cm));
        String xml = get("favoritesGroups/get?cityId=1", "ben-session");
        // The copy keeps the group's name, but its type becomes PERSONAL.
        assertTrue(xml, xml.contains("<name>Markets and tapas</name><type>PERSONAL</type>"));
        assertTrue(xml.contains(">bcn-barceloneta</favoritesHighlightID>"));
    }

    @Test
    public void f5OpensAPersonalGroupAsListAndMapAndItsHighlights() throws Exception {
        personalGroup("g-day", "Day one", "101:bcn-sagrada,102:bcn-guell");
        Activity main = favorites();
        openGroup(main, "Day one");
        ListView rows = main.findViewById(R.id.TouchListView_highlight_list);
        assertEquals(2, rows.getAdapter().getCount());
        AppFlow.screenshot(main, "f5-group");

        GroupFavoritesFragment fragment = (GroupFavoritesFragment) AppFlow.content(main);
        // The same menu item toggles between list and map. The map has one marker per highlight,
        // and the second click returns to the list so the row click below reaches it.
        shadowOf(main).clickMenuItem(R.id.action_list_map);
        AppFlow.idle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.group_favorites_container_map).getVisibility());
        assertEquals(2, fragment.mMap.getMarkers().size());
        shadowOf(main).clickMenuItem(R.id.action_list_map);
        AppFlow.idle(500);

        ListView list = main.findViewById(R.id.TouchListView_highlight_list);
        // Position 1 is the group's second highlight; a click on it must open its details.
        list.performItemClick(null, 1, 0);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof HighlightDetailsFragment));
    }

    @Test
    public void f6RemovesAHighlightFromAPersonalGroup() throws Exception {
        personalGroup("g-day", "Day one", "101:bcn-sagrada,102:bcn-guell,103:bcn-boqueria");
        Activity main = favorites();
        openGroup(main, "Day one");
        // The group screen's edit mode uses action_edit, while the favourites list uses
        // action_favorite_edit.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        AppFlow.idle(300);
        ListView list = main.findViewById(R.id.TouchListView_highlight_list);
        // Remembers which highlight is in row 0 before removing it, since the screen order decides
        // which one goes.
        String removed = ((HItem) list.getAdapter().getItem(0)).getHighlightId();
        list.getAdapter().getView(0, null, list).findViewById(R.id.click_remove).performClick();
        // only the personal group's part of the answer: the city managers' group holds some of these too
        java.util.function.Supplier<String> day = () -> answer("favoritesGroups/get?cityId=1").split("<id>g-day</id>")[1];
        assertTrue(AppFlow.idleUntil(10000, () -> !day.get().contains(">" + removed + "</favoritesHighlightID>")));
        // Three highlights minus one leaves two tags. split returns one piece more than the number
        // of tags, as long as text follows the last one, hence the minus one.
        assertEquals(2, day.get().split("</favoritesHighlightID>").length - 1);
        assertEquals(2, group("g-day").getHighlights().size());
    }

    /** R3 from a group: its highlights replace the stops of a tour that has some, once the overwrite is confirmed. */
    @Test
    public void r3GroupsHighlightsReplaceTheStopsOfAPickedTour() throws Exception {
        // Seeds tour t-gaudi with bcn-guell as its only stop. After the overwrite, bcn-guell must
        // be gone and both of g-day's highlights must be present.
        post("toursUpdate", "ben-session", "id=t-gaudi&name=Gaudi&cityID=1&order=1&start_lat=0&start_lon=0&end_lat=0&end_lon=0"
                + "&highlights=102:bcn-guell");
        personalGroup("g-day", "Day one", "101:bcn-sagrada,103:bcn-boqueria");
        Activity main = favorites();
        openGroup(main, "Day one");
        AppFlow.click(main, R.id.LinearLayout_addToTours);
        // Item 1 of the add-to-tours dialog leads to the list of existing tours; the wait requires
        // exactly the seeded tour.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof MyToursList && tours(main).getAdapter() != null
                && tours(main).getAdapter().getCount() == 1));
        tours(main).performItemClick(tours(main).getChildAt(0), 0, 0);
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // overwrite
        // The appearance of bcn-sagrada shows the write has landed; the checks below then confirm
        // the stops were fully replaced.
        assertTrue(AppFlow.idleUntil(10000, () -> serverHas("toursGet?cityId=1", ">bcn-sagrada</tourHighlightID>")));
        String tour = get("toursGet?cityId=1", "ben-session");
        assertTrue(tour, tour.contains(">bcn-boqueria</tourHighlightID>"));
        assertFalse(tour, tour.contains("bcn-guell"));
    }

    @Test
    public void f7CityManagerGroupStaysLockedUntilItIsBought() throws Exception {
        Activity main = favorites();
        openGroup(main, CM_GROUP);
        ListView list = main.findViewById(R.id.TouchListView_highlight_list);
        // Locked means the buy bar is shown, add-to-personal is hidden, a more-highlights hint is
        // visible, and only 3 highlights are listed.
        assertLocked(main, list);
        AppFlow.screenshot(main, "f7-locked-group");

        // Buying without a purchase (the store answers "cancelled") changes nothing.
        AppFlow.click(main, R.id.LinearLayout_buy);
        // With no test purchase set, the store answers cancelled. The screen must stay locked and
        // no token may reach the server.
        AppFlow.idle(1500);
        assertLocked(main, list);
        // While locked, clicking a listed highlight leaves the group screen in place instead of
        // opening details.
        list.performItemClick(null, 0, 0);
        AppFlow.idle(300);
        assertTrue(AppFlow.content(main) instanceof GroupFavoritesFragment);
        assertFalse(get("favoritesGroups/store", "ben-session").contains(CM_TOKEN));

        // The store now holds the test's purchase; back on the screen the group opens and the server learns it.
        BillingClient.setTestPurchases(CM_TOKEN);
        // Pausing and resuming the activity through Instrumentation stands for coming back to the
        // screen, which makes the app read the purchases again.
        android.app.Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertTrue(AppFlow.idleUntil(10000, () -> main.findViewById(R.id.LinearLayout_addToPersonal).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_buy).getVisibility());
        // Once unlocked, the list shows all 5 highlights instead of the preview's 3.
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(AppFlow.idleUntil(5000, () -> serverHas("favoritesGroups/store", "<token>" + CM_TOKEN + "</token>")));
    }

    @Test
    public void f8SwipedAwayFavouriteCouponIsUnmarkedOnTheServer() throws Exception {
        post("couponUpdate", "ben-session", "couponId=3&favorite=1");
        Activity main = favorites();
        AppFlow.click(main, R.id.controlButton_FavCoupons);
        assertTrue(AppFlow.idleUntil(5000, () -> dslv(main).getAdapter() != null && dslv(main).getAdapter().getCount() == 1));
        // removeItem does what a swipe-away does. The server's coupon vars must then show isFav 0
        // for coupon 3, and the list empties.
        dslv(main).removeItem(0);
        assertTrue(AppFlow.idleUntil(10000, () -> serverHas("couponVarsUrl?cityId=1", "couponId=\"3\" isFav=\"0\"")));
        assertTrue(AppFlow.idleUntil(5000, () -> dslv(main).getAdapter().getCount() == 0));
    }

    @Test
    public void f9AddsAPlaceByItsAddressRenamesAndDeletesIt() throws Exception {
        Activity main = favorites();
        AppFlow.click(main, R.id.controlButton_FavLocations);
        AppFlow.click(main, R.id.button_add_favorite_location);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof NewFavoriteLocationFragment));
        AppFlow.idle(500);
        NewFavoriteLocationFragment form = (NewFavoriteLocationFragment) AppFlow.content(main);
        AppFlow.screenshot(main, "f9-new-location");
        shadowOf(main).clickMenuItem(R.id.menu_item_edit); // no title
        // Without a title the save is refused and the same form stays on screen.
        assertSame(form, AppFlow.content(main));

        ((EditText) main.findViewById(R.id.editText_pick_location)).setText("Carrer de Montcada 15");
        AppFlow.click(main, R.id.imageButton_submit_location);
        // the platform geocoder has no provider here: the web geocoder (the backend) places it
        assertTrue(AppFlow.idleUntil(10000, () -> form.mMap.getMarkers().size() == 1
                && form.mMap.getMarkers().get(0).getPosition().latitude == 41.3852));
        ((EditText) main.findViewById(R.id.editText_title)).setText("Our hotel");
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        assertTrue(AppFlow.idleUntil(10000, () -> serverHas("userLocationsGetUrl?cityId=1", "<title>Our hotel</title>")));
        // The stored coordinates are those the backend geocoder returned for the typed address.
        assertTrue(serverHas("userLocationsGetUrl?cityId=1", "<lat>41.3852</lat><lon>2.1809</lon>"));
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof FavoritesFragment
                && dslv(main).getAdapter() != null && dslv(main).getAdapter().getCount() == 1));

        // Clicking the saved place reopens the same form. Saving with a new title updates that
        // place rather than adding one, as the count stays at 1.
        dslv(main).performItemClick(null, 0, 0);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof NewFavoriteLocationFragment));
        AppFlow.idle(500);
        ((EditText) main.findViewById(R.id.editText_title)).setText("Hotel Picasso");
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        assertTrue(AppFlow.idleUntil(10000, () -> serverHas("userLocationsGetUrl?cityId=1", "<title>Hotel Picasso</title>")));
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof FavoritesFragment
                && dslv(main).getAdapter() != null && dslv(main).getAdapter().getCount() == 1));

        shadowOf(main).clickMenuItem(R.id.action_favorite_edit);
        AppFlow.idle(500);
        DragSortListView places = dslv(main);
        // A freshly built row reaches the remove icon. Deleting the only place leaves no
        // userLocation element on the server.
        places.getAdapter().getView(0, null, places).findViewById(R.id.click_remove).performClick();
        assertTrue(AppFlow.idleUntil(10000, () -> !serverHas("userLocationsGetUrl?cityId=1", "<userLocation>")));
    }

    // ---------------------------------------------------------------- helpers

    /** Ben in Barcelona, Favourites opened from the menu, the city managers' group listed. */
    private static Activity favorites() {
        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
        AppFlow.click(main, R.id.button_favorites);
        // Waits up to 20 seconds for both the fragment and the city managers' group row, which
        // appears only after the groups arrive. On timeout it fails naming the fragment actually
        // shown.
        if (!AppFlow.idleUntil(20000, () -> AppFlow.content(main) instanceof FavoritesFragment && row(list(main), CM_GROUP) >= 0)) {
            throw new AssertionError("favourites not shown: " + AppFlow.content(main));
        }
        AppFlow.idle(500);
        return main;
    }

    private static GroupFavoritesFragment openGroup(Activity main, String name) {
        ListView list = list(main);
        int position = row(list, name);
        list.performItemClick(null, position, 0);
        if (!AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof GroupFavoritesFragment)) {
            throw new AssertionError("group not opened: " + AppFlow.content(main));
        }
        // The extra idle lets the group's highlights load before callers count rows.
        AppFlow.idle(1000);
        return (GroupFavoritesFragment) AppFlow.content(main);
    }

    private static void assertLocked(Activity main, ListView list) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_buy).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_addToPersonal).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_more_highlights).getVisibility());
        // A locked group shows a preview of 3 highlights; after the purchase f7 expects 5.
        assertEquals(3, list.getAdapter().getCount());
    }

    private static ListView list(Activity main) {
        return main.findViewById(R.id.listView_highlight_favorites);
    }

    private static ListView tours(Activity main) {
        return main.findViewById(R.id.listView_my_tours_list);
    }

    private static DragSortListView dslv(Activity main) {
        return main.findViewById(R.id.listView_coupon_favorites);
    }

    /** Position of the group (by name) in the highlights tab, or -1. */
    private static int row(ListView list, String name) {
        // A missing list or adapter gives -1, so this can be polled before the screen exists. Rows
        // that are not groups, such as the add-group row, are skipped.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof HFavoritesGroup && name.equals(((HFavoritesGroup) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(ListView list, String name) {
        int position = row(list, name);
        assertTrue("no row " + name, position >= 0);
        // Builds a fresh row view instead of using a laid-out child, so rows scrolled off screen
        // can be reached too.
        return list.getAdapter().getView(position, null, list);
    }

    private static View findInRows(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh, and the first one containing the id wins.
            View found = list.getAdapter().getView(i, null, list).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no row with view " + id);
    }

    private static void personalGroup(String id, String name, String highlights) throws Exception {
        // Posts a PERSONAL group for city 1 with the seed user's session. Spaces in the name
        // become plus signs for the form body, while highlights is sent exactly as given.
        post("favoritesGroups/update", "ben-session", "id=" + id + "&name=" + name.replace(' ', '+')
                + "&type=PERSONAL&cityId=1&highlights=" + highlights);
    }

    private static HFavoritesGroup group(String id) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Reads the group from the app's local store through its details URI, not from the server,
        // to check what the app synced.
        return HFavoritesGroup.get(context, HFavoritesGroup.getDetailsContentUri(context, id), HFavoritesGroup.getQualifiedColumnsForDetails());
    }

    private static boolean serverHas(String path, String text) {
        return answer(path).contains(text);
    }

    /** What the backend answers ben's download of the path. */
    private static String answer(String path) {
        // Checked exceptions become AssertionError, so the call can be used inside idleUntil
        // lambdas.
        try {
            return get(path, "ben-session");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

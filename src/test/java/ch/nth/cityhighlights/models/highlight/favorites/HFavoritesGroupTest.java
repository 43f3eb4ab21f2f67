/*
 * Round-trips favorites groups through the app's content provider under Robolectric. The group
 * helper builds unsaved groups with highlight links. The test writes each group row and then its
 * links, and reads them back through city-filtered queries. It checks that a query by city and
 * type picks exactly one group, and that the last-modified date, token and purchase flag survive
 * storage. It also checks that deleting a group through its details URI removes that group's
 * highlight links and leaves the links of other groups in place.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HFavoritesGroupTest {

    /**
     * Builds a group named "Group " + id. Each highlight id becomes a link whose first argument is
     * the id with "1" prefixed and whose text is the id itself, so "h2" gives ("1h2", "h2").
     */
    private static HFavoritesGroup group(String id, String type, int cityId, String... highlightIds) {
        HFavoritesGroup group = new HFavoritesGroup();
        group.setId(id);
        group.setName("Group " + id);
        group.setType(type);
        group.setCityId(cityId);
        for (String highlightId : highlightIds) {
            group.getHighlights().add(new FavoritesHighlightID("1" + highlightId, highlightId));
        }
        return group;
    }

    @Test
    public void storedGroupsComeBackByCityAndTypeWithTheirHighlights() {
        Context context = RuntimeEnvironment.getApplication();
        HFavoritesGroup personal = group("g1", "PERSONAL", 7, "h1", "h2");
        personal.setLastModified(new Date(1580472300000L));
        HFavoritesGroup collection = group("g2", "COLLECTION", 7, "h3");
        collection.setToken("fav.g2");
        collection.setPurchased(true);
        HFavoritesGroup otherCity = group("g3", "PERSONAL", 8, "h4");

        // The group row goes in first, then bulkInsertFavoritesHighlight adds that group's links.
        // The third group sits in city 8, so the city 7 queries must leave it out.
        for (HFavoritesGroup g : Arrays.asList(personal, collection, otherCity)) {
            context.getContentResolver().insert(HFavoritesGroup.getContentUri(context), g.getContentValues(context));
            FavoritesHighlightID.bulkInsertFavoritesHighlight(context, g);
        }

        // Of the two city 7 groups, g2 is a COLLECTION, so only g1 may come back as personal.
        // Finding "h2" at index 1 shows the links keep their insertion order.
        List<HFavoritesGroup> personalGroups = HFavoritesGroup.getAllPersonal(context,
                HFavoritesGroup.getContentUriByCityId(context, 7), HFavoritesGroup.getQualifiedColumnsForList());
        assertEquals(1, personalGroups.size());
        HFavoritesGroup read = personalGroups.get(0);
        assertEquals("g1", read.getId());
        assertEquals(new Date(1580472300000L), read.getLastModified());
        assertEquals(2, read.getHighlights().size());
        assertEquals("h2", read.getHighlights().get(1).getText());

        // getAllCityManagers returns the COLLECTION group here, with the token and purchased flag
        // it was stored with.
        List<HFavoritesGroup> managers = HFavoritesGroup.getAllCityManagers(context,
                HFavoritesGroup.getContentUriByCityId(context, 7), HFavoritesGroup.getQualifiedColumnsForList());
        assertEquals(1, managers.size());
        assertTrue(managers.get(0).isPurchased());
        assertEquals("fav.g2", managers.get(0).getToken());

        // Deleting a group through its details URI fires the trigger that drops its highlight links.
        context.getContentResolver().delete(HFavoritesGroup.getDetailsContentUri(context, "g1"), null, null);
        assertEquals(0, FavoritesHighlightID.getAll(context,
                FavoritesHighlightID.getHighglightsWithFavoritesIDUri(context, "g1"),
                FavoritesHighlightID.PROJECTION_FAVORITES_HIGHLIGHTS).size());
        // g2's single link must survive the deletion of g1.
        assertEquals(1, HFavoritesGroup.get(context, HFavoritesGroup.getDetailsContentUri(context, "g2"),
                HFavoritesGroup.getQualifiedColumnsForDetails()).getHighlights().size());
    }
}

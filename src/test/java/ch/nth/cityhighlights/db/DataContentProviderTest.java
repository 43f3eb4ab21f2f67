/*
 * Exercises DataContentProvider through a ContentResolver. The first test parses three highlights
 * from XML, inserts them and their photos, and reads them back by city and by id. It then deletes
 * one and checks that its photos are gone. The second test stores a tour with two highlight links
 * and checks the read, the filter by city and the delete of its links. The last test checks that
 * an unknown path is refused.
 */
package ch.nth.cityhighlights.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourHighlightID;
import ch.nth.cityhighlights.models.tours.TourLocation;
import ch.nth.cityhighlights.util.DateFormatTransformer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

@RunWith(RobolectricTestRunner.class)
public class DataContentProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cityHighlightsAreStoredAndReadBackByCityWithTheirThumbnail() throws Exception {
        RegistryMatcher matcher = new RegistryMatcher();
        // Date fields in the XML are parsed through DateFormatTransformer; without this binding
        // the Persister has no transform for Date.
        matcher.bind(Date.class, new DateFormatTransformer());
        HItems items = new Persister(matcher).read(HItems.class, "<highlights>"
                + "<highlights id=\"11\"><highlightId>h1</highlightId><title_en>Lake</title_en><cityRefId>7</cityRefId>"
                + "<photos><photo><photoUrl>/img/a.png</photoUrl><photoThumbUrl>/img/a_t.png</photoThumbUrl></photo>"
                + "<photo><photoUrl>/img/b.png</photoUrl><photoThumbUrl>/img/b_t.png</photoThumbUrl></photo></photos></highlights>"
                + "<highlights id=\"12\"><highlightId>h2</highlightId><title_en>Old town</title_en><cityRefId>7</cityRefId></highlights>"
                + "<highlights id=\"13\"><highlightId>h3</highlightId><title_en>Elsewhere</title_en><cityRefId>8</cityRefId></highlights>"
                + "</highlights>");

        // Stored as HighlightsLoader stores new highlights: the values carry photo_thumb_url too.
        List<ContentValues> highlights = new ArrayList<>();
        List<ContentValues> photos = new ArrayList<>();
        for (HItem item : items.getData()) {
            // Leaving out _id lets the provider assign row ids.
            highlights.add(item.getContentValuesExcept(context, "_id"));
            for (HPhoto photo : item.getPhotos()) {
                // The parent highlight id is set before the values are built, which links each
                // photo row to its highlight.
                photo.setHighlightId(item.getHighlightId());
                photos.add(photo.getContentValuesExcept("_id"));
            }
        }
        ContentResolver resolver = context.getContentResolver();
        // bulkInsert returns the number of rows inserted, here all three, spread over cities 7 and
        // 8.
        assertEquals(3, resolver.bulkInsert(HItem.getContentUri(context), highlights.toArray(new ContentValues[0])));
        resolver.bulkInsert(HPhoto.getContentUri(context), photos.toArray(new ContentValues[0]));

        List<HItem> cityHighlights = HItem.getAll(context, HItem.getContentUriByCityId(context, 7),
                HItem.getQualifiedColumnsForList(true));
        // City 7 holds h1 and h2; h3 belongs to city 8 and is excluded, which gives 2.
        assertEquals(2, cityHighlights.size());
        // The query order is not asserted, so h1 is picked by its id.
        HItem lake = "h1".equals(cityHighlights.get(0).getHighlightId()) ? cityHighlights.get(0) : cityHighlights.get(1);
        assertEquals("Lake", lake.getTitle());
        // Both of h1's thumb URLs end in _t.png, so either one satisfies the check.
        assertTrue(lake.getPhotoThumbnail().endsWith("_t.png"));

        HItem one = HItem.get(context, HItem.getContentUriForHighlightId(context, "h1"), HItem.getQualifiedColumnsForList(true));
        // A read by highlight id brings back both photos of h1.
        assertEquals(2, one.getPhotos().size());

        // Deleting a highlight fires the trigger that removes its photos.
        resolver.delete(HItem.getContentUriForHighlightId(context, "h1"), null, null);
        // Querying h1's photos after the delete must return none.
        assertEquals(0, HPhoto.getAll(context, HPhoto.getPhotosWithHighlightIdUri(context, "h1"),
                HPhoto.PROJECTION_HIGHLIGHT_PHOTOS).size());
    }

    @Test
    public void tourWithHighlightsIsReadBackAndItsDeleteDropsTheHighlights() {
        Tour tour = new Tour();
        tour.setId("t1");
        tour.setName("Walk");
        tour.setCityId(7);
        // Coordinates are given as strings, so this also tests their conversion to a LatLng.
        tour.setStart(new TourLocation("47.37", "8.54"));
        tour.setEnd(new TourLocation("0", "0"));
        tour.getHighlights().add(new TourHighlightID("11", "h1"));
        tour.getHighlights().add(new TourHighlightID("12", "h2"));
        Tour.insertTour(context, tour);
        TourHighlightID.bulkInsertTourHighlight(context, tour);

        List<Tour> tours = Tour.getAllActive(context, Tour.getContentUriByCityId(context, 7), Tour.getQualifiedColumnsForDetails());
        assertEquals(1, tours.size());
        Tour read = tours.get(0);
        assertEquals("Walk", read.getName());
        assertEquals(2, read.getHighlights().size());
        // The start longitude comes back as a double from the stored text.
        assertEquals(8.54, read.getStart().getLatLng().longitude, 1e-9);
        // An end stored as "0","0" is read back as a null LatLng, so the read treats zero
        // coordinates as no location.
        assertEquals(null, read.getEnd().getLatLng());
        // The tour belongs to city 7, so the city 8 query must be empty.
        assertEquals(0, Tour.getAll(context, Tour.getContentUriByCityId(context, 8), Tour.getQualifiedColumnsForList()).size());

        // deleteTour must report true, and afterwards no highlight links remain for the tour.
        assertTrue(Tour.deleteTour(context, read));
        assertEquals(0, TourHighlightID.getAll(context, TourHighlightID.getHighglightsWithTourIDUri(context, "t1"),
                TourHighlightID.PROJECTION_TOUR_HIGHLIGHTS).size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        // The authority comes from DataContentProvider.getAuthority. The path "unknown" matches no
        // route, so the query must throw the expected IllegalArgumentException.
        context.getContentResolver().query(Uri.parse("content://" + DataContentProvider.getAuthority(context) + "/unknown"),
                null, null, null, null);
    }
}

/*
 * Parses XML shaped like the backend's answers into the download models with Simple XML's
 * Persister, as their loaders do, and checks the mapped values. Models with Date fields are read
 * through datePersister, which binds Date to DateFormatTransformer so strings such as 2020-01-31
 * 13:05:00 +0100 become dates; the others use a plain Persister. The favourites case reads
 * non-strictly, so an element the model lacks is skipped.
 */
package ch.nth.cityhighlights.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.nth.cityhighlights.models.coupon.activation.ActivationResponse;
import ch.nth.cityhighlights.models.country.Countries;
import ch.nth.cityhighlights.models.highlight.comments.HComments;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroups;
import ch.nth.cityhighlights.models.highlight.tips.HTips;
import ch.nth.cityhighlights.models.payment.sms.SMSRes;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.Tours;
import ch.nth.cityhighlights.util.DateFormatTransformer;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * The downloads parsed as their loaders parse them, from XML shaped as the backend serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadModelsXmlTest {

    private static Persister datePersister() {
        // A new RegistryMatcher per call; the Persister built on it converts every Date value with
        // DateFormatTransformer.
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, new DateFormatTransformer());
        return new Persister(matcher);
    }

    @Test
    public void countriesCarryTheirCities() throws Exception {
        String xml = "<countries><country><countryId>1</countryId><name_en>Switzerland</name_en><iso>CH</iso>"
                + "<cities><city><cityId>7</cityId><name_en>Zurich</name_en><country_id>1</country_id>"
                + "<userComment>Nice</userComment></city></cities></country>"
                + "<country><countryId>2</countryId><name_en>Austria</name_en></country></countries>";
        // The second country has only an id and a name, so the read must accept missing elements;
        // the city's extra userComment must also be accepted.
        Countries countries = new Persister().read(Countries.class, xml);
        assertEquals(2, countries.getData().size());
        assertEquals("CH", countries.getData().get(0).getIso());
        assertEquals(7, countries.getData().get(0).getCities().get(0).getCityId());
    }

    @Test
    public void commentsAndTipsGiveAPageAndTheTotal() throws Exception {
        HComments comments = datePersister().read(HComments.class, "<comments><count>12</count>"
                + "<HComment><commentId>c1</commentId><highlightRefId>h1</highlightRefId><commentBody>Great</commentBody>"
                + "<dateCreated>2020-01-31 13:05:00 +0100</dateCreated></HComment>"
                + "<HComment><commentId>c2</commentId><commentBody>Fine</commentBody></HComment></comments>");
        // count is the total the server reports (12), while data holds only the two comments of
        // this page.
        assertEquals(12, comments.getCount());
        assertEquals(2, comments.getData().size());
        assertEquals("Great", comments.getData().get(0).getCommentBody());

        // The tip's numberOfLikes of 4 must map to an int, and count 3 is again the total rather
        // than the page size.
        HTips tips = datePersister().read(HTips.class, "<tips><count>3</count>"
                + "<HTip><secretTipId>t1</secretTipId><secretTipBody>Go early</secretTipBody><numberOfLikes>4</numberOfLikes></HTip></tips>");
        assertEquals(3, tips.getCount());
        assertEquals("Go early", tips.getData().get(0).getSecretTipBody());
        assertEquals(4, tips.getData().get(0).getNumberOfLikes());
    }

    @Test
    public void favouritesGroupsCarryTokenDateAndHighlights() throws Exception {
        String xml = "<favorites><favorites><id>g1</id><name>Old town</name><type>COLLECTION</type>"
                + "<token>fav.oldtown</token><purchased>true</purchased><lastModified>2020-01-31 13:05:00 +0100</lastModified>"
                + "<cityId>7</cityId><highlights><favoritesHighlightID id=\"11\">h11</favoritesHighlightID>"
                + "<favoritesHighlightID id=\"12\">h12</favoritesHighlightID></highlights><unknown>x</unknown></favorites></favorites>";
        // The third argument false makes the read non-strict, so the unknown element is ignored
        // instead of failing the parse.
        HFavoritesGroups groups = datePersister().read(HFavoritesGroups.class, xml, false);
        HFavoritesGroup group = groups.getData().get(0);
        assertEquals("g1", group.getId());
        assertEquals("fav.oldtown", group.getToken());
        assertTrue(group.isPurchased());
        assertEquals(7, group.getCityId());
        // The expected date comes from the same transformer, so the check covers the binding, not
        // the time-zone arithmetic.
        assertEquals(new DateFormatTransformer().read("2020-01-31 13:05:00 +0100"), group.getLastModified());
        assertEquals(2, group.getHighlights().size());
        // Each favoritesHighlightID keeps the id from its attribute and the highlight from its
        // text.
        assertEquals("12", group.getHighlights().get(1).getId());
        assertEquals("h12", group.getHighlights().get(1).getText());
    }

    @Test
    public void tourEndZeroMeansNoEndPoint() throws Exception {
        Tours tours = new Persister().read(Tours.class, "<tours><tour tourId=\"5\"><id>t5</id><name>Walk</name><cityID>7</cityID>"
                + "<start><lat>47.37</lat><lon>8.54</lon></start><end><lat>0</lat><lon>0</lon></end>"
                + "<highlights><tourHighlightID id=\"11\">h11</tourHighlightID></highlights></tour></tours>");
        Tour tour = tours.getList().get(0);
        assertEquals(47.37, tour.getStart().getLatLng().latitude, 1e-9);
        assertEquals(8.54, tour.getStart().getLatLng().longitude, 1e-9);
        // An end of lat 0 and lon 0 gives a null LatLng, while the start keeps its coordinates.
        assertNull(tour.getEnd().getLatLng());
        assertEquals(1, tour.getHighlights().size());
    }

    @Test
    public void activationAndSmsAnswers() throws Exception {
        ActivationResponse activation = new Persister().read(ActivationResponse.class,
                "<activation><statusCode>CONFLICT</statusCode><couponNumber>123</couponNumber><remainingCount>9</remainingCount></activation>");
        assertEquals("CONFLICT", activation.getStatusCode());
        // couponNumber is read as a float, so it is compared with a delta of 0.
        assertEquals(123f, activation.getCouponNumber(), 0f);
        assertEquals(9, activation.getRemainingCount());

        SMSRes sms = new Persister().read(SMSRes.class, "<res><resultCode>100</resultCode>"
                + "<message><text>PAY 12</text><businessNumber>939</businessNumber></message></res>");
        assertEquals("PAY 12", sms.getMessage().getText());
        // businessNumber stays the string 939, not a number.
        assertEquals("939", sms.getMessage().getBusinessNumber());
    }
}

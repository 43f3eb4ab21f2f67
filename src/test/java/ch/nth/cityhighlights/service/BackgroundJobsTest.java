package ch.nth.cityhighlights.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import com.google.android.gms.tagmanager.TagManager;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs B1 (data sync chain), B2 (nearby-coupon notification) and B4 (tag manager pushes). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = AppFlow.backend();
    }

    /** What another device of the user wrote: a form POST to the backend stand-in. */
    private static void post(String key, String session, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + key).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-sessionId", session);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static int rows(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void syncChainStoresEveryLoadersRows() throws Exception {
        post("toursUpdate", "ben-session", "id", "t-1", "name", "Old town", "cityID", "1", "order", "1",
                "start_lat", "41.38", "start_lon", "2.17", "end_lat", "41.39", "end_lon", "2.18", "highlights", "");
        post("diaryUpdateUrl", "ben-session", "diaryId", "d-1", "title", "Spring", "cityId", "1", "order", "1");
        post("userLocationsUpdateUrl", "ben-session", "userLocationId", "l-1", "title", "Hotel", "address", "Rambla 1",
                "lat", "41.38", "lon", "2.17", "cityId", "1", "timeCreated", "2024-01-01 10:00");
        post("favoritesGroups/update", "ben-session", "id", "g-1", "name", "Tapas", "type", "personal", "cityId", "1",
                "highlights", "", "lastModified", "2024-01-01 10:00");

        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
        assertTrue(AppFlow.idleUntil(30000, () -> rows(main, Tour.getContentUri(main)) == 1
                && rows(main, Diary.getContentUri(main)) == 1
                && rows(main, FavoriteLocation.getContentUri(main)) == 1
                && rows(main, HFavoritesGroup.getContentUri(main)) > 0));
        assertEquals(8, rows(main, HItem.getContentUriByCityId(main, 1)));
        assertTrue(rows(main, Coupon.getContentUriByCityId(main, 1)) > 0);
        assertTrue(rows(main, CityManager.getContentUri(main)) > 0);
        assertEquals("Spring", Diary.getAll(main, Diary.getContentUri(main), Diary.getQualifiedColumnsForList()).get(0).getTitle());
    }

    @Test
    public void revokedSessionSendsTheUserToLogin() {
        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
        backend.account("fb-1001").session = "ben-session-elsewhere";
        while (shadowOf(main).getNextStartedActivity() != null) {
            // skip what the start opened (the tutorial)
        }

        AppFlow.click(main, R.id.button_my_diary);
        Intent started = null;
        long end = System.currentTimeMillis() + 20000;
        while (started == null && System.currentTimeMillis() < end) {
            AppFlow.idle(200);
            started = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void nearbyCouponPostsANotification() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceHelper.instance(app).writeBooleanPreference("city_higlihts_shared_preference",
                "coupon_notification_shared_preference", true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        while (shadowOf(app).getNextStartedService() != null) {
            // only the receiver's start counts
        }

        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        AppFlow.idle(200);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(CouponLocationService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(CouponLocationService.class, start).create().startCommand(0, 1);
        AppFlow.idle(200);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(locations).simulateLocation(location(47.3769, 8.5417));
        AppFlow.idle(1000);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        shadowOf(locations).simulateLocation(location(41.3820, 2.1720));
        assertTrue(AppFlow.idleUntil(5000, () -> shadowOf(notifications).getAllNotifications().size() == 1));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New available", shadowOf(notification).getContentText().toString());
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void screenViewsAndEventsReachTheDataLayer() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        AppFlow.click(main, R.id.button_settings);

        List<Map<String, Object>> pushes = TagManager.getInstance(main).getDataLayer().getPushes();
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "openScreen".equals(p.get("event")) && "Home".equals(p.get("screenName"))));
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "Change city".equals(p.get("event")) && "Barcelona".equals(p.get("cityName"))));
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "openScreen".equals(p.get("event")) && "Find Highlights".equals(p.get("screenName"))));
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "openScreen".equals(p.get("event")) && "Settings".equals(p.get("screenName"))));
    }
}

/*
 * Drives three background jobs end to end through AppFlow on a Robolectric application, with
 * AppFlow.backend() called before every test. The sync test queues server data through
 * ToursJobsTest.call, binds to DataLoadingService to register a listener that counts finish
 * commands, presses sync in settings, then checks every table the chain fills. The coupon test
 * grants location permission, enables coupon notifications and the GPS provider, lets the provider
 * broadcast start CouponLocationService, and feeds it two fixes. The tag manager test walks home,
 * city choice and settings, then inspects the data layer pushes.
 */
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.fragments.ToursJobsTest;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import com.google.android.gms.tagmanager.TagManager;
import java.time.Duration;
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

    @Before
    public void setUp() {
        AppFlow.backend();
    }

    /**
     * Counts the rows a content URI returns with no projection or filter. A null cursor counts as
     * zero, and try-with-resources closes the cursor.
     */
    private static int rows(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void syncFromSettingsLoadsTheWholeChainAndFinishesOnce() throws Exception {
        // One tour is posted before the app starts and one after the city is picked. The sync must
        // end with both stored for city 1.
        ToursJobsTest.call("POST", "toursUpdate", "id=t-1&name=Gaudi&cityID=1&order=1&start_lat=0&start_lon=0&end_lat=0&end_lon=0&highlights=");
        Activity main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
        ToursJobsTest.call("POST", "toursUpdate", "id=t-2&name=Old+town&cityID=1&order=2&start_lat=0&start_lon=0&end_lat=0&end_lon=0&highlights=");
        ToursJobsTest.call("POST", "favoritesGroups/update", "id=g-1&name=Tapas&type=PERSONAL&cityId=1&highlights=");
        ToursJobsTest.call("POST", "diaryUpdateUrl", "diaryId=d-1&title=Spring&cityId=1&order=1");
        ToursJobsTest.call("POST", "userLocationsUpdateUrl", "userLocationId=l-1&title=Hotel&address=x&lat=41.38&lon=2.17&cityId=1");
        // A single-element array lets the anonymous listener increment it. Only command 2 is
        // counted; every other command adds zero.
        int[] finished = {0};
        DataDownloadListener listener = new DataDownloadListener() {
            @Override
            public void onProgressStepChanged(int newStep) {
            }

            @Override
            public void onServiceCommandReceived(int command, int code) {
                finished[0] += command == 2 ? 1 : 0;
            }
        };
        // The service is bound only to reach its binder and register the listener before the sync
        // button is pressed.
        main.bindService(new Intent(main, DataLoadingService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((DataLoadingService.DataDownloadBinder) binder).getService().addDataDownloadListener(listener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppFlow.click(main, R.id.button_settings);
        AppFlow.idle(500);

        AppFlow.click(main, R.id.button_sync_data);
        // Waits up to 90 s for the first command 2. It then idles 3 s more, so a second finish
        // would show up and break the expected count of exactly 1.
        assertTrue(AppFlow.idleUntil(90000, () -> finished[0] > 0));
        AppFlow.idle(3000);
        assertEquals(1, finished[0]);
        assertEquals(8, rows(main, HItem.getContentUriByCityId(main, 1)));
        assertTrue(rows(main, CityManager.getContentUri(main)) > 0);
        assertEquals(3, Coupon.getUnusedCount(main));
        assertEquals(2, rows(main, Tour.getContentUriByCityId(main, 1)));
        assertEquals(1, HFavoritesGroup.getAllPersonal(main, HFavoritesGroup.getContentUriByCityId(main, 1)).size());
        assertEquals(1, rows(main, Diary.getContentUri(main)));
        assertEquals(1, rows(main, FavoriteLocation.getContentUri(main)));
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
        // Drains every service start queued so far. After the broadcast, the next start read can
        // then only be the one the broadcast caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // only the receiver's start counts
        }

        // PROVIDERS_CHANGED is the platform broadcast for a change in location providers. The test
        // expects it to start CouponLocationService.
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        AppFlow.idle(200);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(CouponLocationService.class.getName(), start.getComponent().getClassName());
        // The service is built from the captured intent and started by hand, because Robolectric
        // records service starts without running them.
        Robolectric.buildService(CouponLocationService.class, start).create().startCommand(0, 1);
        AppFlow.idle(200);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first fix must post no notification.
        shadowOf(locations).simulateLocation(location(47.3769, 8.5417));
        AppFlow.idle(1000);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The main looper is advanced 61 s before the second fix. With that gap, the second fix
        // must post exactly one notification whose text is the localized Coupon.NewAvailable
        // pattern filled with 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(locations).simulateLocation(location(41.3820, 2.1720));
        assertTrue(AppFlow.idleUntil(5000, () -> shadowOf(notifications).getAllNotifications().size() == 1));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(String.format(AppFlow.text(app, "Coupon.NewAvailable"), 2), shadowOf(notification).getContentText().toString());
    }

    /**
     * Builds a fix named after the best enabled provider. It is stamped with both wall-clock time
     * and elapsed-realtime nanoseconds from the shadowed clock.
     */
    private static Location location(double lat, double lon) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(locations.getBestProvider(new android.location.Criteria(), true));
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void screenViewsAndEventsReachTheDataLayer() {
        Activity main = AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        AppFlow.click(main, R.id.button_settings);

        // getPushes() holds everything pushed to the data layer so far. Each assertion passes the
        // whole list as its message, so a failure shows what did arrive.
        List<Map<String, Object>> pushes = TagManager.getInstance(main).getDataLayer().getPushes();
        // Expected: an openScreen for Home, a Change city event naming the picked city, and
        // openScreen events for Find Highlights and Settings.
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "openScreen".equals(p.get("event")) && "Home".equals(p.get("screenName"))));
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "Change city".equals(p.get("event")) && "Barcelona".equals(p.get("cityName"))));
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "openScreen".equals(p.get("event")) && "Find Highlights".equals(p.get("screenName"))));
        assertTrue(pushes.toString(), pushes.stream().anyMatch(p -> "openScreen".equals(p.get("event")) && "Settings".equals(p.get("screenName"))));
    }
}

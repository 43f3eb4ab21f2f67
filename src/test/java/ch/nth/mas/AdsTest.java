/*
 * Tests the ad code against a local HttpServer on a free port. /mas.plist serves the config plist
 * held in answer, or a 500 when answer is null, and counts each hit. /ad records its query string
 * and returns the body held in ad. The tests cover AdManager reading the config, DdReader leaving
 * optional fields alone, AppConfigFacade falling back to its disk cache, and AdView loading an ad.
 * Results are collected in AtomicReferences, and runUntil runs the main looper until they are set.
 * loadAd first swaps in a one-ad config whose url points at this server's /ad.
 */
package ch.nth.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import ch.nth.android.simpleplist.task.AppConfigFacade;
import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.networking.hauler.Result;
import ch.nth.networking.hauler.SimpleRequestInfo;
import ch.nth.simpleplist.annotation.Property;
import ch.nth.simpleplist.parser.DdReader;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MAS ads: the config plist fetched by AdManager/AppConfigFacade and read into Config by simpleplist,
 * and the AdView asking the ad url of the config for an ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    // the nested "mas" dict replaces the root; "ads" is a dictionary of dictionaries (QuasiArray)
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<plist version=\"1.0\"><dict>\n"
            + "<key>refresh</key><integer>99</integer>\n"
            + "<key>mas</key><dict>\n"
            + "  <key>refresh</key><string>30</string>\n"
            + "  <key>extras</key><dict><key>zone</key><string>top</string></dict>\n"
            + "  <key>ads</key><dict>\n"
            + "    <key>a</key><dict><key>name</key><string>First</string><key>type</key><string>mas</string>\n"
            + "      <key>weight</key><integer>3</integer><key>priority</key><string>2</string>\n"
            + "      <key>extras</key><dict><key>url</key><string>http://127.0.0.1/ad</string></dict>\n"
            + "      <key>fallback</key><dict><key>name</key><string>Backup</string><key>enabled</key><true/></dict></dict>\n"
            + "    <key>b</key><dict><key>name</key><string>Off</string><key>enabled</key><string>false</string></dict>\n"
            + "    <key>c</key><dict><key>name</key><string>Third</string><key>weight</key><string>many</string>\n"
            + "      <key>priority</key><integer>1</integer></dict>\n"
            + "    <key>d</key><string>not an ad</string>\n"
            + "  </dict>\n"
            + "</dict>\n"
            + "</dict></plist>";

    private HttpServer server;
    /**
     * The body served for /mas.plist. Tests change it mid-test, and setting it to null makes the
     * handler answer 500 with an empty body.
     */
    private final AtomicReference<String> answer = new AtomicReference<>(PLIST);
    /**
     * Counts every config request, failed ones included. The cache test expects 2 after one
     * success and one failure.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The body for /ad. It must be non-null whenever /ad is requested, because the handler calls
     * getBytes on it.
     */
    private final AtomicReference<String> ad = new AtomicReference<>();
    /**
     * Query string of the most recent /ad request.
     */
    private final AtomicReference<String> adQuery = new AtomicReference<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() and loadAd read back. A backlog of
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mas.plist", ex -> {
            hits.incrementAndGet();
            String body = answer.get();
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, so multi-byte UTF-8 text is sent whole.
            ex.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/ad", ex -> {
            adQuery.set(ex.getRequestURI().getQuery());
            byte[] bytes = ad.get().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
            // body. An empty ad is therefore sent as a bare 200.
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            // This handler writes without try-with-resources, so it closes the exchange itself to
            // finish the response.
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void adManagerReadsNestedConfigAndSkipsWrongTypes() {
        AdManager manager = AdManager.getInstance(AppContext.get(), "config-test");
        manager.setConfigUrl(url());
        AtomicReference<Config> loaded = new AtomicReference<>();
        manager.fetchConfig(new AdManager.Callback<Config>() {
            @Override
            public void onSuccess(Config data) {
                loaded.set(data);
            }

            @Override
            public void onError(Object data) {
                fail(String.valueOf(data));
            }
        });
        // runUntil returns silently at its deadline, so a config that never arrives shows up as
        // the assertNotNull failure below.
        runUntil(() -> loaded.get() != null);

        Config config = loaded.get();
        assertNotNull(config);
        // The value is 30 from the nested string, not 99 from the root integer, so the nested dict
        // was read and the string converted to an int.
        assertEquals(30, config.getRefresh());
        assertEquals("top", config.getExtras().get("zone"));
        List<Config.Ad> ads = config.getAds();
        assertEquals(2, ads.size()); // "Off" is disabled, "d" is not a dictionary
        Config.Ad first = byName(ads, "First");
        assertEquals(3, first.getWeight());
        assertEquals(2, first.getPriority());
        assertEquals("http://127.0.0.1/ad", first.getExtras().get("url"));
        assertEquals("Backup", first.getFallback().getName());
        assertTrue(first.getFallback().isEnabled());
        Config.Ad third = byName(ads, "Third");
        assertEquals(0, third.getWeight()); // "many" is no integer: left unset
        assertNull(third.getExtras());
        assertEquals(4, config.getTotalWeight());
    }

    /** A plist type with an optional value of a type that only an adapter reads (long). */
    static class Stamped {
        /**
         * Starts at 7 so the test can see that the field is left as it was when the key is absent.
         */
        @Property(name = "time", required = false)
        long time = 7;
        @Property(name = "name")
        String name;
    }

    @Test
    public void missingOptionalAdapterPropertyIsLeftUnset() throws Exception {
        // The plist has no "time" key, only "name".
        Stamped read = new DdReader().read(Stamped.class, "<plist version=\"1.0\"><dict><key>name</key><string>x</string></dict></plist>");
        assertEquals(7, read.time);
        assertEquals("x", read.name);
    }

    @Test
    public void failedRequestIsAnsweredFromTheDiskCache() {
        AppConfigFacade<Config> facade = new AppConfigFacade<Config>(Config.class);
        facade.setup(url());
        // The first request succeeds, which gives the facade a copy to fall back on.
        assertTrue(request(facade).isSuccess());

        answer.set(null);
        Result<Config> result = request(facade);

        // Two hits show that the second request did reach the network and got the 500 before the
        // cache answered.
        assertEquals(2, hits.get());
        assertEquals("CacheRequest", ((SimpleRequestInfo) result.getRequestsInfo().get(0)).getRequestType());
        assertEquals(30, result.getData().getRefresh());
    }

    @Test
    public void adViewShowsWhatTheAdUrlAnswers() {
        ad.set("<div>ad</div>");
        AdView adView = loadAd("city-key");

        assertEquals(1, adView.getChildCount());
        // The query is passed as the failure message, so a mismatch shows what was actually sent.
        assertTrue(adQuery.get(), adQuery.get().contains("masAppId=city-key"));
    }

    @Test
    public void emptyAnswerShowsNothing() {
        ad.set("");
        AdView adView = loadAd("other-city-key");

        assertEquals(0, adView.getChildCount());
        // The ad url was still requested, even though an empty answer shows nothing.
        assertNotNull(adQuery.get());
    }

    /** As Main does: the city's MAS key, then load(); the config url comes from the layout or manifest. */
    private AdView loadAd(String masKey) {
        // A single mas ad whose extras url is this server's /ad, so the AdView request reaches the
        // handler above.
        answer.set("<plist version=\"1.0\"><dict><key>ads</key><dict><key>one</key><dict>"
                + "<key>type</key><string>mas</string><key>extras</key><dict><key>url</key>"
                + "<string>http://127.0.0.1:" + server.getAddress().getPort() + "/ad</string></dict>"
                + "</dict></dict></dict></plist>");
        // A set-up Activity gives the AdView a working context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity);
        AtomicReference<String> event = new AtomicReference<>();
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() { event.set("loaded"); }
            public void onAdFailedToLoad() { event.set("failed"); }
            public void onAdClicked() { }
            public void onAdOpened() { }
            public void onAdClosed() { }
            public void onAdLeftApplication() { }
        });
        adView.setMasConfigUrl(url());
        adView.setMasAppId(masKey);
        adView.load();
        runUntil(() -> event.get() != null);
        // An empty ad body must end in "failed" and any other body in "loaded".
        assertEquals(ad.get().isEmpty() ? "failed" : "loaded", event.get());
        return adView;
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mas.plist";
    }

    private static Result<Config> request(AppConfigFacade<Config> facade) {
        AtomicReference<Result<Config>> out = new AtomicReference<>();
        // The callback stores the Result, and the loop below waits until it is set.
        facade.request(out::set);
        runUntil(() -> out.get() != null);
        return out.get();
    }

    private static Config.Ad byName(List<Config.Ad> ads, String name) {
        for (Config.Ad ad : ads) {
            if (name.equals(ad.getName())) {
                return ad;
            }
        }
        // A missing ad fails the test with the name that was looked up.
        throw new AssertionError("no ad " + name);
    }

    private static void runUntil(BooleanSupplier done) {
        // Runs the looper every 10 ms for up to 15 s, then returns without failing. The caller's
        // own assertions catch a timeout.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption fails the test through AssertionError, so callers need no throws
                // clause.
                throw new AssertionError(e);
            }
        }
    }
}

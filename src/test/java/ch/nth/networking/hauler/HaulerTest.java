/*
 * Starts a local HTTP server before each test and stops it after. Each test builds a request
 * against the server and hands it to run(), which calls Hauler.request and then turns the main
 * looper until the listener has stored a result. One test sends a UTF-8 POST body and expects it
 * back through StringParser. The other expects a 404 to fail with its code, error body and an
 * IOException, and then expects a plist asset listed after the same request to supply the data.
 */
package ch.nth.networking.hauler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import ch.nth.networking.hauler.toolbox.StringParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hauler.request as the app runs it: over HTTP (local server), then from the assets. */
@RunWith(RobolectricTestRunner.class)
public class HaulerTest {

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash on one; url() reads the
        // real port back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The answer is "METHOD body", so one string proves both arrived. The body is decoded as
        // UTF-8 to match send(), so "grüezi" comes back unchanged.
        server.createContext("/echo", ex -> send(ex, 200,
                ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/missing", ex -> send(ex, 404, "gone"));
        server.start();
    }

    @After
    public void stopServer() {
        // Each test gets a new server, so this one is closed at once, with no wait for open
        // exchanges.
        server.stop(0);
    }

    @Test
    public void sendsStringBodyAndParsesTheAnswer() {
        HurlRequest request = new HurlRequest.Builder().setUrl(url("/echo"))
                .setRequestMethod("POST").setBody("grüezi").build();

        Result<String> result = run(new StringParser(), request);

        // This holds only if both sides of the round trip use UTF-8; any other charset would
        // garble the ü.
        assertEquals("POST grüezi", result.getData());
        // One entry per request given to Hauler.request, so index 0 is the only request here.
        assertNull(result.getRequestsInfo().get(0).getError());
    }

    @Test
    public void errorCodeFailsTheRequestAndTheAssetAnswersNext() {
        HurlRequest request = new HurlRequest.Builder().setUrl(url("/missing"))
                .setDumpErrorStream(true).setCacheFallback(false).build();

        Result<String> failed = run(new StringParser(), request);
        assertFalse(failed.isSuccess());
        HurlRequestInfo info = (HurlRequestInfo) failed.getRequestsInfo().get(0);
        assertEquals(404, info.getResponseCode());
        // This is only filled because setDumpErrorStream(true) was set on the request.
        assertEquals("gone", info.getErrorResponse());
        assertTrue(info.getError() instanceof IOException);

        Result<String> fallback = run(new StringParser(), request, AssetsRequest.create("cityhighlights.plist"));
        assertTrue(fallback.getData().contains("<plist"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the char count: "POST grüezi" is 11 chars but 12
        // bytes, because ü takes two.
        ex.sendResponseHeaders(code, bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs Hauler.request and the main looper until the listener has the result. */
    static <T> Result<T> run(Parser<T> parser, Request... requests) {
        // The listener, passed as out::set, stores the result here so the loop below can see it.
        AtomicReference<Result<T>> out = new AtomicReference<>();
        Hauler.request(out::set, parser, requests);
        // This caps the wait at 15 seconds; if no result comes, run returns null and the caller's
        // assertions fail.
        long end = System.currentTimeMillis() + 15000;
        while (out.get() == null && System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper. Work finishing elsewhere may post more
            // after a call, so the loop repeats.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return out.get();
    }
}

package ch.nth.networking.hauler;

import android.os.AsyncTask;
import android.util.SparseBooleanArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@link Hauler} class provides methods to synchronously and asynchronously
 * request data from different sources of your choice.
 * 
 * <p>
 * Using 'hauler' is straightforward and only requires specifying a set of {@link Request
 * Request} sources and a non-null {@link Parser} that transforms the raw data
 * in an object you can actually work with. The following example gets a GSON object by
 * first checking the local cache before issuing an internet request.
 * 
 * <pre>
 * Hauler.request(
 * 			responseListener,
 * 			new MyGSONParser(),
 * 			CacheRequest.create(url),
 * 			URLRequest.create(url)
 * 	);
 * </pre>
 * 
 * Note that the data provided in the listener is the object that is returned by the parser
 * and <b>not</b> necessarily <b>all</b> the obtained raw data.
 * </p>
 * 
 * @see {@link Request}
 * @see {@link Parser}
 */
public class Hauler {
    private static final SparseBooleanArray sCancelTracker = new SparseBooleanArray();
    private static final AtomicInteger mCounter = new AtomicInteger();

    /**
     * Synchronously triggers a {@link Hauler} request. This blocks the calling thread and
     * should therefore not be called on the main thread. Typically you would use this
     * method from within an existing {@link AsyncTask} or {@link Service}. You should
     * always examine the value of {@link Result#isSuccess()} before accessing the data.
     * 
     * @param parser
     *            The parser was used to transform the raw input data in something usable.
     *            You <b>must</b> use the parser that matches the request!
     * @param request
     *            The specified requests will be tried <b>in order</b> until one of
     *            them is successful. Note that subsequent requests are only called if
     *            the previous request has thrown an actual exception or <b>no</b> valid
     *            data was returned. A listener will __ultimately__ be notified of either
     *            a) missing data because no request was valid, or b) missing internet
     *            connectivity, or c) the data when the first valid object was found.
     * 
     * @return A {@link Result} instance containing either validated data returned from
     *         first successful request, or the failure state.
     */
    public static <T> Result<T> get(Parser<T> parser, Request... request) {
        Result<T> result = new Result<T>();
        // A null or empty request list is reported as a failed Result instead of throwing.
        if (request == null || request.length == 0) {
            SimpleRequestInfo info = new SimpleRequestInfo("Hauler", new IllegalArgumentException("no requests provided"));
            result.addRequestInfo(info);
            return result;
        }

        for (Request req : request) {
            Result<T> tempResult = req.execute(parser);
            // Every attempt's info is merged into the combined result, but on success only the
            // successful attempt's own result is returned, without the earlier failures.
            result.inject(tempResult);
            // A null result from a request is tolerated and treated as a failure.
            if (tempResult != null && tempResult.isSuccess()) {
                return tempResult;
            }
        }
        return result;
    }

    /**
     * Trigger a hauler request in the background. The listener is always called on the
     * main thread.
     * 
     * @param listener
     *            The listener that is notified once one of the methods is successful.
     *            The listener will only be called once -- <em>never</em> from the
     *            background thread. Always examine <code>Result.isSuccess()</code>
     *            before accessing the data.
     * @param parser
     *            The data parser which transforms the raw input data to a "real" object.
     * @param request
     *            The specified requests will be tried <b>in order</b> until one of
     *            them is successful. Note that subsequent requests are only called if
     *            the previous request has thrown an actual exception or <b>no</b> valid
     *            data was returned. A listener will __ultimately__ be notified of either
     *            a) missing data because no request was valid, or b) missing internet
     *            connectivity, or c) the data when the first valid object was found.
     * 
     * @return The marker assigned to this request, which can be used to cancel it.
     */
    public static <T> int request(final Listener<T> listener, final Parser<T> parser, final Request... request) {
        // create a new marker and assign it to all requests...
        final int marker = mCounter.incrementAndGet();
        // All requests in one call share the same marker, so a single cancel silences the whole
        // chain.
        if (request != null) {
            for (Request r : request) {
                r.setMarker(marker);
            }
        }

        new AsyncTask<Void, Void, Result<T>>() {
            @Override
            protected Result<T> doInBackground(Void... params) {
                // This runs on the shared thread pool, so several requests may run in parallel.
                return Hauler.get(parser, request);
            }

            @Override
            protected void onPostExecute(Result<T> result) {
                // check if this request has been cancelled
                boolean isCancelled = sCancelTracker.get(marker);

                // deliver the result unless the request was cancelled
                if (listener != null && !isCancelled) {
                    // Both the cancel check and delivery run on the main thread in onPostExecute,
                    // so a cancel that happens later than delivery has no effect.
                    listener.onResult(result);
                }

                // clean up the trackers
                sCancelTracker.delete(marker);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return marker;
    }

    /**
     * Marks the request as cancelled (using its marker). The request will still run but
     * the listener will <b>not</b> be called on completion of the request.
     */
    public static void cancel(int marker) {
        // Cancelling an unknown or already finished marker leaves an entry in the tracker that is
        // never removed. SparseBooleanArray is not thread-safe, so cancel should be called on the
        // main thread.
        sCancelTracker.put(marker, true);
    }
}

package ch.nth.networking.hauler;

import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Cache Request, which reads data from the cache.
 * 
 * @see Request
 * @see Hauler
 */
public class CacheRequest extends Request {
    private static final String TAG = "CacheRequest";

    /**
     * Creates a new CacheRequest instance for the specified URL. Note that the cache
     * must be set-up for this to work.
     * 
     * @param url
     *            The url used to request from the cache. If no such key can be found in
     *            the cache the request fails.
     * @return A new CacheRequest instance.
     */
    public static CacheRequest create(String url) {
        return new CacheRequest(url);
    }

    private final String mUrl;

    /**
     * The constructor is package-private, so callers outside the package must use create.
     */
    CacheRequest(String url) {
        mUrl = url;
    }

    @Override
    public <T> Result<T> execute(Parser<T> parser) {
        // As with the other requests, errors are turned into a Result with null data instead of
        // being thrown.
        T data = null;
        Exception exception = null;
        try {
            long startTpca = SystemClock.elapsedRealtime();
            data = requestFromCache(parser);
            long endTpca = SystemClock.elapsedRealtime();

            HaulerLog.i("[%s] cache request duration - %dms", getPrintableMarker(), (endTpca - startTpca));
        } catch (Exception e) {
            exception = e;
            HaulerLog.exception(e, "[%s] cache failed", getPrintableMarker());
        }

        Result<T> result = new Result<T>();
        result.setData(data);
        result.addRequestInfo(new SimpleRequestInfo(TAG, exception));

        return result;
    }

    private <T> T requestFromCache(Parser<T> parser) throws Exception {
        if (TextUtils.isEmpty(mUrl)) {
            throw new IllegalArgumentException("url empty or null");
        }
        if (parser == null) {
            throw new IllegalArgumentException("parser == null");
        }

        // The cache from HurlCache.get may be absent if setup was never called; that case is
        // reported as an IllegalStateException in the result.
        DiskCache cache = HurlCache.get();
        if (cache == null) {
            throw new IllegalStateException("cache not set-up... call HurlCache.setup() before requesting data from the cache");
        }
        // If the cache directory is unusable, cache.get returns null instead of throwing, and that
        // null becomes the request's data.
        return cache.get(mUrl, parser);
    }
}

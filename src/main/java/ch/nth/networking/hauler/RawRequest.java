package ch.nth.networking.hauler;

import android.content.Context;
import android.os.SystemClock;

import ch.nth.android.utils.appcontext.AppContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data only from a raw app resource, through the application context. It never uses the
 * network or the disk cache.
 */
public class RawRequest extends Request {

    private static final String TAG = "RawRequest";

    private final int mResourceId; /* R.raw.xxx */

    /**
     * Create a new RawRequest
     * @param resourceId R.raw.xxx, must not be 0
     * @return new RawRequest
     */
    public static RawRequest create(int resourceId) {
        return new RawRequest(resourceId);
    }

    /**
     * The context is not used within this method (application context is used instead)
     *
     * @param resourceId R.raw.xxx, must not be 0
     * @return new RawRequest
     */
    @Deprecated
    public static RawRequest create(Context ctx, int resourceId) {
        return new RawRequest(resourceId);
    }

    private RawRequest(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * @inheritDoc
     *
     * there is no concept of using the network (or cached network data)
     * the only way to retrieve data is from the raw resource
     */
    @Override
    public <T> Result<T> execute(Parser<T> parser) {
        // Exceptions are caught and recorded, never thrown, so a failure shows up as null data
        // plus a SimpleRequestInfo that carries the exception.
        T result = null;
        Exception ex = null;

        try {
            long before = SystemClock.elapsedRealtime();
            result = requestFromRes(parser);
            long after = SystemClock.elapsedRealtime();

            HaulerLog.i("[%s] raw request duration - %dms", getPrintableMarker(), after - before);
        } catch (Exception e) {
            ex = e;
            HaulerLog.exception(e, "[%s] raw failed", getPrintableMarker());
        }

        final Result<T> res = new Result<T>();
        res.setData(result);
        // Info is added even on success, with a null throwable, so every execution leaves exactly
        // one entry.
        res.addRequestInfo(new SimpleRequestInfo(TAG, ex));

        return res;
    }

    /**
     * A null parser or a resource id of 0 throws before the resource is opened. A parser that
     * returns null is not treated as an error here.
     */
    private <T> T requestFromRes(Parser<T> parser) throws Exception {
        if(parser == null){
            throw new IllegalArgumentException("parser == null");
        } else if(mResourceId == 0) {
            throw new IllegalArgumentException("mResourceId == 0");
        }

        InputStream in = null;

        try {
            in = AppContext.get().getResources().openRawResource(mResourceId);
            final T result = parser.parse(in);
            return result;
        } finally {
            // The stream is always closed here, so parsers must not rely on it staying open after
            // parse returns.
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // no op
                }
            }
        }
    }
}

package ch.nth.networking.hauler;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;

import ch.nth.android.utils.appcontext.AppContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Assets class, can be used to request raw data from a file in the assets folder.
 * 
 * @see Request
 * @see Hauler
 */
public class AssetsRequest extends Request {
    private static final String TAG = "AssetsRequest";

    /**
     * Create a new instance with the specified filename.
     * 
     * @param filePath
     *            The filename inside the assets directory.
     * @return A new AssetsRequest instance.
     */
    public static AssetsRequest create(String filePath) {
        return new AssetsRequest(filePath);
    }

    /**
     * This function is deprecated, use {@link AssetsRequest#create(String path)} instead!
     * 
     * @param context
     *            The application context.
     * @param filePath
     *            The filename inside the assets directory.
     * @return A new AssetsRequest instance.
     */
    @Deprecated
    public static AssetsRequest create(Context context, String filePath) {
        return new AssetsRequest(filePath);
    }

    private final String mFilePath;

    private AssetsRequest(String filePath) {
        mFilePath = filePath;
    }

    @Override
    public <T> Result<T> execute(Parser<T> parser) {
        // Failures are never thrown from here. The exception is recorded in the request info and
        // the data stays null, which lets Hauler move on to the next request.
        T data = null;
        Exception exception = null;
        try {
            long start = SystemClock.elapsedRealtime();
            data = requestFromAssets(parser);
            long end = SystemClock.elapsedRealtime();

            // The duration is logged only on success, since an exception skips this line.
            HaulerLog.i("[%s] assets request duration - %dms", getPrintableMarker(), (end - start));
        } catch (Exception e) {
            exception = e;
            HaulerLog.exception(e, "[%s] assets failed", getPrintableMarker());
        }

        Result<T> result = new Result<T>();
        result.setData(data);
        result.addRequestInfo(new SimpleRequestInfo(TAG, exception));

        return result;
    }

    private <T> T requestFromAssets(Parser<T> parser) throws Exception {
        if (parser == null) {
            throw new IllegalArgumentException("parser == null");
        }
        if (TextUtils.isEmpty(mFilePath)) {
            // This check also rejects an empty path, not just a null one.
            throw new IllegalArgumentException("path == null");
        }

        InputStream in = null;
        try {
            // This requires AppContext to have been initialised beforehand. A null context would
            // surface as an exception and be reported as a failed request.
            final Context context = AppContext.get();
            final AssetManager assets = context.getAssets();
            in = assets.open(mFilePath);
            return parser.parse(in);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignored) {
                }
        }
    }
}

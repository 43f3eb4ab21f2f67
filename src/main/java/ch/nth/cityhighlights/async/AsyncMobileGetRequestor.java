/*
 * Performs an asynchronous HTTP GET and delivers the response body as a string, or a status code,
 * to a listener. run() builds the URL from the base address plus any parameters and creates a
 * static OkHttpClient if none exists yet, so all instances share it. It adds the session id header
 * when a user is signed in and enqueues the call. The listener is called on OkHttp's callback
 * thread, so callers that touch views must switch to the main thread themselves.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class used for handling GET reqs
 */
public class AsyncMobileGetRequestor  {

    private String mUrl;
    private Context mContext;
    private Map<String, String> mParams;
    private FetchStringContentListener mListener;
    private String mXSessionId;
    /**
     * Created by the first run() and reused afterwards; OkHttp's default timeouts apply.
     */
    private static OkHttpClient mClient;

    public AsyncMobileGetRequestor(final Context context, String url,
                                   final FetchStringContentListener listener) {
        this.mContext = context;
        this.mUrl = url;
        this.mListener = listener;
        if (this.mContext != null && User.getUser(mContext) != null) {
            mXSessionId = User.getUser(mContext).getSessionId();
        }
    }

    /**
     * The parameters are added to the query string in run(); passing null sends the base URL
     * alone.
     */
    public AsyncMobileGetRequestor(final Context context, String url, final Map<String, String> params,
                                   final FetchStringContentListener listener) {
        this(context, url, listener);
        this.mParams = params;
    }

    public void run() {
        try {

            final Uri.Builder builder = Uri.parse(mUrl).buildUpon();
            if (mParams != null) {
                Headers.Builder headerBuilder = new Headers.Builder();

                for (Map.Entry<String, String> entry : mParams.entrySet())
                {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            // Uri.Builder.toString builds the Uri and returns its string form.
            String url = builder.toString();

            if (mClient == null) {
                // Keeps up to two idle connections alive for five minutes.
                ConnectionPool connectionPool = new ConnectionPool(2, 5, TimeUnit.MINUTES);
                mClient = new OkHttpClient.Builder()
                                          .connectionPool(connectionPool)
                                          .build();
            }
            // The session id header is set only when a user is signed in; any failure is logged
            // and reported to the listener.
            Request.Builder requestBuilder = new Request.Builder().url(url);
            if (!TextUtils.isEmpty(mXSessionId)) {
                requestBuilder.header("X-sessionId", mXSessionId);
            }
            Request request = requestBuilder.build();
            Utils.doLog("GET REQUEST: " + url);
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The failure is only printed to standard error, then reported with -1 because
                    // no HTTP status exists.
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onStringContentNotAvailable(-1);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int statusCode = response.code();
                    // Reading the whole body with string() also closes it, even when no listener
                    // is set.
                    String responseBody = response.body().string();
                    if (mListener != null) {
                        // The decision about which codes count as success is left to
                        // Utils.checkSuccessfulResponse.
                        if (Utils.checkSuccessfulResponse(statusCode)) {
                            mListener.onStringContentAvailable(responseBody);
                        } else {
                            mListener.onStringContentNotAvailable(statusCode);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Reached when the request cannot be built, e.g. for a malformed URL; the listener
            // gets -1 as for network failures.
            Utils.doLogException(e);
            if (mListener != null) {
                mListener.onStringContentNotAvailable(-1);
            }
        }
    }
}

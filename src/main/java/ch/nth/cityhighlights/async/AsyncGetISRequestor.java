/*
 * Issues an asynchronous HTTP GET and hands a successful response body to a listener as an
 * InputStream, or an error code otherwise. The constructor reads the request timeout from
 * resources, picks up the signed-in user's session id, and builds an OkHttpClient in a static
 * field if none exists yet, so later instances reuse it. run() appends any query parameters, adds
 * the optional headers and enqueues the call. The listener is invoked later from OkHttp's callback
 * thread, not the caller's, because run() returns before the request finishes.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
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

public class AsyncGetISRequestor {

    private static final String TAG = AsyncGetISRequestor.class.getSimpleName();
    private String mUrl;
    private Map<String, String> mParams;
    private Context mContext;
    private String mXSessionId;
    private FetchInputStreamListener mListener;
    /**
     * Overwritten in the constructor by a resource value, which the client builder then reads as
     * seconds.
     */
    private int mRequestTimeout = 60000;
    private boolean mIncludePlatform;
    /**
     * Shared by all instances: the first constructor call creates it, later ones reuse it, so its
     * timeouts come from that first instance.
     */
    private static OkHttpClient mClient;

    public AsyncGetISRequestor(final Context context, String url, final FetchInputStreamListener listener) {
        this.mContext = context;
        this.mUrl = url;
        this.mListener = listener;
        // A non-null context is required, because this line dereferences it before the null check
        // below.
        mRequestTimeout = mContext.getResources().getInteger(R.integer.async_get_request_timeout);
        if (this.mContext != null && User.getUser(mContext) != null) {
            mXSessionId = User.getUser(mContext).getSessionId();
        }
        synchronized (this) {
            if (mClient == null) {
                Log.d(TAG, "AsyncGetISRequestor: new client  ");
                // Keeps at most one idle connection alive, for up to five minutes.
                ConnectionPool connectionPool = new ConnectionPool(1, 5, TimeUnit.MINUTES);
                mClient = new OkHttpClient.Builder().connectTimeout(mRequestTimeout, TimeUnit.SECONDS)
                        .writeTimeout(mRequestTimeout, TimeUnit.SECONDS)
                        .readTimeout(mRequestTimeout, TimeUnit.SECONDS)
                        .connectionPool(connectionPool)
                        .build();
            }
        }
    }

    public AsyncGetISRequestor(final Context context, String url,int requestTimeout, final FetchInputStreamListener listener) {
        this(context, url, listener);
        mRequestTimeout = requestTimeout;
    }

    /**
     * The map's entries are appended to the query string in run(), in the map's iteration order.
     */
    public AsyncGetISRequestor(final Context context, String url,
                               final Map<String, String> params,
                               final FetchInputStreamListener listener) {
        this(context, url, listener);
        mParams = params;
    }

    /**
     * Returns null until a constructor has run at least once.
     */
    public static OkHttpClient getClient() {
        return mClient;
    }

    /**
     * When true, run() adds an X-client-platform header with the value ANDROID.
     */
    public void setIncludePlatform(boolean includePlatform) {
        mIncludePlatform = includePlatform;
    }

    public synchronized void run() {
        try {
            String url = mUrl;
            if (mParams == null) {
                Utils.doLog("GET REQUEST: " + mUrl);
            } else {
                final Uri.Builder builder = Uri.parse(mUrl).buildUpon();
                for (String s : mParams.keySet()) {
                    builder.appendQueryParameter(s, mParams.get(s));
                }
                Utils.doLog("GET REQUEST: " + builder.build().toString());
                url = builder.build().toString();
            }


            Headers.Builder headerBuilder = new Headers.Builder();
            // The header is added only when a user is signed in, since Headers.Builder rejects a
            // null value.
            if (mXSessionId != null) {
                headerBuilder.add("X-sessionId", mXSessionId);
            }
            if (mIncludePlatform) {
                headerBuilder.add("X-client-platform", "ANDROID");
            }
            Headers headers = headerBuilder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .headers(headers)
                    .build();


            // enqueue returns at once, and one of the two callbacks runs later on an OkHttp worker
            // thread.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (mListener != null) {
                        // -1 marks a failure with no HTTP status, so listeners can tell it apart
                        // from real codes passed below.
                        mListener.onInputStreamNotAvailable(-1);
                    }
                    Utils.doLogException(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (mListener != null) {
                        if (response.isSuccessful()) {
                            // The stream is handed over unread; the listener must read and close
                            // it so the connection can return to the pool.
                            mListener.onInputStreamAvailable(response.body().byteStream());
                        } else {
                            // Any non-2xx status is passed through as is, e.g. 404.
                            mListener.onInputStreamNotAvailable(response.code());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building the request, such as a malformed URL, and reports
            // them with the same -1 code.
            Utils.doLogException(e);
            if (mListener != null) {
                mListener.onInputStreamNotAvailable(-1);
            }
        }
        Utils.doLog("Active threads : " + Thread.activeCount());
    }
}

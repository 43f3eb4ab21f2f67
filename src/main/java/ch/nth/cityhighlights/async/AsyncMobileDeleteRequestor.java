/*
 * Sends an HTTP DELETE with optional query parameters and the signed-in user's session id header,
 * then reports the response body or status code to a listener. doInBackground runs the call
 * synchronously on the AsyncTask worker thread and records the status in a field. onPostExecute
 * then runs on the main thread and reads that field to choose the listener callback. run() starts
 * the task, and like any AsyncTask an instance can be executed only once.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Utils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncMobileDeleteRequestor extends AsyncTask<Void, Void, String> {

    private String mUrl;
    private Map<String, String> mParams = new HashMap<>();
    private FetchStringContentListener mListener;
    private Context mContext;
    private String mXSessionId;
    /**
     * Stays 0 when the request throws before a response arrives; onPostExecute passes it unchanged
     * to Utils.checkSuccessfulResponse.
     */
    private int mStatusCode;

    public AsyncMobileDeleteRequestor(final Context context,
                                     String url, final Map<String, String> params,
                                     final FetchStringContentListener listener) {
        this.mContext = context;
        this.mParams = params;
        this.mUrl = url;
        this.mListener = listener;
        if (this.mContext != null && User.getUser(mContext) != null) {
            mXSessionId = User.getUser(mContext).getSessionId();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String url = generateUrl();
            // A new client per request, with OkHttp's default timeouts.
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .delete();

            if (!TextUtils.isEmpty(mXSessionId)) {
                builder.header("X-sessionId", mXSessionId);
            }
            final Request request = builder.build();
            Utils.doLog("DELETE REQUEST > " + request.url().toString());
            final Response response = client.newCall(request).execute();
            mStatusCode = response.code();
            // The body is read fully here so it can be handed to the main thread; any exception
            // instead ends in a null result.
            return response.body().string();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (mListener != null) {
            if (Utils.checkSuccessfulResponse(mStatusCode)) {
                mListener.onStringContentAvailable(s);
            } else {
                mListener.onStringContentNotAvailable(mStatusCode);
            }
        }
    }

    public void run() {
        this.execute();
    }

    private String generateUrl() {
        if (mParams != null && !TextUtils.isEmpty(mUrl)) {
            final Uri.Builder builder = Uri.parse(mUrl).buildUpon();
            for (String s : mParams.keySet()) {
                builder.appendQueryParameter(s, mParams.get(s));
            }
            return builder.build().toString();
        } else {
            return mUrl;
        }
    }
}

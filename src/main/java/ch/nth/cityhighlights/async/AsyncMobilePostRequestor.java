/*
 * Sends a multipart form POST built from a map of mixed values and reports the response body or
 * status code to a listener. Strings and Booleans become text fields and Files become file parts.
 * doInBackground executes the call synchronously on the AsyncTask worker thread and stores the
 * status code. onPostExecute reads that code on the main thread to choose the callback, and run()
 * starts the task once.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncMobilePostRequestor extends AsyncTask<Void, Void, String> {

    private String mUrl;
    /**
     * The initializer is replaced by the constructor argument, so a null map makes doInBackground
     * throw and return null.
     */
    private Map<String, Object> mParams = new HashMap<>();
    private FetchStringContentListener mListener;
    private Context mContext;
    private String mXSessionId;
    /**
     * Stays 0 when no response arrives; onPostExecute still passes it to
     * Utils.checkSuccessfulResponse.
     */
    private int statusCode;

    public AsyncMobilePostRequestor(final Context context, String url,
                                 final Map<String, Object> params,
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

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            // FORM sets the multipart/form-data content type, so the server receives the parts as
            // form fields.
            multipartBuilder.setType(MultipartBody.FORM);

            for (Map.Entry<String, Object> entry : mParams.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Values of any other type, including null, are skipped without error.
                if (value instanceof String) {
                    multipartBuilder.addFormDataPart(key, (String) entry.getValue());
                } else if (value instanceof Boolean) {
                    // A Boolean is sent as the text "true" or "false".
                    multipartBuilder.addFormDataPart(key, ((Boolean) entry.getValue()).toString());
                } else if (value instanceof File) {
                    File file = (File) entry.getValue();
                    // The part uses the file's own name as filename and Constants.MEDIA_TYPE_JPG
                    // as media type, whatever the file's extension.
                    multipartBuilder.addFormDataPart(key, file.getName(),
                            RequestBody.create(Constants.MEDIA_TYPE_JPG, file));
                }


            }
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(mUrl)
                    .post(multipartBuilder.build());



            if (!TextUtils.isEmpty(mXSessionId)) {
                builder.header("X-sessionId", mXSessionId);
            }
            final Request request = builder.build();
            Utils.doLog("POST REQUEST > " + request.url().toString());
            final Response response = client.newCall(request).execute();
            statusCode = response.code();
            // Stops this one-off client's dispatcher threads and closes its idle pooled
            // connections, because the client is not used again.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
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
            if (Utils.checkSuccessfulResponse(statusCode)) {
                mListener.onStringContentAvailable(s);
            } else {
                mListener.onStringContentNotAvailable(statusCode);
            }
        }
    }
    public void run() {
        this.execute();
    }



}

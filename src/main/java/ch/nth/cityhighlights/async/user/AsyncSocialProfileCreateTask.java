/*
 * Sends a multipart form POST off the main thread, parses the XML reply into a User and reports it
 * back on the main thread. doInBackground builds the body from the parameter map and adds a
 * session header when one is known. It keeps the status code and any session id from the reply in
 * fields that onPostExecute reads later. A null result means failure, and the listener then gets
 * the last status code seen.
 */
package ch.nth.cityhighlights.async.user;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.nth.cityhighlights.listeners.FetchUserListener;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.simpleframework.xml.core.Persister;

public class AsyncSocialProfileCreateTask extends AsyncTask<Void, Void, User> {

    private Context mContext;
    private Map<String, Object> mParams = new HashMap<>();
    private String mUrl;
    private FetchUserListener mListener;
    private String mSessionId = "";
    /**
     * Stays -1 when no response was received, for example when the call throws, so
     * onUserNotAvailable then gets -1.
     */
    private int mStatusCode = -1;

    public AsyncSocialProfileCreateTask(Context context, String url, Map<String, Object> params,
            FetchUserListener listener) {
        mContext = context;
        mParams = params;
        mUrl = url;
        mListener = listener;
    }

    public AsyncSocialProfileCreateTask(Context context, String url, String sessionId, Map<String, Object> params,
            FetchUserListener listener) {
        this(context, url, params, listener);
        mSessionId = sessionId;
    }

    @Override
    protected User doInBackground(Void... voids) {
        try {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            Set<String> keys = mParams.keySet();
            // Only String and File values are sent; values of any other type are skipped without
            // error.
            for (String key : keys) {
                if (mParams.get(key) instanceof String) {
                    bodyBuilder.addFormDataPart(key, (String) mParams.get(key));
                } else if (mParams.get(key) instanceof File) {
                    File file = (File) mParams.get(key);
                    // Files are sent as file parts under their own name, with the JPG media type
                    // from Constants whatever their real format.
                    bodyBuilder.addFormDataPart(key, file.getName(), RequestBody.create(Constants.MEDIA_TYPE_JPG, file));
                }
            }
            RequestBody formBody = bodyBuilder.build();
            OkHttpClient client = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder().method("POST", formBody).url(mUrl);
            if (!TextUtils.isEmpty(mSessionId)) {
                requestBuilder.header("X-sessionId", mSessionId);
            }

            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();
            if (response != null) {
                mStatusCode = response.code();
                if (Utils.checkSuccessfulResponse(mStatusCode)) {
                    // A session id from the reply only fills in when none was supplied, so a
                    // caller's id is kept.
                    if (TextUtils.isEmpty(mSessionId)) {
                        String tempSessionId = response.header("X-sessionId");
                        if (tempSessionId != null) {
                            mSessionId = tempSessionId;
                        }
                    }
                    String content = response.body().string();
                    // An empty body falls through to return null, so a successful code such as 200
                    // can still end in onUserNotAvailable with that code.
                    if (!TextUtils.isEmpty(content)) {
                        User user = new Persister().read(User.class, content);
                        if (mSessionId != null) {
                            user.setSessionId(mSessionId);
                        }
                        // Releases this call's client thread pool and pooled connections before
                        // handing back the user.
                        client.dispatcher().executorService().shutdown();
                        client.connectionPool().evictAll();
                        return user;
                    }
                }
            }
        } catch (Exception x) {
            Utils.doLogException(x);
        }
        return null;
    }

    @Override
    protected void onPostExecute(User user) {
        super.onPostExecute(user);
        // Runs on the main thread; with no listener the result is dropped.
        if (mListener != null) {
            if (user != null) {
                mListener.onUserAvailable(user);
            } else {
                mListener.onUserNotAvailable(mStatusCode);
            }
        }
    }
}

// Stand-in for the Facebook SDK GraphRequest: nothing goes over the network. The "me" request answers
// (on the main thread, after the current message) with the token's own account as JSON {id, name,
// email}; any other request just completes.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final Callback mCallback;
    private GraphJSONObjectCallback mMeCallback;

    /**
     * The graph path, parameters and HTTP method are ignored, so every non-me request completes
     * alike, a DELETE as a GET.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest(accessToken, "me", null, HttpMethod.GET, null);
        request.mMeCallback = callback;
        return request;
    }

    /**
     * Ignored, unlike the SDK, where these parameters (such as the fields to read) go with the
     * request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse();
                if (mMeCallback != null) {
                    mMeCallback.onCompleted(me(), response);
                } else if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject me() {
        if (mAccessToken == null) {
            return null;
        }
        try {
            return new JSONObject().put("id", mAccessToken.getUserId()).put("name", mAccessToken.getName())
                    .put("email", mAccessToken.getEmail());
        } catch (JSONException e) {
            return null;
        }
    }
}

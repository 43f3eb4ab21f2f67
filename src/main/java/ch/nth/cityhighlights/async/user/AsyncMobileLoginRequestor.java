/*
 * Starts a login POST for the given URL and form parameters by handing them to
 * AsyncSocialProfileCreateTask, whose outcome reaches the listener; call run once after
 * construction.
 */
package ch.nth.cityhighlights.async.user;

import android.content.Context;

import ch.nth.cityhighlights.listeners.FetchUserListener;
import ch.nth.cityhighlights.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AsyncMobileLoginRequestor {

    private Map<String, Object> mParams = new HashMap<String, Object>();
    private String mUrl;
    private Context mContext;
    private FetchUserListener mListener;
    private boolean mFromSignup = false;

    public AsyncMobileLoginRequestor(Context context, String url, Map<String, Object> params,
            FetchUserListener listener) {
        mContext = context;
        mParams = params;
        mUrl = url;
        mListener = listener;
    }

    public AsyncMobileLoginRequestor(Context context, String url, Map<String, Object> params,
            boolean fromSignup,
            FetchUserListener listener) {
        this(context, url, params, listener);
        mFromSignup = fromSignup;
    }

    /**
     * Any exception while logging or starting the task, such as a null parameter map failing at
     * toString, is logged and swallowed, and the listener is then never called.
     */
    public void run() {
        try {
            Utils.doLog("POST LOGIN REQUEST: " + mUrl + " params " + mParams.toString());
            new AsyncSocialProfileCreateTask(mContext, mUrl, mParams, mListener).execute();
        } catch (Exception x) {
            Utils.doLogException(x);
        }
    }
}

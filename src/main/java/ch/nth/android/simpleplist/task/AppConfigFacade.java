/*
 * Loads a configuration object of type T from a plist, keeps it in mConfig and shows each result
 * to the registered interceptors. get() blocks and reads only the cache and the bundled assets
 * file, falling back to a no-arg instance if that fails. request() runs asynchronously and also
 * tries the web URL, storing the result through ProxyListener. The URL comes from setup() or is
 * resolved lazily from string resources. Interceptors get true on the request() path and false
 * from get().
 */
package ch.nth.android.simpleplist.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.networking.hauler.AssetsRequest;
import ch.nth.networking.hauler.CacheRequest;
import ch.nth.networking.hauler.Hauler;
import ch.nth.networking.hauler.HurlRequest;
import ch.nth.networking.hauler.Listener;
import ch.nth.networking.hauler.Request;
import ch.nth.networking.hauler.Result;
import ch.nth.networking.hauler.SimpleRequestInfo;

import java.util.ArrayList;
import java.util.List;

public class AppConfigFacade<T> {
    private static final String TAG = "AppConfigFacade";

    private Class<T> mClazz;
    private T mConfig;
    private String mUrl;
    /**
     * Created lazily by addInterceptor(). It stays null until the first interceptor is added,
     * which is why both loops check for null.
     */
    private List<Interceptor<T>> mInterceptors;

    public AppConfigFacade(Class<T> clazz) {
        mClazz = clazz;
    }

    /**
     * Once mConfig is set it is returned without reloading. Interceptors still run on every call,
     * not only after a load.
     */
    public T get() {
        if (mConfig == null) {
            if (mClazz == null) {
                Log.e(TAG, "setup() must be called before get()");
                return null;
            }

            List<Request> requests = new ArrayList<Request>(2); // 2 is the
                                                                // maximum
            // number of requests
            putIfNonNull(requests, getCacheRequest());
            putIfNonNull(requests, getAssetsRequest());
            PlistParser<T> parser = PlistParser.create(mClazz);
            // The cache comes first, then the assets. Without a URL the cache request is left out,
            // so only the assets file is tried.
            Result<T> result = Hauler.get(parser,
                requests.toArray(new Request[requests.size()]));

            if (result.isSuccess()) {
                mConfig = result.getData();
            }

            // Reached when loading failed or gave null data. getDefaultInstance() may itself
            // return null, so interceptors and callers can still receive null.
            if (mConfig == null) {
                Log.w(TAG, "Falling back to the default instance. This should not happen "
                        + "during normal app operation. Please check your configuration setup.");
                mConfig = getDefaultInstance();
            }
        }

        if (mInterceptors != null) {
            for (Interceptor<T> interceptor : mInterceptors) {
                interceptor.intercept(mConfig, false);
            }
        }

        return mConfig;
    }

    /**
     * Returns Hauler's request code for cancelRequest(). With no class it returns -1 and calls the
     * listener at once with a failed result that carries an IllegalStateException.
     */
    public int request(Listener<T> listener) {
        if (mClazz == null) {
            Result<T> result = new Result<T>();
            Exception e = new IllegalStateException("setup() must be called before get()");
            result.addRequestInfo(new SimpleRequestInfo(TAG, e));
            if (listener != null) {
                listener.onResult(result);
            }
            return -1;
        }

        List<Request> requests = new ArrayList<Request>(3); // 3 is the maximum
                                                            // number of
                                                            // requests
        putIfNonNull(requests, getHurlRequest());
        putIfNonNull(requests, getCacheRequest());
        putIfNonNull(requests, getAssetsRequest());
        PlistParser<T> parser = PlistParser.create(mClazz);

        return Hauler.request(new ProxyListener(listener), parser,
            requests.toArray(new Request[requests.size()]));
    }

    protected final void putIfNonNull(List<Request> requests, Request request) {
        if (request != null) {
            requests.add(request);
        }
    }

    /**
     * Resources are consulted only while mUrl is empty, so a URL passed to setup() takes
     * precedence. A failed lookup is retried on the next call.
     */
    protected final String getUrl() {
        if (TextUtils.isEmpty(mUrl)) {
            tryResolveUrl();
        }
        return mUrl;
    }

    protected String getAssetsFilePath() {
        return "plist/application-settings.plist";
    }

    /**
     * 0 means there is no resource id, so tryResolveUrl() goes on to the lookup by name.
     */
    protected int getPlistUrlResourceId() {
        return 0;
    }

    protected String getPlistUrlResourceName() {
        return "plist_config_url";
    }

    protected HurlRequest getHurlRequest() {
        String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            return new HurlRequest.Builder().setUrl(url)
                .setCacheOnSuccess(true)
                .setCacheFallback(false)
                .setTimeoutMillis(5000).build();
        } else {
            return null;
        }
    }

    protected CacheRequest getCacheRequest() {
        String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            return CacheRequest.create(url);
        } else {
            return null;
        }
    }

    protected AssetsRequest getAssetsRequest() {
        String path = getAssetsFilePath();
        if (!TextUtils.isEmpty(path)) {
            return AssetsRequest.create(path);
        } else {
            return null;
        }
    }

    /**
     * Needs a no-arg constructor on T that reflection can call. Any exception gives null instead.
     */
    public T getDefaultInstance() {
        if (mClazz != null) {
            try {
                return mClazz.newInstance();
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    private void tryResolveUrl() {
        Context context = AppContext.get();
        // Without an application context, mUrl is left unchanged and getUrl() returns it, possibly
        // null.
        if (context == null) {
            return;
        }

        int resourceId = getPlistUrlResourceId();
        if (resourceId != 0) {
            try {
                mUrl = context.getString(resourceId);
            } catch (Exception ex) {
                Log.d(TAG, "invalid plist url resource id: " + resourceId);
            }
        }

        if (TextUtils.isEmpty(mUrl)) {
            String resourceName = getPlistUrlResourceName();
            // getIdentifier() returns 0 for an unknown name. getString(0) then throws
            // Resources.NotFoundException, which is caught and logged, leaving mUrl empty.
            int id = context.getResources().getIdentifier(
                resourceName, "string", context.getPackageName());
            try {
                mUrl = context.getString(id);
            } catch (Exception ex) {
                Log.d(TAG, "invalid plist url resource name: " + resourceName);
            }
        }
    }

    /**
     * A null or empty value here lets getUrl() fall back to the string resources.
     */
    public void setup(String url) {
        mUrl = url;
    }

    /**
     * Takes the code that request() returned.
     */
    public void cancelRequest(int requestCode) {
        Hauler.cancel(requestCode);
    }

    /**
     * Null is rejected up front so that neither loop meets a null entry.
     */
    public void addInterceptor(Interceptor<T> interceptor) {
        if (interceptor == null) {
            throw new IllegalArgumentException("interceptor == null");
        }

        if (mInterceptors == null) {
            mInterceptors = new ArrayList<Interceptor<T>>(2);
        }

        mInterceptors.add(interceptor);
    }

    /**
     * Does nothing when no interceptor has been added. Otherwise it removes only the first equal
     * entry.
     */
    public void removeInterceptor(Interceptor<T> interceptor) {
        if (mInterceptors != null) {
            mInterceptors.remove(interceptor);
        }
    }

    /**
     * Wraps the caller's listener so the asynchronous result updates the shared mConfig and
     * reaches the interceptors before the caller sees it.
     */
    private class ProxyListener implements Listener<T> {
        private final Listener<T> mListener;

        private ProxyListener(Listener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onResult(Result<T> result) {
            // On failure the previous mConfig is kept, and the interceptors run with it, even if
            // it is still null.
            if (result.isSuccess()) {
                mConfig = result.getData();
            }

            if (mInterceptors != null) {
                for (Interceptor<T> interceptor : mInterceptors) {
                    interceptor.intercept(mConfig, true);
                }
            }

            if (mListener != null) {
                mListener.onResult(result);
            }
        }
    }
}

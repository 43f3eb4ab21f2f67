package ch.nth.networking.hauler;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import ch.nth.networking.hauler.toolbox.ByteArrayBodyWriter;
import ch.nth.networking.hauler.toolbox.StringBodyWriter;
import ch.nth.networking.hauler.toolbox.Transformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Execute a http request using a {@link HttpURLConnection} and handle
 * the parsing of the response.
 *
 * Does not allow use of multi-part form POST however {@link BodyWriter}
 * can be extended to do this.
 * 
 */
public class HurlRequest extends Request {

    private final String mUrl;

    private final int mTimeoutMillis;

    private final boolean mCacheOnSuccess;
    private final boolean mCacheFallback;
    private final boolean mUseOnlyCache;
    private final boolean mDumpErrorStream;

    private final String mRequestMethod;
    private final Map<String, String> mHeaders;

    private final BodyWriter mBodyWriter;

    private int mResponseCode;
    private String mErrorResponse;

    /**
     * Copies the builder's header map by reference. The builder copies the map when it is created
     * from an existing request.
     */
    private HurlRequest(Builder builder) {
        mUrl = builder.mUrl;

        mHeaders = builder.mHeaders;
        mTimeoutMillis = builder.mTimeoutMillis;

        mCacheOnSuccess = builder.mCacheOnSuccess;
        mCacheFallback = builder.mCacheFallback;
        mUseOnlyCache = builder.mUseOnlyCache;

        mDumpErrorStream = builder.mDumpErrorStream;

        mRequestMethod = builder.mRequestMethod;
        mBodyWriter = builder.mBodyWriter;
    }

    @Override
    public <T> Result<T> execute(Parser<T> parser) {
        // Result starts with null data, so if the network is skipped or fails, isSuccess() is
        // false until the cache lookup below fills it.
        final Result<T> result = new Result<T>();

        if(!mUseOnlyCache){
            T data = null;
            Exception ex = null;

            try {
                long before = SystemClock.elapsedRealtime();
                data = performNetworkCall(parser);
                long after = SystemClock.elapsedRealtime();

                HaulerLog.i("[%s] hurl request duration - %dms", getPrintableMarker(), after - before);
            } catch (Exception e) {
                ex = e;
                HaulerLog.exception(e, "[%s] network failed", getPrintableMarker());
            }

            // Request info is recorded even on success. On a network exception both the exception
            // and the response code seen so far are kept.
            result.addRequestInfo(new HurlRequestInfo(ex, mResponseCode, mErrorResponse));
            result.setData(data);
        } else {
            HaulerLog.v("[%s] network - skipping (useOnlyCache is true)", getPrintableMarker());
        }

        // we only look at the cache if the network request fails.
        // Although most intrinsic states can be obtained by checking {@link Result#isSuccess()}
        // there are edge cases, like a PUT request with a cached GET fallback, where we wouldn't want the cache
        // checked as a failed network request could never be satisfied by the cache (because the mBodyWriter != null, right?).
        // This mostly related to multi-part http requests as they (internally) use a BodyWriter to add the various
        // file(s) and string(s) parts etc
        if(!result.isSuccess() && (mCacheFallback || mUseOnlyCache) && mBodyWriter == null){
            // Only log the fallback when a network attempt actually happened; in cache-only mode
            // this is the only source.
            if(!mUseOnlyCache) {
                HaulerLog.v("[%s] network - failed, falling back to cache", getPrintableMarker());
            }
            // inject keeps any existing data, so the cache result only fills data that is still
            // null. Its request info is appended after the network info.
            result.inject(CacheRequest.create(mUrl).execute(parser));
        }

        return result;
    }

    /**
     * Any exception, including null parsed result, will cause this call to fail
     */
    private <T> T performNetworkCall(Parser<T> parser) throws Exception {
        // The main-thread check runs first, so it fires before any url or parser validation.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("cannot run on the main thread");
        } else if (TextUtils.isEmpty(mUrl)) {
            throw new IllegalArgumentException("url empty or null");
        } else if (parser == null) {
            throw new IllegalArgumentException("parser == null");
        }

        HttpURLConnection connection = null;

        try {
            HaulerLog.v("[%s] network - initiating call for url - %s", getPrintableMarker(), mUrl);
            connection = (HttpURLConnection) new URL(mUrl).openConnection();

            //
            // set different timeouts
            //
            
            connection.setConnectTimeout(mTimeoutMillis);
            // The same value is used for both connect and read timeouts, so the worst case is
            // roughly twice mTimeoutMillis, for example 16000ms with the 8000ms default.
            connection.setReadTimeout(mTimeoutMillis);
            
            //
            // don't use connection cache
            //
            
            connection.setUseCaches(false);
            
            //
            // add any http headers
            //

            if(mHeaders != null) {
                for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                    final String key = entry.getKey();
                    final String val = entry.getValue();

                    HaulerLog.v("[%s] network - adding header - %s:%s", getPrintableMarker(), key, val);
                    connection.addRequestProperty(key, val);
                }
            }

            //
            // should the request method be explicitly set
            //

            boolean hasSetMethod = false;

            //
            // check and add a body if provided, often used for POST+PUT etc
            //

            if (mBodyWriter != null) {
                // The method is set here before the body is written, because HttpURLConnection
                // rejects setRequestMethod once the output stream is open.
                hasSetMethod = true;

                connection.setDoOutput(true);
                // 0 asks for the default chunk size. The body length does not need to be known in
                // advance.
                connection.setChunkedStreamingMode(0);

                //
                // set any request method
                //

                if(!TextUtils.isEmpty(mRequestMethod)) {
                    HaulerLog.v("[%s] network - setting request method - %s", getPrintableMarker(), mRequestMethod);
                    connection.setRequestMethod(mRequestMethod);
                }

                long before = SystemClock.elapsedRealtime();
                
                // don't close the outputstream, let connection.disconnect() in the finally block handle
                final BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream());
                // The buffered stream is not flushed here, so the BodyWriter must flush whatever
                // it writes.
                mBodyWriter.writeBody(os);
                
                long after = SystemClock.elapsedRealtime();

                HaulerLog.v("[%s] network - body write took - %dms", getPrintableMarker(), after - before);
            }

            //
            // method is not already set and there is a mRequestMethod lets set it
            //

            if(!hasSetMethod && !TextUtils.isEmpty(mRequestMethod)) {
                HaulerLog.v("[%s] network - setting request method - %s", getPrintableMarker(), mRequestMethod);
                // Without a body and without mRequestMethod, HttpURLConnection sends its default
                // GET.
                connection.setRequestMethod(mRequestMethod);
            }

            //
            // HttpURLConnection throws no exception for a response code of 400 and up
            //

            mResponseCode = connection.getResponseCode();

            // Any 4xx or 5xx response fails the call. The optional error body is captured first,
            // so it reaches HurlRequestInfo through mErrorResponse.
            if (mResponseCode >= 400) {
                if(mDumpErrorStream){
                    try {
                        // getErrorStream can return null. Any failure while reading it is
                        // swallowed, so the IOException below is always thrown.
                        BufferedInputStream bis = new BufferedInputStream(connection.getErrorStream());
                        mErrorResponse = Transformer.streamToString(bis);
                    } catch (Exception e) {
                        // no op
                    }
                }
                throw new IOException("invalid response code: " + mResponseCode);
            }

            //
            // get the editor and parse the response
            //
            
            Editor editor = getEditor(connection.getInputStream());
            
            T result = null;
            try {
                // we don't have access to the entry here,
                // so this is not great. adding the key here
                // would be better. Thing is the key is set on
                // construction, it's either that or a setter...
                result = parser.parse(editor.getInputStream());
            } catch (final Throwable t) {
                // Cancel on a parse failure so that a partly read response is never stored in the
                // cache.
                editor.cancel();
                throw t;
            }

            // Only a non-null parse result is committed. A null result discards the cache entry
            // and then fails the call.
            if (result != null) {
                editor.commit();
            } else {
                editor.cancel();
            }

            if(result != null) {
                return result;
            } else {
                // no exception so force one
                throw new IOException("data not successfully retrieved/parsed");
            }
        } finally {
            if (connection != null) {
                // Also closes the request output stream that was left open above.
                connection.disconnect();
            }
        }
    }

    private Editor getEditor(InputStream in) {
        BufferedInputStream bis = new BufferedInputStream(in);

        // Only GET requests without a body are cached. DummyEditor is a pass-through that stores
        // nothing.
        if (mCacheOnSuccess && isGetRequest()) {
            final DiskCache dc = HurlCache.get();
            if(dc != null) return dc.newEditor(bis, mUrl);
        }
        
        return new Editor.DummyEditor(bis);
    }

    private boolean isGetRequest() {
        if(mBodyWriter != null) {
            // still might require a GET request response
            return false;
        } else {
            // A null method counts as GET. An empty string does not, even though it would also
            // send the default GET.
            return mRequestMethod == null /* default GET */ || "GET".equals(mRequestMethod);
        }
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private String mUrl;

        private Map<String, String> mHeaders;

        private String mRequestMethod;

        /**
         * The default is an 8 second timeout, with caching of successful GETs and cache fallback
         * both enabled.
         */
        private int mTimeoutMillis = 8000;

        private boolean mCacheOnSuccess = true;
        private boolean mCacheFallback = true;
        private boolean mUseOnlyCache = false;

        private boolean mDumpErrorStream = false;

        private BodyWriter mBodyWriter;
        
        public Builder(){
        }

        /**
         * The header map is copied so that edits made through the new builder do not change the
         * source request. The BodyWriter is shared, not copied.
         */
        Builder(HurlRequest request) {
            this.mUrl = request.mUrl;

            if(request.mHeaders != null) {
                mHeaders = new HashMap<String, String>(request.mHeaders);
            }

            this.mTimeoutMillis = request.mTimeoutMillis;

            this.mCacheOnSuccess = request.mCacheOnSuccess;
            this.mCacheFallback = request.mCacheFallback;
            this.mUseOnlyCache = request.mUseOnlyCache;

            this.mDumpErrorStream = request.mDumpErrorStream;

            this.mRequestMethod = request.mRequestMethod;
            this.mBodyWriter = request.mBodyWriter;
        }

        public Builder setUrl(String url){
            this.mUrl = url;
            return this;
        }

        public Builder setRequestMethod(String method) {
            this.mRequestMethod = method;
            return this;
        }

        /**
         * Entries with an empty or null key are silently skipped. A repeated key overwrites the
         * earlier value.
         */
        public Builder addHeaders(Map<String,String> headers) {
            if(headers != null){
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    addHeader(header.getKey(), header.getValue());
                }
            }
            return this;
        }

        public Builder addHeader(String key, String val) {
            if(!TextUtils.isEmpty(key)) {
                ensureHeaders();

                mHeaders.put(key, val);
            }
            return this;
        }

        /**
         * A null body leaves any previously set writer in place. setBodyWriter(null) is the only
         * way to clear it.
         */
        public Builder setBody(byte[] body) {
            if (body != null) {
                mBodyWriter = new ByteArrayBodyWriter(body);
            }
            return this;
        }

        public Builder setBody(String body) {
            if (body != null) {
                mBodyWriter = new StringBodyWriter(body);
            }
            return this;
        }

        public Builder setBodyWriter(BodyWriter bodyWriter) {
            mBodyWriter = bodyWriter;
            return this;
        }

        public Builder setTimeoutMillis(int timeoutMillis){
            this.mTimeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setCacheOnSuccess(boolean cacheOnSuccess){
            this.mCacheOnSuccess = cacheOnSuccess;
            return this;
        }

        public Builder setCacheFallback(boolean cacheFallback){
            this.mCacheFallback = cacheFallback;
            return this;
        }

        public Builder setUseOnlyCache(boolean useOnlyCache){
            this.mUseOnlyCache = useOnlyCache;
            return this;
        }

        public Builder setDumpErrorStream(boolean dumpErrorStream){
            this.mDumpErrorStream = dumpErrorStream;
            return this;
        }

        private void ensureHeaders() {
            if(mHeaders == null){
                mHeaders = new HashMap<String, String>(4);
            }
        }

        public HurlRequest build() {
            return new HurlRequest(this);
        }
    }
}

/*
 * Records the outcome of one network attempt: the exception thrown (or null), the HTTP status code
 * and any error body read from the connection. It exposes them through RequestInfo and plain
 * getters.
 */
package ch.nth.networking.hauler;

public class HurlRequestInfo implements RequestInfo {
    
    private Throwable mThrowable;
    private int mResponseCode;
    private Object mErrorResponse;

    HurlRequestInfo(Throwable t, int responseCode, Object errorResponse) {
        this.mThrowable = t;
        this.mResponseCode = responseCode;
        this.mErrorResponse = errorResponse;
    }

    /**
     * HurlRequest passes its own field here, which stays 0 until a status code has been read.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    public Object getErrorResponse() {
        return mErrorResponse;
    }

    @Override
    public Throwable getError() {
        return mThrowable;
    }

    @Override
    public String toString() {
        return "HurlRequestInfo{" +
                "mThrowable=" + mThrowable +
                ", mResponseCode=" + mResponseCode +
                ", mErrorResponse=" + mErrorResponse +
                '}';
    }
}

/*
 * Pairs a label for the kind of request with the throwable it ended in, or null when none was
 * thrown. RawRequest, for example, builds one with its own tag and the exception it caught.
 */
package ch.nth.networking.hauler;

public class SimpleRequestInfo implements RequestInfo {

    private final String mRequestType;

    private final Throwable mThrowable;

    public SimpleRequestInfo(String requestType, Throwable throwable) {
        this.mRequestType = requestType;
        this.mThrowable = throwable;
    }

    public String getRequestType() {
        return mRequestType;
    }

    @Override
    public Throwable getError() {
        return mThrowable;
    }

    @Override
    public String toString() {
        return "SimpleRequestInfo{" +
                "mRequestType='" + mRequestType + '\'' +
                ", mThrowable=" + mThrowable +
                '}';
    }
}

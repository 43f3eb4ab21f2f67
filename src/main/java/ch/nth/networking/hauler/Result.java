package ch.nth.networking.hauler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>the result of executing one or more requests</p>
 *
 * <p>success is determined by mData being null or not</p>
 *
 * <p>{@link #getRequestsInfo()} can be used to get details, such as the throwables
 * encountered during all of the requests. However these may not be indicative of the
 * actual error if mData is non-null</p>
 *
 */
public class Result<T> {

    private T mData;

    /**
     * Collects one entry per source that was tried, for example network then cache, in the order
     * they ran.
     */
    private final List<RequestInfo> mRequestsInfo = new ArrayList<RequestInfo>(2);

    public T getData(){
        return mData;
    }

    public void setData(T data) {
        this.mData = data;
    }

    public List<RequestInfo> getRequestsInfo() {
        return Collections.unmodifiableList(mRequestsInfo);
    }

    public void addRequestInfo(RequestInfo ri) {
        this.mRequestsInfo.add(ri);
    }

    /**
     * Data already present wins. other's info entries are appended even when its data is ignored.
     * A null other is ignored.
     */
    public void inject(Result<T> other) {
        if(other != null){
            if(this.mData == null){
                this.mData = other.getData();
            }

            this.mRequestsInfo.addAll(other.mRequestsInfo);
        }
    }

    /**
     * Success is purely whether data is non-null. Recorded errors do not affect it.
     */
    public boolean isSuccess() {
        return this.mData != null;
    }

    @Override
    public String toString() {
        return "Result{" +
                "mData=" + mData +
                ", mRequestsInfo=" + mRequestsInfo +
                '}';
    }
}

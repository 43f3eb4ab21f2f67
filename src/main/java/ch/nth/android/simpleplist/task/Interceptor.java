package ch.nth.android.simpleplist.task;

/**
 * Sees the config each time AppConfigFacade hands it out.
 */
public interface Interceptor<T> {

    /**
     * @param originFromWeb true when the config comes from AppConfigFacade.request(), false from get()
     */
    void intercept(T config, boolean originFromWeb);
}

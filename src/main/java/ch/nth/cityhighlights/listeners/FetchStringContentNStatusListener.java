package ch.nth.cityhighlights.listeners;

/**
 * Like FetchStringContentListener, but the success callback also carries the response code along
 * with the content.
 */
public interface FetchStringContentNStatusListener
{
    /**
     * 
     * @param stringContent
     *            - the string content (result)
     * @param responseCode
     *            - the response code
     */
    void onStringContentAvailable(String stringContent, int responseCode);

    /**
     * @param responseCode
     *            - the response code
     */
    void onStringContentNotAvailable(int responseCode);
}

package ch.nth.cityhighlights.listeners;

/**
 * Callback for fetched text content, or for the response code when the content could not be
 * fetched.
 */
public interface FetchStringContentListener
{
    /**
     * @param stringContent
     *            - the string content (result)
     */
    void onStringContentAvailable(String stringContent);

    /**
     * @param responseCode
     *            - the response code
     */
    void onStringContentNotAvailable(int responseCode);
}

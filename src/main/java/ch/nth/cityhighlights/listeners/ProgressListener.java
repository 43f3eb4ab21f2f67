/*
 * Adds integer progress updates to the inherited file-available and not-available callbacks.
 */
package ch.nth.cityhighlights.listeners;

public interface ProgressListener extends FetchFileListener
{
    void onProgressChanged(int progress);
}

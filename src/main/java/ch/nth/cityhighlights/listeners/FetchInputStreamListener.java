/*
 * Receives an InputStream when one is available, otherwise an int response code.
 */
package ch.nth.cityhighlights.listeners;

import java.io.InputStream;

public interface FetchInputStreamListener
{
    void onInputStreamAvailable(InputStream inputStream);

    void onInputStreamNotAvailable(int responseCode);
}

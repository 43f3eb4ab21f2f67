/*
 * Either a File is handed over, or an int response code is passed instead.
 */
package ch.nth.cityhighlights.listeners;

import java.io.File;

public interface FetchFileListener
{
    void onFileAvailable(File file);

    void onFileNotAvailable(int responseCode);
}

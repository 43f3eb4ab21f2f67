/*
 * Receives a File on success; the failure callback carries no response code.
 */
package ch.nth.cityhighlights.listeners;

import java.io.File;

public interface FetchModelListener
{
    void onModelAvailable(File file);

    void onModelNotAvailable();
}

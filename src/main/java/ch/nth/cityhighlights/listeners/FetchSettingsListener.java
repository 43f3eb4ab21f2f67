/*
 * Two argument-free callbacks report whether the settings became available or not.
 */
package ch.nth.cityhighlights.listeners;

public interface FetchSettingsListener
{
    void onSettingsAvailable();

    void onSettingsNotAvailable();
}

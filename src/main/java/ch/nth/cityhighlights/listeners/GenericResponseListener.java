/*
 * Success and error callbacks, both without arguments, for results that need no data.
 */
package ch.nth.cityhighlights.listeners;

public interface GenericResponseListener
{
    void onSuccess();

    void onError();
}

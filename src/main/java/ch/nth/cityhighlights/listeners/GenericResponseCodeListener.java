/*
 * Argument-free success callback paired with an error callback that carries an int response code.
 */
package ch.nth.cityhighlights.listeners;

public interface GenericResponseCodeListener
{
    void onSuccess();

    void onError(int responseCode);
}

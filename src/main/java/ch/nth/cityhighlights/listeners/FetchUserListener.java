/*
 * Receives a User object, or an int response code when none is available.
 */
package ch.nth.cityhighlights.listeners;

import ch.nth.cityhighlights.models.user.User;

public interface FetchUserListener
{
    void onUserAvailable(User user);

    void onUserNotAvailable(int responseCode);
}

/*
 * Success callback carries the highlight ids as one String; the error callback takes no arguments.
 */
package ch.nth.cityhighlights.listeners;

public interface CreateGroupFavoritesResponseListener
{
	void onSuccess(String highlightsIds);
	void onError();
}

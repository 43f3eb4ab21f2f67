/*
 * Success callback receives a tour id as a String; the error callback takes no arguments.
 */
package ch.nth.cityhighlights.listeners;

public interface CreateTourResponseListener
{
	void onSuccess(String tourId);
	void onError();
}

/*
 * Adds an onSuccessStage1 callback to the inherited success and error-code pair.
 */
package ch.nth.cityhighlights.listeners;

public interface FetchHighlightsListener extends GenericResponseCodeListener
{
    void onSuccessStage1();
}

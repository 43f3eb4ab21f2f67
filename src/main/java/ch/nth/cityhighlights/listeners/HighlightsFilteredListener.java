/*
 * Single callback that receives the HighlightResultObject produced by filtering the highlights.
 */
package ch.nth.cityhighlights.listeners;

import ch.nth.cityhighlights.models.highlight.HighlightResultObject;

public interface HighlightsFilteredListener
{
    void onDataFiltered(HighlightResultObject highlightResultObject);
}

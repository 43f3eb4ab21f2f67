/*
 * Single callback that hands over a HighlightResultObject once filtering has produced it.
 */
package ch.nth.cityhighlights.listeners;

import ch.nth.cityhighlights.models.highlight.HighlightResultObject;

public interface CouponFilteredListener
{
    void onDataFiltered(HighlightResultObject highlightResultObject);
}

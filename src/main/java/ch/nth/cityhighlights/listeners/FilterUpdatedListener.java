/*
 * onFilterUpdated carries no data; onEnabledFilterChanged passes the count of active filters.
 */
package ch.nth.cityhighlights.listeners;

public interface FilterUpdatedListener
{
    void onFilterUpdated();

    void onEnabledFilterChanged(int numFiltersActive);
}

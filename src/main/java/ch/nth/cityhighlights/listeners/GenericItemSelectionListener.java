/*
 * Single callback that passes the selected item as a plain Object, which receivers must cast.
 */
package ch.nth.cityhighlights.listeners;

public interface GenericItemSelectionListener
{
    void onSelectedObject(Object object);
}

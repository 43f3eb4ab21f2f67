/*
 * The group callbacks pass a group position; onToogle also passes a child position and the
 * expanded state as a boolean.
 */
package ch.nth.cityhighlights.listeners;

public interface GroupExpandedCollapsedListener
{
    public void onGroupExpanded(int groupPosition);

    public void onGroupCollapsed(int groupPosition);

    public void onToogle(int groupPosition, int childPosition, boolean isExpanded);
}

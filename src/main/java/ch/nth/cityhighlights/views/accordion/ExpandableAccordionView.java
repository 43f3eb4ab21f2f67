/*
 * The operations the manager uses to wire up, toggle and quickly collapse each accordion row.
 */
package ch.nth.cityhighlights.views.accordion;

public interface ExpandableAccordionView {

    void setExpandListener(ExpandCollapseListener expandListener);

    void toggle();

    void fastCollapse();
}

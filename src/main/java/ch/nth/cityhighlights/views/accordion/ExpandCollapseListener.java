/*
 * Callback through which an accordion row reports a tap on its title.
 */
package ch.nth.cityhighlights.views.accordion;

public interface ExpandCollapseListener {

    public void onToggle(ExpandableAccordionView expandableAccordionView);

}

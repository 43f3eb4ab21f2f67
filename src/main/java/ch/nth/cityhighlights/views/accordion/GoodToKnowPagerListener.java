/*
 * Callback that receives the index of the page tapped in the transport-map pager.
 */
package ch.nth.cityhighlights.views.accordion;

public interface GoodToKnowPagerListener {

    public void onItemClicked(int position);

}

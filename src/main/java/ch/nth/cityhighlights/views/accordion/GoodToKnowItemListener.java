/*
 * Callback that receives the address a user tapped inside an accordion row.
 */
package ch.nth.cityhighlights.views.accordion;

import ch.nth.cityhighlights.models.goodtoknow.GoodToKnowAddress;

public interface GoodToKnowItemListener {

    public void onAddressClicked(GoodToKnowAddress address);

}

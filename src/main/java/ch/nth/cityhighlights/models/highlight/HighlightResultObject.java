/*
 * Holds a list of HItems groups and flattens any such list into a single list of HItem.
 */
package ch.nth.cityhighlights.models.highlight;

import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;

import java.util.ArrayList;
import java.util.List;

public class HighlightResultObject {

    List<HItems> map = new ArrayList<HItems>();

    public List<HItems> getMap() {
        return map;
    }

    public void setMap(List<HItems> map) {
        this.map = map;
    }

    /**
     * Static and independent of map: it joins each group's getData() in list order into a new
     * list, and a null argument yields an empty list.
     */
    public static List<HItem> getItemsArray(List<HItems> HItemsArray) {
        List<HItem> itemsArray = new ArrayList<>();
        if (HItemsArray != null) {
            for (HItems hItems : HItemsArray) {
                itemsArray.addAll(hItems.getData());
            }
        }
        return itemsArray;
    }

}

/*
 * Simple XML model for a "categories" root holding HCategory elements.
 */
package ch.nth.cityhighlights.models.highlight.categories;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "categories", strict = false)
public class HCategories{

    /** List of categories */
    @ElementList(inline = true, required = false)
    private List<HCategory> data = new ArrayList<>();

    /**
     * Returns the field itself, which stays an empty list when the XML has no category elements,
     * because the element list is optional.
     */
    public List<HCategory> getCategories() {
        return data;
    }

    public void setCategories(List<HCategory> data) {
        this.data = data;
    }

}

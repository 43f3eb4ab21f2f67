/*
 * Wraps a list of SelectedCategory items for Simple XML, written as repeated elements directly
 * under a selectedCategories root element.
 */
package ch.nth.cityhighlights.models.highlight.selection;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Utility class for the marshalling of selected categories.
 */
@Root(name = "selectedCategories")
public class SelectedCategories
{
    /**
     * Inline, so no extra wrapper element sits between the root and the items.
     */
    @ElementList(inline = true)
    private List<SelectedCategory> list = new ArrayList<>();

    public List<SelectedCategory> getList()
    {
        return list;
    }

    public void setList(List<SelectedCategory> list)
    {
        this.list = list;
    }
}

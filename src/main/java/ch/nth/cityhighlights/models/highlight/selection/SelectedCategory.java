/*
 * Describes one selected category for Simple XML, nesting further SelectedCategory objects under a
 * selectedSubcategories element so a whole category tree is written out in one document.
 */
package ch.nth.cityhighlights.models.highlight.selection;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Utility class for the marshalling of a selected category and its
 * subcategories.
 */
@Root(name = "selectedCategory")
public class SelectedCategory extends BaseSelectedItem
{
    @ElementList(name = "selectedSubcategories")
    private List<SelectedCategory> subcategories = new ArrayList<SelectedCategory>();

    public SelectedCategory()
    {
        super();
    }

    /**
     * Sets the item id and selected flag held in BaseSelectedItem; the subcategory list starts
     * empty.
     */
    public SelectedCategory(int itemId, boolean selected)
    {
        this();
        this.itemId = itemId;
        this.selected = selected;
    }

    public List<SelectedCategory> getSubcategories()
    {
        return subcategories;
    }

    public void setSubcategories(List<SelectedCategory> subcategories)
    {
        this.subcategories = subcategories;
    }
}

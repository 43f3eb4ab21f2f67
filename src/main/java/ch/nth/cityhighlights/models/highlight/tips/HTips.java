/*
 * Simple XML reads a tips element into this object. getData() holds only the tip elements of this
 * answer, while getCount() is the server's total, so the two differ whenever more tips exist than
 * one answer carries.
 */
package ch.nth.cityhighlights.models.highlight.tips;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of a highlight's secret tips (inline HTip elements) and the total count on the server.
 */
@Root(name = "tips", strict = false)
public class HTips {

    @Element(name = "count", required = false)
    private int count;

    /**
     * inline = true means the HTip elements sit directly under tips, with no wrapping list
     * element.
     */
    @ElementList(inline = true, required = false)
    private List<HTip> data = new ArrayList<HTip>();

    public List<HTip> getData() {
        return data;
    }

    public int getCount() {
        return count;
    }
}

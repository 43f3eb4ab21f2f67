/*
 * Simple XML reads the count element and the inline comment list; a missing count stays 0.
 * Comparing count with getData().size() shows whether more comments exist beyond this page.
 */
package ch.nth.cityhighlights.models.highlight.comments;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of a highlight's comments (inline HComment elements) and the total count on the server.
 */
@Root(name = "comments", strict = false)
public class HComments {

    @Element(name = "count", required = false)
    private int count;

    @ElementList(inline = true, required = false)
    private List<HComment> data = new ArrayList<HComment>();

    public List<HComment> getData() {
        return data;
    }

    public int getCount() {
        return count;
    }
}

/*
 * Simple XML reads each tutorial element that sits directly under tutorials into data, in document
 * order. The list is created up front, as with the other inline lists in the models.
 */
package ch.nth.cityhighlights.models.tutorial;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root of assets/tutorials/tutorial.xml: inline tutorial elements in display order.
 */
@Root(name = "tutorials", strict = false)
public class Tutorials {

    @ElementList(inline = true, required = false)
    private List<Tutorial> data = new ArrayList<Tutorial>();

    public List<Tutorial> getData() {
        return data;
    }
}

/*
 * Simple XML gathers inline country elements into data and ignores other elements because strict
 * is false.
 */
package ch.nth.cityhighlights.models.country;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The country download: inline country elements, each with its cities.
 */
@Root(name = "countries", strict = false)
public class Countries {

    @ElementList(inline = true, required = false)
    private List<Country> data = new ArrayList<Country>();

    public List<Country> getData() {
        return data;
    }
}

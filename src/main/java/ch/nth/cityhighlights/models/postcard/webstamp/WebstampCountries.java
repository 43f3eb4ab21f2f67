/*
 * Holds the WebstampCountry entries listed inline under a <webstamp_countries> root; the list
 * starts empty, so a document with no entries parses to an empty list.
 */
package ch.nth.cityhighlights.models.postcard.webstamp;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "webstamp_countries", strict = false)
public class WebstampCountries {
    @ElementList(inline = true, required = false)
    private List<WebstampCountry> mData = new ArrayList<>();

    public List<WebstampCountry> getData() {
        return mData;
    }

    public void setData(List<WebstampCountry> mData) {
        this.mData = mData;
    }
}

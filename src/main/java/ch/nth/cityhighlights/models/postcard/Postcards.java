/*
 * Wraps a <postcards> XML root whose Postcard children are parsed inline into a list; the list
 * starts empty, so a document without children yields an empty list, not null.
 */
package ch.nth.cityhighlights.models.postcard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "postcards", strict = false)
public class Postcards implements Serializable {
    @ElementList(inline = true, required = false)
    private List<Postcard> mList = new ArrayList<>();
    private static final long serialVersionUID = -4412407263516716422L;

    public List<Postcard> getList() {
        return mList;
    }

    public void setmList(List<Postcard> mList) {
        this.mList = mList;
    }
}

/*
 * Root wrapper for parsing a souvenirs XML document: souvenir elements sit directly under the
 * root, because the list is inline, and collect into a list that starts empty rather than null.
 */
package ch.nth.cityhighlights.models.souvenirs;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "souvenirs", strict = false)
public class Souvenirs {
    @ElementList(inline = true, required = false)
    private List<Souvenir> mList = new ArrayList<Souvenir>();

    public Souvenirs() {
    }

    public List<Souvenir> getList() {
        return mList;
    }

    public void setList(List<Souvenir> mList) {
        this.mList = mList;
    }
}

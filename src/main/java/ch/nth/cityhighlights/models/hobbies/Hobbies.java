/*
 * Holds the hobby elements read inline from a lenient hobbies XML root, where unknown content is
 * ignored. The list starts empty, and the setter replaces it without copying.
 */
package ch.nth.cityhighlights.models.hobbies;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "hobbies", strict = false)
public class Hobbies {

    @ElementList(inline = true, required = false)
    private List<Hobby> mList;

    public Hobbies() {
        mList = new ArrayList<>();
    }

    public List<Hobby> getList() {
        return mList;
    }

    public void setList(List<Hobby> list) {
        mList = list;
    }

}

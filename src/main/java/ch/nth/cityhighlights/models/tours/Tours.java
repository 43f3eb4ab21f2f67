/*
 * Wraps the tour elements found directly under a tours root element. getUnactiveTours filters out
 * those flagged for deletion or update.
 */
package ch.nth.cityhighlights.models.tours;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "tours", strict = false)
public class Tours implements Serializable {

    /**
     * Default serial id
     */
    private static final long serialVersionUID = -6050588006006992731L;

    @ElementList(inline = true, required = false)
    private List<Tour> mList;


    public Tours() {
        mList = new ArrayList<Tour>();
    }

    public List<Tour> getList() {
        return mList;
    }

    public void setList(List<Tour> mList) {
        this.mList = mList;
    }

    /**
     * Builds a new list of the tours whose mustDelete or mustUpdate flag is true, keeping their
     * order. The branches exclude each other, so each tour appears at most once. A null list
     * yields an empty result.
     */
    public List<Tour> getUnactiveTours() {
        List<Tour> mListGiven = new ArrayList<Tour>();
        if (mList != null) {
            for (Tour tourEntity : mList) {
                if (tourEntity.isMustDelete()) {
                    mListGiven.add(tourEntity);
                } else {
                    if(tourEntity.isMustUpdate()) {
                        mListGiven.add(tourEntity);
                    }

                }
            }
        }
        return mListGiven;
    }
}

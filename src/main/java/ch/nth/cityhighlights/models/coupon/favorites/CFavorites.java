/*
 * Wraps the coupon elements listed inline under a coupons root and picks out those flagged for
 * updating.
 */
package ch.nth.cityhighlights.models.coupon.favorites;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "coupons")
public class CFavorites implements Serializable {

    private static final long serialVersionUID = -352413693945335847L;

    @ElementList(inline = true, required = false)
    public List<CFavorite> data;

    public CFavorites() {
	data = new ArrayList<CFavorite>();
    }

    public List<CFavorite> getData() {
	return data;
    }

    public void setData(List<CFavorite> data) {
	this.data = data;
    }

    /**
     * Returns a new list, empty when data is null or nothing is flagged; its entries are the same
     * objects as in data.
     */
    public List<CFavorite> getCouponFavoritesToUpdate() {
	List<CFavorite> list = new ArrayList<CFavorite>();
	if (data != null) {
	    for (CFavorite favorite : data) {
		if (favorite.isMustUpdate())
		    list.add(favorite);
	    }
	}
	return list;
    }
}

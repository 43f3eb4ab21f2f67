/*
 * Holds the coupon list parsed from a coupons XML root and derives counts from it. Both counting
 * methods first keep only coupons whose validity window contains the current time, then test each
 * coupon's info flags.
 */
package ch.nth.cityhighlights.models.coupon;

import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "coupons")
public class Coupons {

    @ElementList(inline = true, required = false)
    ArrayList<Coupon> couponList = new ArrayList<Coupon>();

    public ArrayList<Coupon> getList() {
	return couponList;
    }

    public void setList(ArrayList<Coupon> list) {
	this.couponList = list;
    }

    public int getUnusedCouponNumber() {
	int counter = 0;
	List<Coupon> activeCoupons = getActiveCoupons();
	for (Coupon cp : activeCoupons) {
	    // Counts active coupons not yet activated that still have uses left; a remaining count of
	    // 0 or below is excluded.
	    if (!cp.getCouponInfo().isActivated() && cp.getCouponInfo().getRemainingCount() > 0)
		counter++;
	}
	return counter;
    }

    public int getActivatedCouponsCount() {
	int counter = 0;
	List<Coupon> activeCoupons = getActiveCoupons();
	for (Coupon cp : activeCoupons) {
	    if (cp.getCouponInfo().isActivated())
		counter++;
	}
	return counter;
    }

    /**
     * Both bounds are strict: a coupon is kept only if it started before now and expires after
     * now. Coupons missing either date are dropped, and one that throws is logged and skipped
     * while the loop goes on.
     */
    public static List<Coupon> getActiveCoupons(List<Coupon> coupons) {
	List<Coupon> data = new ArrayList<Coupon>();
	for (Coupon coupon : coupons) {
	    try {
		if (coupon.getStartDate() != null && coupon.getExpirationDate() != null) {
		    boolean isInInterval = coupon.getExpirationDate().after(new Date())
			    && coupon.getStartDate().before(new Date());
		    if (isInInterval)
			data.add(coupon);
		}
	    } catch (Exception e) {
		Utils.doLogException(e);
	    }
	}
	return data;
    }

    public List<Coupon> getActiveCoupons() {
	return getActiveCoupons(this.couponList);
    }
}

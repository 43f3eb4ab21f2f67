/*
 * Carries a coupon's per-user state (favorite flag, activation, coupon number, remaining uses)
 * parsed from XML attributes and written to the coupon-info table. The flags arrive as integers,
 * and isFav and isActivated read only the value 1 as true, so 0, 2 or any other number counts as
 * false.
 */
package ch.nth.cityhighlights.models.coupon.favorites;

import android.content.ContentValues;

import ch.nth.cityhighlights.db.DatabaseContract;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "coupon", strict = false)
public class CFavorite implements Serializable, DatabaseContract.CouponInfoEntry {

    private static final long serialVersionUID = 2467082190694339813L;

    public CFavorite() {
    }

    /**
     * Local row id; it is not read from XML and not written by getContentValues.
     */
    private long item_id;

    @Attribute(name = "couponId", required = false)
    private int couponId;

    @Attribute(name = "isFav", required = false)
    private int isFav;

    @Attribute(name = "activated", required = false)
    private int activated;

    @Attribute(name = "couponNumber", required = false)
    private float couponNumber;

    @Attribute(name = "remainingCount", required = false)
    private int remainingCount;

    /**
     * Unlike the other fields this is read from an element, not an attribute; CFavorites uses it
     * to pick the entries that need updating.
     */
    @Element(required = false)
    private boolean mustUpdate;

    public int getCouponId() {
	return couponId;
    }

    public void setCouponId(int couponId) {
	this.couponId = couponId;
    }

    public boolean isFav() {
	return isFav == 1;
    }

    public void setFav(int isFav) {
	this.isFav = isFav;
    }

    public boolean isActivated() {
	return activated == 1;
    }

    public void setActivated(int activated) {
	this.activated = activated;
    }

    public float getCouponNumber() {
	return couponNumber;
    }

    public void setCouponNumber(float couponNumber) {
	this.couponNumber = couponNumber;
    }

    public int getRemainingCount() {
	return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
	this.remainingCount = remainingCount;
    }

    public boolean isMustUpdate() {
	return mustUpdate;
    }

    public void setMustUpdate(boolean mustUpdate) {
	this.mustUpdate = mustUpdate;
    }

    public long getItem_id() {
	return item_id;
    }

    public void setItem_id(long item_id) {
	this.item_id = item_id;
    }

    public int getIsFav() {
	return isFav;
    }

    public void setIsFav(int isFav) {
	this.isFav = isFav;
    }

    public int getActivated() {
	return activated;
    }

    /**
     * Holds only the state columns; couponId and item_id are left out, so the row to change must
     * be identified by other means. mustUpdate is stored as 1 or 0.
     */
    public ContentValues getContentValues() {
	ContentValues values = new ContentValues();

	values.put("is_fav", getIsFav());
	values.put("activated", getActivated());
	values.put("coupon_number", getCouponNumber());
	values.put("remaining_count", getRemainingCount());
	values.put("should_update", (isMustUpdate() ? 1 : 0));
	return values;
    }

    /**
     * E.g. passing "should_update" leaves the other four columns.
     */
    public ContentValues getContentValuesExcept(String... args) {
	ContentValues values = getContentValues();
	for (String key : args) {
	    values.remove(key);
	}
	return values;
    }
}

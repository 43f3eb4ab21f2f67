/*
 * Simple XML fills three optional fields. A missing statusCode keeps its empty default and missing
 * numbers stay 0, so the status can be compared without a null check.
 */
package ch.nth.cityhighlights.models.coupon.activation;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer of couponActivate: a status code (CONFLICT = already used, NOT_ACCEPTABLE = none left),
 * the coupon number given to the user and the coupons still remaining.
 */
@Root(name = "activation", strict = false)
public class ActivationResponse {

    @Element(name = "statusCode", required = false)
    private String statusCode = "";

    @Element(name = "couponNumber", required = false)
    private float couponNumber;

    @Element(name = "remainingCount", required = false)
    private int remainingCount;

    public String getStatusCode() {
        return statusCode;
    }

    public float getCouponNumber() {
        return couponNumber;
    }

    public int getRemainingCount() {
        return remainingCount;
    }
}

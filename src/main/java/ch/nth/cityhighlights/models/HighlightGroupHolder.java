/*
 * Turns lists of highlights, or of coupons resolved to their highlights, into marker groups, one
 * group for each distinct position. Both methods clear and refill the one mMarkerObjects list and
 * return that same list, so a later call replaces the contents of any list returned before. Each
 * group's first item is the one that first reached that position in the input order.
 */
package ch.nth.cityhighlights.models;

import android.content.Context;

import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HighlightGroupHolder {

    private static HighlightGroupHolder mInstance;

    private List<HItems> mMarkerObjects;

    public static synchronized HighlightGroupHolder instance() {
        if (mInstance == null) mInstance = new HighlightGroupHolder();

        return mInstance;
    }

    public HighlightGroupHolder() {
        mMarkerObjects = new ArrayList<>();
    }

    /**
     * Sorts the caller's list in place, then walks it and, for each position not yet seen, gathers
     * the current item and every other item with exactly equal latitude and longitude into one
     * HItems.
     */
    public List<HItems> sortHighlights(List<HItem> hItems) {

        Utils.doLog(" try sort duplicated ");

        Collections.sort(hItems, new Comparator<HItem>() {
            public int compare(HItem hItem1, HItem hItem2) {
                return hItem1.getId() - hItem2.getId();
            }
        });


        // Orders by rate, highest first; because Collections.sort is stable, items with equal
        // rates keep the ascending id order from the sort above. Example: ids 7 and 3 both with
        // rate 4.0 come out as 3, then 7.
        Collections.sort(hItems, new Comparator<HItem>() {
            public int compare(HItem hItem1, HItem hItem2) {
                return (hItem2.getRate() < hItem1.getRate() ? -1 : (hItem2.getRate() > hItem1.getRate() ? +1 : 0));
            }
        });

        // group items sharing the same position into one marker
        Set<Object> uniqueMarkers = Collections.synchronizedSet(new HashSet<Object>());

        // Results from any earlier call are discarded here, including those inside a list already
        // handed to a caller.
        mMarkerObjects.clear();

        for (final HItem uniqueCandidate : hItems) {
            if (uniqueMarkers.contains(uniqueCandidate.getLatLng())) continue;


            final HItems items = new HItems();
            List<HItem> itemsList = new ArrayList<>();
            itemsList.add(uniqueCandidate);
            for (final HItem duplicatesCandidate : hItems) {

                // Skips the candidate itself so it is not added to its own group twice.
                if (uniqueCandidate.equals(duplicatesCandidate)) continue;

                if (uniqueCandidate.getLatitude() == duplicatesCandidate.getLatitude()) {
                    if (uniqueCandidate.getLongitude() == duplicatesCandidate.getLongitude()) {
                        itemsList.add(duplicatesCandidate);
                    }
                }
            }

            items.setData(itemsList);
            // Recording the position after grouping makes later items at the same spot skip the
            // outer loop, since they are already in this group.
            uniqueMarkers.add(uniqueCandidate.getLatLng());
            mMarkerObjects.add(items);

        }

        return mMarkerObjects;

    }

    /**
     * Same grouping as sortHighlights, but each coupon is first resolved to its highlight through
     * a content-provider query, and that coupon is attached to the highlight. Input order is kept;
     * nothing is sorted.
     */
    public List<HItems> sortCouponHighlights(Context context, List<Coupon> coupons){
        Utils.doLog(" try sort coupons duplicated ");

        Set<Object> uniqueMarkers = Collections.synchronizedSet(new HashSet<Object>());

        mMarkerObjects.clear();

        for (final Coupon uniqueCandidate : coupons) {
            if (uniqueMarkers.contains(uniqueCandidate.getLatLng())) continue;


            final HItems items = new HItems();
            List<HItem> itemsList = new ArrayList<>();

            final HItem uniqueCandidateHighlight = HItem.get(context, HItem.getContentUriForHighlightId(context, uniqueCandidate.getHighlightId()), HItem.getQualifiedColumnsForList(true));
            // A coupon whose highlight cannot be loaded is skipped, and its position is not
            // recorded, so a later coupon at the same spot can still start a group.
            if (null == uniqueCandidateHighlight) continue;
            uniqueCandidateHighlight.setCoupon(uniqueCandidate);

            itemsList.add(uniqueCandidateHighlight);
            for (final Coupon duplicatesCandidate : coupons) {

                if (uniqueCandidate.equals(duplicatesCandidate)) continue;

                // Every other coupon's highlight is queried again on each outer pass, so n coupons
                // cause about n squared queries.
                final HItem duplicatesCandidateHighlight = HItem.get(context, HItem.getContentUriForHighlightId(context, duplicatesCandidate.getHighlightId()), HItem.getQualifiedColumnsForList(true));
                if (null == duplicatesCandidateHighlight) continue;
                duplicatesCandidateHighlight.setCoupon(duplicatesCandidate);

                if (uniqueCandidateHighlight.getLatitude() == duplicatesCandidateHighlight.getLatitude()) {
                    if (uniqueCandidateHighlight.getLongitude() == duplicatesCandidateHighlight.getLongitude()) {
                        itemsList.add(duplicatesCandidateHighlight);
                    }
                }
            }

            items.setData(itemsList);
            uniqueMarkers.add(uniqueCandidate.getLatLng());
            mMarkerObjects.add(items);

        }

        return mMarkerObjects;

    }

}

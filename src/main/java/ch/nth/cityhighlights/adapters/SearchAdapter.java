/*
 * Backs a pinned-header list of search results split into a highlights section and a coupons
 * section. setData sorts the mixed input by type into a map keyed by section label. mSections
 * lists only the labels whose group has items, and every section index is looked up through it.
 * Each row shows a title, a thumbnail loaded through ImgLoader and the distance to the current
 * location. setLocation swaps that location and redraws, so the distances are worked out again.
 * The distance prefix comes from the localization dictionary, which the constructor loads once.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class SearchAdapter extends SectionedBaseAdapter {

    /**
     * These labels are both the map keys and the text shown in each section header.
     */
    private static final String HIGHLIGHTS_LABEL = "Highlights";
    private static final String COUPONS_LABEL = "Coupons";

    private Context mContext;
    private LayoutInflater inflator;
    private Location curLocation;

    private Map<String, List<Object>> mSectionedData = new HashMap<String, List<Object>>();
    /**
     * Its order is the display order, so highlights come before coupons when both are present.
     */
    private List<String> mSections = new ArrayList<String>();

    /** Translation fields! */
    private String mDistanceStr;

    public SearchAdapter(Context ctx, Location curLoc,
            final List<Object> data) {
        mContext = ctx;
        curLocation = curLoc;

        inflator = LayoutInflater.from(mContext);
        setData(data);
        loadTranslations();
    }

    /**
     * Change current location information and refresh UI element with new
     * distances
     * 
     * @param loc
     */
    public void setLocation(final Location loc) {
        curLocation = loc;
        notifyDataSetChanged();
    }

    public void setData(final List<Object> data) {
        // 1st rearrenge data to HItem and Coupon objects
        List<Object> highlights = new ArrayList<Object>();
        List<Object> coupons = new ArrayList<Object>();

        // Objects that are neither HItem nor Coupon are dropped and never shown. The data is
        // iterated directly, so it must not be null.
        for (Object obj : data) {
            if (obj instanceof HItem) {
                highlights.add(obj);
            } else if (obj instanceof Coupon) {
                coupons.add(obj);
            }
        }
        
        // 2nd setup sections & data iterator source
        mSectionedData.put(HIGHLIGHTS_LABEL, highlights);
        mSectionedData.put(COUPONS_LABEL, coupons);
        
        // Empty groups stay in the map but get no section, so no empty header appears. Three
        // highlights and no coupons give a single section, where index 0 means Highlights.
        if (highlights.size() > 0)
            mSections.add(HIGHLIGHTS_LABEL);
        
        if (coupons.size() > 0)
            mSections.add(COUPONS_LABEL);
    }

    @Override
    public Object getItem(int section, int position) {
        // The section index is turned into a label first and the label then into its list, so with
        // only coupons present section 0 is Coupons.
        return mSectionedData.get(mSections.get(section)).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    public int getCountForSection(int section) {
        return mSectionedData.get(mSections.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View view,
            ViewGroup parent) 
    {
        // A new row is inflated and its views are cached in a holder kept as the tag. A reused row
        // takes its holder back from the tag below.
        if (view == null) {
            view = inflator.inflate(R.layout.search_list_item, null);
            final SearchViewHolder holder = new SearchViewHolder();
            holder.imageViewPicture = (ImageView) view
                    .findViewById(R.id.imageView_search_list_item);
            holder.textViewTitle = (TextView) view
                    .findViewById(R.id.textView_search_list_title);
            holder.textViewDistance = (TextView) view
                    .findViewById(R.id.textView_search_list_distance);
            holder.progressImage = (ProgressBar) view
                    .findViewById(R.id.progressBar_search_list_item);
            view.setTag(holder);
        }

        final SearchViewHolder holder = (SearchViewHolder) view.getTag();

        // Fetch data from our array and populate some fields
        float[] distance = new float[3];
        // These stay 0 when no location is known. Location.distanceBetween writes the distance in
        // meters to index 0 and the start and end bearings to indexes 1 and 2.
        distance[0] = 0;
        distance[1] = 0;
        distance[2] = 0;

        // Hides the row's spinner whether the load succeeds or fails. The image itself is left to
        // ImgLoader and its placeholder.
        GenericResponseCodeListener mResponseListener = new GenericResponseCodeListener() {
            
            @Override
            public void onSuccess() {              
                if (holder.progressImage != null)
                    holder.progressImage.setVisibility(View.GONE);
                
            }
            
            @Override
            public void onError(int error) {
                if (holder.progressImage != null)
                    holder.progressImage.setVisibility(View.GONE);
            }
        };
        
        // Fill in the row for a highlight or a coupon
        final Object obj = getItem(section, position);
        if (obj != null) {
            if (obj instanceof HItem) {
                final HItem highlight = (HItem) obj;
                holder.textViewTitle.setText(highlight.getTitle());

                // Add image locally if exists or download it.
                if (!TextUtils.isEmpty(highlight.getPhotoThumbnail())) {
                    holder.progressImage.setVisibility(View.VISIBLE);
                    
                    new ImgLoader(holder.imageViewPicture.getContext(), holder.imageViewPicture,
                            highlight.getPhotoThumbnail()).run(mResponseListener, R.drawable.ic_image_placeholder);
                    holder.imageViewPicture.setVisibility(View.VISIBLE);
                } else {
                    // Without a thumbnail URL the image and the spinner are both hidden, so a
                    // recycled row shows no picture from an earlier result.
                    holder.imageViewPicture.setVisibility(View.GONE);
                    holder.progressImage.setVisibility(View.GONE);
                }

                // Add distance if current location is known
                if (curLocation != null)
                    Location.distanceBetween(curLocation.getLatitude(),
                            curLocation.getLongitude(), highlight.getLatitude(),
                            highlight.getLongitude(), distance);
            } else if (obj instanceof Coupon) {
                final Coupon coupon = (Coupon) obj;
                holder.textViewTitle.setText(coupon.getName());

                // Add image locally if exists or download it.
                if (!TextUtils.isEmpty(coupon.getCouponThumbImageUrl())) {
                    holder.progressImage.setVisibility(View.VISIBLE);
                    
                    new ImgLoader(holder.imageViewPicture.getContext(), holder.imageViewPicture,
                            coupon.getCouponThumbImageUrl()).run(mResponseListener, R.drawable.ic_image_placeholder);
                    holder.imageViewPicture.setVisibility(View.VISIBLE);
                } else {
                    holder.imageViewPicture.setVisibility(View.GONE);
                    holder.progressImage.setVisibility(View.GONE);
                }
                
                // Add distance if current location is known
                if (curLocation != null)
                    Location.distanceBetween(curLocation.getLatitude(),
                            curLocation.getLongitude(), coupon.getLat(),
                            coupon.getLon(), distance);
            }

            // Finalize distance calculation
            if (distance[0] > 0) {
                // Distances over 1000 m are shown in km and all others in m, with two decimals.
                // 2500 m prints as 2.50 km, 850 m as 850.00 m, and exactly 1000 m as 1000.00 m.
                // String.format uses the default locale, so the decimal mark follows the device.
                holder.textViewDistance
                        .setText(String.format(
                                "%s: %.2f %s",
                                mDistanceStr,
                                distance[0]
                                        / (distance[0] > 1000 ? 1000 : 1),
                                distance[0] > 1000 ? "km" : "m"));
            } else {
                // A zero distance, which includes the case of an unknown location, is shown as 0
                // km.
                holder.textViewDistance.setText(String.format(
                        "%s: %s %s", mDistanceStr, "0", "km"));
            }
        }
        return view;

    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup parent) {

        // A header view is inflated only when none is recycled, and only its label text changes
        // from one section to the next.
        if (view == null) {
            view = (LinearLayout) inflator.inflate(
                    R.layout.sectioned_listview_header_item, null);
        }

        final TextView textView = (TextView) view
                .findViewById(R.id.textView_sectioned_header);
        textView.setText(mSections.get(section));
        return view;
    }

    /**
     * Load app translations.
     */
    private void loadTranslations() {
        // Load translations back
        final NSDictionary dictionary = LocalizationLoader.getInstance(mContext).getLocalizations();
        if (dictionary != null) {
            // When no dictionary is available, mDistanceStr stays null.
            mDistanceStr = PlistParser.getStringProperty(dictionary, "distanceFromHere");
        }
    }

    /**
     * View holder for the search list rows.
     */
    static class SearchViewHolder {
        private ImageView imageViewPicture;
        private TextView textViewTitle;
        private TextView textViewDistance;
        private ProgressBar progressImage;
    }
}

/*
 * Backs a grid of coupons, each wrapped in an HItem, showing a numbered title, a distance label,
 * an asynchronously loaded image and a sold-out overlay. The list passed to the constructor is
 * kept by reference rather than copied. A row view is inflated once and its subviews are cached in
 * a holder stored as the view tag, which recycled views reuse. setLocation stores a new location
 * and requests a redraw, while the distance text comes from each coupon's own distance value.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.ImgLoader;

import java.util.ArrayList;
import java.util.List;

public class CouponsGridAdapter extends BaseAdapter implements ListAdapter{

    private LayoutInflater mLayoutInflater;
    private List<HItem> coupons = new ArrayList<HItem>();
    private Location curLocation;
    private String mSoldOutStr;
    
    public CouponsGridAdapter(Context ct, List<HItem> items, Location curLoc) {
        // Held by reference, so later changes to the caller's list show on the next redraw;
        // getCount needs it non-null.
        this.coupons = items;
        this.curLocation = curLoc;
        if (ct != null) {
            // With a null context the inflater stays null, so getView can only inflate rows when a
            // context was given.
            mLayoutInflater = LayoutInflater.from(ct);
        }
    }

    public void setLocation(Location curLoc) {
        this.curLocation = curLoc;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Coupon getItem(int position) {
        // Returns the inner coupon, or null when the position is past the end or the HItem there
        // is null.
        return coupons!= null & coupons.size() > position && coupons.get(position) != null ? coupons.get(position).getCoupon() : null;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to the position when no coupon exists there, so every row still gets an id;
        // hasStableIds reports these ids as stable.
        return getItem(position) != null ? getItem(position).getCouponId() : position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a null convertView triggers inflation; any recycled view is expected to carry a
        // CouponGridItemViewHolder tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.coupon_grid_item, null);
            CouponGridItemViewHolder viewHold = new CouponGridItemViewHolder();

            viewHold.textViewTitle = (TextView)convertView.findViewById(R.id.textView_coupon_grid_item_title);
            viewHold.textViewDistance = (TextView)convertView.findViewById(R.id.textView_coupon_grid_item_subtitle);
            viewHold.imageView = (ImageView)convertView.findViewById(R.id.imageView_coupon_grid_item);
            viewHold.frameLayoutSold = (FrameLayout)convertView.findViewById(R.id.frameLayout_sold_out);
            viewHold.progressImage = (ProgressBar)convertView.findViewById(R.id.progressBar_coupon_grid_item);

            convertView.setTag(viewHold);
        }

        final CouponGridItemViewHolder holder = (CouponGridItemViewHolder)convertView.getTag();

        HItem item = coupons.get(position);

        // A null entry or coupon leaves the recycled view showing whatever it last held.
        if (item != null && item.getCoupon() != null) {
            Coupon coupon = item.getCoupon();

             // Numbering is one-based: position 0 shows as "1. " followed by the name.
             holder.textViewTitle.setText((position +1) + ". " + coupon.getName());

            float dis = coupon.getDistance();
            // Above 1000 the distance is shown in kilometres, otherwise in metres, both with two
            // decimals and the default locale's separator: 2500 gives "2.50 km", 800 gives "800.00
            // m", and exactly 1000 stays "1000.00 m"; zero or negative shows "--".
            if (dis > 0) {
                float fr = coupon.getDistance() / (coupon.getDistance() > 1000 ? 1000 : 1);
                holder.textViewDistance.setText(String.format("%.2f %s", fr, coupon.getDistance() > 1000 ? "km" : "m"));
            } else {
                holder.textViewDistance.setText("--");
            }


            // Without an image URL the camera icon is set directly and the spinner hidden, so the
            // loader is skipped.
            if (!TextUtils.isEmpty(coupon.getCouponImageUrl())) {

                holder.progressImage.setVisibility(View.VISIBLE);
    			// Both callbacks hide the spinner; on failure the camera icon replaces the image,
    			// and the same icon is handed to the loader.
    			new ImgLoader(holder.imageView.getContext(), holder.imageView, coupon.getCouponImageUrl()).run(new GenericResponseCodeListener() {

    				@Override
    				public void onSuccess() {
                        holder.progressImage.setVisibility(View.GONE);
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    				}
    				
    				@Override
    				public void onError(int errorCode) {
                        holder.progressImage.setVisibility(View.GONE);
                        holder.imageView.setImageResource(R.drawable.ic_camera_white);
    				}
    				
                }, R.drawable.ic_camera_white);

            } else {
                holder.imageView.setImageResource(R.drawable.ic_camera_white);
                holder.progressImage.setVisibility(View.GONE);
            }
			
            // The overlay is visible when the coupon's info reports activated; getCouponInfo must
            // return non-null here.
            holder.frameLayoutSold.setVisibility(coupon.getCouponInfo().isActivated() ? View.VISIBLE : View.GONE);
        }
        
        return convertView;
    }
    
    @Override
    public boolean hasStableIds() {
    	return true;
    }

    static class CouponGridItemViewHolder {
        private TextView textViewTitle;
        private TextView textViewDistance;
        private FrameLayout frameLayoutSold;
        private ImageView imageView;
        private ProgressBar progressImage;
    }
}

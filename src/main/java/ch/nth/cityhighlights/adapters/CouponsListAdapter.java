/*
 * Renders coupons as list rows by letting ArrayAdapter inflate or recycle generic_list_item, then
 * filling the extra subviews itself. Each row shows the coupon name, its description, a category
 * label with a coloured dot resolved through HCategory, and an optional thumbnail loaded
 * asynchronously. An edit flag fixed at construction swaps the trailing next arrow for a delete
 * icon on every row.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.ImgLoader;

import java.util.List;

public class CouponsListAdapter extends ArrayAdapter<Coupon> {
	private boolean mEditModeEnabled = false;

	public CouponsListAdapter(Context context, Location loc, List<Coupon> couponList, boolean edit) {
		super(context, R.layout.generic_list_item, R.id.textView_list_title, couponList);
		mEditModeEnabled = edit;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// ArrayAdapter inflates the row when convertView is null and writes the item's toString
		// into the title view; that text is overwritten below with the coupon name.
		View rowView = super.getView(position, convertView, parent);
		
		// A returned view different from convertView is freshly inflated and has no holder yet; a
		// recycled one already carries its tag.
		if (rowView != convertView && rowView != null) {
			final CouponViewHolder holder = new CouponViewHolder();

			holder.imageViewDelete = (ImageView) rowView.findViewById(R.id.click_remove);
			holder.imageViewPicture = (ImageView) rowView.findViewById(R.id.imageView_list_item);
			holder.textViewTitle = (TextView) rowView.findViewById(R.id.textView_list_title);
			holder.textViewDistance = (TextView) rowView.findViewById(R.id.textView_list_distance);
			holder.imageViewCategoryDot = (ImageView) rowView.findViewById(R.id.imageView_list_dot);
			holder.textViewCategory = (TextView) rowView.findViewById(R.id.textView_list_category);
			holder.imageViewNext = (ImageView) rowView.findViewById(R.id.imageView_list_next);
			holder.progressBarImage = (ProgressBar)rowView.findViewById(R.id.progressBar_list_item);
			
			rowView.setTag(holder);
		}
		
		final CouponViewHolder holder = (CouponViewHolder)rowView.getTag();
		
		Coupon coupon = getItem(position);

		String catName = null;
		int resCatDotsource = R.drawable.img_blip_white;
		// A category id of 0 skips the lookup, leaving catName null so the label and dot are
		// hidden.
		if (coupon.getHighlightCategoryId() != 0) {
			HCategory category = HCategory.get(getContext(), coupon.getHighlightCategoryId(), false, HCategory.PROJECTION_ALL_DATA);

			if (category != null) {
				int catId = category.getCategoryId();

				// The category id indexes the dot drawable table, and ids at or beyond its length
				// keep the white dot: with a five-entry table, id 3 picks entry 3 while id 7 stays
				// white.
				if (catId < Constants.FilterCategoryDots.length) {
					resCatDotsource = Constants.FilterCategoryDots[catId];
				}

				catName = category.getCategoryName();
			}
		}

		// An empty name, including a failed category lookup, hides both the label and the dot.
		if (!TextUtils.isEmpty(catName)) {
			holder.textViewCategory.setVisibility(View.VISIBLE);
			holder.textViewCategory.setText(catName);
			holder.imageViewCategoryDot.setVisibility(View.VISIBLE);
			holder.imageViewCategoryDot.setBackgroundResource(resCatDotsource);
		} else {
			holder.textViewCategory.setVisibility(View.GONE);
			holder.imageViewCategoryDot.setVisibility(View.GONE);
		}

		// Edit mode shows the delete icon instead of the next arrow, and normal mode does the
		// reverse.
		if (mEditModeEnabled) {
			holder.imageViewDelete.setVisibility(View.VISIBLE);
			holder.imageViewNext.setVisibility(View.GONE);
		} else {
			holder.imageViewDelete.setVisibility(View.GONE);
			holder.imageViewNext.setVisibility(View.VISIBLE);
		}

		// Thumbnail and spinner are shown only when a thumbnail URL exists; both callbacks hide
		// the spinner, and the placeholder resource is handed to the loader.
		if (!TextUtils.isEmpty(coupon.getCouponThumbImageUrl())) {
			holder.imageViewPicture.setVisibility(View.VISIBLE);
			holder.progressBarImage.setVisibility(View.VISIBLE);

			new ImgLoader(holder.imageViewPicture.getContext(), holder.imageViewPicture, coupon.getCouponThumbImageUrl()).run(new GenericResponseCodeListener() {
				
				@Override
				public void onSuccess() {
					if (holder.progressBarImage != null) {
						holder.progressBarImage.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onError(int errorCode) {
					if (holder.progressBarImage != null) {
						holder.progressBarImage.setVisibility(View.GONE);
					}
				}
			}, R.drawable.ic_image_placeholder);

		} else {
			holder.imageViewPicture.setVisibility(View.GONE);
			holder.progressBarImage.setVisibility(View.GONE);
		}
		
		holder.textViewTitle.setText(coupon.getName());
		// The description goes into the view named for distance and is hidden when empty.
		if (!TextUtils.isEmpty(coupon.getDescription())) {
			holder.textViewDistance.setVisibility(View.VISIBLE);
			holder.textViewDistance.setText(coupon.getDescription());
		} else {
			holder.textViewDistance.setVisibility(View.GONE);
		}
		
		return rowView;
	}

	static class CouponViewHolder {

		private ImageView imageViewCategoryDot;
		private ImageView imageViewNext;
		private ImageView imageViewDelete;
		private TextView textViewTitle;
		private ImageView imageViewPicture;
		private TextView textViewCategory;
		private TextView textViewDistance;
		protected ProgressBar progressBarImage;
	}
}

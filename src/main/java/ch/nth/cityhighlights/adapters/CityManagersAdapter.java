/*
 * Shows city managers in a list, each row with a thumbnail, the manager's occupation as title and
 * name as subtitle. ArrayAdapter inflates or recycles each row, and getView then fills it from the
 * CityManager at that position. For a new row, getView first caches the child views in a holder
 * stored in the view's tag. Thumbnails load through ImgLoader, whose callbacks hide the row's
 * spinner on success or error. Rows without a thumbnail URL get the profile placeholder at once.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.util.ImgLoader;

import java.util.List;

public class CityManagersAdapter extends ArrayAdapter<CityManager> {
	public CityManagersAdapter(Context context, List<CityManager> objects) {
		// ArrayAdapter inflates this layout and writes each item's toString() into the title view;
		// getView then overwrites that text with the occupation.
		super(context, R.layout.city_managers_list_item, R.id.textView_city_manager_list_title, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View iconView = super.getView(position, convertView, parent);
		// A view that differs from convertView was just inflated by the superclass, so only then
		// are child views looked up and cached; a recycled row already carries its holder in the
		// tag.
		if (iconView != convertView && iconView != null) {
			BaseCityManagerViewHolder holder = new BaseCityManagerViewHolder();
			holder.imageViewPicture = (ImageView) iconView.findViewById(R.id.imageView_list_item);
			holder.textViewTitle = (TextView) iconView.findViewById(R.id.textView_city_manager_list_title);
			holder.textViewSubtitle = (TextView) iconView.findViewById(R.id.textView_city_manager_list_subtitle);
			holder.progressBarImage = (ProgressBar) iconView.findViewById(R.id.progressBar_list_item);
			iconView.setTag(holder);
		}

		// Reads the holder for new and recycled rows alike, so this relies on the tag set above
		// for every row this adapter has built.
		final BaseCityManagerViewHolder holder = (BaseCityManagerViewHolder) iconView.getTag();

		CityManager cm = getItem(position);
		if (cm != null) {
			// The spinner and image are made visible before loading because a recycled row may
			// have had its spinner hidden by an earlier bind.
			if (!TextUtils.isEmpty(cm.getThumbSmall())) {
				holder.progressBarImage.setVisibility(View.VISIBLE);
				holder.imageViewPicture.setVisibility(View.VISIBLE);
				// Both callbacks hide the spinner, so it disappears whether the thumbnail loads or
				// fails; the profile placeholder is passed as the last argument.
				new ImgLoader(holder.imageViewPicture.getContext(), holder.imageViewPicture, cm.getThumbSmall()).run(new GenericResponseCodeListener() {
					@Override
					public void onSuccess() {
						if(holder.progressBarImage != null) {
							holder.progressBarImage.setVisibility(View.GONE);
						}
					}

					@Override
					public void onError(int errorCode) {
						if(holder.progressBarImage != null) {
							holder.progressBarImage.setVisibility(View.GONE);
						}
					}
				}, R.drawable.profile_placeholder);

			} else {
				// No thumbnail URL: show the placeholder directly and hide the spinner, which also
				// clears a spinner left visible on a recycled row.
				holder.imageViewPicture.setImageResource(R.drawable.profile_placeholder);
				holder.progressBarImage.setVisibility(View.GONE);
			}

			holder.textViewTitle.setText(cm.getOccupation());
			holder.textViewSubtitle.setText(cm.getName());

		}

		return iconView;
	}

	/**
	 * Child views of one row, filled once when the row is inflated and reused through the view's
	 * tag.
	 */
	protected static class BaseCityManagerViewHolder {
		protected ImageView imageViewPicture;
		protected TextView textViewTitle;
		protected TextView textViewSubtitle;
		protected ProgressBar progressBarImage;
	}
}

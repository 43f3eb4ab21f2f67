/*
 * Abstract base for list adapters that adds no behaviour of its own to BaseAdapter. It only
 * declares a shared view-holder type whose fields cover a row's picture, title, distance,
 * category, rating, progress and action views.
 */
package ch.nth.cityhighlights.adapters;

import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class BaseListAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * Plain container with no logic; every field stays null until code assigns it.
	 */
	protected static class BaseListViewHolder {
		protected ImageView imageViewPicture;
		protected TextView textViewTitle;
		protected TextView textViewDistance;
		protected TextView textViewCategory;
		protected ImageView imageViewCategoryDot;
		protected TextView textViewRating;
		protected ImageView imageViewNext;
		protected ImageView imageViewDelete;
		protected ImageView imageViewMove;
		protected ImageView imageViewRating;
		protected LinearLayout ratingContainer;
		protected ProgressBar progressBarImage;
		protected ProgressBar progressBarRight;
	}
}

/*
 * Shows a list of tours, one row each, sorted ascending by their order value when the adapter is
 * built. Each row shows the tour name and a second line with the current city name, a bullet and
 * the tour's highlight count followed by a localized label. In edit mode the rows show delete and
 * drag handles in place of the next arrow. One position can be marked with a selected background
 * through setSelectedItem.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ToursAdapter extends ArrayAdapter<Tour> {
	private boolean mEditModeEnabled = false;
	/**
	 * Stays empty when no localization data is available, so the row then shows only the number.
	 */
	private String mLocationsStr = "";
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedItem sets a value.
	 */
	private int mSeletedItemPosition = -1;
	private City mCity;

	public ToursAdapter(Context context, List<Tour> objects) {
		super(context, R.layout.tours_list_item, R.id.textView_tour_list_title, objects);
		loadTranslations();
		// Without a context mCity stays null, and getView then never sets the locations line.
		if (context != null) {
			mCity = City.getCurrentCity(context, City.PROJECTION_CITY_LIST);
		}

		// Sorts the caller's list in place, and that is the list this adapter shows. Example:
		// orders 3 and 1 give 3 - 1 = 2, so the tour with order 3 comes after the one with order
		// 1.
		Collections.sort(objects, new Comparator<Tour>() {
			@Override
			public int compare(Tour lhs, Tour rhs) {
				return lhs.getOrder() - rhs.getOrder();
			}
		});
	}

	public ToursAdapter(Context context, List<Tour> objects, boolean editModeEnabled) {
		this(context, objects);
		mEditModeEnabled = editModeEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		TourListViewHolder viewHolder;
		// super.getView returns convertView when it reuses a row, so a different view is a fresh
		// inflation that still needs a holder. Recycled rows keep the holder in their tag.
		if (view != convertView && view != null) {
			viewHolder = new TourListViewHolder();
			viewHolder.imageViewDelete = (ImageView) view.findViewById(R.id.click_remove);
			viewHolder.textViewTitle = (TextView) view.findViewById(R.id.textView_tour_list_title);
			viewHolder.textViewLocations = (TextView) view.findViewById(R.id.textView_tour_list_locations);
			viewHolder.imageViewNext = (ImageView) view.findViewById(R.id.imageView_list_next);
			viewHolder.imageViewReposition = (ImageView) view.findViewById(R.id.drag_handle);

			view.setTag(viewHolder);
		}

		viewHolder = (TourListViewHolder) view.getTag();

		// Each branch sets a background, so a recycled row never keeps the highlight of the row it
		// showed before.
		if (mSeletedItemPosition == position) {
			view.setBackgroundResource(R.drawable.bg_tour_selected);
		} else {
			view.setBackgroundResource(R.drawable.bg_transparent_shape);

		}

		Tour tour = getItem(position);

		if (mEditModeEnabled) {
			viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
			viewHolder.imageViewReposition.setVisibility(View.VISIBLE);
			viewHolder.imageViewNext.setVisibility(View.GONE);

		} else {
			viewHolder.imageViewDelete.setVisibility(View.GONE);
			viewHolder.imageViewReposition.setVisibility(View.GONE);
			viewHolder.imageViewNext.setVisibility(View.VISIBLE);
		}

		viewHolder.textViewTitle.setText(tour.getName());
		if (mCity != null) {
			// %s turns the Spanned into plain text, so the HTML leaves a newline, a bullet and
			// another newline. For 5 highlights the line reads the city name, a bullet line, then
			// "5" and the label.
			viewHolder.textViewLocations.setText(String.format("%s%s", mCity.getName(),
					Html.fromHtml(String.format("<br/> &#8226; <br/> %d %s", tour.getHighlights().size(), mLocationsStr))));
		}

		return view;
	}

	/**
	 * Called from the constructor after super, so getContext already returns the adapter's
	 * context.
	 */
	private void loadTranslations() {
		NSDictionary data = LocalizationLoader.getInstance(getContext()).getLocalizations();
		if (data != null) {
			mLocationsStr = PlistParser.getStringProperty(data, "General.Locations");
		}
	}

	/**
	 * Only stores the position; the new background appears the next time the list calls getView.
	 */
	public void setSelectedItem(int seletedItemPosition) {
		mSeletedItemPosition = seletedItemPosition;
	}

	protected static class TourListViewHolder {
		protected ImageView imageViewDelete;
		protected ImageView imageViewReposition;
		protected TextView textViewTitle;
		protected TextView textViewLocations;
		protected ImageView imageViewNext;
	}

}

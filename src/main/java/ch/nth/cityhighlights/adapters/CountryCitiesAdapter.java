/*
 * Feeds a sticky-header grid with cities grouped by country. Each city's country id serves as its
 * header id, so the grid library places one country header above each run of cities that share
 * that id. Cities live in an internal list that is copied from the constructor argument and
 * replaced wholesale through setData, which triggers a redraw. Item cells show the city name and
 * load its image asynchronously, and the loader callbacks toggle a progress spinner. Header cells
 * show the country name, except for country id -5555, which gets a separate skyline layout.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.views.TypefaceButton;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public class CountryCitiesAdapter extends BaseAdapter implements
StickyGridHeadersSimpleAdapter {

	private Context context;
	/**
	 * Own copy of the cities: the caller's list is copied in, so later changes to it are not seen
	 * until setData is called.
	 */
	private List<City> cities = new ArrayList<City>();
	/**
	 * Created lazily by getInflater on first use, from context.
	 */
	private LayoutInflater inflater;

	public CountryCitiesAdapter(Context context, List<City> cities) {
		this.context = context;
		this.cities.addAll(cities);
	}

	@Override
	public long getHeaderId(int position) {
		// Consecutive cities with equal country ids fall under one header.
		return ((City)getItem(position)).getCountryId();
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return cities.get(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemViewHolder itemHolder;
		// A recycled view without a tag is inflated afresh, so a view lacking a holder is never
		// cast to ItemViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = getInflater().inflate(
					R.layout.country_city_grid_item, parent, false);
			itemHolder = new ItemViewHolder();

			itemHolder.image = (ImageView) convertView
					.findViewById(R.id.country_city_grid_item_image);
			itemHolder.progress = (ProgressBar) convertView
					.findViewById(R.id.country_city_grid_item_progress);

			itemHolder.title = (TextView) convertView
					.findViewById(R.id.country_city_grid_item_title);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemViewHolder) convertView.getTag();
		}

		City city = (City) getItem(position);

		itemHolder.title.setText(city.getName());

		// The spinner is shown before each load because a recycled cell may have been hidden by an
		// earlier callback; both callbacks hide it again.
		itemHolder.progress.setVisibility(View.VISIBLE);
		new ImgLoader(itemHolder.image.getContext(), itemHolder.image,
				city.getImage()).run(new GenericResponseCodeListener() {

			@Override
			public void onSuccess() {
				if (itemHolder.progress != null
						&& itemHolder.progress != null) {
					itemHolder.progress.setVisibility(View.GONE);
					itemHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}

			@Override
			public void onError(int errorCode) {
				if (itemHolder.progress != null
						&& itemHolder.progress != null) {
					itemHolder.progress.setVisibility(View.GONE);
					itemHolder.image
							.setBackgroundResource(R.drawable.bg_no_photo);
				}
			}
		}, R.drawable.bg_no_photo);

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		ItemHeaderViewHolder itemHeaderHolder;
		City city = (City)getItem(position);
		// country id -5555 gets the skyline header instead of a country title
		if (city.getCountryId() != -5555) {
			if (convertView == null || convertView.getTag() == null) {
				convertView = getInflater().inflate(
						R.layout.country_city_grid_item_header, parent, false);
				itemHeaderHolder = new ItemHeaderViewHolder();

				itemHeaderHolder.textView = (TypefaceButton) convertView
						.findViewById(R.id.country_city_grid_item_header_title);

				convertView.setTag(itemHeaderHolder);

			} else {
				itemHeaderHolder = (ItemHeaderViewHolder) convertView.getTag();
			}

			itemHeaderHolder.textView.setText(city
					.getCountryName());
		} else {
			convertView = getInflater().inflate(
					R.layout.select_city_skyline_layout, parent, false);
			// Clearing the tag makes a recycled skyline view fail the tag check above, so it is
			// replaced rather than reused as a country header; the skyline itself is inflated
			// fresh on every call.
			convertView.setTag(null);
		}

		return convertView;
	}

	// Replaces the adapter's cities
	public void setData(List<City> cities) {
		this.cities.clear();
		this.cities.addAll(cities);

		// Redraws the grid from the new copy; the caller may keep changing its own list without
		// affecting the adapter.
		this.notifyDataSetChanged();
	}

	protected LayoutInflater getInflater() {
		if (inflater == null) {
			inflater = LayoutInflater.from(this.context);
		}
		return inflater;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	private static class ItemViewHolder {

		public ImageView image;
		public TextView title;
		public ProgressBar progress;

	}

	private static class ItemHeaderViewHolder {

		public TypefaceButton textView;
	}
}

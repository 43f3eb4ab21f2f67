/*
 * Supplies the rows of a single-choice list of mood or weather options. Each row shows a title
 * from the given array, the icon at the same position, and a check mark when it is the selected
 * index. Rows reuse recycled views through a holder kept in the view tag.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Utils;

public class MoodWeatherAdapter extends ArrayAdapter<String> {

	private Context mContext;
	private String[] mTitles = new String[] {};
	private int mSelectedIndex = 0;
	private boolean mDisplayMoodOptions = false;

	public MoodWeatherAdapter(Context context, int resource, int selectedIndex,
			boolean displayMoodOptions, String[] titles) {
		super(context, resource);
		mContext = context;
		mSelectedIndex = selectedIndex;
		mTitles = titles;
		mDisplayMoodOptions = displayMoodOptions;
	}

	@Override
	public int getCount() {
		// The count comes from the titles array, not from ArrayAdapter's own list, which the
		// constructor leaves empty.
		return mTitles.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MoodViewHolder mHolder;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated and its holder stored in the tag; a recycled row reuses that
		// holder and skips the view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mood_weather_list_item,
					null);
			mHolder = new MoodViewHolder();
			mHolder.icon = (ImageView) convertView
					.findViewById(R.id.checkedTextView_mood_weather_image);
			mHolder.title = (CheckedTextView) convertView
					.findViewById(R.id.checkedTextView_mood_weather_title);
			convertView.setTag(mHolder);
		} else {
			mHolder = (MoodViewHolder) convertView.getTag();
		}

		// Only the row at mSelectedIndex is checked; an index outside the array leaves every row
		// unchecked.
		mHolder.title.setChecked(position == mSelectedIndex);
		mHolder.title.setText(mTitles[position]);
		mHolder.icon.setImageResource(getImageResource(position));

		return convertView;
	}

	/**
	 * Get image resource by predefined order
	 */
	private int getImageResource(int position) {
		// Indexes the icon array by row position, so the mood or weather resource array must
		// follow the order of the titles and be at least as long.
		if (mDisplayMoodOptions)
			return Utils.getMoodResourceIds()[position];
		else
			return Utils.getWeatherResourceIds()[position];
	}

	class MoodViewHolder {
		ImageView icon;
		CheckedTextView title;
	}
}

/*
 * Lists the names of the given cities as text rows and returns the matching city object for each
 * position.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.city.Cities;

public class SelectCityAdapter extends BaseAdapter {

	private Context mContext;
	private Cities mCities;

	public SelectCityAdapter(Context context, Cities cities) {
		mContext = context;
		mCities = cities;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.text_tem, null);

		TextView textView = (TextView) convertView.findViewById(R.id.textView1);
		textView.setText(mCities.getCityList().get(position).getName());

		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return mCities.getCityList().get(position);
	}

	@Override
	public int getCount() {
		// A null Cities gives an empty list. getView and getItem read the list with no null check,
		// so they are only reached when cities exist.
		return mCities == null ? 0 : mCities.getCityList().size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

/*
 * Builds the info window Google Maps shows for a tapped marker, filled from the FavoriteLocations
 * entry mapped to that marker. The constructor inflates one view and reads the localized group
 * title and message once. Each getInfoWindow call then rewrites that same view and returns it.
 * Because a view is returned, the Maps API does not fall back to getInfoContents.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.locations.FavoriteLocations;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

public class InfoWindowFavoriteLocationsAdapter implements
		GoogleMap.InfoWindowAdapter {
	@SuppressWarnings("unused")
	private Context mContext;
	private final View v;
	/**
	 * Replaced in the constructor by the caller's own map rather than a copy, so markers the
	 * caller adds later are found without rebuilding the adapter.
	 */
	private HashMap<Marker, FavoriteLocations> mMarkers = new HashMap<Marker, FavoriteLocations>();

	private String mMultipleLocPoiTitle;
	private String mMultipleLocPoiMessage;

	public InfoWindowFavoriteLocationsAdapter(Context context,
			HashMap<Marker, FavoriteLocations> markers) {
		mContext = context;
		v = LayoutInflater.from(context).inflate(
				R.layout.custom_info_window, null);
		mMarkers = markers;
		loadViewTitles();
	}

	@Override
	public View getInfoWindow(Marker marker) {
		FavoriteLocations poi = mMarkers.get(marker);
		if (poi != null) {
			// Several locations at one marker get the localized group title and message with a
			// wrapping subtitle; a single location shows its own title and address on one line.
			boolean isMultiple = poi.getLocations().size() > 1 ? true
					: false;
			FavoriteLocation item = poi.getLocations().get(0);
			TextView title = (TextView) v
					.findViewById(R.id.custom_info_window_title);
			title.setText(isMultiple ? mMultipleLocPoiTitle : item.getTitle());
			TextView subtitle = (TextView) v
					.findViewById(R.id.custom_info_window_content);
			String subtitleTxt = isMultiple ? mMultipleLocPoiMessage
					: item.getAddress();
			// An empty subtitle hides the row, for example a single location without an address.
			if (!TextUtils.isEmpty(subtitleTxt)) {
				subtitle.setText(subtitleTxt);
				subtitle.setVisibility(View.VISIBLE);
				subtitle.setSingleLine(!isMultiple);
			} else {
				subtitle.setVisibility(View.GONE);
			}
		}

		ProgressBar progress = (ProgressBar) v
				.findViewById(R.id.progressBar_custom_info);
		progress.setVisibility(View.GONE);

		return v;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	private void loadViewTitles() {
		LocalizationLoader loader = LocalizationLoader.getInstance(mContext);
		NSDictionary translations = loader.getLocalizations();
		// Without localizations both group strings stay null, so a group marker gets an empty
		// title and, through the empty check, no subtitle row.
		if (translations != null) {
			mMultipleLocPoiTitle = PlistParser.getStringProperty(translations,
					"FindHighlights.multiplePois.locations.title");
			mMultipleLocPoiMessage = PlistParser.getStringProperty(translations,
					"FindHighlights.multiplePois.locations.message");
		}
	}
}

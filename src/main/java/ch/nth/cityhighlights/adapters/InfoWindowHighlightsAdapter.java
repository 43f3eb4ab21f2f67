/*
 * Builds the info window Google Maps shows for a marker whose HItems entry holds one or more
 * highlights, worded for highlights or coupons depending on the constructor flag. The constructor
 * inflates one shared view and loads four localized group strings. getInfoWindow rewrites that
 * view on every call, from the first item or, for groups, from the group strings of the current
 * mode. The two setters switch the subtitle to category text and the right edge from arrow to
 * progress bar, and take effect on the next render.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.categories.HSubcategory;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

public class InfoWindowHighlightsAdapter implements GoogleMap.InfoWindowAdapter {
	@SuppressWarnings("unused")
	private Context mContext;
	private final View v;
	/**
	 * After construction this is the caller's own map, not a copy, so markers added later are
	 * found.
	 */
	private HashMap<Marker, HItems> mMarkers = new HashMap<Marker, HItems>();
	/**
	 * True selects highlight wording and false coupon wording; it picks both the single-item title
	 * source and which pair of group strings is used.
	 */
	private boolean mDisplayHighlightTitle = true;
	private boolean mDisplayRightProgress = false;
	private boolean mDisplayCatSubcat = false;
	private String mMultipleHPoiTitle;
	private String mMultipleHPoiMessage;
	private String mMultipleCPoiTitle;
	private String mMultipleCPoiMessage;

	public InfoWindowHighlightsAdapter(Context context,
			HashMap<Marker, HItems> markers, boolean doSetTitle) {
		mContext = context;
		mDisplayHighlightTitle = doSetTitle;
		v = LayoutInflater.from(context).inflate(
				R.layout.custom_info_window, null);
		mMarkers = markers;
		loadViewTitles();
	}

	public void setDisplayRightProgress(boolean isRightProgress) {
		this.mDisplayRightProgress = isRightProgress;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		HItems poi = mMarkers.get(marker);
		if (poi != null) {
			HItem item = poi.getData().get(0);
			boolean isMultiple = poi.getData().size() > 1 ? true : false;
			TextView title = (TextView) v
					.findViewById(R.id.custom_info_window_title);
			String titleTxt = "";

			// Single-item title: highlight mode uses the item title, while coupon mode uses the
			// first item's coupon name, or stays empty when that item has no coupon.
			if (mDisplayHighlightTitle) {
				titleTxt = item.getTitle();

			} else if (poi.getData().size() > 0
					&& poi.getData().get(0).getCoupon() != null) {
				titleTxt = poi.getData().get(0).getCoupon().getName();
			}

			title.setText(isMultiple ? (mDisplayHighlightTitle ? mMultipleHPoiTitle
					: mMultipleCPoiTitle) : titleTxt);
			TextView subtitle = (TextView) v
					.findViewById(R.id.custom_info_window_content);
			// The single-item subtitle is either the category line or the address; for groups it
			// is then replaced by the group message of the current mode.
			String subtitleTxt = mDisplayCatSubcat ? getCategorySubcategory(item)
					: item.getAddress();
			subtitleTxt = isMultiple ? (mDisplayHighlightTitle ? mMultipleHPoiMessage
					: mMultipleCPoiMessage) : subtitleTxt;
			// An empty subtitle hides the row, e.g. an item without an address, or a group message
			// that was never loaded.
			if (!TextUtils.isEmpty(subtitleTxt)) {
				subtitle.setText(subtitleTxt);
				subtitle.setVisibility(View.VISIBLE);
				// Single items are kept to one line, while group messages may wrap.
				subtitle.setSingleLine(!isMultiple);
			} else {
				subtitle.setVisibility(View.GONE);
			}

			// show either the arrow or the progress bar on the right
			ImageView arrow = (ImageView) v
					.findViewById(R.id.imageView_custom_info_arrow);
			arrow.setVisibility(mDisplayRightProgress ? View.GONE
					: View.VISIBLE);
			ProgressBar progress = (ProgressBar) v
					.findViewById(R.id.progressBar_custom_info);
			progress.setVisibility(mDisplayRightProgress ? View.VISIBLE
					: View.GONE);
		}
		return v;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	private void loadViewTitles() {
		LocalizationLoader loader = LocalizationLoader.getInstance(mContext);
		NSDictionary translations = loader.getLocalizations();
		// Without localizations all four group strings stay null, so group markers get an empty
		// title and no subtitle.
		if (translations != null) {
			mMultipleHPoiTitle = PlistParser.getStringProperty(translations,
					"FindHighlights.multiplePois.title");
			mMultipleHPoiMessage = PlistParser.getStringProperty(translations,
					"FindHighlights.multiplePois.message");
			mMultipleCPoiTitle = PlistParser.getStringProperty(translations,
					"FindHighlights.multiplePois.coupons.title");
			mMultipleCPoiMessage = PlistParser.getStringProperty(translations,
					"FindHighlights.multiplePois.coupons.message");
		}
	}

	public void setDisplayCatSubcat(boolean isDisplayCatSubcat) {
		this.mDisplayCatSubcat = isDisplayCatSubcat;
	}

	/**
	 * Joins the item's category name with its subcategory name, looked up within that category's
	 * id. For example, category Museums with subcategory Art gives "Museums, Art", and no
	 * subcategory match gives "Museums". A null item or an unknown category gives an empty string,
	 * because the subcategory lookup needs the category id.
	 */
	private String getCategorySubcategory(HItem hItem) {
		StringBuilder sb = new StringBuilder();
		if (hItem != null) {
			HCategory hCat = HCategory.getByCategoryId(mContext,
					hItem.getCategoryRefId(), HCategory.PROJECTION_ALL_DATA);
			if (hCat != null) {
				sb.append(hCat.getCategoryName());
				HSubcategory hSubCat = HSubcategory
						.getSubcategoryBySubcategoryId(mContext,
								hItem.getSubcategoryRefId(), hCat.getId(),
								HSubcategory.PROJECTION_ALL_DATA);
				if (hSubCat != null) {
					// The comma is added only when something precedes it, so an empty category
					// name yields just the subcategory name.
					sb.append(sb.length() > 0 ? ", " : "");
					sb.append(hSubCat.getSubcategoryName());
				}
			}
		}

		return sb.toString();
	}
}

/*
 * Builds the info window Google Maps shows on a map that mixes highlights and favorite locations.
 * Each marker maps to either an HItems group or a FavoriteLocations group, and getInfoWindow picks
 * its branch by the runtime type of that value. Both branches rewrite the single view inflated in
 * the constructor, using six localized group strings loaded once, and each branch sets the arrow,
 * progress bar and date row itself. The constructor flag chooses highlight or coupon wording for
 * highlight markers. The two setters switch the highlight subtitle to category text and the right
 * edge to a progress bar for later renders.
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
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.locations.FavoriteLocations;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class InfoWindowHighlightsFavsAdapter implements GoogleMap.InfoWindowAdapter {
    @SuppressWarnings("unused")
    private Context mContext;
    private final View v;
    /**
     * After construction this is the caller's own map, so markers added later are found. Values
     * that are neither HItems nor FavoriteLocations match neither branch.
     */
    private HashMap<Marker, Object> mMarkers = new HashMap<Marker, Object>();
    /**
     * Highlight (true) or coupon (false) wording for highlight markers; location markers ignore
     * it.
     */
    private boolean mDisplayHighlightTitle = true;
    /**
     * When true, the progress bar replaces the arrow in both branches.
     */
    private boolean mDisplayRightProgress = false;
    /**
     * Only the highlight branch reads this; location markers always show their address.
     */
    private boolean mDisplayCatSubcat = false;
    private String mMultipleHPoiTitle;
    private String mMultipleHPoiMessage;
    private String mMultipleCPoiTitle;
    private String mMultipleCPoiMessage;
    private String mMultipleLocPoiTitle;
    private String mMultipleLocPoiMessage;

    public InfoWindowHighlightsFavsAdapter(Context context, HashMap<Marker, Object> states, boolean doSetTitle) {
        mContext = context;
        mDisplayHighlightTitle = doSetTitle;
        v = LayoutInflater.from(context)
                .inflate(R.layout.custom_info_window, null);
        mMarkers = states;
        loadViewTitles();
    }

    public void setDisplayRightProgress(boolean isRightProgress) {
        this.mDisplayRightProgress = isRightProgress;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // An unmapped marker gives null, which fails both instanceof tests, so the view is
        // returned with whatever it last showed.
        Object obj = mMarkers.get(marker);
        HItems poi = null;
        if (obj instanceof HItems) {
            poi = (HItems) mMarkers.get(marker);
            if (poi != null) {
                HItem item = poi.getData().get(0);
                boolean isMultiple = poi.getData().size() > 1 ? true : false;
                TextView title = (TextView) v.findViewById(R.id.custom_info_window_title);
                String titleTxt = "";

                // Single-item title: highlight mode uses the item title, while coupon mode uses
                // the first item's coupon name, or stays empty without a coupon.
                if (mDisplayHighlightTitle) {
                    titleTxt = item.getTitle();

                } else if (poi.getData().size() > 0 && poi.getData().get(0).getCoupon() != null) {
                    titleTxt = poi.getData().get(0).getCoupon().getName();
                }

                title.setText(isMultiple ? (mDisplayHighlightTitle ? mMultipleHPoiTitle : mMultipleCPoiTitle) : titleTxt);
                TextView subtitle = (TextView) v.findViewById(R.id.custom_info_window_content);
                // The single-item subtitle is the category line or the address, and for groups it
                // is replaced by the group message of the current mode.
                String subtitleTxt = mDisplayCatSubcat ? getCategorySubcategory(item)
                        : item.getAddress();
                subtitleTxt = isMultiple ? (mDisplayHighlightTitle ? mMultipleHPoiMessage : mMultipleCPoiMessage) : subtitleTxt;
                // An empty subtitle hides the row instead of leaving blank space.
                if (!TextUtils.isEmpty(subtitleTxt)) {
                    subtitle.setText(subtitleTxt);
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setSingleLine(!isMultiple);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                // show either the arrow or the progress bar on the right
                ImageView arrow = (ImageView) v.findViewById(R.id.imageView_custom_info_arrow);
                arrow.setVisibility(mDisplayRightProgress ? View.GONE : View.VISIBLE);

                TextView date = (TextView) v.findViewById(R.id.custom_info_window_dates);
                // The date row appears only when both event times exist. Each time is formatted as
                // day.month.four-digit-year in the default locale, and the two are joined with " -
                // ". Otherwise the row is cleared and hidden, so an earlier event's range does not
                // stay on the shared view.
                if (item.getEventStartTime() != null && item.getEventEndTime() != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
                            Locale.getDefault());

                    String start = dateFormat.format(item.getEventStartTime());
                    String end = dateFormat.format(item.getEventEndTime());
                    date.setText(start + " - " + end);
                    date.setVisibility(View.VISIBLE);
                } else {
                    date.setText(null);
                    date.setVisibility(View.GONE);
                }

                ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar_custom_info);
                // Set opposite to the arrow above, so exactly one of the two shows on the right.
                progress.setVisibility(mDisplayRightProgress ? View.VISIBLE : View.GONE);
            }
        } else if (obj instanceof FavoriteLocations) {

            // This branch sets the arrow, the progress bar and the date row itself, so none of
            // them keeps the state left by the last highlight marker.
            final FavoriteLocations poiLoc = (FavoriteLocations) mMarkers.get(marker);

            if (poiLoc != null) {
                // Several saved locations at one marker get the localized location group title and
                // message with a wrapping subtitle; one location shows its own title and address
                // on a single line.
                boolean isMultiple = poiLoc.getLocations().size() > 1 ? true : false;
                FavoriteLocation item = poiLoc.getLocations().get(0);
                TextView title = (TextView) v.findViewById(R.id.custom_info_window_title);
                title.setText(isMultiple ? mMultipleLocPoiTitle : item.getTitle());
                TextView subtitle = (TextView) v.findViewById(R.id.custom_info_window_content);
                String subtitleTxt = isMultiple ? mMultipleLocPoiMessage : item.getAddress();
                // An empty subtitle, such as a location without an address or a group message that
                // was never loaded, hides the row.
                if (!TextUtils.isEmpty(subtitleTxt)) {
                    subtitle.setText(subtitleTxt);
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setSingleLine(!isMultiple);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                ImageView arrow = (ImageView) v.findViewById(R.id.imageView_custom_info_arrow);
                arrow.setVisibility(mDisplayRightProgress ? View.GONE : View.VISIBLE);
                TextView date = (TextView) v.findViewById(R.id.custom_info_window_dates);
                date.setText(null);
                date.setVisibility(View.GONE);
                ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar_custom_info);
                progress.setVisibility(mDisplayRightProgress ? View.VISIBLE : View.GONE);
            }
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
        // Without localizations all six group strings stay null, so every group marker gets an
        // empty title and no subtitle.
        if (translations != null) {
            mMultipleHPoiTitle = PlistParser.getStringProperty(translations,
                    "FindHighlights.multiplePois.title");
            mMultipleHPoiMessage = PlistParser.getStringProperty(translations,
                    "FindHighlights.multiplePois.message");
            mMultipleCPoiTitle = PlistParser.getStringProperty(translations,
                    "FindHighlights.multiplePois.coupons.title");
            mMultipleCPoiMessage = PlistParser.getStringProperty(translations,
                    "FindHighlights.multiplePois.coupons.message");
            mMultipleLocPoiTitle = PlistParser.getStringProperty(translations,
                    "FindHighlights.multiplePois.locations.title");
            mMultipleLocPoiMessage = PlistParser.getStringProperty(translations,
                    "FindHighlights.multiplePois.locations.message");
        }
    }

    public void setDisplayCatSubcat(boolean isDisplayCatSubcat) {
        this.mDisplayCatSubcat = isDisplayCatSubcat;
    }

    /**
     * Joins the category name with the subcategory name found within that category's id. For
     * example, category Museums with subcategory Art gives "Museums, Art", and a missing
     * subcategory gives "Museums". A null item or an unknown category yields an empty string,
     * since the subcategory lookup needs the category id.
     */
    private String getCategorySubcategory(HItem hItem) {
        StringBuilder sb = new StringBuilder();
        if (hItem != null) {
            HCategory hCat = HCategory.getByCategoryId(mContext, hItem.getCategoryRefId(),
                    HCategory.PROJECTION_ALL_DATA);
            if (hCat != null) {
                sb.append(hCat.getCategoryName());
                HSubcategory hSubCat = HSubcategory.getSubcategoryBySubcategoryId(mContext,
                        hItem.getSubcategoryRefId(), hCat.getId(),
                        HSubcategory.PROJECTION_ALL_DATA);
                if (hSubCat != null) {
                    // The comma is added only when something precedes it, so an empty category
                    // name leaves just the subcategory name.
                    sb.append(sb.length() > 0 ? ", " : "");
                    sb.append(hSubCat.getSubcategoryName());
                }
            }
        }

        return sb.toString();
    }
}

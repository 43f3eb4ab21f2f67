/*
 * Shows favorite groups as list rows: a title, a count of highlights and, for city-manager groups,
 * a purchased, free or price-plus-tax label. The constructor loads the localized labels, then
 * sorts the caller's list in place before the base adapter reads it. getView lets the base
 * ArrayAdapter inflate or reuse each row and caches its child views in a holder. The edit-mode,
 * logged-in, price-map and selected-position state decide which widgets each row shows. Delete
 * taps go to a listener the caller registers, carrying the row position.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.util.PlistParser;

import com.android.billingclient.api.SkuDetails;
import com.dd.plist.NSDictionary;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FavoriteGroupsAdapter extends ArrayAdapter<HFavoritesGroup> {

    /**
     * When true, rows show the delete button instead of the next arrow.
     */
    private boolean mEditModeEnabled = false;
    /**
     * Only the six-argument constructor sets this, and only then does getView fill the purchase
     * and price labels.
     */
    private boolean areCityManagersGroups = false;
    private boolean mIsUserLogged = false;
    /**
     * Keyed by group token; while null, arePricesLoaded is false and getView uses the fallback
     * branch with no prices.
     */
    private Map<String, SkuDetails> mFavoritesSkuDetails;
    private City mCity;
    private OnDeleteClickListener mOnDeleteClickListener;
    /**
     * Labels stay empty strings when no localization dictionary is available.
     */
    private String mLocationsStr = "";
    private String mFreeStr = "";
    private String mPurchasedStr = "";
    private String mTaxesStr = "";
    private String mUnassignedGroupStr = "";
    /**
     * -1 highlights no row, since list positions start at 0.
     */
    private int mSeletedItemPosition = -1;

    /**
     * Sorting mutates the list passed in, so the caller's list is reordered too.
     */
    public FavoriteGroupsAdapter(Context context, List<HFavoritesGroup> objects, boolean loadedFromServer) {
        super(context, R.layout.favorite_group_list_item, R.id.textView_fav_list_title, objects);

        loadTranslations();

        if (context != null) {
            mCity = City.getCurrentCity(context, City.PROJECTION_CITY_LIST);
        }

        // Sort the list according to the flag.
        if (loadedFromServer) {
            // sort by date
            Collections.sort(objects, new Comparator<HFavoritesGroup>() {
                @Override
                public int compare(HFavoritesGroup o1, HFavoritesGroup o2) {
                    // Newest first, with undated groups ahead of dated ones, e.g. [Mon, null, Wed]
                    // becomes [null, Wed, Mon].
                    if (o1.getLastModified() == null && o2.getLastModified() == null) return 0;
                    if (o1.getLastModified() == null) return -1;
                    if (o2.getLastModified() == null) return 1;
                    // Arguments are swapped (o2 against o1) to give descending order.
                    return o2.getLastModified().compareTo(o1.getLastModified());
                }
            });
        } else {
            // sort alphabetically
            Collections.sort(objects, new Comparator<HFavoritesGroup>() {
                @Override
                public int compare(HFavoritesGroup group1, HFavoritesGroup group2) {
                    // Groups with an empty or null name sort first, and the rest sort
                    // case-insensitively, so "b" follows "A".
                    if (TextUtils.isEmpty(group1.getName()) && TextUtils.isEmpty(group2.getName())) {
                        return 0;
                    }
                    if (TextUtils.isEmpty(group1.getName())) {
                        return -1;
                    }
                    if (TextUtils.isEmpty(group2.getName())) {
                        return 1;
                    }
                    return group1.getName().compareToIgnoreCase(group2.getName());
                }
            });
        }
    }

    /**
     * Adds edit mode to the plain list with no pricing.
     */
    public FavoriteGroupsAdapter(Context context, List<HFavoritesGroup> objects, boolean loadedFromServer, boolean enableEditMode) {
        this(context, objects, loadedFromServer);
        mEditModeEnabled = enableEditMode;
    }

    /**
     * Turns on the purchase and price labels; a null map leaves prices marked as not loaded.
     */
    public FavoriteGroupsAdapter(Context context, List<HFavoritesGroup> objects, boolean loadedFromServer, Map<String, SkuDetails> favoritesSkuDetails, boolean isUserLogged, boolean enableEditMode) {
        this(context, objects, loadedFromServer);
        mEditModeEnabled = enableEditMode;
        areCityManagersGroups = true;
        mIsUserLogged = isUserLogged;

        if (null != favoritesSkuDetails) {
            mFavoritesSkuDetails = favoritesSkuDetails;
        }
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // ArrayAdapter returns convertView when it is given one, so a different view here means a
        // newly inflated row that needs a holder.
        View row = super.getView(position, convertView, parent);

        final FavoriteGroupsViewHolder viewHolder;

        if (row != convertView) {
            viewHolder = new FavoriteGroupsViewHolder();
            viewHolder.imageViewDelete = row.findViewById(R.id.click_remove);
            viewHolder.textViewTitle = row.findViewById(R.id.textView_fav_list_title);
            viewHolder.textViewLocations = row.findViewById(R.id.textView_fav_list_locations);
            viewHolder.textViewPurchased = row.findViewById(R.id.textView_fav_list_purchased);
            viewHolder.textViewPrice = row.findViewById(R.id.textView_fav_list_price);
            viewHolder.textViewTaxes = row.findViewById(R.id.textView_fav_list_taxes);
            viewHolder.imageViewNext = row.findViewById(R.id.imageView_list_next);
            row.setTag(viewHolder);

            // Attached once per inflated row; it reads the position tag at click time, so it stays
            // correct after the row is reused for another item.
            viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnDeleteClickListener != null) {
                        mOnDeleteClickListener.onDeleteClick((Integer) v.getTag());
                    }
                }
            });

        } else {
            viewHolder = (FavoriteGroupsViewHolder) row.getTag();
        }

        // Rows get recycled, so the current position is kept on the delete button.
        viewHolder.imageViewDelete.setTag(position);

        // Both branches set a background so a reused row does not keep the highlight from its
        // previous item.
        if (mSeletedItemPosition == position) {
            row.setBackgroundResource(R.drawable.bg_tour_selected);
        } else {
            row.setBackgroundResource(R.drawable.bg_transparent_shape);
        }

        final HFavoritesGroup group = getItem(position);
        if (group != null) {
            if (mEditModeEnabled) {
                viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                viewHolder.imageViewNext.setVisibility(View.GONE);
            } else {
                viewHolder.imageViewDelete.setVisibility(View.GONE);
                viewHolder.imageViewNext.setVisibility(View.VISIBLE);
            }

            // The reserved name of the unassigned group is replaced by its localized label.
            if (!TextUtils.isEmpty(group.getName()) && group.getName().equals("FavoritesGroup.Unassigned")) {
                viewHolder.textViewTitle.setText(mUnassignedGroupStr);
            } else {
                viewHolder.textViewTitle.setText(group.getName());
            }

            // E.g. 3 highlights give "3 " followed by the localized locations label; a null list
            // leaves the previous text in place.
            if (group.getHighlights() != null) {
                viewHolder.textViewLocations.setText(String.format(Locale.getDefault(), "%d %s", group.getHighlights().size(), mLocationsStr));
            }

            // All three labels are hidden first so a reused row shows only what the branches below
            // make visible again.
            viewHolder.textViewPurchased.setVisibility(View.GONE);
            viewHolder.textViewPrice.setVisibility(View.GONE);
            viewHolder.textViewTaxes.setVisibility(View.GONE);

            if (areCityManagersGroups) {
                // A logged-in user's purchase flag on the group wins over the billing and price
                // checks.
                if (mIsUserLogged && group.isPurchased()) {
                    viewHolder.textViewPurchased.setText(mPurchasedStr);
                    viewHolder.textViewPurchased.setVisibility(View.VISIBLE);
                } else {
                    // With prices loaded: a billing purchase shows Purchased, a price entry shows
                    // price plus tax, and a group with no entry is labelled Free.
                    if (arePricesLoaded()) {
                        if (BillingManager.isGroupPurchased(group.getToken())) {
                            viewHolder.textViewPurchased.setText(mPurchasedStr);
                            viewHolder.textViewPurchased.setVisibility(View.VISIBLE);
                        } else if (mFavoritesSkuDetails.get(group.getToken()) != null) {
                            viewHolder.textViewPrice.setText(mFavoritesSkuDetails.get(group.getToken()).getPrice());
                            viewHolder.textViewTaxes.setText(mTaxesStr);
                            viewHolder.textViewPrice.setVisibility(View.VISIBLE);
                            viewHolder.textViewTaxes.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.textViewPurchased.setText(mFreeStr);
                            viewHolder.textViewPurchased.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Without prices, only a billing purchase can be shown; otherwise the
                        // price view is shown empty.
                        if (BillingManager.isGroupPurchased(group.getToken())) {
                            viewHolder.textViewPurchased.setText(mPurchasedStr);
                            viewHolder.textViewPurchased.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.textViewPrice.setText("");
                            viewHolder.textViewPrice.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        return row;
    }

    /**
     * Receives the adapter position of the row whose delete button was tapped.
     */
    public interface OnDeleteClickListener {
        public void onDeleteClick(int position);
    }

    /**
     * Holds each row's child views so findViewById runs only when a row is first inflated.
     */
    protected static class FavoriteGroupsViewHolder {
        protected ImageView imageViewDelete;
        protected TextView textViewTitle;
        protected TextView textViewLocations;
        protected TextView textViewPurchased;
        protected TextView textViewPrice;
        protected TextView textViewTaxes;
        protected ImageView imageViewNext;
    }

    /**
     * Can be set or replaced at any time, because the row click handlers read the field when
     * clicked.
     */
    public void setOnDeleteClickListener(final OnDeleteClickListener onDeleteClickListener) {
        mOnDeleteClickListener = onDeleteClickListener;
    }

    /**
     * Load the localized labels shown in the list items.
     */
    private void loadTranslations() {
        // initialize the plist localization loader
        final NSDictionary localizations = LocalizationLoader.getInstance(getContext()).getLocalizations();

        // check if valid
        if (localizations != null) {
            // get the strings from the plist file
            mLocationsStr = PlistParser.getStringProperty(localizations, "General.Locations");
            // Each key is looked up in the shared localization dictionary.
            mFreeStr = PlistParser.getStringProperty(localizations, "Favorites.HighlightGroupCell.Free");
            mPurchasedStr = PlistParser.getStringProperty(localizations, "Favorites.HighlightGroupCell.Purchased");
            mTaxesStr = PlistParser.getStringProperty(localizations, "Favorites.HighlightGroupCell.VAT");
            mUnassignedGroupStr = PlistParser.getStringProperty(localizations, "FavoritesGroup.Unassigned");
        }
    }

    /**
     * Call notifyDataSetChanged afterwards; the new position is only applied when rows are next
     * bound.
     */
    public void setSelectedItem(final int selectedItemPosition) {
        mSeletedItemPosition = selectedItemPosition;
    }

    /**
     * The map is only assigned when a non-null one is passed in, so null here means no prices were
     * supplied.
     */
    private boolean arePricesLoaded() {
        return null != mFavoritesSkuDetails;
    }
}

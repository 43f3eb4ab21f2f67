/*
 * Shows favorite locations as list rows with title, address, a pin icon and the distance from a
 * reference location. Each row is inflated or reused by the base ArrayAdapter, and its child views
 * are cached in a holder tag. The distance is computed on every bind with
 * Location.distanceBetween, from the current reference location. setLocation replaces that
 * reference and refreshes the list so distances are recomputed. The delete button is shown only
 * when the adapter is built with deletion enabled.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;

import java.util.List;

public class FavoriteLocationAdapter extends ArrayAdapter<FavoriteLocation> {

    /**
     * One listener is shared by all rows; it can find the row because each delete button is tagged
     * with its position.
     */
    private View.OnClickListener mOnDeleteClickListener;
    private boolean mDeleteEnabled = false;
    /**
     * While null, distances stay 0 and rows show "0 km".
     */
    private Location mLocation;
    private String mDistanceStr = "";

    /**
     * Labels are loaded after the base constructor so getContext is available.
     */
    public FavoriteLocationAdapter(Context context, Location loc, List<FavoriteLocation> objects, boolean delEnabled) {
        super(context, R.layout.generic_list_item, R.id.textView_list_title, objects);
        mDeleteEnabled = delEnabled;
        mLocation = loc;

        loadTranslations();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View row = super.getView(position, convertView, parent);

        FavoriteLocationViewHolder viewHolder;
        
        // A view different from convertView is a freshly inflated row, so a holder is created once
        // and stored as its tag.
        if (row != convertView && row != null) {
            viewHolder = new FavoriteLocationViewHolder();
            viewHolder.imageViewDelete = (ImageView) row.findViewById(R.id.click_remove);
            viewHolder.imageViewPicture = (ImageView) row.findViewById(R.id.imageView_list_item);
            viewHolder.textViewTitle = (TextView) row.findViewById(R.id.textView_list_title);
            viewHolder.textViewDistance = (TextView) row.findViewById(R.id.textView_list_distance);
            viewHolder.imageViewCategoryDot = (ImageView) row.findViewById(R.id.imageView_list_dot);
            viewHolder.textViewCategory = (TextView) row.findViewById(R.id.textView_list_category);
            viewHolder.imageViewNext = (ImageView) row.findViewById(R.id.imageView_list_next);
            viewHolder.progressBarImage = (ProgressBar) row.findViewById(R.id.progressBar_list_item);
            row.setTag(viewHolder);
        }
        viewHolder = (FavoriteLocationViewHolder) row.getTag();
        
        // The category dot is hidden on every row; the category text view shows the distance
        // instead.
        viewHolder.imageViewCategoryDot.setVisibility(View.GONE);

        final FavoriteLocation favLoc = getItem(position);
        if (favLoc != null) {
            // Get the distance between the favorite and the current location.
            float results[] = new float[]{0f, 0f, 0f};
            if (mLocation != null) {
                Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), favLoc.getLatitude(), favLoc.getLongitude(), results);
            }
    
            if (mDeleteEnabled) {
                viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                viewHolder.imageViewNext.setVisibility(View.GONE);
                // The position tag is refreshed on every bind so a reused row reports its current
                // item.
                viewHolder.imageViewDelete.setTag(position);
                viewHolder.imageViewDelete.setOnClickListener(mOnDeleteClickListener);
            } else {
                viewHolder.imageViewDelete.setVisibility(View.GONE);
                viewHolder.imageViewNext.setVisibility(View.VISIBLE);
            }

            viewHolder.progressBarImage.setVisibility(View.GONE);
            viewHolder.imageViewPicture.setImageResource(R.drawable.img_pin_favorite);

            viewHolder.textViewTitle.setText(favLoc.getTitle());
            // The distance text view shows the address, and it is hidden when the address is
            // empty.
            if (!TextUtils.isEmpty(favLoc.getAddress())) {
                viewHolder.textViewDistance.setVisibility(View.VISIBLE);
                viewHolder.textViewDistance.setText(favLoc.getAddress());
            } else {
                viewHolder.textViewDistance.setVisibility(View.GONE);
            }

            // Above 1000 m the value is shown in km with two decimals: 2345 m gives "2.35 km",
            // while 850 m gives "850.00 m" and exactly 1000 gives "1000.00 m".
            String km = results[0] > 1000 ? "km" : "m";
            String distanceString;
            if (results[0] > 0) {
                distanceString = String.format("%s: %.2f %s", mDistanceStr, results[0]/ (results[0] > 1000 ? 1000 : 1), km);
            } else {
                // No reference location, or a zero distance, gives a fixed "0 km".
                distanceString = String.format("%s: %s %s", mDistanceStr, "0", "km");
            }

            viewHolder.textViewCategory.setText(distanceString);
        }
        return row;
    }

    private void loadTranslations() {
        // initialize the plist localization loader
        NSDictionary localizations = LocalizationLoader.getInstance(getContext()).getLocalizations();

        // check if valid
        if (localizations != null) {
            // If no dictionary is loaded, the label stays empty and rows start with ": ".
            mDistanceStr = PlistParser.getStringProperty(localizations, "distanceFromHere");
        }
    }

    /**
     * Cached child views of one row, created only when the row is first inflated.
     */
    static class FavoriteLocationViewHolder {
        private ImageView imageViewDelete;
        private ImageView imageViewPicture;
        private TextView textViewTitle;
        private TextView textViewDistance;
        private ImageView imageViewCategoryDot;
        private TextView textViewCategory;
        private ImageView imageViewNext;
        protected ProgressBar progressBarImage;
    }

    public void setOnDeleteClickListener(View.OnClickListener onDeleteClickListener) {
        mOnDeleteClickListener = onDeleteClickListener;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows, so their distances are recomputed from the
     * new location.
     */
    public void setLocation(Location loc) {
        mLocation = loc;
        notifyDataSetChanged();
    }
}

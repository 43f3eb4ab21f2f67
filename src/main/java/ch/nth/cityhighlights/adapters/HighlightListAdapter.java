/*
 * Binds highlight items to list rows. Each row shows a thumbnail, a title, "category, subcategory"
 * text, the distance from a current location, optional event dates and a rating. The constructor
 * can reorder the caller's list in place, first by rate and then by event start. The setters
 * change the location, the arrow and right-progress display, or an overriding row count, and each
 * calls notifyDataSetChanged so visible rows are bound again through getView. Rows use the view
 * holder type of BaseListAdapter, and most bound fields are rewritten on every bind because rows
 * are recycled.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.categories.HSubcategory;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class HighlightListAdapter extends ArrayAdapter<HItem> {

    /**
     * When null, no distance is computed: the result array stays zero and rows read "0 km".
     */
    private Location curLocation;

    private LayoutInflater mLayoutInflater;

    /**
     * Label put in front of the distance text. It stays empty when no localizations are loaded,
     * which gives text such as ": 1.50 km".
     */
    private String mDistanceStr = "";

    /**
     * When true, rows show the delete icon and hand mOnDeleteClickListener the row position
     * through the icon's tag.
     */
    private boolean mDeleteEnabled = false;

    private View.OnClickListener mOnDeleteClickListener;

    private boolean mReorderEnabled;
    private SimpleDateFormat mSimpleDateFormatTo;

    /**
     * Coupon mode: rows show the coupon's thumbnail and name instead of the highlight's own.
     */
    private boolean mForceDisplayCouponName = false;
    private boolean mDisplayRightProgress = false;

    /**
     * While true, getCount reports mDataCount instead of the size of the backing list.
     */
    private boolean isDataCountChanged = false;
    private int mDataCount = 0;
	/**
	 * Decides last whether the right arrow is shown; it overrides what the delete and reorder
	 * flags set.
	 */
	private boolean shouldShowArrows = true;
	
    /**
     * The list is sorted in place, and ArrayAdapter keeps this same list, so the caller sees the
     * new order. When both sort flags are set, the event-date sort runs second and decides the
     * final order.
     */
    public HighlightListAdapter(Context context, Location pLocation, List<HItem> items, boolean moveItemEnabled, boolean dragEnabled,
            boolean sortingEnabled, boolean sortByEventDate) {
        super(context, R.layout.generic_move_list_item, R.id.textView_list_title, items);
        this.curLocation = pLocation;

        mLayoutInflater = LayoutInflater.from(context);

        mDeleteEnabled = moveItemEnabled;
        mReorderEnabled = dragEnabled;
        mSimpleDateFormatTo = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        loadTranslations();

        try {
            if (sortingEnabled) {
                Collections.sort(items, new Comparator<HItem>() {

                    @Override
                    public int compare(HItem c1, HItem c2) {
                        // Sorts by rate, highest first. For c1 rated 3 and c2 rated 4, the second
                        // test returns 1, so c1 moves after c2. Equal rates fall back to ascending
                        // title order.
                        int result = (c2.getRate() < c1.getRate() ? -1 : (c2.getRate() > c1.getRate() ? 1 : 0));
                        if (result == 0) {
                            return c1.getTitle().compareTo(c2.getTitle());
                        }
                        return result;
                    }
                });
            }

            if (sortByEventDate) {
                // Items with a start time come first, oldest first, and items without one go last.
                // Collections.sort is stable, so items with equal or missing times keep their
                // order from the rate sort.
                Collections.sort(items, new Comparator<HItem>() {

                    @Override
                    public int compare(HItem c1, HItem c2) {
                        if (c2.getEventStartTime() != null && c1.getEventStartTime() == null)
                            return 1;
                        if (c2.getEventStartTime() == null && c1.getEventStartTime() != null)
                            return -1;
                        if (c2.getEventStartTime() != null && c1.getEventStartTime() != null) {
                            return c1.getEventStartTime().compareTo(c2.getEventStartTime());
                        }

                        return 0;
                    }
                });
            }
        } catch (Exception e) {
            // A failing comparison, such as a null title on a rate tie, is only logged, and
            // construction still completes.
            Utils.doLogException(e);
        }
    }

    /**
     * Sorts by rate only, with no event-date sort and coupon mode off.
     */
    public HighlightListAdapter(Context context, Location pLocation, List<HItem> items, boolean removeItemEnabled, boolean dragEnabled) {
        this(context, pLocation, items, removeItemEnabled, dragEnabled, true, false);
    }

    public HighlightListAdapter(Context context, Location pLocation, List<HItem> items, boolean moveItemEnabled, boolean dragEnabled, boolean forceDisplayCouponName) {
        this(context, pLocation, items, moveItemEnabled, dragEnabled, true, false);
        // Set after the chained constructor; neither sort reads this flag.
        this.mForceDisplayCouponName = forceDisplayCouponName;
    }

    public void setLocation(Location location) {
        curLocation = location;
        notifyDataSetChanged();
    }

    /**
     * Binds one row. It computes the distance, sets icon visibility from the flags, starts the
     * thumbnail load, and fills in the title, category, distance with any event dates, and the
     * rating.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //<editor-fold desc="create view holder">
        BaseListAdapter.BaseListViewHolder bh;
        View vi;

        if (convertView == null) {
            // Inflated against the parent without attaching, so the list's layout params apply.
            vi = mLayoutInflater.inflate(R.layout.generic_move_list_item, parent, false);

            // format the view
            bh = new BaseListAdapter.BaseListViewHolder();

            bh.imageViewDelete = (ImageView) vi.findViewById(R.id.click_remove);
            bh.imageViewPicture = (ImageView) vi.findViewById(R.id.imageView_list_item);
            bh.textViewTitle = (TextView) vi.findViewById(R.id.textView_list_title);
            bh.textViewDistance = (TextView) vi.findViewById(R.id.textView_list_distance);

            bh.imageViewCategoryDot = (ImageView) vi.findViewById(R.id.imageView_list_dot);
            bh.textViewCategory = (TextView) vi.findViewById(R.id.textView_list_category);

            bh.imageViewRating = (ImageView) vi.findViewById(R.id.imageView_list_star);
            bh.textViewRating = (TextView) vi.findViewById(R.id.textView_list_rating);

            bh.imageViewNext = (ImageView) vi.findViewById(R.id.imageView_list_next);
            bh.imageViewMove = (ImageView) vi.findViewById(R.id.drag_handle);

            bh.ratingContainer = (LinearLayout) vi.findViewById(R.id.linearLayout_list_rating_container);

            bh.progressBarImage = (ProgressBar) vi.findViewById(R.id.progressBar_list_item);
            bh.progressBarRight = (ProgressBar) vi.findViewById(R.id.progressBar_generic_item);

            vi.setTag(bh);
        } else {
            vi = convertView;
            bh = (BaseListAdapter.BaseListViewHolder) vi.getTag();
        }
        //</editor-fold>

        final HItem b = getItem(position);

        if (b != null) {
            int categoryDot = R.drawable.img_blip_white;
            // Category ids at or beyond the dot table fall back to the white dot.
            if (b.getCategoryRefId() < Constants.FilterCategoryDots.length) {
                categoryDot = Constants.FilterCategoryDots[b.getCategoryRefId()];
            }

            // Location.distanceBetween writes the distance in metres to index 0 and bearings to
            // the later slots.
            float distanceBetween[] = {0, 0, 0};

            if (curLocation != null)
                Location.distanceBetween(curLocation.getLatitude(), curLocation.getLongitude(), b.getLatitude(), b.getLongitude(), distanceBetween);
            //<editor-fold desc="set imageview visibility">
            if (mDeleteEnabled) {
                bh.imageViewDelete.setVisibility(View.VISIBLE);
                bh.imageViewNext.setVisibility(View.GONE);
                // The position tag lets the shared delete listener tell which row was tapped.
                bh.imageViewDelete.setTag(position);
                bh.imageViewDelete.setOnClickListener(mOnDeleteClickListener);
            } else {
                bh.imageViewDelete.setVisibility(View.GONE);
                bh.imageViewNext.setVisibility(View.VISIBLE);
            }
            // Reorder mode hides the arrow that the delete branch may have just shown.
            if (mReorderEnabled) {
                bh.imageViewMove.setVisibility(View.VISIBLE);
                bh.imageViewNext.setVisibility(View.GONE);
            } else {
                bh.imageViewNext.setVisibility(View.VISIBLE);
                bh.imageViewMove.setVisibility(View.GONE);
            }
			
			// This overwrites both earlier arrow settings, so the arrow ends up visible only when
			// arrows are enabled and the right progress bar is off.
			if(shouldShowArrows) 
				bh.imageViewNext.setVisibility(View.VISIBLE);
			else 
            	bh.imageViewNext.setVisibility(View.GONE);
			
            bh.progressBarRight.setVisibility(mDisplayRightProgress ? View.VISIBLE : View.GONE);
            if (mDisplayRightProgress) {
                bh.imageViewNext.setVisibility(View.GONE);
            }
            //</editor-fold>

            bh.imageViewCategoryDot.setBackgroundResource(categoryDot);

            // An empty URL, including coupon mode with no coupon, hides both the image and its
            // spinner.
            String pictureUrl = "";
            if (mForceDisplayCouponName) {
                if (b.getCoupon() != null) {
                    pictureUrl = b.getCoupon().getCouponThumbImageUrl();
                }
            } else {
                pictureUrl = b.getPhotoThumbnail();
            }

            if (!TextUtils.isEmpty(pictureUrl)) {
                bh.progressBarImage.setVisibility(View.VISIBLE);
                bh.imageViewPicture.setVisibility(View.VISIBLE);

                // The spinner shows while loading and is hidden on success or on error; the
                // placeholder drawable is passed to the loader.
                ImgLoader imgLoader = new ImgLoader(bh.imageViewPicture.getContext(), bh.imageViewPicture, pictureUrl);
                imgLoader.run(new GenericResponseCodeListener() {
                    @Override
                    public void onSuccess() {
                        if (bh.progressBarImage != null)
                            bh.progressBarImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (bh.progressBarImage != null)
                            bh.progressBarImage.setVisibility(View.GONE);
                    }
                }, R.drawable.ic_image_placeholder);
            } else {
                bh.imageViewPicture.setVisibility(View.GONE);
                bh.progressBarImage.setVisibility(View.GONE);
            }

            // In coupon mode an item without a coupon gets an empty title, and an empty category
            // clears the category text, since rows are recycled.
            if (mForceDisplayCouponName) {
                if (b.getCoupon() != null) {
                    bh.textViewTitle.setText(b.getCoupon().getName());
                } else {
                    bh.textViewTitle.setText("");
                }
            } else {
                bh.textViewTitle.setText(b.getTitle());
            }

            String categorySubcategory = getCategorySubcategory(b);

            if (!TextUtils.isEmpty(categorySubcategory)) {
                bh.textViewCategory.setText(categorySubcategory);
            } else {
                bh.textViewCategory.setText("");
            }

            String distanceText;
            // Metres become kilometres above 1000. For example, 1500 m gives "1.50 km" and 850 m
            // gives "850.00 m". Zero, including the no-location case, gives "0 km".
            if (distanceBetween[0] > 0) {
                distanceText = String.format("%s: %.2f %s", mDistanceStr, distanceBetween[0] / (distanceBetween[0] > 1000 ? 1000 : 1),
                        distanceBetween[0] > 1000 ? "km" : "m");
            } else {
                distanceText = String.format("%s: %s %s", mDistanceStr, "0", "km");
            }

            // With both event times set, the dates follow on a second line as "dd.MM.yyyy -
            // dd.MM.yyyy", using the event font size and -4 px of added line spacing. The other
            // branch restores the normal size and spacing for recycled rows.
            if (b.getEventStartTime() != null && b.getEventEndTime() != null) {
                String eventTime = mSimpleDateFormatTo.format(b.getEventStartTime()) + " - " + mSimpleDateFormatTo.format(b.getEventEndTime());
                bh.textViewDistance.setText(distanceText + "\n" + eventTime);
                bh.textViewDistance.setSingleLine(false);
                setViewFontSize(bh.textViewDistance, R.dimen.highlight_list_item_subtitle_event_font_size, -4.0f, 1.0f);
            } else {
                bh.textViewDistance.setText(distanceText);
                setViewFontSize(bh.textViewDistance, R.dimen.highlight_list_item_subtitle_font_size, 1.0f, 1.0f);
            }

            // The rating shows only when highlight info exists and the rate is above zero. For
            // example, 4.0 is shown as "4.0/5".
            boolean isRatePresent = false;
            if (b.getHighlightInfo() != null) {
                isRatePresent = b.getRate() > 0;
                if (isRatePresent) {
                    bh.textViewRating.setText(String.format("%.1f/5", b.getRate()));
                }
            }
            bh.ratingContainer.setVisibility(isRatePresent ? View.VISIBLE : View.GONE);
        }
        return vi;
    }

    /**
     * Called from the constructor, so the label is read once per adapter.
     */
    private void loadTranslations() {
        NSDictionary translatedTerms = LocalizationLoader.getInstance(getContext()).getLocalizations();
        if (translatedTerms != null) {
            mDistanceStr = PlistParser.getStringProperty(translatedTerms, "distanceFromHere");
        }
    }

    /**
     * The dimension resource is applied in raw pixels. The spacing values go to setLineSpacing as
     * extra pixels and a multiplier.
     */
    private void setViewFontSize(TextView view, int sizeResourceId, float spacingAdd, float spacingMult) {
        if (view != null) {
            if (view.getContext() != null) {
                Resources res = view.getContext().getResources();
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(sizeResourceId));
            }
            view.setLineSpacing(spacingAdd, spacingMult);
        }
    }

    public void setOnDeleteClickListener(View.OnClickListener onDeleteClickListener) {
        mOnDeleteClickListener = onDeleteClickListener;
    }

    public void setDisplayRightProgress(boolean displayRightProgress) {
        mDisplayRightProgress = displayRightProgress;
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns "Category, Subcategory", the category alone, or an empty string. The subcategory is
     * looked up within the found category, so without a category nothing is returned.
     */
    private String getCategorySubcategory(HItem item) {
        StringBuilder result = new StringBuilder();

        if (item == null || getContext() == null)
            return result.toString();

        HCategory category = HCategory.getByCategoryId(getContext(), item.getCategoryRefId(), HCategory.PROJECTION_ALL_DATA);
        if (category != null) {
            result.append(category.getCategoryName());

            HSubcategory subcategory = HSubcategory.getSubcategoryBySubcategoryId(getContext(), item.getSubcategoryRefId(),
                    category.getId(), HSubcategory.PROJECTION_ALL_DATA);

            if (subcategory != null) {
                // The separator is added only when a category name was appended before it.
                result.append(result.length() > 0 ? ", " : "");
                result.append(subcategory.getSubcategoryName());
            }
        }

        return result.toString();
    }

    /**
     * Makes the list report this count regardless of the backing list's size, until resetCount is
     * called.
     */
    public void setCount(int count) {
        isDataCountChanged = true;
        mDataCount = count;
        notifyDataSetChanged();
    }

    public void resetCount() {
        isDataCountChanged = false;
        notifyDataSetChanged();
    }

    /**
     * Returns the size set by setCount while an override is active, and the backing list's size
     * otherwise.
     */
    @Override
    public int getCount() {
        return isDataCountChanged ? mDataCount : super.getCount();
    }

	public void setArrowVisibility(boolean show) {
		shouldShowArrows = show;
		notifyDataSetChanged();
	}
}

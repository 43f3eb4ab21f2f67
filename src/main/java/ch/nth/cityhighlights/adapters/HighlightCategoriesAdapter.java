/*
 * Binds a mixed list of filter entries to an expandable list. HCategory entries are groups whose
 * children are their subcategories, and TravellingType and SeasonCategory entries are groups
 * without children. Group rows use one of two layouts, header or normal, picked by getGroupType,
 * and every checked state reads either the highlight flag or the coupon flag depending on the
 * DisplayType given to the constructor. The toggle methods write that same flag on the shared
 * model objects and then call notifyDataSetChanged so the rows are bound again. Tapping a group
 * title sends its position, read from a view tag, to the ExpandableGroupModeListener.
 */
package ch.nth.cityhighlights.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.categories.HSubcategory;
import ch.nth.cityhighlights.models.highlight.seasons.SeasonCategory;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingFakeCategory;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingType;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import java.util.List;

public class HighlightCategoriesAdapter extends BaseExpandableListAdapter {

    /**
     * Drawable ids indexed by category id; trySetCompoundDrawable falls back to the white blip for
     * ids past the end of this array.
     */
    private int[] mCategoryImages = Constants.MapMarkersByCategory;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ExpandableGroupModeListener mModeListener;
    /**
     * Text colours: the state list is used for ordinary rows, and the fixed white colour only for
     * the SELECT_ALL row.
     */
    private ColorStateList mItemHeaderColorStateList;
    private int mItemHeaderColorId;
    private SparseBooleanArray mExpandHelper = null;
    private List<Object> mHCategories;
    private boolean mToggleFirstItem;
    /**
     * Title that replaces the SELECT_ALL row's category name while that row's flag is set; it
     * stays null until setToggleFirstItemTitle is called.
     */
    private String mToggledFirstItemTitle;

    private DisplayType mDisplayType = DisplayType.HIGHLIGHTS;
    private ContentTypes mContentType = ContentTypes.CATEGORIES;

    /**
     * The ordinals of these values are the group view type ids, so getGroupTypeCount returns 2 and
     * both ids fall inside the 0..count-1 range the list view needs.
     */
    private enum GroupTypes {
        NORMAL, HEADER
    }

    public static enum DisplayType {
        HIGHLIGHTS, COUPONS;
    }

    public static enum ContentTypes {
        CATEGORIES, OTHER;
    }

    /**
     * Holder for header rows, which show only a title.
     */
    static class HighlightCategoryHeaderViewHolder {
        CheckedTextView textViewTitle;
    }

    /**
     * Holder for normal group rows and child rows; groupToggle is looked up only for group rows
     * and stays null in child holders.
     */
    static class HighlightCategoryViewHolder extends HighlightCategoryHeaderViewHolder {
        ImageView groupToggle;
    }

    /**
     * The list is kept as passed in, so the toggle methods below change the caller's model objects
     * directly.
     */
    public HighlightCategoriesAdapter(Context context, List<Object> hHCategories, DisplayType displayType,
            ContentTypes contentTypes) {
        mContext = context;
        mItemHeaderColorStateList = mContext.getResources().getColorStateList(
                R.color.bg_checked_text_view_text_selector);
        mItemHeaderColorId = mContext.getResources().getColor(android.R.color.white);
        mHCategories = hHCategories;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDisplayType = displayType;
        mContentType = contentTypes;
    }

    public void setExpandableGroupModeListener(ExpandableGroupModeListener listener) {
        mModeListener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Yields null when the list or the entry is null, or when the entry is neither an
        // HCategory nor a TravellingFakeCategory.
        if (mHCategories != null && mHCategories.get(groupPosition) != null) {
            if (mHCategories.get(groupPosition) instanceof HCategory) {
                return ((HCategory) mHCategories.get(groupPosition)).getSubcategories().get(childPosition);
            } else if (mHCategories.get(groupPosition) instanceof TravellingFakeCategory) {
                return ((TravellingFakeCategory) mHCategories.get(groupPosition)).getTravellingTypes().get(
                        childPosition);
            }
        }
        return null;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        HighlightCategoryViewHolder holder;
        boolean isSelected = false;
        String categoryTitle = null;

        // A recycled child view already carries its holder in its tag, so views are inflated only
        // when nothing can be reused.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.filter_dropdown_subitem, null);
            holder = new HighlightCategoryViewHolder();
            holder.textViewTitle = (CheckedTextView) convertView.findViewById(R.id.textView_filter_dropdown_subitem);
            convertView.setTag(holder);
        } else {
            holder = (HighlightCategoryViewHolder) convertView.getTag();
        }

        // If the child is neither type, the row is shown unselected with a null title.
        Object obj = getChild(groupPosition, childPosition);
        if (obj instanceof HSubcategory) {
            HSubcategory subcategory = (HSubcategory) obj;
            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                isSelected = subcategory.isSelected();
            } else {
                isSelected = subcategory.isCouponSelected();
            }
            categoryTitle = subcategory.getSubcategoryName();
        } else if (obj instanceof TravellingType) {
            TravellingType travellingType = (TravellingType) obj;
            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                isSelected = travellingType.isSelected();
            } else {
                isSelected = travellingType.isCouponSelected();
            }
            categoryTitle = travellingType.getTravellingName();
        }

        // Selected and checked are set together so the selector state and the check mark agree.
        holder.textViewTitle.setSelected(isSelected);
        holder.textViewTitle.setChecked(isSelected);
        holder.textViewTitle.setText(categoryTitle);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Unlike getChild there is no null check here; any entry that is not one of the two parent
        // types reports zero children.
        if (mHCategories.get(groupPosition) instanceof HCategory) {
            return ((HCategory) mHCategories.get(groupPosition)).getSubcategories().size();
        } else if (mHCategories.get(groupPosition) instanceof TravellingFakeCategory) {
            return ((TravellingFakeCategory) mHCategories.get(groupPosition)).getTravellingTypes().size();
        } else if (mHCategories.get(groupPosition) instanceof SeasonCategory) {
            return 0;
        }
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Only HCategory, TravellingType and SeasonCategory entries are returned; any other entry
        // yields null, which getGroupView then renders with no title.
        if (mHCategories.get(groupPosition) instanceof HCategory) {
            return (HCategory) mHCategories.get(groupPosition);
        } else if (mHCategories.get(groupPosition) instanceof TravellingType) {
            return (TravellingType) mHCategories.get(groupPosition);
        } else if (mHCategories.get(groupPosition) instanceof SeasonCategory) {
            return (SeasonCategory) mHCategories.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return mHCategories.size();
    }

    @Override
    public int getGroupTypeCount() {
        return GroupTypes.values().length;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Defaults to NORMAL, including for out-of-range positions; only an HCategory whose
        // internal type is HEADER becomes HEADER.
        int result = GroupTypes.NORMAL.ordinal();
        if (mHCategories != null && mHCategories.size() > groupPosition
                && mHCategories.get(groupPosition) instanceof HCategory) {
            HCategory cat = (HCategory) mHCategories.get(groupPosition);
            if (HCategory.InternalCategoryTypes.HEADER.equals(cat.getInternalType())) {
                result = GroupTypes.HEADER.ordinal();
            }
        }
        return result;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        HighlightCategoryViewHolder holder;

        int groupType = getGroupType(groupPosition);
        // The layout is chosen by group type, and since getGroupType reports that type the list
        // only hands back a recycled view of the same kind.
        if (convertView == null) {
            if (groupType == GroupTypes.HEADER.ordinal()) {
                convertView = mLayoutInflater.inflate(R.layout.filter_dropdown_header, null);
                HighlightCategoryHeaderViewHolder headerViewHolder = new HighlightCategoryHeaderViewHolder();
                headerViewHolder.textViewTitle = (CheckedTextView) convertView
                        .findViewById(R.id.textView_filter_dropdown_item);
                convertView.setTag(headerViewHolder);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.filter_dropdown_item, null);
                holder = new HighlightCategoryViewHolder();
                holder.textViewTitle = (CheckedTextView) convertView.findViewById(R.id.textView_filter_dropdown_item);
                holder.groupToggle = (ImageView) convertView.findViewById(R.id.expand_toggle);
                convertView.setTag(holder);
            }
        }

        Object categoryObject = getGroup(groupPosition);
        if (groupType == GroupTypes.HEADER.ordinal()) {
            // The comparison with false is the same as a plain instanceof check.
            if (categoryObject instanceof HCategory != false) {
                HCategory cat = (HCategory) categoryObject;
                if (cat.getInternalType() == HCategory.InternalCategoryTypes.HEADER) {
                    HighlightCategoryHeaderViewHolder headerViewHolder = (HighlightCategoryHeaderViewHolder) convertView
                            .getTag();
                    headerViewHolder.textViewTitle.setSelected(false);
                    headerViewHolder.textViewTitle.setChecked(false);
                    headerViewHolder.textViewTitle.setText(cat.getCategoryName());
                }
            }
        } else {
            boolean isSelected = false;
            // Acts as a flag: 0 marks the SELECT_ALL row, which is drawn selected but never
            // checked.
            int textColorForChecked = 1; // 0 = mItemHeaderColorId, never shown as checked
            String groupItemTitle = null;
            boolean expandable = false;

            // The tag is the holder created for the normal layout above, because header-type rows
            // never reach this branch.
            holder = (HighlightCategoryViewHolder) convertView.getTag();
            // set tag for position - we need this for the click listener
            holder.textViewTitle.setTag(R.id.tag_position, groupPosition);

            // HCategory rows get a category icon, an expand arrow when they have subcategories,
            // and special handling for SELECT_ALL.
            if (categoryObject instanceof HCategory) {
                HCategory cat = (HCategory) categoryObject;
                groupItemTitle = cat.getCategoryName();
                expandable = cat.getSubcategories().size() > 0;
                if (mDisplayType == DisplayType.HIGHLIGHTS) {
                    isSelected = cat.isSelected();
                } else {
                    isSelected = cat.isCouponSelected();
                }
                if (mContentType == ContentTypes.CATEGORIES) {
                    trySetCompoundDrawable(holder.textViewTitle, cat.getCategoryId(), isSelected);
                }

                if (cat.getInternalType() == HCategory.InternalCategoryTypes.SELECT_ALL) {
                    if (isSelected) {
                        groupItemTitle = mToggledFirstItemTitle;
                    }
                    textColorForChecked = 0;
                    holder.textViewTitle.setTextColor(mItemHeaderColorId);
                    isSelected = true;
                } else {
                    holder.textViewTitle.setTextColor(mItemHeaderColorStateList);
                }
            } else {
                // TravellingType and SeasonCategory rows have no icon and no children, so
                // expandable stays false and the arrow is hidden.
                if (categoryObject instanceof TravellingType) {
                    TravellingType tType = (TravellingType) getGroup(groupPosition);
                    if (mDisplayType == DisplayType.HIGHLIGHTS) {
                        isSelected = tType.isSelected();
                    } else {
                        isSelected = tType.isCouponSelected();
                    }
                    groupItemTitle = tType.getTravellingName();
                } else if (categoryObject instanceof SeasonCategory) {
                    SeasonCategory sCat = (SeasonCategory) getGroup(groupPosition);
                    if (mDisplayType == DisplayType.HIGHLIGHTS) {
                        isSelected = sCat.isSelected();
                    } else {
                        isSelected = sCat.isCouponSelected();
                    }
                    groupItemTitle = sCat.getTitle();
                }
                holder.textViewTitle.setTextColor(mItemHeaderColorStateList);
            }

            holder.textViewTitle.setSelected(isSelected);
            holder.textViewTitle.setChecked(isSelected && textColorForChecked != 0);
            holder.textViewTitle.setText(groupItemTitle);
            // A new listener is attached on every bind; it reads the position from the view tag
            // set above, so it reports the row's current position.
            holder.textViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag(R.id.tag_position);
                    if (mModeListener != null) {
                        mModeListener.onSelect(parent, position);
                    }
                }
            });

            // Right padding: for CATEGORIES content an expandable row gets 0, and a row without
            // the arrow gets the category_filter_expand_image_width size; other content always
            // gets filter_category_right_padding.
            Resources r = holder.textViewTitle.getContext().getResources();
            int rightPadExpIconWidth = r.getDimensionPixelSize(R.dimen.filter_category_right_padding);
            int noExpIconWidth = r.getDimensionPixelSize(R.dimen.category_filter_expand_image_width);
            noExpIconWidth = expandable ? 0 : noExpIconWidth;
            setRightPadding(holder.textViewTitle,
                    (mContentType == ContentTypes.CATEGORIES) ? noExpIconWidth : rightPadExpIconWidth);

            // add expandable stuff
            int expandToggleVisibility = expandable ? View.VISIBLE : View.GONE;
            // The arrow view is hidden with GONE whenever the row has no children.
            holder.groupToggle.setVisibility(expandToggleVisibility);
            if (expandable) {
                // The arrow points up while the group is expanded and down while it is collapsed.
                holder.groupToggle
                        .setImageDrawable(isExpanded ? (mContext.getResources().getDrawable(R.drawable.ic_arrow_up))
                                : mContext.getResources().getDrawable(R.drawable.ic_arrow_down));

            }
        }

        return convertView;
    }

    /**
     * Clears both the highlight and the coupon flags of every VISIBILITY_OPTION category, whatever
     * the display type.
     */
    public void clearVisibilityOptions() {
        HCategory cat = null;
        for (Object obj : mHCategories) {
            if (obj instanceof HCategory) {
                cat = (HCategory) obj;
                if (cat.getInternalType() == HCategory.InternalCategoryTypes.VISIBILITY_OPTION) {
                    cat.setSelected(false);
                    cat.setCouponSelected(false);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets only the group's own flag and leaves its subcategories untouched; only HCategory groups
     * are affected, but the list is refreshed either way.
     */
    public void onlyGroupToggle(int groupPosition, boolean isChecked) {
        if (getGroup(groupPosition) instanceof HCategory) {
            HCategory toggled = (HCategory) getGroup(groupPosition);
            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                toggled.setSelected(isChecked);
            } else {
                toggled.setCouponSelected(isChecked);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * For an HCategory the flag also cascades to every subcategory, so checking a group checks all
     * its children; TravellingType and SeasonCategory groups only change their own flag.
     */
    public void groupToggle(int groupPosition, boolean isChecked) {
        Object categoryObject = getGroup(groupPosition);
        if (categoryObject instanceof HCategory) {
            HCategory toggled = (HCategory) getGroup(groupPosition);
            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                toggled.setSelected(isChecked);
            } else {
                toggled.setCouponSelected(isChecked);
            }

            List<HSubcategory> subToggle = toggled.getSubcategories();
            for (HSubcategory sub : subToggle) {
                if (mDisplayType == DisplayType.HIGHLIGHTS) {
                    sub.setSelected(isChecked);
                } else {
                    sub.setCouponSelected(isChecked);
                }
            }

        } else if (categoryObject instanceof TravellingType) {
            TravellingType tType = (TravellingType) getGroup(groupPosition);
            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                tType.setSelected(isChecked);
            } else {
                tType.setCouponSelected(isChecked);
            }
        } else if (categoryObject instanceof SeasonCategory) {
            // set full season selected...
            SeasonCategory sType = (SeasonCategory) getGroup(groupPosition);
            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                sType.setSelected(isChecked);
            } else {
                sType.setCouponSelected(isChecked);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Applies only to CATEGORIES content, where every group is assumed to be an HCategory; the
     * parent group's flag is not recalculated from its children.
     */
    public void childToggle(int groupPosition, int childPosition, boolean isChecked) {
        if (mContentType == ContentTypes.CATEGORIES) {
            HCategory mainCategory = (HCategory) getGroup(groupPosition);
            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                mainCategory.getSubcategories().get(childPosition).setSelected(isChecked);
            } else {
                mainCategory.getSubcategories().get(childPosition).setCouponSelected(isChecked);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Changes only the right edge and keeps the current left, top and bottom padding.
     */
    private void setRightPadding(final View view, final int rightPadding) {
        if (view == null) {
            return;
        }
        view.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                rightPadding,
                view.getPaddingBottom());
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns false as soon as any NORMAL category has its flag set for the current display type,
     * and true otherwise, including for an empty list. Every entry is cast to HCategory, so the
     * list must hold only HCategory entries when this is called.
     */
    public boolean checkIfFirstGroupShouldBeCollapsed() {
        HCategory cat = null;
        for (Object obj : mHCategories) {
            cat = (HCategory) obj;
            if (cat.getInternalType() != HCategory.InternalCategoryTypes.NORMAL) {
                continue;
            }

            if (mDisplayType == DisplayType.HIGHLIGHTS) {
                if (cat.isSelected()) {
                    return false;
                }
            } else {
                if (cat.isCouponSelected()) {
                    return false;
                }
            }

        }
        return true;
    }

    public void setToggleFirstItem(boolean toggle) {
        mToggleFirstItem = toggle;
    }

    public void setToggleFirstItemTitle(String title) {
        mToggledFirstItemTitle = title;
    }

    /**
     * The position argument is a category id used as an index into mCategoryImages. A negative id
     * removes the icon, an id past the array end uses the white blip, and a null array or any
     * exception (logged) also leaves the view with no icon. Example: with 10 images, id 12 shows
     * the white blip and id 3 shows image 3.
     */
    public void trySetCompoundDrawable(final CheckedTextView tv, final int position, final boolean isSelected) {
        try {
            if (mCategoryImages != null) {
                if (position < 0) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    int id = R.drawable.img_blip_white;
                    if (mCategoryImages.length > position) {
                        id = mCategoryImages[position];
                    }
                    Drawable d = mContext.getResources().getDrawable(id);
                    tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                }
                // The padding comes from an integer resource and is applied as a raw pixel value.
                tv.setCompoundDrawablePadding(
                        mContext.getResources().getInteger(R.integer.filter_category_item_drawable_padding));
                return;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Matches a SeasonCategory whose id string equals the decimal month number, for example 3
     * matches id "3"; returns -1 when the list is null or no season matches.
     */
    public int getSeasonPosition(int monthOfSeason) {
        if (mHCategories != null) {
            for (int i = 0; i < mHCategories.size(); i++) {
                Object obj = mHCategories.get(i);
                if (obj instanceof SeasonCategory) {
                    SeasonCategory season = (SeasonCategory) obj;
                    if (String.valueOf(monthOfSeason).equals(season.getId())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Receives taps on group titles with the list view and the group position.
     */
    public interface ExpandableGroupModeListener {
        void onSelect(ViewGroup parent, int position);
    }
}

/*
 * Builds one accordion row: a checkable question title, an HTML answer with links, and a
 * name-sorted list of tappable address entries. The constructor stores the model fields, then
 * inflates the layout, fills the text and wires the listeners, in that order. Each later step uses
 * views or fields set by an earlier one. A pre-draw listener records the content height, and every
 * later DropDownAnim uses it as the full height. Title taps go to the expand listener, which
 * decides when toggle runs, and address taps go to the item listener.
 */
package ch.nth.cityhighlights.views.accordion;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnow;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnowAddress;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExpandableAccordionGtkItem extends LinearLayout implements ExpandableAccordionView, View.OnClickListener {

    private static final int FAST_ANIMATION_TIME = 100;
    private static final int MEDIUM_ANIMATION_TIME = 500;

    private CheckedTextView mTextViewTitle;
    private TextView mContentText;

    private ViewGroup mContentContainer;
    private ViewGroup mAddressesContainer;

    private ViewTreeObserver mViewTreeObserver;

    /**
     * Content height captured by the pre-draw listener and passed to DropDownAnim as the height to
     * grow to or shrink from. It stays 0 until the container first measures a non-zero height.
     */
    private int mWebViewHeight;

    private boolean mIsExpanded = false;

    /**
     * Set from the constructor argument and read once in initListeners to choose the starting
     * state.
     */
    private boolean mExpandedOnCreate = false;

    private ExpandCollapseListener mExpandListener;
    private GoodToKnowItemListener mGoodToKnowItemListener;

    private String mTitle;
    private String mContent;

    private List<GoodToKnowAddress> mAddresses;

    public ExpandableAccordionGtkItem(Context context, GoodToKnow goodToKnow, boolean expandOnCreation) {
        super(context);

        // With a null model the fields stay null, so mAddresses is null and no address rows are
        // built.
        if (goodToKnow != null) {
            mTitle = goodToKnow.getQuestion();
            mContent = goodToKnow.getAnswer();

            mAddresses = goodToKnow.getAddresses();
        }

        mExpandedOnCreate = expandOnCreation;

        // The views found here must exist before loadData and initListeners use them.
        inflateLayout();

        loadData();

        initListeners();
    }

    private void inflateLayout() {
        setOrientation(HORIZONTAL);

        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the inflated layout as children of this LinearLayout, so the findViewById calls
        // below search it.
        inflater.inflate(R.layout.accordion_view, this, true);

        mTextViewTitle = (CheckedTextView) findViewById(R.id.title_accordion_view);
        mContentText = (TextView) findViewById(R.id.content_accordion_view);
        mContentContainer = (ViewGroup) findViewById(R.id.content_container);
        mAddressesContainer = (ViewGroup) findViewById(R.id.addresses_container);

        mViewTreeObserver = mContentContainer.getViewTreeObserver();

        // Sorts the list returned by getAddresses in place, before the buttons are created in that
        // order.
        if (mAddresses != null) {
            // sorting addresses (list) by name
            Collections.sort(mAddresses, new Comparator<GoodToKnowAddress>() {
                @Override
                public int compare(GoodToKnowAddress goodToKnowAddress1, GoodToKnowAddress goodToKnowAddress2) {
                    String name1 = goodToKnowAddress1.getText();
                    String name2 = goodToKnowAddress2.getText();

                    // When both names are present, the trimmed texts are compared. Otherwise an
                    // empty or null name sorts after a present one: an empty name1 against "Bar"
                    // gives 1 - 0 = 1, so name1 goes last. Two empty names give 0.
                    if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
                        return name1.trim().compareTo(name2.trim());
                    }

                    return (TextUtils.isEmpty(name1) ? 1 : 0) - (TextUtils.isEmpty(name2) ? 1 : 0);
                }
            });

            Context context = mAddressesContainer.getContext();

            // creating address buttons
            for (final GoodToKnowAddress address : mAddresses) {
                // Null entries are skipped; getButtonForGtkAddress would return null for them
                // anyway.
                if (address == null) {
                    continue;
                }

                View button = getButtonForGtkAddress(context, address);
                mAddressesContainer.addView(button);
            }
        }
    }

    @Override
    public void setExpandListener(ExpandCollapseListener listener) {
        mExpandListener = listener;
    }

    public void setGoodToKnowItemListener(GoodToKnowItemListener listener) {
        mGoodToKnowItemListener = listener;
    }

    private void initListeners() {
        mTextViewTitle.setOnClickListener(this);

        // Records the content height the first time it measures non-zero, then removes the
        // listener. Drawing always proceeds.
        mViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int measureHeight = mContentContainer.getMeasuredHeight();

                if ( measureHeight != 0) {
                    mWebViewHeight = measureHeight;
                    mContentContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                return true;
            }
        });

        // This runs before any pre-draw, so mWebViewHeight is still 0 and every frame of this
        // collapse sets the container height to 0.
        if (!mExpandedOnCreate) {
            mIsExpanded = false;   // starts collapsed
            startAnimation(FAST_ANIMATION_TIME);
        } else {
            mIsExpanded = true;    // will be collapsed when user clicks on it
        }
    }

    private void loadData() {
        mTextViewTitle.setText(mTitle);

        // A null or empty answer leaves the content text as inflated. HTML parsing or linkifying
        // errors are logged and do not stop construction.
        if (!TextUtils.isEmpty(mContent)) {
            try {
                mContentText.setText(Html.fromHtml(mContent));
                Linkify.addLinks(mContentText, Linkify.ALL);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The row does not toggle itself: the listener is expected to call toggle. With no
        // listener set, title taps do nothing.
        if (view == mTextViewTitle && mExpandListener != null) {
            mExpandListener.onToggle(this);
        }
    }

    @Override
    public void toggle() {
        // The state is flipped first because startAnimation reads it for both the checkmark and
        // the direction.
        mIsExpanded = !mIsExpanded;
        startAnimation(MEDIUM_ANIMATION_TIME);
    }

    @Override
    public void fastCollapse() {
        // Only an expanded row collapses, so already-collapsed siblings do not replay a collapse
        // animation.
        if (!mIsExpanded) {
            return;
        }

        mIsExpanded = false;
        startAnimation(FAST_ANIMATION_TIME);
    }

    private void startAnimation(int animationTime) {
        if (mTextViewTitle == null || mContentText == null) {
            return;
        }

        // The title's checked state mirrors mIsExpanded.
        mTextViewTitle.setChecked(mIsExpanded);

        DropDownAnim anim = new DropDownAnim(mContentContainer, mWebViewHeight, mIsExpanded);

        anim.setDuration(animationTime);
        // Keeps the final transformation applied after the animation ends. The height itself stays
        // at the last value written in applyTransformation.
        anim.setFillAfter(true);

        mContentContainer.startAnimation(anim);
        invalidate();
    }

    /**
     * @return the inflated view that displays a GoodToKnowAddress
     */
    private View getButtonForGtkAddress(Context context, final GoodToKnowAddress address) {
        if (address == null || context == null) {
            return null;
        }

        // Inflated without a parent and attached by the addView call in inflateLayout.
        View addressView = LayoutInflater.from(context).inflate(R.layout.list_item_souvenir_address, null);

        ImageView imgViewPin = (ImageView) addressView.findViewById(R.id.imageView_address_pin);
        TextView txtViewCategoryTitle = (TextView) addressView.findViewById(R.id.TypefaceTextView_title);
        TextView txtViewButton = (TextView) addressView.findViewById(R.id.TypefaceTextView_address);

        String title = null;
        int highlightCategoryId;
        int resId = R.drawable.img_pin_cyan;

        if (!TextUtils.isEmpty(address.getHighlightRefId())) {
            // The result is used only when it has exactly two entries: the first is parsed as a
            // category id and the second is the title. Any other result keeps the cyan pin and no
            // title.
            Object[] arr = HItem.getHighlightCategoryIdNTitleByHighlightId(context, address.getHighlightRefId());

            if (arr != null && arr.length == 2) {
                try {
                    highlightCategoryId = Integer.parseInt(arr[0].toString());

                    // A category id of -1 keeps the default cyan pin.
                    if (highlightCategoryId != -1) {
                        resId = Utils.getPinResourceIdByHighlightCategoryId(highlightCategoryId);
                    }

                    // If parsing the id throws, this line is skipped and the title stays null.
                    title = arr[1].toString();
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        }

        if (!TextUtils.isEmpty(title)) {
            txtViewCategoryTitle.setText(title);
        } else {
            txtViewCategoryTitle.setVisibility(View.GONE);
        }

        // The view shows the address's own text, set before the model text may be replaced below.
        txtViewButton.setText(address.getText());
        imgViewPin.setImageResource(resId);

        if (!TextUtils.isEmpty(title)) {
            // Overwrites the model's text with the highlight title, so the click listener later
            // receives the address carrying that title.
            address.setText(title);
        }

        addressView.setTag(address);
        addressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after construction still receives
                // clicks.
                if (mGoodToKnowItemListener != null) {
                    mGoodToKnowItemListener.onAddressClicked(address);
                }
            }
        });

        return addressView;
    }

}

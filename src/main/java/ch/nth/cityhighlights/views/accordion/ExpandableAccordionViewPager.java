/*
 * Builds the accordion row for transport maps: a checkable title over a ViewPager with one page
 * per image URL. A circle indicator is shown only when there is more than one page. Expanding and
 * collapsing use the same flow as the question row: the pre-draw listener captures the height and
 * DropDownAnim uses it. Title taps are deferred to the expand listener. Each page loads its image
 * with ImgLoader, shows a spinner until success or error, and reports taps with its position to
 * the pager listener.
 */
package ch.nth.cityhighlights.views.accordion;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.views.viewpager.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ExpandableAccordionViewPager extends LinearLayout implements ExpandableAccordionView, View.OnClickListener {

    private static final int FAST_ANIMATION_TIME = 100;
    private static final int MEDIUM_ANIMATION_TIME = 500;

    private CheckedTextView mTextViewTitle;

    private ViewPager mViewPager;
    private CirclePageIndicator mCircleIndicator;
    /**
     * The view whose height is measured and animated on expand and collapse.
     */
    private View mContent;

    private ViewTreeObserver mViewTreeObserver;

    private int mWebViewHeight;

    private boolean mIsExpanded = false;
    private boolean mExpandedOnCreate = false;

    private ExpandCollapseListener mExpandListener;
    private GoodToKnowPagerListener mGoodToKnowPagerListener;

    private String mTitle;

    /**
     * Never null; it backs the adapter's page count and image lookups.
     */
    private final List<String> mUrls;

    public ExpandableAccordionViewPager(Context context, String title, List<String> urls, boolean expandOnCreation) {
        super(context);

        mTitle = title;

        if (urls != null) {
            // The caller's list is kept as passed, without copying it.
            mUrls = urls;
        } else {
            mUrls = new ArrayList<String>(); // to avoid NPE (null pointer exception)
        }

        mExpandedOnCreate = expandOnCreation;

        inflateLayout();

        loadData();

        initListeners();
    }

    private void inflateLayout() {
        setOrientation(HORIZONTAL);

        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.accordion_viewpager, this, true);

        mContent = findViewById(R.id.content_accordion_view);
        mTextViewTitle = (CheckedTextView) findViewById(R.id.title_accordion_view);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);

        // The observer comes from the pager, but the pre-draw callback measures mContent and
        // removes itself through mContent's observer.
        mViewTreeObserver = mViewPager.getViewTreeObserver();
    }

    @Override
    public void setExpandListener(ExpandCollapseListener listener) {
        mExpandListener = listener;
    }

    public void setGoodToKnowPagerListener(GoodToKnowPagerListener listener) {
        mGoodToKnowPagerListener = listener;
    }

    private void initListeners() {
        mTextViewTitle.setOnClickListener(this);

        // Same as the item row: the height is stored once the content measures non-zero, then
        // the listener is removed. Drawing always proceeds.
        mViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int measureHeight = mContent.getMeasuredHeight();

                if ( measureHeight != 0) {
                    mWebViewHeight = measureHeight;
                    mContent.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                return true;
            }
        });

        // This runs before any pre-draw, so mWebViewHeight is still 0 and the collapse sets
        // mContent's height to 0.
        if (!mExpandedOnCreate) {
            mIsExpanded = false;   // starts collapsed
            startAnimation(FAST_ANIMATION_TIME);
        } else {
            mIsExpanded = true;    // will be collapsed when user clicks on it
        }
    }

    private void loadData() {
        mTextViewTitle.setText(mTitle);

        Adapter adapter = new Adapter();
        mViewPager.setAdapter(adapter);

        // With zero or one page the indicator is hidden and never bound to the pager.
        if (adapter.getCount() > 1) {
            mCircleIndicator.setViewPager(mViewPager);
            mCircleIndicator.setVisibility(View.VISIBLE);
        } else {
            mCircleIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mTextViewTitle && mExpandListener != null) {
            mExpandListener.onToggle(this);
        }
    }

    @Override
    public void toggle() {
        // The state is flipped before startAnimation reads it for the checkmark and the direction.
        mIsExpanded = !mIsExpanded;
        startAnimation(MEDIUM_ANIMATION_TIME);
    }

    @Override
    public void fastCollapse() {
        // Only an expanded pager collapses, so an already-collapsed one does not replay the
        // animation.
        if (!mIsExpanded) {
            return;
        }

        mIsExpanded = false;
        startAnimation(FAST_ANIMATION_TIME);
    }

    private void startAnimation(int animationTime) {
        if (mTextViewTitle == null || mContent == null) {
            return;
        }

        mTextViewTitle.setChecked(mIsExpanded);

        // The target is the captured content height; a value of 0 makes every frame height 0.
        DropDownAnim anim = new DropDownAnim(mContent, mWebViewHeight, mIsExpanded);

        anim.setDuration(animationTime);
        anim.setFillAfter(true);

        mContent.startAnimation(anim);
        invalidate();
    }

    /**
     * Inner adapter reading the outer mUrls, mViewPager and mGoodToKnowPagerListener. Each page is
     * the inflated view itself.
     */
    class Adapter extends PagerAdapter {

        private LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());

        public Adapter() {
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }

        private String getImageUrl(int position) {
            // An out-of-range position yields null, which instantiateItem treats like an empty
            // URL.
            if (position >= 0 && position < mUrls.size()) {
                return mUrls.get(position);
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with the pager as parent for layout params but not attached;
            // container.addView below attaches it.
            View view = mLayoutInflater.inflate(R.layout.public_transport_maps_viewpager_item, mViewPager, false);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

            String imageUrl = getImageUrl(position);

            if (!TextUtils.isEmpty(imageUrl)) {
                // The spinner shows until either ImgLoader callback hides it.
                progress.setVisibility(View.VISIBLE);

                new ImgLoader(image.getContext(), image, imageUrl).run(new GenericResponseCodeListener() {
                    @Override
                    public void onSuccess() {
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(int responseCode) {
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                    }
                }, R.drawable.bg_no_photo, 700);
            } else {
                // With no URL the page shows the placeholder image centered and hides the spinner.
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageResource(R.drawable.bg_no_photo);

                progress.setVisibility(View.GONE);
            }

            // Stores the position for the click handler, which falls back to 0 if the tag is not
            // an Integer.
            view.setTag(position);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = 0;

                    Object object = view.getTag();
                    if (object instanceof Integer) {
                        position = (Integer) object;
                    }

                    if (mGoodToKnowPagerListener != null) {
                        mGoodToKnowPagerListener.onItemClicked(position);
                    }
                }
            });

            // The same view must be added and returned, because isViewFromObject matches pages by
            // identity and destroyItem removes that object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}

/*
 * Base fragment that shows a postcard in one of three arrangements: a single image, three equal
 * columns, or a mosaic of two stacked images beside a wide one. It sizes those views from the
 * container width, downloads the postcard's photos into them and records which slots received new
 * images. loadLayoutViews binds the views and then schedules calculateLayoutHeight, whose deferred
 * run fills the shared size fields and calls the subclass hook onCalculatedContainerDimensions;
 * bitmaps should be scaled only after that, because displayImage scales to those fields.
 * setExistingPostcard must come before downloadPostcardImages, and displayLayout sets
 * currentLayoutIndex, which decides how each downloaded bitmap is scaled. Scaled copies are kept
 * in fields and recycled in onDestroy.
 */
package ch.nth.cityhighlights.fragments.base;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.fragments.ProgressDialogFragment;
import ch.nth.cityhighlights.listeners.BitmapResponseListener;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.postcard.PostcardPhoto;
import ch.nth.cityhighlights.util.ImageUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.UiHelper;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BasePostcardFragment extends BaseGPSListenerFragment {

    /**
     * Both are filled by calculateLayoutHeight; mWidthLayout3Col1 becomes the width of the two
     * left mosaic image views, e.g. 336 for a 999x708 container.
     */
    public int mWidthLayout3Col2 = 0;
    public int mWidthLayout3Col1 = 0;
    /**
     * Container size after trimming to multiples of three; both stay 0 until the posted runnable
     * in calculateLayoutHeight has run, and scaling to a 0 size throws inside displayImage.
     */
    public int mLayoutContainerWidth = 0, mLayoutContainerHeight = 0;

    /**
     * Mosaic geometry: left column width and the height of its top image, with the right column
     * taking the remaining width (container width minus left width).
     */
    public int mLayoutMosaicLeftColumnWidth, mLayoutMosaicLeftColumnHeight;
    public int mLayoutMosaicRightColumnWidth;

    public FrameLayout mFrameLayoutPostcardLayout; // main layout

    /**
     * 0 is single, 1 is three columns, 2 is mosaic; set by displayLayout and read by displayImage
     * to choose the scaling branch, independently of the postcard's own layout type.
     */
    public int currentLayoutIndex = 0;


    private ProgressDialogFragment mProgressFragment;

    /**
     * Each field holds the scaled copy currently shown in one slot; onDestroy recycles them and
     * displayImage compares against them before recycling a source bitmap.
     */
    public Bitmap mBitmapSingle0, mBitmapColumns0, mBitmapColumns1,
            mBitmapColumns2, mBitmapMosaic0, mBitmapMosaic1, mBitmapMosaic2;

    // 1 column
    public ImageView mImageViewSingle;
    public ProgressBar mProgressBarSingle;
    public FrameLayout mLinearLayoutSingle;

    // 3 columns
    public LinearLayout mLinearLayoutColumns;
    public ImageView mImageViewColumnsLeft, mImageViewColumnsCenter, mImageViewColumnsRight;
    public ProgressBar mProgressBarColumnsLeft, mProgressBarColumnsCenter, mProgressBarColumnsRight;

    // columns mosaic
    public LinearLayout mLinearLayoutMosaic;
    public ImageView mImageViewMosaicLeftTop, mImageViewMosaicLeftBottom,
            mImageViewMosaicRight;
    public ProgressBar mProgressBarMosaicLeftTop, mProgressBarMosaicLeftBottom,
            mProgressBarMosaicRight;

    /**
     * Drives which photos are downloaded and which views the position lookups return; while it is
     * null the lookups fall back to the single-layout views.
     */
    private Postcard mExistingPostcard;

    /**
     * Off by default, so downloads show no spinners unless setDisplayImageProgressBars(true) is
     * called first.
     */
    public boolean mDisplayImageProgressBars = false;

    /**
     * Slot codes: 0 single, 1 to 3 the left, center and right columns, 4 to 6 the mosaic left-top,
     * left-bottom and right; a list, so a code can appear more than once.
     */
    private List<Integer> mChangedImageIndexes = new ArrayList<>();

    @Override
    public void loadViewTitles() {

    }

    /**
     * Each bitmap is recycled only when present and not already recycled, and its field is then
     * nulled; the image views are cleared whether or not a bitmap existed, so none keeps a
     * reference to a recycled bitmap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBitmapSingle0 != null && !mBitmapSingle0.isRecycled()) {
            mBitmapSingle0.recycle();
            mBitmapSingle0 = null;
        }

        if (mImageViewSingle != null) {
            mImageViewSingle.setImageBitmap(null);
        }

        if (mBitmapColumns0 != null && !mBitmapColumns0.isRecycled()) {
            mBitmapColumns0.recycle();
            mBitmapColumns0 = null;
        }

        if (mImageViewColumnsLeft != null) {
            mImageViewColumnsLeft.setImageBitmap(null);
        }

        if (mBitmapColumns1 != null && !mBitmapColumns1.isRecycled()) {
            mBitmapColumns1.recycle();
            mBitmapColumns1 = null;
        }

        if (mImageViewColumnsCenter != null) {
            mImageViewColumnsCenter.setImageBitmap(null);
        }

        if (mBitmapColumns2 != null && !mBitmapColumns2.isRecycled()) {
            mBitmapColumns2.recycle();
            mBitmapColumns2 = null;
        }

        if (mImageViewColumnsRight != null) {
            mImageViewColumnsRight.setImageBitmap(null);
        }

        if (mBitmapMosaic0 != null && !mBitmapMosaic0.isRecycled()) {
            mBitmapMosaic0.recycle();
            mBitmapMosaic0 = null;
        }

        if (mImageViewMosaicLeftBottom != null) {
            mImageViewMosaicLeftBottom.setImageBitmap(null);
        }

        if (mBitmapMosaic1 != null && !mBitmapMosaic1.isRecycled()) {
            mBitmapMosaic1.recycle();
            mBitmapMosaic1 = null;
        }


        if (mImageViewMosaicLeftTop != null) {
            mImageViewMosaicLeftTop.setImageBitmap(null);
        }

        if (mBitmapMosaic2 != null && !mBitmapMosaic2.isRecycled()) {
            mBitmapMosaic2.recycle();
            mBitmapMosaic2 = null;
        }


        if (mImageViewMosaicRight != null) {
            mImageViewMosaicRight.setImageBitmap(null);
        }

    }

    /**
     * Must get the inflated root that contains all these ids before any other method touches the
     * views; it ends by scheduling the size calculation, which reads the views bound here.
     */
    public void loadLayoutViews(View view) {
        mFrameLayoutPostcardLayout = (FrameLayout) view.findViewById(R.id.frameLayout_postcard_layout);

        // 1 column
        mLinearLayoutSingle = (FrameLayout) view.findViewById(R.id.linearLayout_postcard_single);
        mImageViewSingle = (ImageView) view.findViewById(R.id.imageView_postcard_single);
        mProgressBarSingle = (ProgressBar) view.findViewById(R.id.progressBar_postcard_single);


        // 3 columns
        mLinearLayoutColumns = (LinearLayout) view.findViewById(R.id.linearLayout_postcard_columns);

        mImageViewColumnsLeft = (ImageView) view.findViewById(R.id.imageView_left_add_postcard);
        mImageViewColumnsCenter = (ImageView) view.findViewById(R.id.imageView_center_add_postcard);
        mImageViewColumnsRight = (ImageView) view.findViewById(R.id.imageView_right_add_postcard);
        mProgressBarColumnsLeft = (ProgressBar) view.findViewById(R.id.progressBar_left_add_postcard);
        mProgressBarColumnsCenter = (ProgressBar) view.findViewById(R.id.progressBar_center_add_postcard);
        mProgressBarColumnsRight = (ProgressBar) view.findViewById(R.id.progressBar_right_add_postcard);

        // columns mosaic
        mLinearLayoutMosaic = (LinearLayout) view.findViewById(R.id.linearLayout_postcard_mosaic);

        mImageViewMosaicLeftTop = (ImageView) view.findViewById(R.id.imageView_columns_left_top);
        mImageViewMosaicLeftBottom = (ImageView) view.findViewById(R.id.imageView_columns_left_bottom);
        mImageViewMosaicRight = (ImageView) view.findViewById(R.id.imageView_columns_right);

        mProgressBarMosaicLeftTop = (ProgressBar) view.findViewById(R.id.progressBar_columns_left_top);
        mProgressBarMosaicLeftBottom = (ProgressBar) view.findViewById(R.id.progressBar_columns_left_bottom);
        mProgressBarMosaicRight = (ProgressBar) view.findViewById(R.id.progressBar_columns_right);

        calculateLayoutHeight();
    }

    /**
     * Posting defers the work until the current message has finished, so the container width is
     * read after this call returns; if the frame has not been laid out yet, its width is 0 and
     * every derived size is 0.
     */
    public void calculateLayoutHeight() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // fix scaling to sizes which can be divided to three
                int originalWidth = mFrameLayoutPostcardLayout.getWidth();
                // Height follows from width by a fixed ratio, e.g. width 1000 gives round(1000 /
                // 1.409) = 710.
                int originalHeight = Math.round(originalWidth / 1.409f);

                // Each loop steps down at most two pixels to reach a multiple of three, e.g.
                // 1000x710 becomes 999x708; a width of 0 stays 0.
                int resizedWidth = originalWidth, resizedHeight = originalHeight;

                while (resizedWidth % 3 != 0) resizedWidth--;
                while (resizedHeight % 3 != 0) resizedHeight--;

                // These trimmed values are the targets displayImage scales bitmaps to, so changing
                // them changes every slot.
                mLayoutContainerHeight = resizedHeight;
                mLayoutContainerWidth = resizedWidth;

                LinearLayout.LayoutParams listContainerLayoutParams = new LinearLayout.LayoutParams(
                        mLayoutContainerWidth, mLayoutContainerHeight);
                mFrameLayoutPostcardLayout.setLayoutParams(listContainerLayoutParams);

                Utils.doLog("original (container) width: " + resizedWidth + " original height: " + resizedHeight +
                        "resized (container) width " + mLayoutContainerWidth + " " + mLayoutContainerHeight);


                // set single single layout imageview
                mImageViewSingle.getLayoutParams().height = mLayoutContainerHeight;

                // set columns layout imageviews
                mImageViewColumnsLeft.getLayoutParams().height = resizedHeight;
                // Every column takes the full trimmed height, and the widths below are an exact
                // third because the width was trimmed to a multiple of three, e.g. 333 of 999 with
                // no pixel left over.
                mImageViewColumnsCenter.getLayoutParams().height = resizedHeight;
                mImageViewColumnsRight.getLayoutParams().height = resizedHeight;

                // divide to three equal parts
                mImageViewColumnsLeft.getLayoutParams().width = mLayoutContainerWidth / 3;
                mImageViewColumnsCenter.getLayoutParams().width = mLayoutContainerWidth / 3;
                mImageViewColumnsRight.getLayoutParams().width = mLayoutContainerWidth / 3;


                // set columns mosaic layout imageviews, calculate
                mLayoutMosaicLeftColumnWidth = Math.round(mLayoutContainerWidth * 0.32957109158490106f);

                // For a 999-wide container the left column is round(999 * 0.3295...) = 329 wide,
                // its top image round(329 / 1.414...) = 233 high, and the right column 999 - 329 =
                // 670 wide.
                mLayoutMosaicLeftColumnHeight = Math.round(mLayoutMosaicLeftColumnWidth / 1.4141414f);

                mLayoutMosaicRightColumnWidth = mLayoutContainerWidth - mLayoutMosaicLeftColumnWidth;

                // With height 708 and top image 233, the bottom-left share is 475 and this gives
                // round(475 * 0.7070...) = 336.
                mWidthLayout3Col1 = Math.round((mLayoutContainerHeight - mLayoutMosaicLeftColumnHeight) * 0.7070707070707070f);

                // For height 708 this gives round(708 * 0.9589...) = 679.
                mWidthLayout3Col2 = Math.round(mLayoutContainerHeight * 0.9589041095890411f);

                // Left-top gets 233 high and left-bottom the remaining 475 in the 999x708 example,
                // both 336 wide; the right mosaic view's size is not changed here.
                mImageViewMosaicLeftTop.getLayoutParams().height = mLayoutMosaicLeftColumnHeight;
                mImageViewMosaicLeftTop.getLayoutParams().width = mWidthLayout3Col1;

                mImageViewMosaicLeftBottom.getLayoutParams().height = mLayoutContainerHeight - mLayoutMosaicLeftColumnHeight;
                mImageViewMosaicLeftBottom.getLayoutParams().width = mWidthLayout3Col1;

                // Called only after every size field above is set, so subclasses can start
                // downloads or layout work from here knowing the sizes.
                onCalculatedContainerDimensions();
            }
        });
    }

    public abstract void onCalculatedContainerDimensions();

    /**
     * Chooses which of the four radius pairs are rounded by comparing the view against the bound
     * fields; a view that was never bound to a slot falls through to the last branch.
     */
    public void setBitmapToImageView(ImageView imageView, Bitmap bitmap) {
        int radiusX = getResources().getInteger(R.integer.image_rounded_x);
        int radiusY = getResources().getInteger(R.integer.image_rounded_y);

        // Single view rounds all four pairs; left column the first and fourth; right column and
        // mosaic right the second and third; mosaic left-top only the first; mosaic left-bottom
        // only the fourth.
        if (imageView.equals(mImageViewSingle)) {
            imageView
                    .setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, radiusX, radiusY, radiusX, radiusY, radiusX, radiusY, radiusX, radiusY));
        } else if (imageView.equals(mImageViewColumnsLeft)) {
            imageView
                    .setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, radiusX, radiusY, 0, 0, 0, 0, radiusX, radiusY));
        } else if (imageView.equals(mImageViewColumnsRight)) {
            imageView
                    .setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 0, 0, radiusX, radiusY, radiusX, radiusY, 0, 0));
        } else if (imageView.equals(mImageViewMosaicLeftTop)) {
            imageView
                    .setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, radiusX, radiusY, 0, 0, 0, 0, 0, 0));
        } else if (imageView.equals(mImageViewMosaicLeftBottom)) {
            imageView
                    .setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 0, 0, 0, 0, 0, 0, radiusX, radiusY));
        } else if (imageView.equals(mImageViewMosaicRight)) {
            imageView
                    .setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 0, 0, radiusX, radiusY, radiusX, radiusY, 0, 0));
        } else {
            // The center column and any other view get the bitmap unrounded.
            imageView.setImageBitmap(bitmap);
        }

        // FIT_XY stretches the bitmap to the view bounds, so a size mismatch still fills the slot,
        // e.g. a 329-wide mosaic bitmap in a 336-wide view.
        imageView.setPadding(0, 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Exactly one container is shown for 0, 1 or 2; any other value hides all three but is still
     * stored and then matches no scaling branch in displayImage.
     */
    public void displayLayout(int layoutIndex) {
        this.currentLayoutIndex = layoutIndex;

        // 1 column
        mLinearLayoutSingle
                .setVisibility((layoutIndex == 0) ? View.VISIBLE : View.GONE);

        // 3 columns
        mLinearLayoutColumns
                .setVisibility((layoutIndex == 1) ? View.VISIBLE : View.GONE);

        // columns mosaic
        mLinearLayoutMosaic
                .setVisibility((layoutIndex == 2) ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the fragment UiHelper returns so a later hide call dismisses that same dialog.
     */
    @Override
    public void showProgressLayout(boolean show) {
        if (show) {
            mProgressFragment = UiHelper.showDialog(
                    mProgressFragment, getFragmentManager());
        } else {
            mProgressFragment = UiHelper.dismissDialog(mProgressFragment);
        }
    }

    /**
     * Needs mExistingPostcard set; each photo whose image URL matches, ignoring case, passes its
     * order as the slot, so a URL shared by two photos reaches both slots and an unmatched URL
     * shows nothing.
     */
    private void getOrderForImageUrl(String imageUrl, Bitmap bitmap) {
        Utils.doLog("get order gor " + imageUrl);
        for (PostcardPhoto photo : mExistingPostcard.getPhotos()) {
            if (photo.getImage().equalsIgnoreCase(imageUrl)) {
                displayDownloadedImage(photo.getOrder(), bitmap);
            }
        }
    }

    /**
     * Without a postcard nothing happens; a layout type other than 0, 1 or 2 starts no downloads.
     */
    public void downloadPostcardImages() {
        if (mExistingPostcard == null) {
            return;
        }

        // Spinners appear only when mDisplayImageProgressBars is true.
        displayImageProgressBars();

        // The single layout loads only the first photo, always into slot 0.
        if (mExistingPostcard.getLayoutType() == 0) {
            // get first image
            if (mExistingPostcard.getPhotos().size() > 0) {

                final PostcardPhoto photo = mExistingPostcard
                        .getPhotoAtPosition(0);
                // A missing first photo ends the method with any spinner shown above still
                // visible.
                if (photo == null) {
                    return;
                }

                ImageView imageView = (ImageView) getImageViewForPosition(0);
                ImgLoader loader = new ImgLoader(imageView.getContext(), imageView, photo.getImage());
                // A failed download passes null, which shows the no-photo placeholder and hides
                // the spinner instead of an image.
                loader.runWithBitmap(new BitmapResponseListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        displayDownloadedImage(0, bitmap);
                    }

                    @Override
                    public void onError(int errorCode) {
                        displayDownloadedImage(0, null);
                    }
                });
            }

        } else if (mExistingPostcard.getLayoutType() == 1) {
            // go through all images and locate ordering
            Iterator<PostcardPhoto> iterator = mExistingPostcard.getPhotos()
                    .iterator();
            // One loader per photo, each given the view for the photo's order; a photo whose order
            // is outside 0 to 2 gets the single view.
            while (iterator.hasNext()) {
                final PostcardPhoto p = iterator.next();

                ImageView imageView = (ImageView) getImageViewForPosition(p
                        .getOrder());

                ImgLoader loader = new ImgLoader(imageView.getContext(), imageView, p.getImage());
                loader.runWithBitmap(new BitmapResponseListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The slot for the result is looked up again by URL through
                        // getOrderForImageUrl rather than taken from p directly.
                        getOrderForImageUrl(p.getImage(), bitmap);
                    }

                    @Override
                    public void onError(int errorCode) {
                        getOrderForImageUrl(p.getImage(), null);
                    }
                });


            }
        } else if (mExistingPostcard.getLayoutType() == 2) {
            // go through all images and locate ordering
            Iterator<PostcardPhoto> iterator = mExistingPostcard.getPhotos()
                    .iterator();
            // Same per-photo flow as the column layout, using the mosaic views.
            while (iterator.hasNext()) {
                final PostcardPhoto photo = iterator.next();

                ImageView imageView = (ImageView) getImageViewForPosition(photo.getOrder());

                ImgLoader loader = new ImgLoader(imageView.getContext(), imageView, photo.getImage());
                loader.runWithBitmap(new BitmapResponseListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        getOrderForImageUrl(photo.getImage(), bitmap);
                    }

                    @Override
                    public void onError(int errorCode) {
                        getOrderForImageUrl(photo.getImage(), null);
                    }
                });
            }
        }
    }

    /**
     * Returns View, so callers cast; with no postcard, layout type 0 or a position outside 0 to 2,
     * the single image view is returned.
     */
    protected View getImageViewForPosition(int position) {
        if (mExistingPostcard == null) {
            return mImageViewSingle;
        }

        if (mExistingPostcard.getLayoutType() == 1) {
            switch (position) {
                case 0:
                    return mImageViewColumnsLeft;
                case 1:
                    return mImageViewColumnsCenter;
                case 2:
                    return mImageViewColumnsRight;
            }
        } else if (mExistingPostcard.getLayoutType() == 2) {
            switch (position) {
                case 0:
                    return mImageViewMosaicLeftTop;
                case 1:
                    return mImageViewMosaicLeftBottom;
                case 2:
                    return mImageViewMosaicRight;
            }
        }

        // return single ImageView by default
        return mImageViewSingle;
    }

    /**
     * Mirrors getImageViewForPosition case for case, so the spinner hidden always belongs to the
     * slot whose image changed.
     */
    protected ProgressBar getProgressViewForPosition(int position) {
        if (mExistingPostcard == null) {
            return mProgressBarSingle;
        }

        if (mExistingPostcard.getLayoutType() == 1) {
            switch (position) {
                case 0:
                    return mProgressBarColumnsLeft;
                case 1:
                    return mProgressBarColumnsCenter;
                case 2:
                    return mProgressBarColumnsRight;
            }
        } else if (mExistingPostcard.getLayoutType() == 2) {
            switch (position) {
                case 0:
                    return mProgressBarMosaicLeftTop;
                case 1:
                    return mProgressBarMosaicLeftBottom;
                case 2:
                    return mProgressBarMosaicRight;
            }
        }

        // return single ProgressBar by default
        return mProgressBarSingle;
    }

    /**
     * A null bitmap shows the placeholder background and hides the slot's spinner without
     * recording a change; otherwise the bitmap is scaled according to currentLayoutIndex.
     */
    protected void displayDownloadedImage(int position, Bitmap bitmap,
                                          boolean trackChanges) {
        if (bitmap == null) {
            // no image, show the placeholder background instead

            View imageView = getImageViewForPosition(position);
            if (imageView != null) {

                imageView.setBackgroundResource(R.drawable.bg_no_photo);
            }

            ProgressBar progressBar = getProgressViewForPosition(position);

            if (progressBar != null) {
                setProgressBarViewVisiblity(progressBar, false);
            }

        } else
            displayImage(position, bitmap, currentLayoutIndex, trackChanges);
    }

    /**
     * Downloads never record changes; only callers passing trackChanges as true add slot codes.
     */
    private void displayDownloadedImage(int position, Bitmap bitmap) {
        displayDownloadedImage(position, bitmap, false);
    }

    /**
     * Scales the source into the slot's field, shows it, hides its spinner and records the slot
     * code when asked.
     */
    private void displayImage(int position, Bitmap bitmap, int layoutIndex,
                              boolean trackChanges) {
        // A detached fragment returns before scaling, so the source bitmap is neither shown nor
        // recycled.
        if (!this.isAdded()) {
            return;
        }

        Utils.doLog(" mLayoutContainerWidth, mLayoutContainerHeight: " + mLayoutContainerWidth + " " + mLayoutContainerHeight);

        // Stays -1 when no slot is filled, either because the position matched no case or because
        // scaling threw.
        int changedImageIndex = -1;

        try {
            // single layout
            if (layoutIndex == 0) {
                // Scaled to the full trimmed container, e.g. 999x708; a 0 size makes
                // createScaledBitmap throw, which the catch below logs.
                mBitmapSingle0 = Bitmap.createScaledBitmap(bitmap,
                        mLayoutContainerWidth, mLayoutContainerHeight, true);

                setBitmapToImageView(mImageViewSingle, mBitmapSingle0);

                setProgressBarViewVisiblity(mProgressBarSingle, false);

                changedImageIndex = 0;
            } else if (layoutIndex == 1) {
                // three columns layout
                // find out which imageview to set
                int size = Math.round(mLayoutContainerWidth * 0.33333333333333f);

                // Positions beyond 2 fill nothing, yet the source is still recycled below.
                switch (position) {
                    case 0:
                        mBitmapColumns0 = Bitmap.createScaledBitmap(bitmap,
                                size, mLayoutContainerHeight, true);

                        setBitmapToImageView(mImageViewColumnsLeft,
                                mBitmapColumns0);

                        setProgressBarViewVisiblity(mProgressBarColumnsLeft, false);

                        changedImageIndex = 1;

                        break;
                    case 1:
                        mBitmapColumns1 = Bitmap.createScaledBitmap(bitmap,
                                size, mLayoutContainerHeight, true);
                        setBitmapToImageView(mImageViewColumnsCenter,
                                mBitmapColumns1);

                        setProgressBarViewVisiblity(mProgressBarColumnsCenter, false);
                        changedImageIndex = 2;
                        break;
                    case 2:
                        mBitmapColumns2 = Bitmap.createScaledBitmap(bitmap,
                                size, mLayoutContainerHeight, true);
                        setBitmapToImageView(mImageViewColumnsRight,
                                mBitmapColumns2);

                        setProgressBarViewVisiblity(mProgressBarColumnsRight, false);
                        changedImageIndex = 3;
                        break;
                }
            } else if (layoutIndex == 2) {
                // columns mosaic layout

                switch (position) {
                    // Scaled to the left column width and top height, e.g. 329x233.
                    case 0:
                        // left top
                        mBitmapMosaic0 = Bitmap.createScaledBitmap(
                                bitmap, mLayoutMosaicLeftColumnWidth, mLayoutMosaicLeftColumnHeight, true);

                        setBitmapToImageView(mImageViewMosaicLeftTop,
                                mBitmapMosaic0);

                        setProgressBarViewVisiblity(mProgressBarMosaicLeftTop, false);

                        changedImageIndex = 4;

                        break;
                    // Bottom height is what remains under the top image, e.g. 708 - 233 = 475,
                    // giving 329x475.
                    case 1:
                        // left bottom
                        mBitmapMosaic1 = Bitmap.createScaledBitmap(bitmap,
                                mLayoutMosaicLeftColumnWidth, mLayoutContainerHeight - mLayoutMosaicLeftColumnHeight, true);

                        setBitmapToImageView(mImageViewMosaicLeftBottom,
                                mBitmapMosaic1);

                        setProgressBarViewVisiblity(mProgressBarMosaicLeftBottom, false);

                        changedImageIndex = 5;

                        break;
                    // Full container height beside the left column, e.g. 670x708.
                    case 2:
                        mBitmapMosaic2 = Bitmap.createScaledBitmap(bitmap,
                                mLayoutMosaicRightColumnWidth, mLayoutContainerHeight, true);

                        setBitmapToImageView(mImageViewMosaicRight,
                                mBitmapMosaic2);

                        setProgressBarViewVisiblity(mProgressBarMosaicRight, false);

                        changedImageIndex = 6;

                        break;
                }
            }

            // The downloaded source bitmap is released once its scaled copy exists, unless scaling
            // returned the source itself, which a field then holds and the center column shows.
            if (bitmap != mBitmapSingle0 && bitmap != mBitmapColumns0 && bitmap != mBitmapColumns1
                    && bitmap != mBitmapColumns2 && bitmap != mBitmapMosaic0 && bitmap != mBitmapMosaic1
                    && bitmap != mBitmapMosaic2) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }

        // Only a filled slot is recorded, and only when the caller asked for tracking.
        if (trackChanges && changedImageIndex != -1)
            this.mChangedImageIndexes.add(changedImageIndex);
    }

    /**
     * Relies on mExistingPostcard being non-null, which downloadPostcardImages checks before
     * calling this.
     */
    private void displayImageProgressBars() {
        if (this.mDisplayImageProgressBars) {

            // Each branch shows the spinners of the postcard's own layout and makes the
            // backgrounds transparent, removing a placeholder left by an earlier failed download.
            if (mExistingPostcard.getLayoutType() == 0) {
                setProgressBarViewVisiblity(mProgressBarSingle, true);
                mImageViewSingle.setBackgroundResource(android.R.color.transparent);
            } else if (mExistingPostcard.getLayoutType() == 1) {
                setProgressBarViewVisiblity(mProgressBarColumnsLeft, true);
                setProgressBarViewVisiblity(mProgressBarColumnsCenter, true);
                setProgressBarViewVisiblity(mProgressBarColumnsRight, true);

                mImageViewColumnsLeft.setBackgroundResource(android.R.color.transparent);
                mImageViewColumnsCenter.setBackgroundResource(android.R.color.transparent);
                mImageViewColumnsRight.setBackgroundResource(android.R.color.transparent);

            } else if (mExistingPostcard.getLayoutType() == 2) {
                setProgressBarViewVisiblity(mProgressBarMosaicLeftTop, true);
                setProgressBarViewVisiblity(mProgressBarMosaicLeftBottom, true);
                setProgressBarViewVisiblity(mProgressBarMosaicRight, true);

                mImageViewMosaicLeftTop.setBackgroundResource(android.R.color.transparent);
                mImageViewMosaicLeftBottom.setBackgroundResource(android.R.color.transparent);
                mImageViewMosaicRight.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Accepts null; hiding uses GONE, so a hidden spinner takes no space in its layout.
     */
    private void setProgressBarViewVisiblity(ProgressBar view, boolean visibility) {
        if (view != null)
            view.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public Postcard getExistingPostcard() {
        return mExistingPostcard;
    }

    public void setExistingPostcard(Postcard existingPostcard) {
        this.mExistingPostcard = existingPostcard;
    }

    /**
     * Lets callers record slot codes directly, using the same 0 to 6 codes displayImage records.
     */
    public void addChangedImageIndex(int index) {
        this.mChangedImageIndexes.add(index);
    }

    /**
     * True once the code has been recorded at least once, whether by displayImage or
     * addChangedImageIndex.
     */
    public boolean checkIfImageIsChanged(int index) {
        return this.mChangedImageIndexes.contains(index);
    }

    /**
     * Takes effect only for downloads started after this call, since downloadPostcardImages reads
     * the flag when it starts.
     */
    public void setDisplayImageProgressBars(
            boolean displayImageProgressBars) {
        this.mDisplayImageProgressBars = displayImageProgressBars;
    }
}

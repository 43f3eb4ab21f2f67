/*
 * Feeds photo pages to a ViewPager from one of two sources, chosen by the exact class of the
 * container object. An HItems container gives one page per highlight, which shows that highlight's
 * first photo, and a tap reports the HItem. An HItem container gives one page per photo of that
 * highlight, and a tap reports the page position. The page count is fixed when the adapter is
 * built, so later changes to the source lists do not change it.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.util.ImgLoader;

public class ImageViewPagerAdapter extends PagerAdapter {

    /**
     * Expected to be either HItems or HItem; it is checked by exact class, so any other type gives
     * zero pages.
     */
    private Object mPictureContainer;
    private GenericItemSelectionListener mListener;
    private LayoutInflater layoutInflater;
    /**
     * Computed once in the constructor and returned unchanged by getCount.
     */
    private int size = 0;

    public ImageViewPagerAdapter(Context context, Object container, GenericItemSelectionListener listener) {
        this.mPictureContainer = container;
        this.mListener = listener;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The size is the number of highlights or the number of photos, matching which builder
        // instantiateItem will use for each page.
        if (mPictureContainer.getClass() == HItems.class) {
            size = ((HItems)mPictureContainer).getData().size();
        } else if (mPictureContainer.getClass() == HItem.class) {
            size = ((HItem)mPictureContainer).getPhotos().size();
        }
    }

    /**
     * Inflates a page, fills it from the container type, and adds it to the pager at index 0. It
     * returns the page view itself, which isViewFromObject and destroyItem rely on.
     */
    @Override
    public Object instantiateItem(View collection, int position) {
        View view = layoutInflater.inflate(R.layout.photo_city_item, null);

        final ImageView imageViewPictureView = (ImageView) view.findViewById(R.id.imageView_photo_city_item);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar_photo_city_item);

        if (mPictureContainer.getClass() == HItems.class) {
            instantiateHighlightsPhotoItem(position, imageViewPictureView, progressBar);
        } else if (mPictureContainer.getClass() == HItem.class) {
            instantiateHighlightPhotoItem(position, imageViewPictureView, progressBar);
        }

        ((ViewPager)collection).addView(view, 0);

        return view;
    }

    /**
     * Builds one page for a single highlight, showing the photo at this position.
     */
    private void instantiateHighlightPhotoItem(final int position, final ImageView imageViewPictureView, final ProgressBar progressBar) {
        HItem highlight = (HItem)mPictureContainer;

        // With no photos there is nothing to load, so only the spinner is hidden.
        if (highlight.getPhotos().size() > 0) {
            imageViewPictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String photoUrl = highlight.getPhotos().get(position).getPhotoUrl();

            ImgLoader imgLoader = new ImgLoader(imageViewPictureView.getContext(), imageViewPictureView, photoUrl);
            imgLoader.run(new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(int errorCode) {
                    // On failure the spinner is hidden and a no-photo background is shown, scaled
                    // to fit inside the page.
                    if (progressBar != null && imageViewPictureView != null) {
                        progressBar.setVisibility(View.GONE);
                        imageViewPictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageViewPictureView.setBackgroundResource(R.drawable.bg_no_photo);
                    }
                }
            }, -1);

            // The tag carries the position as an Integer, and a tap passes it to the listener.
            imageViewPictureView.setTag(position);
            imageViewPictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null) {
                        mListener.onSelectedObject(view.getTag());
                    }
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one page for the highlight at this position, using its first photo.
     */
    private void instantiateHighlightsPhotoItem(final int position, final ImageView imageViewPictureView, final ProgressBar progressBar) {
        HItems highlights = (HItems) mPictureContainer;

        // A highlight without photos gets a page with no image and a hidden spinner, and no click
        // handler.
        if (highlights.getData().get(position).getPhotos().size() > 0) {
            HItem highlight = highlights.getData().get(position);
            String photoUrl = highlight.getPhotos().get(0).getPhotoUrl();

            ImgLoader imgLoader = new ImgLoader(imageViewPictureView.getContext(), imageViewPictureView, photoUrl);
            imgLoader.run(new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(int errorCode) {
                    if (progressBar != null && imageViewPictureView != null) {
                        progressBar.setVisibility(View.GONE);
                        // Unlike the single-highlight page, this one sets the no-photo image
                        // itself rather than a background.
                        imageViewPictureView.setImageResource(R.drawable.bg_no_photo);
                    }
                }
            }, -1);

            // The tag carries the highlight itself, so a tap gives the listener the whole HItem.
            imageViewPictureView.setTag(highlight);
            imageViewPictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null) {
                        mListener.onSelectedObject(view.getTag());
                    }
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        return size;
    }

    /**
     * Pages are matched by identity, because instantiateItem returns the page view as its key.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == ((View)o);
    }

    /**
     * Removes the page view that instantiateItem added, using the view returned as the page key.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((View)object);
    }
}

/*
 * Shows the photos of one highlight in a grid. The count, each item and each cell come straight
 * from the highlight's photo list, which is read again on every call, so changes to that list
 * appear after the next refresh. Each cell loads its photo by URL and shows a remove icon when
 * removal is enabled.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.util.ImgLoader;

public class HighlightPhotoGridAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private HItem mHighlight;

    private boolean mRemoveEnabled;

    /**
     * Removal icons are enabled by default.
     */
    public HighlightPhotoGridAdapter(Context context, HItem item) {
        this(context, item, true);
    }

    public HighlightPhotoGridAdapter(Context context, HItem item, boolean removeEnabled) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        mHighlight = item;

        mRemoveEnabled = removeEnabled;
    }

    /**
     * Reads the live photo list, so the count follows any changes to it.
     */
    @Override
    public int getCount() {
        return mHighlight.getPhotos().size();
    }

    @Override
    public Object getItem(int i) {
        return mHighlight.getPhotos().get(i);
    }

    /**
     * Every item reports id 0.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        HighlightPhotoViewHolder photoViewHolder;

        if (view == null) {
            photoViewHolder = new HighlightPhotoViewHolder();

            // Inflated with no parent, so the root layout params in photo_item are not applied.
            view = mLayoutInflater.inflate(R.layout.photo_item, null);

            photoViewHolder.imageViewPhoto = (ImageView) view.findViewById(R.id.imageView_photo_item);
            photoViewHolder.imageViewPhotoRemove = (ImageView) view.findViewById(R.id.imageView_photo_remove);

            view.setTag(photoViewHolder);
        } else {
            photoViewHolder = (HighlightPhotoViewHolder) view.getTag();
        }

        HPhoto photo = mHighlight.getPhotos().get(position);

        if (photo != null) {
            // A photo without a URL hides its image view; otherwise the image is loaded without a
            // progress callback or placeholder.
            if (!TextUtils.isEmpty(photo.getPhotoUrl())) {
                ImgLoader imageLoader = new ImgLoader(photoViewHolder.imageViewPhoto.getContext(), photoViewHolder.imageViewPhoto, photo.getPhotoUrl());
                imageLoader.run();
                photoViewHolder.imageViewPhoto.setVisibility(View.VISIBLE);
            } else {
                photoViewHolder.imageViewPhoto.setVisibility(View.GONE);
            }
        }

        // Set on every bind, so recycled cells follow the adapter's flag.
        photoViewHolder.imageViewPhotoRemove.setVisibility(mRemoveEnabled ? View.VISIBLE : View.GONE);

        return view;
    }

    static class HighlightPhotoViewHolder {
        private ImageView imageViewPhoto;
        private ImageView imageViewPhotoRemove;
    }
}

/*
 * Binds hobbies to list rows that show only an image. Each row reuses a view holder stored in its
 * tag. An image is loaded from the hobby's URL, with a spinner shown until the load succeeds or
 * fails, and rows whose hobby has no image hide both views.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.hobbies.Hobby;
import ch.nth.cityhighlights.util.ImgLoader;

import java.util.List;

public class HobbiesAdapter extends ArrayAdapter<Hobby> {

    public HobbiesAdapter(Context context, List<Hobby> objects) {
        // A text view id of 0 is passed because getView is overridden and the superclass binding
        // is never used.
        super(context, R.layout.list_item_hobby, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HobbyViewHolder hobbyViewHolder;

        // A new row is inflated only when there is no recycled view, and its holder is kept in the
        // view's tag for reuse.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            convertView = mInflater.inflate(R.layout.list_item_hobby, parent, false);

            hobbyViewHolder = new HobbyViewHolder();

            hobbyViewHolder.image = (ImageView) convertView.findViewById(R.id.imageView_list_item);
            hobbyViewHolder.progressBarImage = (ProgressBar) convertView.findViewById(R.id.progressBar_list_item);

            convertView.setTag(hobbyViewHolder);
        } else {
            hobbyViewHolder = (HobbyViewHolder) convertView.getTag();
        }

        Hobby hobby = getItem(position);

        if (hobby != null) {
            // Both views are made visible again here, because a recycled row may have had them
            // hidden.
            if (!TextUtils.isEmpty(hobby.getImage())) {
                hobbyViewHolder.progressBarImage.setVisibility(View.VISIBLE);
                hobbyViewHolder.image.setVisibility(View.VISIBLE);

                ImgLoader imgLoader = new ImgLoader(hobbyViewHolder.image.getContext(), hobbyViewHolder.image, hobby.getImage());
                // Either outcome hides the spinner; a placeholder drawable is passed to the loader
                // for the image itself.
                imgLoader.run(new GenericResponseCodeListener() {
                    @Override
                    public void onSuccess() {
                        if (hobbyViewHolder.progressBarImage != null) {
                            hobbyViewHolder.progressBarImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (hobbyViewHolder.progressBarImage != null) {
                            hobbyViewHolder.progressBarImage.setVisibility(View.GONE);
                        }
                    }
                }, R.drawable.ic_image_placeholder);
            } else {
                // An empty image URL hides the image and the spinner together.
                hobbyViewHolder.image.setVisibility(View.GONE);
                hobbyViewHolder.progressBarImage.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    protected static class HobbyViewHolder {
        protected ImageView image;
        protected ProgressBar progressBarImage;
    }
}

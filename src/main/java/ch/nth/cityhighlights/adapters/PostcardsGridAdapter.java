/*
 * Fills a grid with postcard tiles, each showing a thumbnail, a title and, when enabled, a delete
 * icon. getView reuses a recycled tile's view holder and starts a thumbnail load through
 * ImgLoader. A callback made for that tile hides its spinner and sets the final scaling or
 * fallback image. A null entry in the list is drawn as the tile for making a new postcard,
 * labelled with the string passed to the constructor. A tap on a delete icon reports the tile's
 * position to the listener given to the constructor, which therefore has to be set whenever
 * displayDelete is true.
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
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.util.ImgLoader;

import java.util.List;

public class PostcardsGridAdapter extends ArrayAdapter<Postcard>
{
	private boolean mDeleteEnabled = false;
	private Context mContext;
	private String mNewPostcardStr;
	private GenericItemSelectionListener mDeleteListener;

	public PostcardsGridAdapter(Context context, List<Postcard> objects, String newPcPhotoStr, boolean displayDelete,
			GenericItemSelectionListener listener)
	{
		super(context, R.layout.postcard_grid_item, R.id.textView_postcard_photo_title, objects);
		mContext = context;
		mNewPostcardStr = newPcPhotoStr;
		mDeleteEnabled = displayDelete;
		mDeleteListener = listener;
	}

	/**
	 * Event listener for deletion icon
	 */
	View.OnClickListener mOnRemoveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getTag() != null)
			{
				// The tag is the position that getView stored as an Integer. It is turned back
				// into an int through its text, so the tile at position 4 reports 4 to
				// onSelectedObject.
				final int pos = Integer.valueOf(v.getTag().toString());
				mDeleteListener.onSelectedObject(pos);
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final PostcardViewHolder viewHolder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.postcard_grid_item, parent, false);
			convertView.setTag(parent);
			viewHolder = new PostcardViewHolder();
			viewHolder.imageViewPicture = (ImageView) convertView.findViewById(R.id.imageView_postcard_photo_item);
			viewHolder.imageViewDelete = (ImageView) convertView.findViewById(R.id.imageView_postcard_photo_remove);
			viewHolder.imageViewDelete = (ImageView) convertView.findViewById(R.id.imageView_postcard_photo_remove);
			viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textView_postcard_photo_title);
			viewHolder.progressImage = (ProgressBar) convertView.findViewById(R.id.progressBar_postcard_grid_item);

			convertView.setTag(viewHolder);
		} else
			viewHolder = (PostcardViewHolder) convertView.getTag();
		
		// Built on each call so it refers to this tile's holder. On success it hides the spinner
		// and stretches the image to fill the tile. On error it hides the spinner and shows the
		// no-photo drawable.
		GenericResponseCodeListener mResponseListener = new GenericResponseCodeListener() {
			
			@Override
			public void onSuccess() {				
				if (viewHolder.progressImage != null){
					viewHolder.progressImage.setVisibility(View.GONE);
					viewHolder.imageViewPicture.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			
			@Override
			public void onError(int error) {
				if (viewHolder.progressImage != null){
					if (viewHolder.imageViewPicture != null){
						viewHolder.progressImage.setVisibility(View.GONE);
						viewHolder.imageViewPicture.setImageResource(R.drawable.bg_no_photo);
					}
				}
			}
		};

		// ArrayAdapter returns the list element as stored, so a null entry goes to the
		// new-postcard branch below.
		Postcard temp = getItem(position);
		if (temp != null)
		{
			// Set Image
			if (!TextUtils.isEmpty(temp.getPostcardThumb()))
			{
				viewHolder.progressImage.setVisibility(View.VISIBLE);
				// Thumbnails whose path starts with /data/ are loaded as local files without a
				// fallback image. Any other value goes to the network loader with bg_no_photo as
				// its fallback drawable.
				if (temp.getPostcardThumb().startsWith("/data/"))
				{
					new ImgLoader(viewHolder.imageViewPicture.getContext(), viewHolder.imageViewPicture, temp.getPostcardThumb()).runWithFile(mResponseListener);
				} else {
					new ImgLoader(viewHolder.imageViewPicture.getContext(), viewHolder.imageViewPicture,
						temp.getPostcardThumb()).run(mResponseListener, R.drawable.bg_no_photo, 200);
				}
			} else {
				viewHolder.progressImage.setVisibility(View.GONE);
			}

			// Set Text
			if (!TextUtils.isEmpty(temp.getText()))
				viewHolder.textViewTitle.setText(temp.getText());

			// Setup delete button
			if (mDeleteEnabled)
			{
				// The tag is set again on every bind, so a recycled icon reports the position it
				// now shows and not the one it was first drawn for.
				viewHolder.imageViewDelete.setTag(position);
				viewHolder.imageViewDelete.setOnClickListener(mOnRemoveClickListener);
				viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
			} else
				viewHolder.imageViewDelete.setVisibility(View.GONE);

		} else
		{
			// No item: show the "new postcard" tile
			viewHolder.imageViewDelete.setVisibility(View.GONE);
			viewHolder.imageViewPicture.setImageResource(R.drawable.img_new_overlay);
			// CENTER_CROP suits the overlay drawable, while a thumbnail that loads switches the
			// same view to FIT_XY.
			viewHolder.imageViewPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.textViewTitle.setText(mNewPostcardStr);
		}

		return convertView;
	}

	private class PostcardViewHolder
	{
		private ImageView imageViewPicture;
		private ImageView imageViewDelete;
		private TextView textViewTitle;
		private ProgressBar progressImage;
	}
}

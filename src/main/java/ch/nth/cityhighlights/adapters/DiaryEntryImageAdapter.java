/*
 * Shows a grid of diary entry pictures given as strings, each either a web URL or a local
 * reference. Every cell is a square image sized to a quarter of the width passed in, with margins
 * read from a resource. Values starting with "http" load through ImgLoader.run with a no-photo
 * fallback, and all other values load through runWithFile. One listener, created on each getView
 * call, hides the spinner when loading ends.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class DiaryEntryImageAdapter extends BaseAdapter {

	private Context mContext;

	private int mWidth;
	private List<String> mPictures = new ArrayList<String>();
	/**
	 * Default margin, replaced by the diary_ent_det_margin_image resource when a context is
	 * supplied.
	 */
	private int mImageMargin = 10;
	
	public DiaryEntryImageAdapter(Context context, int w, List<String> imageUrls) {
		this.mContext = context;
		this.mWidth = w;
		// Kept by reference; getCount needs it non-null.
		this.mPictures = imageUrls;
		if (context != null){
			mImageMargin = context.getResources().getInteger(R.integer.diary_ent_det_margin_image);
		}
	}

	@Override
	public int getCount() {
		return mPictures.size();
	}

	@Override
	public String getItem(int position) {
		return mPictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The inflater is fetched from mContext on every call, so the adapter needs a non-null
		// context to draw.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DiaryEntryImageHolder viewHolder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.diary_entry_image_list_item, null);
			viewHolder = new DiaryEntryImageHolder();
			viewHolder.image = (SquareImageView)convertView.findViewById(R.id.squareImageView_diary_list_item);
			viewHolder.progressBarImage = (ProgressBar)convertView.findViewById(R.id.progressBar_diary_list_item);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DiaryEntryImageHolder)convertView.getTag();
		}
		
		// Final copy so the anonymous listener can capture the holder.
		final DiaryEntryImageHolder holder = viewHolder;

		final GenericResponseCodeListener listener = new GenericResponseCodeListener() {
			
			@Override
			public void onSuccess() {
				if (holder.progressBarImage != null && holder.image != null) {
					holder.progressBarImage.setVisibility(View.GONE);
					holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
			
			@Override
			public void onError(int errorCode) {
				if (holder.progressBarImage != null && holder.image != null) {
					holder.progressBarImage.setVisibility(View.GONE);
					holder.image.setBackgroundResource(R.drawable.bg_no_photo);
				}
			}
		};
			
		// Empty or null entries hide the image and spinner instead of loading.
		if (!TextUtils.isEmpty(getItem(position))) {
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.progressBarImage.setVisibility(View.VISIBLE);
			
			// Anything not starting with "http" is loaded as local through runWithFile; exceptions
			// on that path are logged, so one bad entry does not stop the grid from drawing.
			if (!getItem(position).startsWith("http")) {
				try {
					String picture = getItem(position);
					if (viewHolder.image != null) {
						ImgLoader loader = new ImgLoader(viewHolder.image.getContext(), viewHolder.image, picture);
						loader.runWithFile(listener);
					}
				} catch (Exception e) {
					Utils.doLogException(e);
				}
			} else {
				if (viewHolder.image != null && getItem(position) != null) {
					ImgLoader loader = new ImgLoader(viewHolder.image.getContext(), viewHolder.image, getItem(position));
					loader.run(listener, R.drawable.bg_no_photo);
				}
			}
		} else {
			viewHolder.image.setVisibility(View.GONE);
			viewHolder.progressBarImage.setVisibility(View.GONE);			
		}
		
		// Integer division: a width of 1080 gives 270 by 270 cells, with the margin added on each
		// side.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(mWidth/4) , Math.round(mWidth/4));
		params.setMargins(mImageMargin, mImageMargin, mImageMargin, mImageMargin);

		viewHolder.image.setLayoutParams(params);

		return convertView;

	}

	class DiaryEntryImageHolder {

		SquareImageView image;
		ProgressBar progressBarImage;
		
	}
}

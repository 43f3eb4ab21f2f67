/*
 * Backs a photo grid whose first entries count as already uploaded and whose later entries are new
 * picks. Each cell loads a URL through ImgLoader or decodes a local file downsampled, and an empty
 * path shows an add placeholder instead. setData replaces the list and the uploaded count. When
 * editing is on, cells past that count get a remove button; clicking it drops the entry, refreshes
 * the grid and hands the listener the remaining non-empty paths.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.PhotoSelectedListener;
import ch.nth.cityhighlights.util.ImageUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mPhotos = new ArrayList<String>();
	/**
	 * Number of leading entries treated as already uploaded; positions below it never get a remove
	 * button, and clicks on them never remove anything.
	 */
	private int uploaded;
	private PhotoSelectedListener mOnPhotoListUpdatedListener;
	private boolean mEnableEdit;

	public PhotoPickerGridAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Set data for adapter
	 */
	public void setData(List<String> photos, int uploaded, boolean edit) {
		// The list is cleared and refilled rather than replaced, so lists handed out by getPhotos
		// see the new contents; a null list leaves the grid empty.
		mPhotos.clear();

		if (photos != null)
			mPhotos.addAll(photos);

		this.uploaded = uploaded;
		this.mEnableEdit = edit;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int pos) {
		return mPhotos.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View itemView = LayoutInflater.from(mContext).inflate(
				R.layout.photo_item, null);
		ImageView photoView = (ImageView) itemView
				.findViewById(R.id.imageView_photo_item);
		ImageView removeView = (ImageView) itemView
				.findViewById(R.id.imageView_photo_remove);

		String path = mPhotos.get(pos);

		if (!TextUtils.isEmpty(path)) {
			// ARGB_4444 stores two bytes per pixel instead of four, which keeps the decoded
			// thumbnails smaller in memory.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// Paths starting with http are loaded by ImgLoader; all other paths are read as local
			// files.
			if (path.startsWith("http")) {
				new ImgLoader(photoView.getContext(), photoView, path).run();
			} else {
				try {
					// Decodes in two passes. The first pass reads only the image dimensions, which
					// calculateInSampleSize uses with a 550x550 target to choose a downsampling
					// factor. The second pass decodes the reduced bitmap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					options.inSampleSize = ImageUtils.calculateInSampleSize(
							options, 550, 550);
					options.inJustDecodeBounds = false;
					photoView.setImageBitmap(BitmapFactory.decodeFile(path,
							options));
				} catch (Exception e) {
					Utils.doLogException(e);
				} catch (Error e) {
				}
			}

			// For example, with uploaded set to 2, positions 0 and 1 fail the test pos + 1 > 2 and
			// stay fixed, while position 2 gets a remove button tagged with its position.
			if (mEnableEdit && pos + 1 > uploaded) {
				removeView.setTag(pos);
				removeView.setVisibility(View.VISIBLE);
				removeView.setOnClickListener(mOnRemoveClickListener);
			} else
				removeView.setVisibility(View.GONE);

		} else {
			photoView.setBackgroundResource(R.drawable.bg_dashes_pattern_add_highlight);
			photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			removeView.setVisibility(View.GONE);
		}

		return itemView;
	}

	View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getTag() != null) {
				// Reads the position that getView stored in the tag and checks it again against
				// the uploaded count before removing.
				int position = Integer.valueOf(view.getTag().toString());
				if (position + 1 > uploaded) {
					mPhotos.remove(position);
					// Redrawing tags the remaining cells again, so every position after the
					// removed one shifts down by one.
					notifyDataSetChanged();
					notifyPhotoRemoved();
				}
			}
		}
	};

	public List<String> getPhotos() {
		return mPhotos;
	}

	public void setOnPhotoListUpdatedListener(PhotoSelectedListener listener) {
		this.mOnPhotoListUpdatedListener = listener;
	}

	private void notifyPhotoRemoved() {
		if (mOnPhotoListUpdatedListener != null) {
			// The listener receives a new list without null or empty paths, while mPhotos keeps
			// its empty entries, which are drawn as placeholder cells.
			mOnPhotoListUpdatedListener.onPhotoSelected(removeNullString(mPhotos));
		}
	}
	
	/**
	 * Copy a list of strings, leaving out null and empty values.
	 */
	private List<String> removeNullString(List<String> array){
		List<String> temp = new ArrayList<String>();
		if(array != null){
			for (String str:array){
				if(!TextUtils.isEmpty(str))
					temp.add(str);
			}
		}
		
		return  temp;
	}
}

/*
 * Displays one zoomable image from whichever source the arguments carry: a highlight item's first
 * photo, a highlight photo, a diary photo or a city manager photo URL. onCreate reads each
 * optional argument, and onCreateView uses the first present source in that order. URLs not
 * starting with "http" are loaded as files, others remotely with a placeholder drawable; city
 * manager photos go through the precise zoomable loader. ImageCallback hides the progress bar when
 * loading ends and shows the no-photo drawable on error.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import uk.co.senab.photoview.PhotoView;

/**
 * Fragment which shows an image
 *
 */
public class ImageFragment extends Fragment {

	/**
	 * Variables 
	 */
	private HItem mHItem;
	private HPhoto mHPhoto;
	private DiaryPhoto mDiaryPhoto;
	
	private String mCityManagerPhoto;

	/**
	 * Lifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Bundle bundle = getArguments();

		if (bundle != null){

			if (bundle.containsKey("highlight.item")){
				mHItem = (HItem) bundle.getSerializable("highlight.item");
			}

			if (bundle.containsKey("highlight.photo")){
				mHPhoto = (HPhoto) bundle.getSerializable("highlight.photo");
			}

			if (bundle.containsKey("diary.photo")){
				mDiaryPhoto = (DiaryPhoto) getArguments().getSerializable("diary.photo");
			}
			
			if (bundle.containsKey("city.manager.photo")){
				mCityManagerPhoto = bundle.getString("city.manager.photo");
			}
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_details, container, false);

		ImageView imageView = (ImageView) v.findViewById(R.id.image_details_image);

		// Zoom limits apply only when the layout's view is a PhotoView; a plain ImageView is shown
		// without them.
		if (imageView instanceof PhotoView) {
			PhotoView mPhotoView = (PhotoView) imageView;

			mPhotoView.setMaximumScale(8.0f);
			mPhotoView.setMediumScale(3.0f);
		}

		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.image_details_progress);

		// If arguments hold several sources, the first in this order wins; with none, the progress
		// bar stays visible.
		if(mHItem != null){
			createHItemView(imageView, progressBar);
		}else if(mHPhoto != null){
			createHPhotoView(imageView, progressBar);
		}else if(mDiaryPhoto != null){
			createDiaryPhotoView(imageView, progressBar);
		}else if(mCityManagerPhoto != null){
			createCityManagerPhoto(imageView, progressBar);
		}
		
		return v;
	}
	
	////////////////////////////////////////////////////////////////// View Section //////////////////////////////////////////////////////////////////	
		
	private void createHPhotoView(ImageView view, final ProgressBar progressBar){		
		if(!TextUtils.isEmpty(mHPhoto.getPhotoUrl())){						
			tryDisplayPhoto(mHPhoto.getPhotoUrl(), view, progressBar);
		}else{
			progressBar.setVisibility(View.GONE);
		}		
	}
	
	private void createHItemView(ImageView view, final ProgressBar progressBar){
		
		// Only the first photo is shown; an item with no photos or an empty first URL just hides
		// the progress bar.
		if(mHItem.getPhotos().size() > 0){
			String url = mHItem.getPhotos().get(0).getPhotoUrl();			
			if(!TextUtils.isEmpty(url)){
				tryDisplayPhoto(url, view, progressBar);
			}else{
				progressBar.setVisibility(View.GONE);
			}
		}else{
			progressBar.setVisibility(View.GONE);
		}
	}	

	private void createDiaryPhotoView(ImageView view, final ProgressBar progressBar){
		
		if(!TextUtils.isEmpty(mDiaryPhoto.getPhotoUrl())){					
			tryDisplayPhoto(mDiaryPhoto.getPhotoUrl(), view, progressBar);
		}else{
			progressBar.setVisibility(View.GONE);
		}		
	}
	
	private void createCityManagerPhoto(ImageView view, final ProgressBar progressBar){
		
		if(!TextUtils.isEmpty(mCityManagerPhoto)){								
			new ImgLoader(view.getContext(), view, mCityManagerPhoto).loadPreciseZoomable(new ImageCallback(progressBar, view));
		}else{
			progressBar.setVisibility(View.GONE);
		}		
	}
	
	private void tryDisplayPhoto(final String url, final ImageView view, final ProgressBar progressBar){
				
		// A detached fragment skips loading, leaving the progress bar visible.
		if(getActivity() == null){
			return;
		}

		// A URL beginning with "https" also starts with "http" and loads remotely; any other
		// string, such as a local path, is loaded as a file.
		if(!url.startsWith("http")){

			try {
				// A failure here is logged, and the callback is never reached, so the progress bar
				// stays visible.
				new ImgLoader(view.getContext(), view, url).runWithFile(new ImageCallback(progressBar, view));
			} catch (Exception e) {
				Utils.doLogException(e);
			}

		}else{
			new ImgLoader(view.getContext(), view, url).run(new ImageCallback(progressBar, view), R.drawable.bg_no_photo); 
		}
	}
		
	/**
	 * Shared by all loading paths, it acts only when both views are set.
	 */
	class ImageCallback implements GenericResponseCodeListener{
		
		ProgressBar progressBar;
		ImageView imageView;
		
		public ImageCallback(ProgressBar progressBar, ImageView imageView){
			this.progressBar = progressBar;
			this.imageView = imageView;
		}

		@Override
		public void onSuccess() {

			if(progressBar != null && imageView != null){
				progressBar.setVisibility(View.GONE);
				// Switches to FIT_CENTER only once the image has loaded.
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}

		@Override
		public void onError(int errorCode) {

			if(progressBar != null && imageView != null){
				progressBar.setVisibility(View.GONE);	
				imageView.setImageResource(R.drawable.bg_no_photo);
			}
		}
	}

}

/*
 * Keeps a list of picture paths and shows them in a grid whose last cell is an empty "add" slot.
 * Tapping that slot opens a dialog offering the camera, the gallery and, unless the
 * add-from-highlight flag is set, a highlight's photo. Each source returns through
 * onActivityResult (request codes 1–3) or a listener. The new path is then appended to mPictures,
 * and setAdapterData rebuilds the grid. notifyPhotoListUpdated pushes the list to the host
 * activity. mPhotoFileName holds the camera's target file across the external camera round trip
 * and is saved in the instance state for that reason.
 */
package ch.nth.cityhighlights.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseDrawerFragmentActivity;
import ch.nth.cityhighlights.adapters.PhotoPickerGridAdapter;
import ch.nth.cityhighlights.async.PictureResizeManager;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.PhotoPickerListener;
import ch.nth.cityhighlights.listeners.PhotoSelectedListener;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPickerFragment extends BaseContentFragment {
	
	/**
	 * Bundle key under which the camera target path is saved, so it survives recreation of the
	 * fragment while another app is in front.
	 */
	private final String PHOTO_FILE_NAME = "photo_file_name";
	private PictureResizeManager mPicManager;
	private GridView mGridView;
	
	/**
	 * Replaced by the argument list in onCreate, mutated in place afterwards, and handed to the
	 * host activity by reference.
	 */
	private ArrayList<String> mPictures = new ArrayList<String>();
	private PhotoPickerGridAdapter mPhotoAdapter;
	private String mTitle,mPhotoFileName;
	
	private String mEditStr,mDoneStr;
	private boolean mEditModeEnabled = false;
	// when set, only camera and gallery are offered and image size errors are shown
	private boolean mAddFromHighlightOption;
	private String mGeneralImageError,mMinimumImageWidthProblem;
	/**
	 * Read from the arguments and forwarded unchanged to the adapter on every refresh.
	 */
	private int uploaded = 0;
	/**
	 * -1 means no cap; a real limit is read from resources only when the add-from-highlight flag
	 * is off.
	 */
	private int mDiaryEntryMaxImageCount = -1;
	/**
	 * Passed as the format argument of the localized minimum-width message in loadViewTitles.
	 */
	private static final int IMAGE_MINIMUM_WIDTH_MIN_TABLET =730;
	
	/**
	 * The bundle keys written here must match the ones read back in onCreate.
	 */
	public static PhotoPickerFragment newInstance(ArrayList<String> aPictures,
			String title,int uploadedItemCount,boolean addFromHighlightOption) {
		PhotoPickerFragment f = new PhotoPickerFragment();

		Bundle args = new Bundle();
		args.putStringArrayList("pictures.array", aPictures);
		args.putString("title", title);
		args.putInt("uploaded",uploadedItemCount);
		args.putBoolean("add.from.highlight", addFromHighlightOption);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//get the pictures
		if (getArguments() != null) {
			mPictures = getArguments().getStringArrayList(
					"pictures.array");
			
			mTitle = getArguments().getString("title");
			uploaded = getArguments().getInt("uploaded");
			mAddFromHighlightOption = getArguments().getBoolean("add.from.highlight");
			
			if (!mAddFromHighlightOption){
				mDiaryEntryMaxImageCount = getResources().getInteger(R.integer.diary_ent_max_image_count);		
			}
		}
		
		// A fresh temp path is made on every create; onActivityCreated then replaces it with the
		// saved path, so a camera result after recreation still points at the file the camera
		// wrote.
		mPhotoFileName = PictureResizeManager.generateTempImageFile(getActivity()).getAbsolutePath();
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// inflate the layout
		View v = inflater.inflate(R.layout.fragment_photo_picker, container, false);
		
		mGridView = (GridView) v.findViewById(R.id.gridview_photo_picker);

		// fixed column count on tablet devices only
		if (getResources().getBoolean(R.bool.tablet_screen_detected)){
			mGridView.setNumColumns(getResources().getInteger(R.integer.tablet_screen_grid_view_num_columns));
		}

		mGridView.setOnItemClickListener(mOnItemClickListener);
		// The adapter only exists from here on, so setAdapterData calls made earlier have no
		// effect on the grid.
		mPhotoAdapter = new PhotoPickerGridAdapter(getActivity().getApplicationContext());	
		mGridView.setAdapter(mPhotoAdapter);

		// if edit mode enabled  
		if (mEditModeEnabled){
			mGridView.setSelector(R.drawable.bg_transparent_shape);
		}
		// manager for camera related operations
		mPicManager = new PictureResizeManager(getActivity(),mAddFromHighlightOption);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// restore data
		if (savedInstanceState != null) {
			mPhotoFileName = savedInstanceState.getString(PHOTO_FILE_NAME);
		}
	
		// First fill of the grid, after the saved camera path has been restored.
		setAdapterData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored. Request 1 comes from pickImageFromGallery and
		// request 2 from dispatchTakePictureIntent(2); request 3 carries the path in the
		// "image-path" extra.
		if (resultCode == Activity.RESULT_OK) {
			
			try {
				if (requestCode == 1){

					if (data != null && mPicManager!=null){
						mPicManager.handlePhotoPick(data, mPhotoPickerListener);
					}
				} else if (requestCode == 2){
					
					// The camera writes to the file passed in its intent, so the result is read
					// from mPhotoFileName and not from the returned data.
					mPicManager.handleBigCameraPhoto(new File(mPhotoFileName), mPhotoPickerListener);

				}
				else if (requestCode == 3){
				    String path = data.getStringExtra("image-path");
					if (!TextUtils.isEmpty(path)){
						getAndDisplayBitmapForPath(path);	
					}
				}
		 }
			catch (Exception ex) {
				Utils.doLogException(ex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PHOTO_FILE_NAME, mPhotoFileName);
	}

	/**
	 * Called by PictureResizeManager when a pick or camera result is processed. In
	 * add-from-highlight mode, either error status shows a toast and drops the picture. Otherwise
	 * a non-empty path is appended whatever the status.
	 */
	PhotoPickerListener mPhotoPickerListener = new PhotoPickerListener() {
		
		@Override
		public void onPictureCreated(String picturePath,PhotoPickerErrorStatuses status) {
			
			if(mAddFromHighlightOption){
				
				if (status == PhotoPickerErrorStatuses.MINIMUM_WIDTH_PROBLEM){
					
					Utils.doToast(getActivity(), mMinimumImageWidthProblem);
					return;
					
				} else if (status == PhotoPickerErrorStatuses.GENERAL_IMAGE_ERROR){
					
					Utils.doToast(getActivity(), mGeneralImageError);
					return;
				}
						
			}
			
			if (!TextUtils.isEmpty(picturePath)) {
				
				mPictures.add(picturePath);
				setAdapterData();
				
				notifyPhotoListUpdated();
				
			}
			
		}
	};
	
	/**
	 * Handed to the highlight list. It loads the chosen photo through ImgLoader into a throwaway
	 * ImageView, then appends the file ImgLoader reports for that URL.
	 */
	private GenericItemSelectionListener mOnPictureSelectedListener = new GenericItemSelectionListener() {

		@Override
		public void onSelectedObject(Object obj) {
			HPhoto p = (HPhoto) obj;
			if (p != null){
				
				try {
					
					Utils.doLog("try to download highlight image: " + p.getPhotoUrl());
					// download the picture as shown in the highlight details
					ImageView v = new ImageView(getActivity());
					final String url = p.getPhotoUrl();
					ImgLoader loader = new ImgLoader(getActivity(), v, p.getPhotoUrl());
					GenericResponseCodeListener listener = new GenericResponseCodeListener() {
						
						@Override
						public void onSuccess() {
							
							// activity may be destroyed before callback
							if (getActivity() == null)return;
							
							File f = ImgLoader.getDownloadedFile(getActivity(), url);
							if (f != null){
								
								Utils.doLog("downloaded highlight image file path: " + f.getAbsolutePath());
								
								String path = f.getPath();
								if (!TextUtils.isEmpty(path)){
									getAndDisplayBitmapForPath(path);	
								}
								
							} else {
								Utils.doLog("downloaded highgliht file is null");
							}
							
							
						}
						
						@Override
						public void onError(int errorCode) {
						}
					};
			
					// Failures reach onError, which does nothing, so a failed download adds no
					// picture.
					loader.run(listener, -1);
					
				} catch (Exception ex){
					Utils.doLogException(ex);
				}
		
			}
		}
	};
	
	/**
	 * Same append, refresh and notify steps as onPictureCreated, without any status check.
	 */
	private void getAndDisplayBitmapForPath(String path) {

		mPictures.add(path);
		setAdapterData();
		
		notifyPhotoListUpdated();
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit, menu);

		MenuItem infoItem = menu.findItem(R.id.action_info);
		infoItem.setVisible(false);
		
		MenuItem editItem = menu.findItem(R.id.menu_item_edit);//set the edit/done title here
		
		 // The title follows the current mode; if the localized string is missing, the menu
		 // resource's own title stays.
		 if (!mEditModeEnabled){
	    	   if (!TextUtils.isEmpty(mEditStr)){
	    		   editItem.setTitle(mEditStr);
	    	   }
	       } else {
	    	   if (!TextUtils.isEmpty(mDoneStr)){
	    		   editItem.setTitle(mDoneStr);
	    	   }
	       }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 if (item.getItemId() == R.id.menu_item_edit){
		 
		 // Flipping the mode refreshes the adapter, and invalidating the menu makes
		 // onCreateOptionsMenu run again to swap Edit/Done.
		 mEditModeEnabled = mEditModeEnabled ? false : true;
		 setAdapterData();
		 
		 getActivity().supportInvalidateOptionsMenu();
		 return true;
	 }

		return super.onOptionsItemSelected(item);
	}
	@Override
	public void loadViewTitles() {
		
		NSDictionary dic = LocalizationLoader.getInstance(getActivity()).getLocalizations();

		if (dic != null) {
			mEditStr = PlistParser.getStringProperty(dic, "common.edit");
			mDoneStr = PlistParser.getStringProperty(dic, "common.done");
			mGeneralImageError = PlistParser.getStringProperty(dic,"Mobile.Error.BodyText");
			String minWidth = PlistParser.getStringProperty(dic, "General.Validators.Image.MinWidth");
			if (!TextUtils.isEmpty(minWidth)){
				// The localized text is used as a format pattern with 730 as its only argument, so
				// a "%d" placeholder in it would read 730.
				mMinimumImageWidthProblem = String.format(minWidth, IMAGE_MINIMUM_WIDTH_MIN_TABLET);
			}
		}
		
		if (!TextUtils.isEmpty(mTitle)){
			createCustomActionBar(mTitle, false);
		}
		setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
		// Rebuilds the menu now that the Edit/Done strings are loaded.
		getActivity().supportInvalidateOptionsMenu();
	}
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {

			// Positions past the adapter item count are ignored before the item is looked up.
			if (position >= parent.getCount()) {
				return;
			}

			Object o = parent.getItemAtPosition(position);
			// The trailing null added by setAdapterData marks the add cell, so only that cell
			// opens the dialog, and only outside edit mode.
			if (o == null && !mEditModeEnabled) {
				showImageSelectionDialog();
			}
		}
	};

	private void showImageSelectionDialog() {

		Utils.doLog(mAddFromHighlightOption + " " + mDiaryEntryMaxImageCount);

		try {
			
			if (getActivity() == null) throw new Exception("Context is null");
			
			// With a cap of 5 and five pictures, the dialog is not shown. In add-from-highlight
			// mode the cap stays -1 and is never checked.
			if (mDiaryEntryMaxImageCount != -1){
				if (mPictures.size() >= mDiaryEntryMaxImageCount){
					Utils.doLog(" diary entry max image count (" + mDiaryEntryMaxImageCount +") is reached !");
					return;
				}
			}
		
			NSDictionary dic = LocalizationLoader.getInstance(getActivity())
					.getLocalizations();

			if (dic == null || getActivity() == null)
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(PlistParser.getStringProperty(dic,
					"PhotoPicker.ActionSheet.Title"));

			// Option order fixes the click index: 0 camera, 1 gallery, 2 highlight, and the third
			// entry exists only when the flag is off.
			ArrayList<String> options = new ArrayList<String>();

			options.add(PlistParser.getStringProperty(dic,
					"PhotoPicker.ActionSheet.TakePhoto"));
			options.add(PlistParser.getStringProperty(dic,
					"PhotoPicker.ActionSheet.ChoosFromLibrary"));
			
			if (!mAddFromHighlightOption){
				options.add(PlistParser.getStringProperty(dic,
						"ImagePicker.ActionSheet.FromHighlight"));	
			}
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.select_dialog_item, options);

			// Cancel just dismisses the dialog; no picker is started and the list is untouched.
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();

						}
					});

			builder.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								//handle big camera photo intent
								dispatchTakePictureIntent(2);
								break;
							case 1:
								pickImageFromGallery();
								break;
							case 2:
								//pick highlight picture here
								pickHighlightPicture();
								break;
							default:
								pickImageFromGallery();
								break;
							}	
						}
					});

			builder.show();
			
		} catch (Exception ex){
			Utils.doLogException(ex);
		}
	}

	private void pickHighlightPicture() {
		// The listener is attached before the swap so the selection comes back to this fragment's
		// mOnPictureSelectedListener.
		SearchableHighlightListFragment fragment = SearchableHighlightListFragment.newInstance(true);
		fragment.addItemSelectedListener(mOnPictureSelectedListener);
		replaceFragment(fragment, false);
	}

	private void pickImageFromGallery() {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(photoPickerIntent, 1);
	}

	private void dispatchTakePictureIntent(int actionCode) {
		
		if (getActivity() == null) return;
		// Each capture gets a new temp file, stored before launching so onSaveInstanceState
		// persists it and request 2 reads the same file.
		mPhotoFileName = PictureResizeManager.generateTempImageFile(getActivity()).getAbsolutePath();
		
		Intent takePictureIntent = mPicManager
				.generateTakePictureIntent(new File(mPhotoFileName));
		startActivityForResult(takePictureIntent, actionCode);
		
	}

	/**
	 * Sets the adapter data
	 */
	private void setAdapterData() {
		
		// Copies the paths and adds a null as the last element, so two pictures give three cells,
		// the last being the add slot. A null mPictures gives an empty grid with no add cell.
		List<String> photosTmp = new ArrayList<String>();

        if (mPictures != null) {
			photosTmp.addAll(mPictures);
			// add a null object to make the add property available
			photosTmp.add(null);
        }

		if (mPhotoAdapter != null){
			mPhotoAdapter.setData(photosTmp,uploaded,mEditModeEnabled);
			// The adapter reports the whole updated list; mPictures is cleared and refilled with
			// it, then the host is told.
			mPhotoAdapter.setOnPhotoListUpdatedListener(new PhotoSelectedListener() {
				
				@Override
				public void onPhotoSelected(List<String> paths) {
					if (mPictures != null && paths != null) {
						mPictures.clear();
						mPictures.addAll(paths);
						Log.i("msg" , " picture added ");
						notifyPhotoListUpdated();
					}
				}
			});
			
		}
		
	}
	
	private void notifyPhotoListUpdated(){
		// The host receives mPictures itself, so later in-place changes are visible to it even
		// before the next notify.
		if (getActivity() != null && getActivity() instanceof BaseDrawerFragmentActivity){
			((BaseDrawerFragmentActivity) getActivity()).setSelectedPhotos(mPictures);
		}
	}
}

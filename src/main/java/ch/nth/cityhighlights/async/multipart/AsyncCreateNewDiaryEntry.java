/*
 * Uploads a diary entry to the server as a multipart form post and reports the outcome to a
 * string-content listener. run and runUpdate differ only in the settings key whose URL they post
 * to. Both build the form body on the calling thread and hand it to AsyncDiaryEntryExecutor, which
 * sends it in the background with the user's session id header. After a successful status the
 * executor deletes local temporary photo files if the caller asked for that. onPostExecute then
 * passes the status and body to notifyListener.
 */
package ch.nth.cityhighlights.async.multipart;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncCreateNewDiaryEntry {
	private Context mContext;
	private DiaryEntry mDiaryEntry;
	private FetchStringContentListener mListener;
	/**
	 * When true, local files of photos not yet uploaded are deleted after a successful post.
	 */
	private boolean mDeleteTempImage;

	public AsyncCreateNewDiaryEntry(Context context, DiaryEntry diaryEntry, boolean deleteTempImage, FetchStringContentListener listener) {
		this.mContext = context;
		this.mDiaryEntry = diaryEntry;
		this.mListener = listener;
		this.mDeleteTempImage=deleteTempImage;
	}
	
	/**
	 * Throws before any work if no context was given; otherwise returns at once while the request
	 * runs in the background, and the result arrives only through the listener.
	 */
	public void run() throws Exception {
		if (mContext == null) {
			throw new Exception("Context is null");
		}
		Utils.doLog("diary getStringForObject: " + mDiaryEntry.toString());

		// The URL is read from loaded settings, so settings must be available before this call.
		String url = SettingsLoader.getInstance(mContext).getSettingsValue("diaryEntryGetUrl");
		RequestBody requestBody=generateMultipartRequestBody();
		new AsyncDiaryEntryExecutor(url,requestBody).execute(new Void[0]);
	}
	
	public void runUpdate() throws Exception {
		if (mContext == null) {
			throw new Exception("Context is null");
		}
		String url = SettingsLoader.getInstance(mContext).getSettingsValue("diaryEntryUpdateUrl");
		asyncUpdate(url);
	}
	
	private void asyncUpdate(String url) {
		RequestBody requestBody=generateMultipartRequestBody();
		new AsyncDiaryEntryExecutor(url,requestBody).execute(new Void[0]);
	}
	
	/**
	 * Does nothing without a listener; Utils.checkSuccessfulResponse decides which callback is
	 * called, and the failure callback receives only the status code.
	 */
	private void notifyListener(int statusCode,String responseBody) {
		if (mListener != null) {
			if (Utils.checkSuccessfulResponse(statusCode)) {
				mListener.onStringContentAvailable(responseBody);
			} else {
				mListener.onStringContentNotAvailable(statusCode);
			}
		}
	}
	
	/**
	 * delete all temp files used as postcard images
	 */
	private void deletePostcardTempImages(){
		try {
			if (mDiaryEntry.getPhotos().size()>0) {
				for (DiaryPhoto phtoto:mDiaryEntry.getPhotos()) {
					// Photos already on the server are never touched; only local paths of new
					// photos are deleted, and only when the flag is set.
					if (!phtoto.isUploaded() && mDeleteTempImage) {
						File file=new File(phtoto.getPhotoUrl());
						if (file.exists()) {
							Utils.doLog("try delete temp image " +file.getAbsolutePath());
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception while deleting is only logged, so it cannot turn a successful upload
			// into a reported failure.
			Utils.doLogException(e);
		}
	}
	
	private RequestBody generateMultipartRequestBody(){
		if(mDiaryEntry==null){
			return null;
		}
		MultipartBody.Builder builder = new MultipartBody.Builder()
		        .setType(MultipartBody.FORM)
		        .addFormDataPart("diaryId", mDiaryEntry.getDiaryId())
		        .addFormDataPart("diaryEntryId", mDiaryEntry.getDiaryEntryId())
		        .addFormDataPart("title", mDiaryEntry.getTitle())
		        .addFormDataPart("text", mDiaryEntry.getText())
		        .addFormDataPart("address", !TextUtils.isEmpty(mDiaryEntry.getAddress()) ? mDiaryEntry.getAddress() : "")
		        .addFormDataPart("weatherType", String.valueOf(mDiaryEntry.getWeatherType()))
		        .addFormDataPart("moodType", String.valueOf(mDiaryEntry.getMoodType()))
		        .addFormDataPart("order", String.valueOf(mDiaryEntry.getOrder()))
		        .addFormDataPart("latitude", String.valueOf(mDiaryEntry.getLatitude()))
		        .addFormDataPart("longitude", String.valueOf(mDiaryEntry.getLongitude()))
		        .addFormDataPart("cityId", String.valueOf(mDiaryEntry.getCityRefId()));
		
		// Becomes 1 once at least one new photo file is attached; otherwise the server receives 0.
		int syncPhotos = 0;
		if (mDiaryEntry.getPhotos().size()>0) {
			for (DiaryPhoto phtoto:mDiaryEntry.getPhotos()) {
				if (!phtoto.isUploaded()) {
					Utils.doLog("add file attachment > photo "+phtoto.getPhotoUrl());
					File file=new File(phtoto.getPhotoUrl());
					
			        // Each new photo becomes its own part, all under the same name photo, with the
			        // JPEG media type and the file name taken from the local path.
			        builder.addFormDataPart("photo", file.getName(),RequestBody.create(Constants.MEDIA_TYPE_JPG, file));
			        syncPhotos=1; 
				}else{
					//String for existing image - delete all _size siffixes
					Utils.doLog("add string image > "+phtoto.getPhotoUrl().replaceAll("_[0-9]*_[0-9]*_c", ""));
					// Uploaded photos are sent by URL only, with the size suffix removed; for
					// example name_640_480_c.jpg becomes name.jpg.
					builder.addFormDataPart("photoUrl", phtoto.getPhotoUrl().replaceAll("_[0-9]*_[0-9]*_c", ""));
					
				}
			}
		}
        builder.addFormDataPart("syncPhotos", String.valueOf(syncPhotos));
        builder.addFormDataPart("date", !TextUtils.isEmpty(mDiaryEntry.getDate())?mDiaryEntry.getDate():"");
        
       
        return builder.build();
	}
	
	private class AsyncDiaryEntryExecutor extends AsyncTask<Void, Void, String> {

		private String mUrl;
		private RequestBody mRequestBody;
		/**
		 * Stays -1 until a response code is received.
		 */
		private int mResponseStatusCode=-1;

		private AsyncDiaryEntryExecutor(String url,RequestBody requestBody) {
			this.mUrl = url;
			this.mRequestBody=requestBody;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String responseBody = "";

			// With no network no request is made; onPostExecute reports the status -1.
			if (!Utils.hasActiveNetworkConnection(mContext)) {
				return responseBody;
			}
			try {
				Utils.doLog("DIARY ENTRY REQUEST > "+mUrl);
				
				OkHttpClient client = new OkHttpClient();
				// The session id header is read from the stored user when the task runs, not when
				// it was created.
				Request request = new Request.Builder()
					.header("X-sessionId", User.getUser(mContext).getSessionId())
					.url(mUrl)
					.post(mRequestBody)
					.build();

				Response response = client.newCall(request).execute();
				mResponseStatusCode = response.code();
				responseBody = response.body().string();
				Utils.doLog("response: " + responseBody+" status code "+mResponseStatusCode);
				
				if (Utils.checkSuccessfulResponse(mResponseStatusCode)) {
					// Temporary files are removed only after the server accepted the entry, so a
					// failed upload leaves them on disk.
					deletePostcardTempImages();
				}
			} catch (IOException e) {
				Utils.doLogException(e);
			} catch (Exception e) {
				Utils.doLogException(e);
			}
			return responseBody;
		}

		// The listener is notified once, here on the main thread; after an exception it gets the
		// status seen before the failure.
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			notifyListener(mResponseStatusCode, result);
		}
	}
}

/*
 * Posts a new or edited highlight to the server as a multipart form and reports success or failure
 * to a generic listener. run builds the form on the calling thread and starts
 * AsyncCreateNewHighlight, which posts it in the background; only a 200 response counts as
 * success. If the upload succeeds and the highlight has a secret tip text, a second request
 * creates the tip. In that case the listener gets the outcome of the tip request; otherwise it is
 * told directly. Exceptions are only logged and reach the listener as onError.
 */
package ch.nth.cityhighlights.async.multipart;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.nth.cityhighlights.async.AsyncMobileGetRequestor;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncCreateNewHiglight {

	private Context mContext;
	private HItem mHighlight;
	private GenericResponseListener mListener;
	/**
	 * The pattern includes a numeric zone offset, so event times keep their time zone. Locale.US
	 * keeps ASCII digits whatever the device's locale.
	 */
	private SimpleDateFormat mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
	
	public AsyncCreateNewHiglight(Context context, HItem highlight, GenericResponseListener listener) {
		super();
		this.mContext = context;
		this.mHighlight = highlight;
		this.mListener=listener;
	}

	public void run() throws Exception {
		if (mContext == null) {
			throw new Exception("Context is null");
		}
		
		String url=SettingsLoader.getInstance(mContext).getSettingsValue("highlightUpdate");
		
		RequestBody body = generateMultipartRequestBody();
		
		// The same highlight is passed along so the task can read its secret tip after the upload.
		new AsyncCreateNewHighlight(url,mHighlight,body).execute(new Void[0]);
		
	}
	
	/**
	 * The tip id is an MD5 of the current time in milliseconds plus the tip text, with a random
	 * UUID used if that hash comes back empty; inappropriate is always sent as 0.
	 */
	private void sendCreateCommentRequest(String highlightId,String secretBody, String secretDate){
		String url = SettingsLoader.getInstance(mContext).getSettingsValue("secretTipsUpdate");
		Map<String, String> params = new HashMap<String, String>();
		params.put("highlightId", highlightId);
		params.put("dateCreated", secretDate);
		params.put("secretTipBody", secretBody);
		String secretId=Utils.md5(String.valueOf(System.currentTimeMillis())+secretBody);
		params.put("secretTipId", TextUtils.isEmpty(secretId)?UUID.randomUUID().toString():secretId); 
		params.put("inappropriate",String.valueOf(0));
		new AsyncMobileGetRequestor(mContext, url, params, new FetchStringContentListener() {

			@Override
			public void onStringContentAvailable(String stringContent) {
				notifyListener(true);
			}

			@Override
			public void onStringContentNotAvailable(int responseStatusCode) {
				notifyListener(false);
			}
		}).run();
	}
	
	/**
	 * Does nothing when no listener was given.
	 */
	private void notifyListener(boolean successful){
		if(mListener!=null){
			if(successful){
				mListener.onSuccess();
			}else{
				mListener.onError();
			}
		}
	}
	
	/**
	 * generate multipart request body to upload image and attachments
	 * 
	 * @return RequestBody
	 */
	private RequestBody generateMultipartRequestBody() {
		if(mHighlight==null){
			return null;
		}
		
		MultipartBody.Builder builder = new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("categoryId", String.valueOf(mHighlight.getCategoryRefId()))
			.addFormDataPart("text", mHighlight.getDescription())
			.addFormDataPart("cityId", String.valueOf(mHighlight.getCityRefId()))
			.addFormDataPart("web", mHighlight.getWeb())
			.addFormDataPart("favorite", "0")
			.addFormDataPart("inappropriate", "0")
			.addFormDataPart("address", mHighlight.getAddress())
			.addFormDataPart("title", mHighlight.getTitle())
			.addFormDataPart("lat", String.valueOf(mHighlight.getLatitude()))
			.addFormDataPart("lon", String.valueOf(mHighlight.getLongitude()))
			.addFormDataPart("email", mHighlight.getEmail())
			.addFormDataPart("phone", mHighlight.getPhone())
			.addFormDataPart("highlightId", String.valueOf(mHighlight.getHighlightId()))
			.addFormDataPart("transportLine", mHighlight.getTransportLine())
			.addFormDataPart("transportStation", mHighlight.getTransportStation())
			.addFormDataPart("lang", FragmentUtils.getDeviceLang());
		
			// A subcategory id of -1 means none, and then the part is left out.
			if (mHighlight.getSubcategoryRefId()!=-1) {
				builder.addFormDataPart("subcategoryId", String.valueOf(mHighlight.getSubcategoryRefId()));
			}
			
			// Types are joined with commas and no trailing comma, so types A, B, C give A,B,C; an
			// empty list sends no suitableFor part.
			if(mHighlight.getTravellingTypes().size()>0){
				StringBuilder sb = new StringBuilder();
				for(int i = 0;i<mHighlight.getTravellingTypes().size();i++){
					sb.append(mHighlight.getTravellingTypes().get(i).toString());
					if (i < mHighlight.getTravellingTypes().size() - 1) {
						sb.append(",");
					}
				}
				builder.addFormDataPart("suitableFor", sb.toString());
			}
			
			// A formatting failure is logged and the body is still built, possibly without the
			// event times.
			try {
				builder.addFormDataPart("timeRelevant",String.valueOf(mHighlight.getTimeRelevant()));
				
				if(mHighlight.getEventStartTime()!=null){
					builder.addFormDataPart("eventStartTime", mSimpleDateFormatFrom.format(mHighlight.getEventStartTime()));
				}
				
				if(mHighlight.getEventEndTime()!=null){
					builder.addFormDataPart("eventEndTime", mSimpleDateFormatFrom.format(mHighlight.getEventEndTime()));
				}
				
			} catch (Exception e) {
				Utils.doLogException(e);
			}
				
			
			if (mHighlight.getPhotos().size()>0) {
				for (HPhoto photo:mHighlight.getPhotos()) {
					// URLs starting with http are already on the server and are skipped; any other
					// value is read as a local file path and uploaded as a highlightPhoto part
					// with the JPEG media type.
					if(!photo.getPhotoUrl().startsWith("http")){
						File file=new File(photo.getPhotoUrl());
						builder.addFormDataPart("highlightPhoto", file.getName(),RequestBody.create(Constants.MEDIA_TYPE_JPG, file));
					}
				}
			}
			
	        RequestBody requestBody = builder.build();
	        
	        return requestBody;
	}
	
	private class AsyncCreateNewHighlight extends AsyncTask<Void, Void, Boolean> {

		private String mUrl;
		private RequestBody mRequestBody;
		private HItem mHighlightItem;
		
		private AsyncCreateNewHighlight(String url,HItem highlightItem, RequestBody requestBody) {
			this.mUrl = url;
			this.mRequestBody=requestBody;
			this.mHighlightItem=highlightItem;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean result=false;
			try {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
					.header("X-sessionId", User.getUser(mContext).getSessionId())
					.url(mUrl)
					.post(mRequestBody)
					.build();

				Response response = client.newCall(request).execute();
				// Only exactly 200 counts as success, so any other status, including other 2xx
				// codes, reports failure.
				if (response.code() == 200) {
					result=true;
				}
				
				String responseBody=response.body().string();
				Utils.doLog("MULTIPART UPLOAD NEW HIGHLIGHT: "+mUrl+", response code: "+response.code() +", response: "+responseBody);
				
				
			} catch (IOException e) {
				// An exception leaves result false, so the listener receives onError.
				Utils.doLogException(e);
			} catch (Exception e) {
				Utils.doLogException(e);
			}
			return result;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// With a tip text, the listener is notified only after the tip request finishes,
				// using the id, text and creation date from the same item.
				if(!TextUtils.isEmpty(mHighlightItem.getSecretTipBody())){
					sendCreateCommentRequest(mHighlightItem.getHighlightId(),mHighlightItem.getSecretTipBody(),mHighlightItem.getSecretTipDateCreated());
				}else{
					notifyListener(true);
				}
			}else{
				notifyListener(result);
			}
		}
	}
}

/*
 * Fetches one page of comments for a highlight, replaces that highlight's stored comments with
 * them, and reports the outcome to a GenericResponseCodeListener. run() checks its inputs and
 * calls downloadHighlightComments. That method builds the request URL and runs an
 * AsyncGetISRequestor, whose callback hands the stream to asyncParserData. asyncParserData parses
 * the XML, deletes and then bulk-inserts rows through the ContentResolver, queues user image
 * downloads and stores the comment count. The parsed mComments is the state that parsing, image
 * queueing and the count update share, and notifyResponseListener maps the final result to
 * onSuccess or onError(-1).
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.highlight.comments.HComment;
import ch.nth.cityhighlights.models.highlight.comments.HComments;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.DateFormatTransformer;
import ch.nth.cityhighlights.util.Utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * Load Comments Info
 */
public class HighlightCommentsLoader implements Runnable {
	/**
	 * Passed to AsyncGetISRequestor as the timeout for the comments request.
	 */
	private static final int REQUEST_TIMEOUT = 20000;

	private Context mContext;
	private String mHighlightId ;
	/**
	 * Sent unchanged as the pageSize query parameter.
	 */
	private int pageSize;
	/**
	 * Starts as an empty object, not null. Success is reported only when the stream was
	 * read and stored without an exception.
	 */
	private HComments mComments = new HComments();
	/**
	 * May be null; the notify methods then drop every result, and run() makes no request.
	 */
	private GenericResponseCodeListener mResponseListener;

	/**
	 * Constructor for HighlightCommentsLoader
	 * 
	 * @param context
	 * @param highlightId 
	 * @param pageSize the number of result items per page
	 * @param responseListener
	 */
	public HighlightCommentsLoader(Context context, String highlightId, int pageSize, 
			GenericResponseCodeListener responseListener) {
		
		mContext = context;
		mHighlightId = highlightId;
		this.pageSize = pageSize;
		mResponseListener = responseListener;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Without a listener or a context no request is made; a failure is only delivered if a
		// listener exists.
		if ( (mResponseListener != null) && (mContext != null) ){
			downloadHighlightComments();
		} else {
			notifyResponseListener(false);
		}
	}

	/**
	 * Download comments using AsyncGetISRequestor 
	 */
	private void downloadHighlightComments() {
				
		// Returns early only when both are null; because run() already requires a context, the
		// request goes ahead whenever run() reaches this point.
		if ( (mContext == null) && (mHighlightId == null) ) {
			notifyResponseListener(false);
			return;
		}
		
		// The base URL comes from the settings key "comments", and both values are appended as
		// query parameters, e.g. id "42" and pageSize 20 add highlightId=42&pageSize=20.
		String endPoint= SettingsLoader.getInstance(mContext).getSettingsValue("comments");
		Uri.Builder builder = Uri.parse(endPoint).buildUpon();
		builder.appendQueryParameter("highlightId", mHighlightId);
		builder.appendQueryParameter("pageSize", Integer.toString(pageSize));
		String urlStr = builder.build().toString();
		
		AsyncGetISRequestor isRequestor = 
			new AsyncGetISRequestor(mContext, urlStr, REQUEST_TIMEOUT, new FetchInputStreamListener(){

				@Override
				public void onInputStreamAvailable(InputStream is) {
					HighlightCommentsLoader.this.asyncParserData(is, mHighlightId);
				}

				@Override
				public void onInputStreamNotAvailable(int status) {
					// The HTTP status is not passed on; the listener always receives onError(-1)
					// here.
					HighlightCommentsLoader.this.notifyResponseListener(false);
				}});
		
		isRequestor.run();
	}

	/**
	 * Bulk insert of Comments into the Comments table. A highlightId is needed
	 * for the bulk insert of all related Comments items.
	 * 
	 * @param is
	 *            of the Comments data
	 * @param highlightId
	 */
	private void asyncParserData(InputStream is, String highlightId) {
		// Set true only after parsing, the delete, the insert and both helpers all finish; a null
		// stream or any exception leaves it false.
		boolean parsed = false;
		try {
			if ( is != null ) {
				// must register Date transformer to parse dates
				RegistryMatcher matcher = new RegistryMatcher();
				matcher.bind(Date.class, new DateFormatTransformer());
				Persister persister = new Persister(matcher);
				// A malformed document throws here, before the database is touched.
				mComments = persister.read(HComments.class, is);
				
				ContentResolver cr = mContext.getContentResolver();
				// Old rows for this highlight are removed first, so the table holds only this
				// page; if the insert then throws, the old rows are already gone and failure is
				// reported.
				int deleted = cr.delete(HComment.getContentUriByHighlightId(mContext, mHighlightId), null, null);
				Utils.doLog("delete highlight comments " + mHighlightId + " " + deleted);                
				
				final List<ContentValues> contentValues = new ArrayList<ContentValues>();
	            for (HComment commentInfo : mComments.getData() ) {
	                // _id is left out so the inserted rows carry no _id from the parsed objects.
	                contentValues.add(commentInfo.getContentValuesExcept("_id"));
	            }
	            // With no comments the insert is skipped, leaving the highlight with no stored
	            // comments after the delete.
	            if (!contentValues.isEmpty()) {
	                ContentValues[] contentValuesArray = new ContentValues[contentValues.size()];
	                int inserted =cr.bulkInsert(HComment.getContentUri(mContext), contentValues.toArray(contentValuesArray));
	                Utils.doLog("bulk highlight comments inserted " + inserted);
	            }
	            // Both helpers catch their own exceptions, so a failed image queue or count update
	            // still ends in success.
	            downloadUserImages();
	            tryUpdateCountNumber();
	            parsed = true;
			} 
		} catch (Exception e) {
			Utils.doLogException(e);
		} finally {
			try {
				// The stream is closed on every path; errors from close are ignored.
				if (is != null) is.close();
			} catch ( Exception ignored ) {
			}
		}
		// Success requires a stream that was read, parsed and stored without an exception.
		if (!parsed || mComments == null) {
			notifyResponseListener(false);
		} else {
			notifyResponseListener(true);
		}
	}
	
	private void tryUpdateCountNumber() {
	    try {
	        // Stores the count carried by the parsed HComments, not the number of rows just
	        // inserted.
	        HItem.setHighlightCommentCount(mContext, mHighlightId, mComments.getCount());
	    }catch (Exception e) {
	        Utils.doLogException(e);
	    }
	}
	
	private void downloadUserImages() {
		try{
            // Images are queued only with an active connection and the download-all-pictures
            // setting on; otherwise nothing happens.
            if (Utils.hasActiveNetworkConnection(mContext)) {
                if(Utils.isDownloadAllPicturesFlagEnabled (mContext)) {

                    FileDownloadQueueSet downloadQueueSet =
                        new FileDownloadQueueSet(new FileDownloadLargeFileListener() {
                            @Override
                            protected void pending(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {
                            }
            
                            @Override
                            protected void progress(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {
                            }
                            @Override
                            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                            }
            
                            @Override
                            protected void completed(BaseDownloadTask task) {
                            }
            
                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                            }
            
                            @Override
                            protected void warn(BaseDownloadTask baseDownloadTask) {
                            }
                        });
            
                    final List<BaseDownloadTask> tasks = new ArrayList<>();
                    BaseDownloadTask task;
                    for (HComment comment : mComments.getData()) {
                        // Comments without an image URL get no task; repeated URLs each get their
                        // own task.
                        if (!TextUtils.isEmpty(comment.getUserImageUrl())) {
                                task = FileDownloader.getImpl().create(comment.getUserImageUrl());
                                tasks.add(task);
                        }
                    }
                                 
                    // With no URLs nothing is configured or started.
                    if (tasks.size() == 0) {
                        return;
                    }
            
                    downloadQueueSet.disableCallbackProgressTimes(); // do not want each task's download progress's callback,
                    downloadQueueSet.setAutoRetryTimes(1); // retry once if download failed
                    downloadQueueSet.downloadSequentially(tasks); // download sequentially, default is in parallel
                    // Download outcomes never reach the response listener; only an exception
                    // thrown while queueing is logged.
                    downloadQueueSet.start();
                }
            }
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Notify on Response callback
	 * 
	 * @param success
	 */
	private void notifyResponseListener(boolean success) {
		// Success maps to HTTP_OK (200) and failure to -1; the code is only used on the failure
		// path.
		int code = 
				(success)? HttpURLConnection.HTTP_OK : -1;
		notifyResponseListener(success, code);
	}

	/**
	 * Notify on Response callback
	 * 
	 * @param success
	 * @param code
	 */
	private void notifyResponseListener(boolean success, int code) {
		// With no listener every notification is silently dropped.
		if (mResponseListener != null) {
			if (success) {
				mResponseListener.onSuccess();
			} else {
				mResponseListener.onError(code);
			}
		}
	}

}

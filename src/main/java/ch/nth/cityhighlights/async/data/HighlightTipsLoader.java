/*
 * Fetches one page of secret tips for a highlight, replaces that highlight's stored tips with
 * them, and reports the result to a GenericResponseCodeListener. run() checks its inputs, and
 * downloadHighlightTips builds the URL from the "secretTips" setting and runs an
 * AsyncGetISRequestor. Its callback hands the stream to asyncParserData, which parses the XML into
 * mTips, deletes and bulk-inserts rows through the ContentResolver, queues user image downloads
 * and writes the tips count to HItem. Success or failure depends only on whether mTips is null,
 * because a failed parse, delete or insert sets it to null. The outcome then goes out through
 * notifyResponseListener.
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
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.tips.HTip;
import ch.nth.cityhighlights.models.highlight.tips.HTips;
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
 * Load Tips Info
 */
public class HighlightTipsLoader implements Runnable {

	private Context mContext;
	private String mHighlightId ;
	/**
	 * Sent unchanged as the pageSize query parameter.
	 */
	private int pageSize;
	/**
	 * Starts as an empty object, not null. If reading, deleting or inserting throws, it is set
	 * to null so the final check reports failure.
	 */
	private HTips mTips = new HTips();
	/**
	 * May be null; the notify methods then drop every result, and run() makes no request.
	 */
	private GenericResponseCodeListener mResponseListener;

	/**
	 * Constructor for HighlightTipsLoader
	 * 
	 * @param context
	 * @param highlightId 
	 * @param pageSize the number of result items per page
	 * @param responseListener
	 */
	public HighlightTipsLoader(Context context, String highlightId, int pageSize,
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
			downloadHighlightTips();
		} else {
			notifyResponseListener(false);
		}
	}

	/**
	 * Download tips using AsyncGetISRequestor 
	 */
	private void downloadHighlightTips() {
		// Returns early only when both are null; since run() already requires a context, the
		// request proceeds whenever run() gets here.
		if ( (mContext == null) && (mHighlightId == null) ) {
			notifyResponseListener(false);
			return;
		}
		
		// The base URL comes from the settings key "secretTips", e.g. id "42" and pageSize 10 add
		// highlightId=42&pageSize=10.
		String endPoint= SettingsLoader.getInstance(mContext).getSettingsValue("secretTips");
		Uri.Builder builder = Uri.parse(endPoint).buildUpon();
		builder.appendQueryParameter("highlightId", mHighlightId);
		builder.appendQueryParameter("pageSize", Integer.toString(pageSize));
		String urlStr = builder.build().toString();
		
		// Built without a timeout argument, unlike the comments loader.
		AsyncGetISRequestor isRequestor = 
			new AsyncGetISRequestor(mContext, urlStr, new FetchInputStreamListener(){

				@Override
				public void onInputStreamAvailable(InputStream is) {
					HighlightTipsLoader.this.asyncParserData(is, mHighlightId);
				}

				@Override
				public void onInputStreamNotAvailable(int status) {
					// The HTTP status is not passed on; the listener always receives onError(-1)
					// here.
					HighlightTipsLoader.this.notifyResponseListener(false);
				}});		
		
		isRequestor.run();
	}

	/**
	 * Bulk insert of Tips into the Tips table. A highlightId is needed
	 * for the bulk insert of all related Tips items.
	 * 
	 * @param is
	 *            of the Tips data
	 * @param highlightId
	 */
	private void asyncParserData(InputStream is, String highlightId) {
		// A null stream skips all work, and because mTips keeps its earlier non-null value,
		// success is still reported.
		try {
			if ( is != null ) {
				// must register Date transformer to parse dates
				RegistryMatcher matcher = new RegistryMatcher();
				matcher.bind(Date.class, new DateFormatTransformer());
				Persister persister = new Persister(matcher);
				// A malformed document throws here, before the database is touched, and mTips
				// becomes null below.
				mTips = persister.read(HTips.class, is);
				
				ContentResolver cr = mContext.getContentResolver();
				// Old rows for this highlight are deleted first, so the table holds only this
				// page; the delete is not undone if the insert fails.
				int deleted = cr.delete(HTip.getContentUriByHighlightId(mContext, mHighlightId), null, null);
				Utils.doLog("delete highlight tips " + mHighlightId + " " + deleted);                
				
				final List<ContentValues> contentValues = new ArrayList<ContentValues>();
	            for (HTip nurseInfo : mTips.getData() ) {
	                // _id is left out so the inserted rows carry no _id from the parsed objects.
	                contentValues.add(nurseInfo.getContentValuesExcept("_id"));
	            }
	            // With no tips the insert is skipped, so the highlight keeps no stored tips after
	            // the delete.
	            if (!contentValues.isEmpty()) {
	                ContentValues[] contentValuesArray = new ContentValues[contentValues.size()];
	                int inserted =cr.bulkInsert(HTip.getContentUri(mContext), contentValues.toArray(contentValuesArray));
	                Utils.doLog("bulk highlight tips inserted " + inserted);
	            }
	            // Both helpers catch their own exceptions, so their failures never set mTips to
	            // null or change the result.
	            downloadUserImages();
	            tryUpdateCountNumber();
			} 
		} catch (Exception e) {
			Utils.doLogException(e);
			// Marks failure for the check below; rows already deleted stay deleted.
			mTips = null;
		} finally {
			try {
				// The stream is closed on every path; errors from close are ignored.
				if (is != null) is.close();
			} catch ( Exception ignored ) {
			}
		}
		// Success depends on mTips being non-null; it is set to null when parsing, the delete or
		// the insert throws.
		if (mTips == null) {
			notifyResponseListener(false);
		} else {
			notifyResponseListener(true);
		}
	}
	
	private void tryUpdateCountNumber() {
	    try {
	        // Writes the count carried by the parsed HTips, not the number of rows inserted;
	        // errors are only logged.
	        HItem.setHighlightTipsCount(mContext, mHighlightId, mTips.getCount());
	    }catch (Exception e) {
	        Utils.doLogException(e);
	    }
	}
	
	private void downloadUserImages ( ) { 
	    try {
            // Images are queued only with an active connection and the download-all-pictures
            // setting on.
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
                    for (HTip tip : mTips.getData()) {
                        if (!TextUtils.isEmpty(tip.getUserImageUrl())) {
                            // Each non-empty URL passes through downloadImageUrl, which can return
                            // null to drop it.
                            String iUrl = downloadImageUrl(tip.getUserImageUrl());
                            if (!TextUtils.isEmpty(iUrl)) {
                                // A new task is created for the URL; the one made inside
                                // downloadImageUrl was only inspected and is discarded.
                                task = FileDownloader.getImpl().create(iUrl);
                                tasks.add(task);
                            }
                        }
                    }

                    // With no usable URLs nothing is configured or started.
                    if (tasks.size() == 0) {
                        return;
                    }

                    downloadQueueSet.disableCallbackProgressTimes(); // do
                                                                     // not
                                                                     // want
                                                                     // each
                                                                     // task's
                                                                     // download
                                                                     // progress's
                                                                     // callback,
                    downloadQueueSet.setAutoRetryTimes(1); // retry once if
                                                           // download
                                                           // failed
                    downloadQueueSet.downloadSequentially(tasks); // download
                                                                  // sequentially,
                                                                  // default
                                                                  // is in
                                                                  // parallel
                    downloadQueueSet.start();
                }
            }
	    }catch (Exception e) {
            // Only exceptions thrown while queueing are logged; mTips is left as it was, so the
            // result stays success.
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
	
	// Returns the url unless its download task reports status -3
	private String downloadImageUrl(String url) {
	    if  (!TextUtils.isEmpty(url)) {
	        // The task is created only to read its status; nothing here starts or queues it.
	        BaseDownloadTask task = FileDownloader.getImpl().create(url);
	        if  (task.getStatus() != -3) {
	            return url;
	        }
	    }
	    // Null is also returned for an empty or null url.
	    return null;
	}

}

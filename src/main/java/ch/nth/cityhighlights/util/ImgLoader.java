/*
 * Shows an image from a URL in an ImageView, or returns it as a Bitmap, reusing a file already
 * saved at FileDownloader's default save path for that URL. Otherwise most methods download the
 * URL with FileDownloader and show the saved file with Ion, or with Picasso in
 * loadPreciseZoomable, while runAsFastSCroll and the warn fallbacks fetch the URL straight through
 * Ion. Instance methods share the context, URL and view set in the constructor and report to an
 * optional listener: onError(-101) when one of those is missing, onError(-1) when a download or an
 * Ion load that reports back fails. Static helpers clear Ion's caches and find a saved file.
 */
package ch.nth.cityhighlights.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import ch.nth.cityhighlights.listeners.BitmapResponseListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.FileCache;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.Ion;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImgLoader {

    private static final String TAG = "ImgLoader";

    private Context mContext;
    private String mUrl;
    private ImageView mImageView;

    public ImgLoader(final Context _context, final ImageView _imageView, final String _url) {
        // Only the application context is kept, so download and Ion callbacks that outlive the
        // caller hold no reference to an Activity passed in.
        mContext = _context.getApplicationContext();
        mUrl = _url;
        mImageView = _imageView;
    }

    public void run() {
        // No listener and a responseId of -1, so the result is only visible in the view.
        run(null, -1);
    }

    public void run(final GenericResponseCodeListener listener, final int responseId) {
        run(listener, responseId, -1);
    }

    /**
     * Shows the saved file if there is one, else downloads it and shows it once the downloader
     * completes; responseId is only forwarded to runAsFastSCroll in the warn case.
     */
    public void run(final GenericResponseCodeListener listener, final int responseId,
                    final int placeholderResId) {
        // Precondition shared by every display method: with no view, no context or an empty URL
        // the listener gets -101 and nothing is loaded or downloaded.
        if (mImageView == null || mContext == null || TextUtils.isEmpty(mUrl)) {
            if (listener != null) {
                listener.onError(-101);
            }
            return;
        }

        // The path is derived from the URL alone and is the same default path the downloads below
        // use when given no path of their own, so a file left by an earlier run, runWithFile or
        // cacheOnly for the same URL is found here.
        File destination = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));
        if (destination.exists()) {
            // Ion loads asynchronously, so the onSuccess just below means the load was started,
            // not that the image is already on screen.
            Ion.with(mContext).load(destination).intoImageView(mImageView);
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // A new task for the URL; only completed, error and warn act, while the pending,
            // progress and paused callbacks are left empty.
            FileDownloader.getImpl().create(mUrl)
                    .setListener(new FileDownloadListener() {
                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            // task.getPath() is the file the downloader wrote, which a later call
                            // for the same URL finds through the exists() check above.
                            File imageFile = new File(task.getPath());
                            Ion.with(mContext).load(imageFile).intoImageView(mImageView);
                            Log.d(TAG, "completed: " + mUrl);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            Log.e(TAG, "error: " , e);
                            if (listener != null) {
                                // Download failures report -1; the Throwable itself only goes to
                                // the log.
                                listener.onError(-1);
                            }
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {
                            // When the downloader warns about this task instead of running it, the
                            // image is fetched straight from the URL with Ion, and that path
                            // reports success or -1 from Ion's own callback.
                            runAsFastSCroll(listener, responseId);
                        }
                    }).start();
        }
    }

    /**
     * Shows the saved file if present, otherwise loads the URL directly with Ion into the view
     * without going through the downloader, so nothing is written to the default save path.
     */
    public void runAsFastSCroll(final GenericResponseCodeListener listener, final int responseId) {

        if (mImageView == null || mContext == null || TextUtils.isEmpty(mUrl)) {
            if (listener != null) {
                listener.onError(-101);
            }
            return;
        }

        File destination = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));
        if (destination.exists()) {
            Ion.with(mContext).load(destination).intoImageView(mImageView);
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            Log.d(TAG, "runAsFastSCroll: " + mUrl);
            // Here the listener waits for Ion's completion callback: a null exception gives
            // onSuccess, any exception gives onError(-1).
            Ion.getDefault(mContext).build(mContext).load(mUrl).intoImageView(mImageView).withBitmapInfo().setCallback(new FutureCallback<ImageViewBitmapInfo>() {
                @Override
                public void onCompleted(Exception e, ImageViewBitmapInfo imageViewBitmapInfo) {
                    if (listener != null) {
                        if (e == null) {
                            listener.onSuccess();
                        } else {
                            listener.onError(-1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Delivers a Bitmap instead of filling the view, decoding the saved file, a local path or the
     * freshly downloaded file at full size with BitmapFactory; the view must still be non-null to
     * pass the precondition.
     */
    public void runWithBitmap(final BitmapResponseListener listener) {

        if (mImageView == null || mContext == null || TextUtils.isEmpty(mUrl)) {
            if (listener != null) {
                listener.onError(-101);
            }
            return;
        }

        File destination = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));
        if (destination.exists()) {

            BitmapFactory.Options options=new BitmapFactory.Options();
            // BitmapFactory.decodeFile returns null for a file it cannot decode, and that null is
            // passed to onSuccess unchanged; in this branch the decoding runs on the calling
            // thread.
            Bitmap resultBitmap = BitmapFactory.decodeFile(destination.getPath());

            if (listener != null) {
                listener.onSuccess(resultBitmap);
            }
        } else {

            // URLs beginning with /data/ or /storage/ are treated as files on the device and
            // decoded in place, e.g. /storage/emulated/0/a.jpg takes this branch while an https
            // URL goes to the downloader.
            if (mUrl.startsWith("/data/") || mUrl.startsWith("/storage/")) {
                File imageFile = new File(mUrl);
                BitmapFactory.Options options=new BitmapFactory.Options();
                Bitmap resultBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (listener != null) {
                    listener.onSuccess(resultBitmap);
                }
            } else {

                FileDownloader.getImpl().create(mUrl)
                        .setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                Log.d("ImgLoader", "completed()" + mUrl);
                                File imageFile = new File(task.getPath());
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Same rule as the cached branch: an undecodable file yields a
                                // null bitmap passed to onSuccess.
                                Bitmap resultBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                if (listener != null) {
                                    listener.onSuccess(resultBitmap);
                                }
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                Log.e("ImgLoader", "error: ", e);
                                if (listener != null) {
                                    listener.onError(-1);
                                }
                            }

                            @Override
                            protected void warn(BaseDownloadTask baseDownloadTask) {
                                // On a warn the bitmap is fetched from the URL with Ion instead,
                                // bypassing the downloader; Ion's callback chooses between
                                // onSuccess(result) and onError(-1).
                                Ion.with(mContext).load(mUrl).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, Bitmap result) {
                                        if (listener != null) {
                                            if (e == null) {
                                                listener.onSuccess(result);
                                            } else {
                                                listener.onError(-1);
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();
            }
        }
    }

    /**
     * Follows run's cache-then-download order and adds the same /data/ and /storage/ local-path
     * branch as runWithBitmap.
     */
    public void runWithFile(final GenericResponseCodeListener listener) {

        if (mImageView == null || mContext == null || TextUtils.isEmpty(mUrl)) {
            if (listener != null) {
                listener.onError(-101);
            }
            return;
        }

        File destination = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));
        if (destination.exists()) {
            Ion.with(mContext).load(destination).intoImageView(mImageView);
            if (listener != null) {
                listener.onSuccess();
            }
        } else {

            // Local device paths are shown directly through Ion and never handed to the
            // downloader.
            if(mUrl.startsWith("/data/") || mUrl.startsWith("/storage/")) {
                File imageFile = new File(mUrl);
                Ion.getDefault(mContext).build(mContext).load(imageFile).intoImageView(mImageView);
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            else {

                FileDownloader.getImpl().create(mUrl)
                        .setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                Log.d(TAG, "completed: " + mUrl);
                                File imageFile = new File(task.getPath());
                                Ion.with(mContext).load(imageFile).intoImageView(mImageView);
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                Log.e(TAG, "error: ", e);
                                if (listener != null) {
                                    listener.onError(-1);
                                }
                            }

                            @Override
                            protected void warn(BaseDownloadTask baseDownloadTask) {
                            }
                        }).start();
            }
        }
    }

    /**
     * Same cache, local-path and download order as runWithFile, but images reach the view through
     * Picasso instead of Ion.
     */
    public void loadPreciseZoomable(final GenericResponseCodeListener listener) {

        if (mImageView == null || mContext == null || TextUtils.isEmpty(mUrl)) {
            if (listener != null) {
                listener.onError(-101);
            }
            return;
        }

        File destination = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));
        if (destination.exists()) {
            // Picasso also loads asynchronously, so onSuccess fires when the request is issued.
            Picasso.with(mContext).load(destination).into(mImageView);
            if (listener != null) {
                listener.onSuccess();
            }
        } else {

            if(mUrl.startsWith("/data/") || mUrl.startsWith("/storage/")) {
                File imageFile = new File(mUrl);
                Picasso.with(mContext).load(imageFile).into(mImageView);
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {

                FileDownloader.getImpl().create(mUrl)

                        .setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                Log.d(TAG, "completed: " + mUrl);
                                File imageFile = new File(task.getPath());
                                Picasso.with(mContext).load(imageFile).into(mImageView);
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                Log.e(TAG, "error: ", e);
                                if (listener != null) {
                                    listener.onError(-1);
                                }
                            }

                            @Override
                            protected void warn(BaseDownloadTask baseDownloadTask) {
                            }

                        }).start();
            }
        }
    }

    /**
     * Empties the cache and store of the default Ion instance; files saved by FileDownloader at
     * default paths stay in place, so run and getDownloadedFile still find them. A null context is
     * ignored.
     */
    public static void clearCache(Context context) {
        if (context == null) return;
        Ion.getDefault(context).getCache().clear();
        Ion.getDefault(context).getStore().clear();
    }

    /**
     * Looks first at the FileDownloader default path, then, given a context, at Ion's cache entry
     * keyed by FileCache.toKeyString(url), and returns null when neither exists; images fetched
     * only through Ion, as in runAsFastSCroll, can still be found here if Ion cached them.
     */
    public static File getDownloadedFile(Context context, String url) {
        File destination = new File(FileDownloadUtils.getDefaultSaveFilePath(url));
        if (destination.exists()) {
            return destination;
        }
        if (context != null) {
            File cacheFile = Ion.getDefault(context).getCache().getFile(FileCache.toKeyString(url));
            if (cacheFile.exists()) {
                return cacheFile;
            }
        }
        return null;
    }

    /**
     * Downloads the URL to the default save path without showing anything, so a later run,
     * runWithFile, runWithBitmap or loadPreciseZoomable for the same URL takes its cached branch;
     * only an empty URL is rejected, and every callback ignores the outcome.
     */
    public void cacheOnly() {

        if(TextUtils.isEmpty(mUrl)) {
            return;
        }

        com.liulishuo.filedownloader.FileDownloader.getImpl().create(mUrl)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }

}

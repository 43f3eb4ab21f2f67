/*
 * Downloads ahead of use every remote image the app shows for the selected city, plus comments and
 * tips for each highlight. A client binds through DataDownloadBinder, registers
 * GenericStepListeners and calls runDownload. That starts a background thread which reads the
 * stored entities, keeps only image URLs not already cached by Ion or on disk, and computes a
 * total step count. Every finished comment load, tip load and image request, whether it succeeded
 * or failed, goes through the synchronized checkIfItemDownloadFinished, which advances the shared
 * counter and reports step/total to the listeners. A completed run ends with a total/total report,
 * while errors and cancelAll report -1/-1; both paths reset the counters and the in-progress flag.
 */
package ch.nth.cityhighlights.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import ch.nth.cityhighlights.async.data.HighlightCommentsLoader;
import ch.nth.cityhighlights.async.data.HighlightTipsLoader;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.GenericStepListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.city.CityTutorial;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.models.goodtoknow.TransportMap;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;
import ch.nth.cityhighlights.models.hobbies.Hobby;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.postcard.PostcardPhoto;
import ch.nth.cityhighlights.models.souvenirs.Souvenir;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.koushikdutta.async.util.FileCache;
import com.koushikdutta.ion.Ion;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 *
 * service to download all data (images, highlight comments and tips)
 */
public class AllDataService extends IntentService {

    private static final String TAG = "AllDataService";

    private final IBinder mBinder = new DataDownloadBinder();

    /**
     * Progress counters for one run. mItemsToDownload holds the total step count and is 0 whenever
     * no run is active, and mCurrentItemToDownload counts the steps finished so far.
     */
    protected int mCurrentItemToDownload = 0;
    protected int mItemsToDownload = 0;
    private Set<GenericStepListener> mListeners;
    private ExecutorService mExecutorService;
    private FileCache mIonFileCache;
    /**
     * Guards runDownload against starting a second run; it is cleared only by
     * clearDownloadVariables.
     */
    private boolean mIsDownloadInProgress = false;

    private List<Request> mRequests = new ArrayList<>();
    /**
     * One client is shared by all image requests, so cancelAll can cancel every queued and running
     * call through its dispatcher.
     */
    private OkHttpClient mClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    int tryCount = 0;
                    // An unsuccessful response is retried once: tryCount < 1 allows a single extra
                    // attempt, so each request is sent at most twice. An IOException thrown by
                    // proceed is not retried here and reaches the call's onFailure instead.
                    while (!response.isSuccessful() && tryCount < 1) {
                        Log.d("intercept", "Request failed - " + tryCount);
                        tryCount++;
                        response = chain.proceed(request);
                    }
                    return response;
                }
            })
            .build();


    /**
     * Local binder: clients in the same process get the service instance itself, on which they
     * call runDownload, register listeners and call cancelAll.
     */
    public class DataDownloadBinder extends Binder {
        public AllDataService getService() {
            return AllDataService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A HashSet, so adding the same listener twice registers it only once.
        mListeners = new HashSet<>();
        // downloadImageUrl checks Ion's file cache so that images Ion already holds are not
        // fetched again.
        mIonFileCache = Ion.getDefault(this).getCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListeners.clear();
    }

    public AllDataService() {
        super("AllDataService");
    }

    public void runDownload(){
        // The flag stays true until a run succeeds, fails or is cancelled, so any call made in
        // between only logs.
        if (!mIsDownloadInProgress) {
            mIsDownloadInProgress = true;
            Log.d(TAG, "runDownload: starting download");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runDownloadAsync();
                }
            }).start();
        } else {
            Utils.doLog("already in progress: all data service download");
        }

    }

    /**
     * Runs on the thread started by runDownload. The order of steps matters: mItemsToDownload is
     * set before any loader runs or any request is enqueued, because checkIfItemDownloadFinished
     * ignores callbacks while the total is still zero.
     */
    private void runDownloadAsync() {
        try {
            FileDownloadListener createLis = createLis();
            FileDownloadQueueSet queueSet = new FileDownloadQueueSet(createLis);

            // The selected city id narrows only the highlight queries; the other entity lists
            // below are read without a city filter.
            int cityId = PreferenceHelper.instance(this).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
            // create all request tasks
            Set<String> imageUrlsCacheSet = new HashSet<>();
            // highlights
            List<HItem> items = HItem.getAllWithImages(this, HItem.getContentUriByCityId(this, cityId), HItem.getQualifiedColumnsForList(false));
            // The set removes duplicates, so a URL used by several photos or entities is
            // downloaded and counted once. downloadImageUrl returns null for empty or already
            // cached URLs, and the isEmpty checks drop those.
            for (HItem item : items) {
                List<HPhoto> photos = item.getPhotos();
                for (HPhoto photo : photos) {
                    if(!TextUtils.isEmpty(photo.getPhotoThumbUrl())){
                        String urlToAdd = downloadImageUrl(photo.getPhotoThumbUrl());
                        if(!TextUtils.isEmpty(urlToAdd)){
                            imageUrlsCacheSet.add(urlToAdd);
                        }
                    }
                    if(!TextUtils.isEmpty(photo.getPhotoUrl())){
                        String urlToAdd = downloadImageUrl(photo.getPhotoUrl());
                        if(!TextUtils.isEmpty(urlToAdd)) {
                            imageUrlsCacheSet.add(urlToAdd);
                        }
                    }
                }
            }
            // coupons
            List<Coupon> coupons = Coupon.getAll(getApplicationContext(), Coupon.getContentUri(getApplicationContext()), Coupon.getQualifiedColumnsForCouponList(false));
            for (Coupon coupon : coupons) {
                if(!TextUtils.isEmpty(coupon.getCouponImageUrl())) {
                    String urlToAdd = downloadImageUrl(coupon.getCouponImageUrl());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
                if(!TextUtils.isEmpty(coupon.getCouponThumbImageUrl())) {
                    String urlToAdd = downloadImageUrl(coupon.getCouponThumbImageUrl());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
            }
            // postcards
            List<Postcard> postcards = Postcard.getAll(getApplicationContext(), Postcard.getContentUri(getApplicationContext()), Postcard.PROJECTION_POSTCARD_DETAILS);
            for (Postcard postcard : postcards) {
                if(!TextUtils.isEmpty(postcard.getPostcardThumb())) {
                    String urlToAdd = downloadImageUrl(postcard.getPostcardThumb());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
                List<PostcardPhoto> photos = postcard.getPhotos();
                for (PostcardPhoto photo : photos) {
                    // There is no emptiness check before the call, because downloadImageUrl
                    // already returns null for an empty URL.
                    String urlToAdd = downloadImageUrl(photo.getImage());
                    if (!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
            }
            // diary entries
            List<DiaryEntry> entries = DiaryEntry.getAll(this,true, DiaryEntry.getContentUri(getApplicationContext()),DiaryEntry.getQualifiedColumnsForList(false,false));
            for (DiaryEntry entry : entries) {
                List<DiaryPhoto> photos = entry.getPhotos();
                for (DiaryPhoto photo : photos) {
                    if(!TextUtils.isEmpty(photo.getPhotoThumbUrl())){
                        String urlToAdd = downloadImageUrl(photo.getPhotoThumbUrl());
                        if(!TextUtils.isEmpty(urlToAdd)){
                            imageUrlsCacheSet.add(urlToAdd);
                        }
                    }
                    if(!TextUtils.isEmpty(photo.getPhotoUrl())){
                        String urlToAdd = downloadImageUrl(photo.getPhotoUrl());
                        if(!TextUtils.isEmpty(urlToAdd)){
                            imageUrlsCacheSet.add(urlToAdd);
                        }
                    }
                }
            }
            // city managers
            List<CityManager> citys = CityManager.getAll(this, CityManager.getContentUri(this), CityManager.PROJECTION_ALL_DATA);
            for (CityManager city : citys) {
                if(!TextUtils.isEmpty(city.getThumbBig())) {
                    String urlToAdd = downloadImageUrl(city.getThumbBig());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
                if(!TextUtils.isEmpty(city.getThumbSmall())) {
                    String urlToAdd = downloadImageUrl(city.getThumbSmall());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
            }
            // hobbies
            List<Hobby> hobbies = Hobby.getAll(this, Hobby.getContentUri(this), Hobby.PROJECTION_ALL_DATA);
            for (Hobby hobby : hobbies) {
                if(!TextUtils.isEmpty(hobby.getImage())) {
                    String urlToAdd = downloadImageUrl(hobby.getImage());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
            }
            // souvenirs
            List<Souvenir> souvenirs = Souvenir.getAll(this, Souvenir.getContentUri(this), Souvenir.PROJECTION_ALL_DATA);
            for (Souvenir souvenir : souvenirs) {
                if(!TextUtils.isEmpty(souvenir.getImage())) {
                    String urlToAdd = downloadImageUrl(souvenir.getImage());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
            }
            // transport maps
            List<TransportMap> maps = TransportMap.getAll(this, TransportMap.getContentUri(this), TransportMap.PROJECTION_ALL_DATA);
            for (TransportMap map : maps) {
                if(!TextUtils.isEmpty(map.getImage())) {
                    String urlToAdd = downloadImageUrl(map.getImage());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
                if(!TextUtils.isEmpty(map.getImageThumb())) {
                    String urlToAdd = downloadImageUrl(map.getImageThumb());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
            }

            // cities
            City city = City.getCurrentCity(this,City.PROJECTION_CITY_LIST);
            // City data is optional; when there is no current city, its banner, tutorial and
            // sponsor images are all skipped.
            if(city != null){
                if(!TextUtils.isEmpty(city.getBannerImageUrl())){
                    String urlToAdd = downloadImageUrl(city.getBannerImageUrl());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
                List<CityTutorial> cityTutorials = city.getCityTutorials(this);
                if(cityTutorials != null) {
                    for (CityTutorial cityTutorial : cityTutorials) {
                        String urlToAdd = downloadImageUrl(cityTutorial.getImage());
                        if(!TextUtils.isEmpty(urlToAdd)) {
                            imageUrlsCacheSet.add(urlToAdd);
                        }
                    }
                }
                if(!TextUtils.isEmpty(city.getSponsorImage())){
                    String urlToAdd = downloadImageUrl(city.getSponsorImage());
                    if(!TextUtils.isEmpty(urlToAdd)) {
                        imageUrlsCacheSet.add(urlToAdd);
                    }
                }
            }

            // The highlights of the selected city are read again, and each one gets exactly one
            // comment load and one tip load.
            List<HItem> commentsTipItems = HItem.getAll(this, HItem.getContentUriByCityId(this,cityId), HItem.getQualifiedColumnsForList(false));
            // Example: 5 uncached image URLs and 3 highlights give 5 + 3 * 2 = 11 steps, which is
            // one per image plus one comment load and one tip load per highlight.
            mItemsToDownload = imageUrlsCacheSet.size() + commentsTipItems.size() * 2;
            Utils.doLog("items to download " + mItemsToDownload);
            // load comments and tips for every highlight
            for (HItem commentsTipItem : commentsTipItems) {
                // Both listeners count a step on error as well as on success, so a failed load
                // cannot stop the count from reaching the total.
                Runnable runCommentsRunner = new HighlightCommentsLoader(this,commentsTipItem.getHighlightId(), 10, new GenericResponseCodeListener() {
                    @Override
                    public void onError(int error) {
                        checkIfItemDownloadFinished();
                    }

                    @Override
                    public void onSuccess() {
                        checkIfItemDownloadFinished();
                    }
                });
                Runnable runTipsRunner = new HighlightTipsLoader(this,commentsTipItem.getHighlightId(), 10, new GenericResponseCodeListener() {
                    @Override
                    public void onError(int error) {
                        checkIfItemDownloadFinished();
                    }

                    @Override
                    public void onSuccess() {
                        checkIfItemDownloadFinished();
                    }
                });

                // Calling run() executes the loaders directly on this download thread, one
                // highlight after another, before any image request is enqueued.
                runCommentsRunner.run();
                runTipsRunner.run();
            }
            // With no highlights and every image already cached, the total is 0. Listeners then
            // get the same -1/-1 report that errors use, not a success step.
            if(mItemsToDownload == 0){
                // nothing to download
                notifyAboutProcessFinish();
            } else {
                List<Runnable> runners = new ArrayList<>();
                // Response bodies are written on this two-thread pool rather than on the OkHttp
                // callback threads.
                ExecutorService executor = Executors.newFixedThreadPool(2);
                for (String url : imageUrlsCacheSet) {

                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    mRequests.add(request);
                    Call call = mClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "onFailure: ", e);
                            // A failed request still counts as one step, so the run can still
                            // reach its total.
                            checkIfItemDownloadFinished();
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            Log.d(TAG, "onResponse: " + Thread.currentThread().getName());
                            executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The file goes to FileDownloader's default path for the
                                        // URL, which is the same path downloadImageUrl checks, so
                                        // a later run skips this image.
                                        String filename = FileDownloadUtils.getDefaultSaveFilePath(url);
                                        File file = new File(filename);
                                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                                        ResponseBody body = response.body();
                                        // When the body is null nothing is copied, but the step
                                        // below is still counted.
                                        if(body != null) {
                                            BufferedSource source = body.source();
                                            sink.writeAll(source);
                                            sink.flush();
                                            sink.close();
                                            source.close();
                                            body.close();
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, "run: writing file ", ex);
                                    }
                                    // This call sits after the try/catch, so a write that threw
                                    // still advances the count.
                                    checkIfItemDownloadFinished();
                                }
                            });
                        }
                    });
                }
            }

        } catch (Exception ex){
            // Any exception while collecting URLs or starting work ends the run with the -1/-1
            // report and resets the state, so a later runDownload is accepted again.
            Log.e(TAG, "runDownloadAsync: ", ex);
            notifyAboutProcessFinish();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }


    private void notifyAboutProcessFinishSuccess(){
        Utils.doLog("all data downloaded: success");
        // Reports a current step equal to the total, for example 11/11, before the counters are
        // reset to zero.
        notifyDownloadStep(mCurrentItemToDownload,mItemsToDownload);
        clearDownloadVariables();
    }

    private void notifyAboutProcessFinish(){
        Utils.doLog("all data downloaded: error");
        notifyDownloadStep(-1,-1);
        clearDownloadVariables();
    }

    /**
     * Listeners are called on whichever thread reports the step, which can be an OkHttp callback
     * thread, the write pool or the download thread.
     */
    public void notifyDownloadStep(int currentStep, int totalSteps){
        Log.i("msg","image download " + currentStep + "/" + totalSteps);
        if(mListeners != null) {
            for(Iterator<GenericStepListener> iterator = mListeners.iterator(); iterator.hasNext();) {
                GenericStepListener listener = iterator.next();
                // We should check listeners for null!
                if (listener == null) {
                    // Removing through the iterator drops null entries without the
                    // ConcurrentModificationException that calling remove on the set inside the
                    // loop would throw.
                    iterator.remove();
                    continue;
                }
                listener.onStepReceived(currentStep,totalSteps);
            }
        }
    }

    public void addGenericStepListener(GenericStepListener listener){
        mListeners.add(listener);
    }

    public void removeGenericStepListener(GenericStepListener listener){
        mListeners.remove(listener);
    }

    /**
     * With mItemsToDownload back at zero, any step callback that arrives afterwards is ignored by
     * checkIfItemDownloadFinished.
     */
    public void clearDownloadVariables(){
        mCurrentItemToDownload = 0;
        mItemsToDownload = 0;
        mIsDownloadInProgress = false;
    }

    /**
     * Synchronized because OkHttp callbacks, the write pool and the loader listeners all call it
     * concurrently, and the increment and the completion test must not interleave. With a total of
     * 11, the eleventh call reports 11/11, sends the success report and resets, and any callback
     * after that returns early because the total is zero.
     */
    private synchronized void checkIfItemDownloadFinished(){
        // no download is running
        if(mItemsToDownload == 0) return;
        mCurrentItemToDownload++;
        notifyDownloadStep(mCurrentItemToDownload, mItemsToDownload);
        if(mCurrentItemToDownload == mItemsToDownload) {
            notifyAboutProcessFinishSuccess();
        }
    }

    /**
     * Returns the URL only when the image is not already in Ion's file cache and no file exists at
     * FileDownloader's default save path for it. Otherwise it returns null, and it also returns
     * null for an empty URL.
     */
    private String downloadImageUrl(String url){
        String result = null;
        if(!TextUtils.isEmpty(url)) {
            if (mIonFileCache != null && mIonFileCache.getFile(FileCache.toKeyString(url)).exists()){
                Utils.doLog("skip download, cached by ion: " + url);
            } else if (!new File(FileDownloadUtils.getDefaultSaveFilePath(url)).exists()) {
                result = url;
            } else {
                Utils.doLog("skip download, cached by download manager: " + url);
            }
        } else {
            Utils.doLog("skip download, cached by download manager: " + url);
        }
        return result;
    }

    /**
     * Clears FileDownloader's task data, stops work in progress and cancels every OkHttp call,
     * then reports -1/-1 and resets, so a new runDownload is accepted. Callbacks that arrive after
     * the reset see a zero total and are ignored.
     */
    public void cancelAll(){
        Log.i("msg","cancel all data service");
        // cancel file downloader
        FileDownloader.getImpl().clearAllTaskData();

        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
        // cancel okhttp
        mClient.dispatcher().cancelAll();

        notifyAboutProcessFinish();
    }

    /**
     * The listener's completed, warn and error callbacks each count one step, so a finished,
     * skipped or failed task advances progress alike; the pending, progress, paused, connected and
     * blockComplete callbacks do nothing.
     */
    private FileDownloadListener createLis() {
        return new FileDownloadListener() {

            @Override
            protected void warn(BaseDownloadTask task) {
                // skip
                checkIfItemDownloadFinished();
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {

            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void completed(BaseDownloadTask task) {
                checkIfItemDownloadFinished();
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // for failed, we should run next
                checkIfItemDownloadFinished();
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                super.retry(task, ex, retryingTimes, soFarBytes);
            }
        };
    }
}

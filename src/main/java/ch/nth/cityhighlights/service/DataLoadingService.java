/*
 * Keeps the app's local database in step with the server for one city. It runs as a bound service:
 * clients call its public methods through the binder, and outcomes reach registered listeners. A
 * full update first replays locally queued edits and deletions, counting callbacks until every one
 * has answered, then walks a fixed chain of loaders: countries, highlights, coupons, postcards,
 * tours, favourites groups, diaries and favourite locations. Each loader callback records a step
 * number in a shared set, and success is published for the pending command once that set reaches
 * its full size. The flags mPeriodicDownloadInProgress and mPendingCommand, plus a stored
 * last-download timestamp, decide whether callers get stored data at once or trigger the whole
 * cycle.
 */
package ch.nth.cityhighlights.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.CountriesLoader;
import ch.nth.cityhighlights.async.data.CouponsLoader;
import ch.nth.cityhighlights.async.data.DiariesLoader;
import ch.nth.cityhighlights.async.data.FavoriteLocationsLoader;
import ch.nth.cityhighlights.async.data.FavoritesGroupsLoader;
import ch.nth.cityhighlights.async.data.HighlightCommentsLoader;
import ch.nth.cityhighlights.async.data.HighlightTipsLoader;
import ch.nth.cityhighlights.async.data.HighlightsLoader;
import ch.nth.cityhighlights.async.data.PostcardsLoader;
import ch.nth.cityhighlights.async.data.ToursLoader;
import ch.nth.cityhighlights.listeners.FetchHighlightsListener;
import ch.nth.cityhighlights.listeners.FetchStringContentNStatusListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.highlight.comments.HComment;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.tips.HTip;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.Utils;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Work starts from the public methods clients call on the bound instance; onHandleIntent has an
 * empty body, so no download runs through the intent worker.
 */
public class DataLoadingService extends IntentService {

    private final int MAX_REQUESTS = 4;
    //number of requests to execute
    private int mRequestsToExecute = 0;
    //number of requests executed
    private int mExecutedRequests = 0;
    // command waiting for result
    private int mPendingCommand;

    //download flags
    private boolean mDownloadCityDataInProgress = false;
    /**
     * Set when a full update starts and cleared by clearDownloadFlags or cancelDownload. While it
     * is true, each loader callback records a progress step instead of publishing, and each chain
     * method goes on to the next one.
     */
    private boolean mPeriodicDownloadInProgress = false;
    /**
     * Refresh interval read from resources in onCreate. needStartPeriodicUpdate compares it
     * directly with a difference of System.currentTimeMillis values, so it is taken in
     * milliseconds.
     */
    private int mTimePeriodToUpdate = 0;

    // Binder given to clients
    private final IBinder mBinder = new DataDownloadBinder();

    /**
     * Listeners that get progress steps and command results. Because this is a HashSet, adding the
     * same listener twice keeps one entry.
     */
    private Set<DataDownloadListener> mListeners = new HashSet<DataDownloadListener>();

    /**
     * Class used for the client Binder.
     */
    public class DataDownloadBinder extends Binder {
        /**
         * Hands back the running service instance so a bound client can call its download methods
         * directly on it.
         */
        public DataLoadingService getService() {
            // Return this service instance so clients can call public methods
            return DataLoadingService.this;
        }
    }


    public DataLoadingService() {
        // The name passed to the superclass labels its worker thread.
        super("DataLoadingService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients reach this one instance and share its
        // flags, counters and listener set.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read here rather than in a field initializer because the service's resources are only
        // reachable once onCreate has run.
        mTimePeriodToUpdate = getResources().getInteger(R.integer.data_service_refresh_interval);
    }

    /**
     * No work is queued through intents; all downloads start from the binder methods below.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

    }

    /**
     * The intent is not passed to the superclass, so nothing is queued for onHandleIntent.
     * START_STICKY asks the system to recreate the service if its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /* **********************************************************
    **************************** API ****************************
    ********************************************************** */

    /** called to clear download timer - next start will download all data*/

    public void clearDownloadTimer(){
        // A stored timestamp of 0 makes needStartPeriodicUpdate treat the whole current epoch time
        // as elapsed. That exceeds any positive interval, so the next check returns true and a
        // full update follows.
        DownloadTimerHolder.instance(this).setLastAllDataDownloadedTimestamp(this, 0);
        // Also passes false to the all-pictures flag kept by Utils.
        Utils.toggleDownloadAllPicturesFlag(this, false);
    }

    /**
     * Only resets the flags and the recorded steps; loaders already started keep running. Their
     * callbacks then see mPeriodicDownloadInProgress false and publish their own result instead of
     * recording a step.
     */
    public void cancelDownload(){
        Utils.doLog("service: cancelDownload");
        mPeriodicDownloadInProgress = false;
        mDownloadCityDataInProgress = false;
        synchronized (this){
            // Cleared under the service lock, the same way getAllDataByCity and
            // startPeriodicUpdate reset the set before a new run.
            mDownloadedSteps.clear();
        }
    }

    /**
     * starts downloading all data for the given city,
     * after sending the locally queued changes to the server.
     */

    public void downloadAllByCities(final int cityId, final int returnFlag){
        Utils.doLog("service: start load ALL_BY_CITIES");
        // Cleared again only by publishResults for a return flag of 2, or by cancelDownload.
        mDownloadCityDataInProgress = true;
        // Start time that publishResults uses to log how long the download took.
        mPeriodicDownloadStart = System.currentTimeMillis();
        Utils.doLog("service: mDownloadCityDataInProgress "+mDownloadCityDataInProgress);

        // Queued local changes go first, so the downloads that follow fetch server state that
        // already includes them.
        trySendDataInSendQueue(cityId, returnFlag);
    }

    /**
     * isPeriodicUpdate forces a fetch even when countries are stored. When it is false and
     * countries exist, the stored result is published at once and no loader or chain step runs.
     */
    public void downloadCountries(final int cityId, final int returnFlag, final boolean isPeriodicUpdate) {
        Utils.doLog("service: start load COUNTRIES ");
        if (Country.getAll(this, "_id").size() > 0 && !isPeriodicUpdate) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - countries");
        }else{
            // During a full update, success and error both record step 0 and test for completion,
            // so a failed countries request still lets the run finish. Otherwise the outcome is
            // published under the caller's flag.
            new CountriesLoader(this, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    Utils.doLog("service: COUNTRIES down: success");
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(0);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    Utils.doLog("service: COUNTRIES down: fail");
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(0);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(errorCode, returnFlag);
                    }
                }
            }).run();
            // The next chain step starts as soon as run returns, not from the callback. Later
            // loaders therefore start whether or not this one succeeded.
            if(mPeriodicDownloadInProgress){
                getHighlightsByCityId(cityId, returnFlag);
            }
        }
    }

    /**
     * mechanism to download data periodically or download data on synchronize command
     */
    private long mPeriodicDownloadStart = 0;

    /**
     * Entry into the download chain once the send queue has drained. If highlights for the city
     * are stored and no update is due, it publishes a stored success and stops. Otherwise it marks
     * a full update as running under returnFlag and starts the chain with countries.
     */
    private void getAllDataByCity(final int cityId, final int returnFlag){
        Utils.doLog("service: start getAllDataByCity " + cityId);

        if (HItem.getAll(this, HItem.getContentUriByCityId(this, cityId), "id").size() > 0 && !needStartPeriodicUpdate()) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - getAllDataByCity");
            return;
        }
        Utils.doLog("service: mPeriodicDownloadInProgress: true getAllDataByCity");
        mPeriodicDownloadInProgress = true;
        mPeriodicDownloadStart = System.currentTimeMillis();
        // publishResults ends the run only for this flag. Results published under other flags,
        // such as 15 from the first highlights stage, leave the run going.
        mPendingCommand = returnFlag;
        // Steps left over from an earlier run would let checkPeriodicDownloadFinish reach its
        // count too early.
        synchronized (this){
            mDownloadedSteps.clear();
        }

        // The run flag was just set, so true is passed as isPeriodicUpdate and countries are
        // fetched even when stored.
        downloadCountries(cityId, returnFlag, mPeriodicDownloadInProgress);
    }

    /**
     * Starts a full update. It clears DataHolder, marks the run as in progress under returnFlag,
     * then replays the send queue, which leads into getAllDataByCity once every queued request has
     * answered.
     */
    public void startPeriodicUpdate(final int cityId, final int returnFlag){
        DataHolder.instance().clearVariables();
        Utils.doLog("service: mPeriodicDownloadInProgress: true startPeriodicUpdate, set pending command: "+mPendingCommand);
        mPeriodicDownloadInProgress = true;
        mPeriodicDownloadStart = System.currentTimeMillis();
        mPendingCommand = returnFlag;
        synchronized (this){
            mDownloadedSteps.clear();
        }
        trySendDataInSendQueue(cityId, returnFlag);
    }

    // steps already finished in the current periodic download
    private Set<Integer> mDownloadedSteps = new HashSet<Integer>();

    /**
     * Serves both clients and the chain, where it is the second link. A client call while an
     * update is due and none is running starts a full update instead. Otherwise stored highlights
     * are published, or HighlightsLoader runs, reporting a first stage under flag 15 and a final
     * result under returnFlag.
     */
    public void getHighlightsByCityId(final int cityId, final int returnFlag) {
        Utils.doLog("service: start load HIGHLIGHTS_BY_CITY");
        if(needStartPeriodicUpdate() && !mPeriodicDownloadInProgress){
            // The caller's flag becomes the pending command, so the caller gets its answer when
            // the whole run completes.
            startPeriodicUpdate(cityId, returnFlag);
            return;
        }
        // Only the call made by the running chain, which carries the pending command, takes part in it.
        final boolean isPeriodicStep = mPeriodicDownloadInProgress && returnFlag == mPendingCommand;
        // Example: with stored highlights, no queued edits and a last full download inside the
        // interval, OK is published at once and no loader runs.
        if (HItem.getAll(this, HItem.getContentUriByCityId(this, cityId), "id").size() > 0 && !needStartPeriodicUpdate()) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - highlights");
        }else{
            new HighlightsLoader(this, cityId, new FetchHighlightsListener() {
                @Override
                public void onSuccessStage1() {
                    // The first stage records step 15 only for the chain's own call. The flag-15
                    // result is still published in every case, so listeners can react to partial
                    // data.
                    if(isPeriodicStep && mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(15);
                        checkPeriodicDownloadFinish(returnFlag);
                    }
                    publishResults(HttpURLConnection.HTTP_OK, 15);
                }

                @Override
                public void onSuccess() {
                    // A client call made during someone else's run has isPeriodicStep false and
                    // falls to publishing its own result.
                    if(isPeriodicStep && mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(3);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if(isPeriodicStep && mPeriodicDownloadInProgress){
                        // Both steps are recorded because the first stage may not have reported;
                        // the set ignores a repeated 15. Without 15 the set could never reach its
                        // full count.
                        notifyAboutProgressStep(3);
                        notifyAboutProgressStep(15);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(errorCode, returnFlag);
                    }
                }
            }).run();
            // during a periodic download continue with the coupons
            if(isPeriodicStep && mPeriodicDownloadInProgress){
                getCouponsByCityId(cityId, returnFlag);
            }
        }
    }

    /**
     * Sends any locally changed comments, then fetches this highlight's comment page, publishing
     * the outcome under flag 6. With stored comments for the highlight and showOnly false, the
     * stored result is published at once.
     */
    public void getHighlightsCommentsByHighlightId(final String highlightId, final int pageSize, final boolean showOnly) {
        Utils.doLog("service: start load COMMENTS_BY_HIGHLIGHTS");
        if (HComment.getAll(getApplicationContext(), HComment.getContentUriByHighlightId(getApplicationContext(), highlightId), HComment.PROJECTION_HIGHLIGHT_COMMENT).size() > 0 && !showOnly) {
            publishResults(HttpURLConnection.HTTP_OK, 6);
            Utils.doLog("service: return pre saved data - highlight comments");
            return;
        }
        // Counts every comment marked for update, whatever highlight it belongs to. The count is
        // taken before any request goes out, so each callback can compare against it.
        mCommentsToExecute = HComment.getAllByUpdate(getApplicationContext(), HComment.PROJECTION_HIGHLIGHT_COMMENT).size();
        if (mCommentsToExecute > 0) {
            List<HComment> listToExecuteInRequests = HComment.getAllByUpdate(getApplicationContext(), HComment.PROJECTION_HIGHLIGHT_COMMENT);

            for (HComment hComment : listToExecuteInRequests) {
                FragmentUtils.genericHighlightCommentRequestor(DataLoadingService.this, hComment, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        // Success and error both count as an answer, so a failed send still lets
                        // the page fetch proceed.
                        mExecutedComments++;
                        checkIfHighlightCommentsInQueueIsDownloaded(highlightId, pageSize);
                    }

                    @Override
                    public void onError() {
                        mExecutedComments++;
                        checkIfHighlightCommentsInQueueIsDownloaded(highlightId, pageSize);
                    }
                });
            }
        } else {
            // With nothing to send, both counters are 0 after the last reset, so the check below
            // fetches straight away.
            checkIfHighlightCommentsInQueueIsDownloaded(highlightId, pageSize);
        }
    }

    /**
     * Counters for the comment send queue, shared by all comment calls; mExecutedComments goes
     * back to 0 each time the comment page fetch starts.
     */
    private int mExecutedComments = 0;
    private int mCommentsToExecute = 0;

    /**
     * Fetches the comment page once every queued send has answered. Example: with 2 queued
     * comments, the first callback sees 1 of 2 and waits. The second sees 2 of 2, resets the count
     * and runs HighlightCommentsLoader.
     */
    private void checkIfHighlightCommentsInQueueIsDownloaded(final String highlightId, final int pageSize) {
        Utils.doLog("service: executed comment: " + mExecutedComments + " to execute " + mCommentsToExecute);
        if (mExecutedComments == mCommentsToExecute) {
            // Reset before the loader runs, so the next call counts from zero.
            mExecutedComments = 0;
            new HighlightCommentsLoader(this, highlightId, pageSize, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    publishResults(HttpURLConnection.HTTP_OK, 6);
                }

                @Override
                public void onError(int errorCode) {
                    publishResults(errorCode, 6);
                }
            }).run();
        }
    }


    /**
     * Same scheme as the comments method, applied to tips and published under flag 9. Queued tip
     * changes are sent, each answer is counted, and the tips page loads when the count matches.
     */
    public void getHighlightsTipsByHighlightId(final String highlightId, final int pageSize, final boolean showOnly) {
        Utils.doLog("service: start load TIPS_BY_HIGHLIGHTS");
        if (HTip.getAll(getApplicationContext(), HTip.getContentUriByHighlightId(getApplicationContext(), highlightId), HTip.PROJECTION_HIGHLIGHT_TIP).size() > 0 && !showOnly) {
            publishResults(HttpURLConnection.HTTP_OK, 9);
            Utils.doLog("service: return pre saved data - highglight tips");
            return;
        }
        // Counts every tip marked for update, not only this highlight's.
        mTipsToExecute = HTip.getAllByUpdate(getApplicationContext(), HTip.PROJECTION_HIGHLIGHT_TIP).size();
        if (mTipsToExecute > 0) {
            List<HTip> listToExecuteInRequests = HTip.getAllByUpdate(getApplicationContext(), HTip.PROJECTION_HIGHLIGHT_TIP);

            for (HTip hTip : listToExecuteInRequests) {
                FragmentUtils.genericHighlightTipRequestor(DataLoadingService.this, hTip, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        // Errors count too, so one failed tip send does not hold back the page
                        // fetch.
                        mExecutedTips++;
                        checkIfHighlightTipsInQueueIsDownloaded(highlightId, pageSize);
                    }

                    @Override
                    public void onError() {
                        mExecutedTips++;
                        checkIfHighlightTipsInQueueIsDownloaded(highlightId, pageSize);
                    }
                });
            }
        } else {
            checkIfHighlightTipsInQueueIsDownloaded(highlightId, pageSize);
        }
    }

    /**
     * Tip queue counters, shared across calls; mExecutedTips is reset in the check below when the
     * page fetch starts.
     */
    private int mExecutedTips = 0;
    private int mTipsToExecute = 0;

    /**
     * Example: with no queued tips, mTipsToExecute is 0 and mExecutedTips is 0 after the last
     * reset, so HighlightTipsLoader runs at once.
     */
    private void checkIfHighlightTipsInQueueIsDownloaded(final String highlightId, final int pageSize) {
        Utils.doLog("service: executed tips: " + mExecutedTips + " to execute " + mTipsToExecute);
        if (mExecutedTips == mTipsToExecute) {
            mExecutedTips = 0;
            new HighlightTipsLoader(this, highlightId, pageSize, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    publishResults(HttpURLConnection.HTTP_OK, 9);
                }

                @Override
                public void onError(int errorCode) {
                    publishResults(errorCode, 9);
                }
            }).run();
        }
    }

    /**
     * Third link of the chain. Like the other city getters, a client call while an update is due
     * and none runs starts a full update instead.
     */
    public void getCouponsByCityId(final int cityId, final int returnFlag){
        Utils.doLog("service: start load COUPONS_BY_CITY");
        if(needStartPeriodicUpdate() && !mPeriodicDownloadInProgress){
            startPeriodicUpdate(cityId, returnFlag);
            return;
        }
        // Unlike the later chain links, this method takes no isPeriodicUpdate flag, so only
        // needStartPeriodicUpdate decides whether stored coupons are returned.
        if (Coupon.getAll(this, Coupon.getContentUriByCityId(this, cityId), "coupon_id").size() > 0 && !needStartPeriodicUpdate()) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - coupons");
        }else{
            new CouponsLoader(this, cityId, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    // Step 4 is recorded on success and on error alike, so the step count stays
                    // reachable when the coupons request fails.
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(4);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if (mPeriodicDownloadInProgress) {
                        notifyAboutProgressStep(4);
                        checkPeriodicDownloadFinish(returnFlag);
                    } else {
                        publishResults(errorCode, returnFlag);
                    }
                }
            }).run();
            // Continues the chain with postcards, passing the run flag (true here) as
            // isPeriodicUpdate so the next stored-data check is bypassed.
            if(mPeriodicDownloadInProgress){
                getPostcardsByCityId(cityId, returnFlag, mPeriodicDownloadInProgress);
            }
        }
    }

    /**
     * Postcards link of the chain, recording step 7. Stored postcards are returned only when no
     * update is due and the caller did not mark this as a periodic update.
     */
    public void getPostcardsByCityId(final int cityId, final int returnFlag, final boolean isPeriodicUpdate){
        Utils.doLog("service: start load POSTCARDS_BY_CITY, "+isPeriodicUpdate);
        Utils.doLog(" check postcard "+(!needStartPeriodicUpdate())+" "+isPeriodicUpdate);
        if(needStartPeriodicUpdate() && !mPeriodicDownloadInProgress){
            startPeriodicUpdate(cityId, returnFlag);
            return;
        }
        if (Postcard.getAll(getApplicationContext(), Postcard.getContentUriByCityId(getApplicationContext(), cityId), Postcard.getQualifiedColumnsForList()).size() > 0 && !needStartPeriodicUpdate() && !isPeriodicUpdate) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - postcards ");
        }else{
            // The loader gets the service itself as its context, while the stored-data check above
            // uses the application context.
            new PostcardsLoader(DataLoadingService.this, cityId, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(7);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(7);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(errorCode, returnFlag);
                    }
                }
            }).run();
            // Continues with tours while the run is still marked as in progress.
            if(mPeriodicDownloadInProgress){
                getToursByCity(cityId, returnFlag, mPeriodicDownloadInProgress);
            }
        }
    }

    /**
     * Tours link, recording step 5 and then moving on to favourites groups. The early return hands
     * a due update to startPeriodicUpdate, which starts again from the send queue rather than
     * loading tours alone.
     */
    public void getToursByCity(final int cityId, final int returnFlag, final boolean isPeriodicUpdate){
        Utils.doLog("service: start load TOURS_BY_CITY, "+isPeriodicUpdate);
        if(needStartPeriodicUpdate() && !mPeriodicDownloadInProgress){
            startPeriodicUpdate(cityId, returnFlag);
            return;
        }
        Utils.doLog("service: check tours "+(!needStartPeriodicUpdate()));
        if (Tour.getAll(getApplicationContext(), Tour.getContentUriByCityId(getApplicationContext(), cityId), Tour.getQualifiedColumnsForList()).size() > 0 && !needStartPeriodicUpdate() && !isPeriodicUpdate) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - tours ");
        }else{
            new ToursLoader(DataLoadingService.this, cityId, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(5);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(5);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(errorCode, returnFlag);
                    }
                }
            }).run();
            if(mPeriodicDownloadInProgress){
                getFavoritesGroupsByCity(cityId, returnFlag, mPeriodicDownloadInProgress);
            }
        }
    }

    /**
     * Favourites groups link, recording step 14 and then moving on to diaries. It follows the same
     * stored-data and outcome rules as the tours link.
     */
    public void getFavoritesGroupsByCity(final int cityId, final int returnFlag, final boolean isPeriodicUpdate){
        Utils.doLog("service: start load FAVORITES_GROUPS_BY_CITY, "+isPeriodicUpdate);
        if(needStartPeriodicUpdate() && !mPeriodicDownloadInProgress){
            startPeriodicUpdate(cityId, returnFlag);
            return;
        }
        Utils.doLog("service: check tours "+(!needStartPeriodicUpdate()));
        if (HFavoritesGroup.getAll(getApplicationContext(), HFavoritesGroup.getContentUriByCityId(getApplicationContext(), cityId), HFavoritesGroup.getQualifiedColumnsForList()).size() > 0 && !needStartPeriodicUpdate() && !isPeriodicUpdate) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - tours ");
        }else{
            new FavoritesGroupsLoader(DataLoadingService.this, cityId, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(14);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(14);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(errorCode, returnFlag);
                    }
                }
            }).run();
            if(mPeriodicDownloadInProgress){
                getDiariesByCity(cityId, returnFlag, mPeriodicDownloadInProgress);
            }
        }
    }

    /**
     * Diaries link, recording step 10 and then moving on to favourite locations.
     */
    public void getDiariesByCity(final int cityId, final int returnFlag, final boolean isPeriodicUpdate ){
        Utils.doLog("service: start load DIARIES_BY_CITY, "+isPeriodicUpdate);
        if(needStartPeriodicUpdate() && !mPeriodicDownloadInProgress){
            startPeriodicUpdate(cityId, returnFlag);
            return;
        }
        Utils.doLog(" check diaries "+(!needStartPeriodicUpdate())+" "+mPeriodicDownloadInProgress+" "+isPeriodicUpdate);
        // Diaries are read through Diary.getContentUri without a city id, and the loader below
        // gets no city id either.
        if (Diary.getAll(getApplicationContext(), Diary.getContentUri(getApplicationContext()), Diary.getQualifiedColumnsForList()).size() > 0 && !needStartPeriodicUpdate() && !isPeriodicUpdate) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - diaries ");
        }else{
            new DiariesLoader(this, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(10);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if(mPeriodicDownloadInProgress){
                        notifyAboutProgressStep(10);
                        checkPeriodicDownloadFinish(returnFlag);
                    }else{
                        publishResults(errorCode, returnFlag);
                    }
                }
            }).run();
            if(mPeriodicDownloadInProgress){
                getFavoriteLocations(cityId, returnFlag, mPeriodicDownloadInProgress);
            }
        }
    }

    /**
     * Last link of the chain, recording step 13. It starts no further loader, so a run completes
     * only through the step count in checkPeriodicDownloadFinish.
     */
    public void getFavoriteLocations(final int cityId, final int returnFlag, final boolean isPeriodicUpdate ){
        Utils.doLog("service: start load FAVORITE LOCATIONS");
        if(needStartPeriodicUpdate() && !mPeriodicDownloadInProgress){
            startPeriodicUpdate(cityId, returnFlag);
            return;
        }
        Utils.doLog(" check favorite location "+(!needStartPeriodicUpdate())+" "+mPeriodicDownloadInProgress+" "+isPeriodicUpdate);
        // The stored-data check goes by the current city as FavoriteLocation resolves it; the
        // cityId argument only reaches the loader.
        if (FavoriteLocation.getAllByCurrentCity(getApplicationContext(), FavoriteLocation.PROJECTION_LIST).size() > 0 && !needStartPeriodicUpdate() && !isPeriodicUpdate) {
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
            Utils.doLog("service: return pre saved data - favorite locations ");
        }else{
            new FavoriteLocationsLoader(this, cityId, new GenericResponseCodeListener() {
                @Override
                public void onSuccess() {
                    if(mPeriodicDownloadInProgress){
                      notifyAboutProgressStep(13);
                      checkPeriodicDownloadFinish(returnFlag);
                    }else{
                      publishResults(HttpURLConnection.HTTP_OK, returnFlag);
                    }
                }
                @Override
                public void onError(int errorCode) {
                  if(mPeriodicDownloadInProgress){
                    notifyAboutProgressStep(13);
                    checkPeriodicDownloadFinish(returnFlag);
                  }else{
                    publishResults(errorCode, returnFlag);
                  }
                }
            }).run();
        }
    }

    /**
     * Zeroes the send-queue counters before a new queue is counted, so counting starts from zero
     * for this run.
     */
    private void clearExecutingNumFlag(){
        mExecutedRequests = 0;
        mRequestsToExecute = 0;
    }

    /**
     * Records the step even when no full update runs, but tells listeners only while one does.
     * Null listeners are removed through the iterator, because removing from the set directly
     * inside the loop would throw ConcurrentModificationException.
     */
    private void notifyAboutProgressStep(int step){
        mDownloadedSteps.add(step);
        if(mPeriodicDownloadInProgress){
          if (mListeners != null) {
              Iterator<DataDownloadListener> iter = mListeners.iterator();
              while (iter.hasNext()) {
                  DataDownloadListener listener = iter.next();
                  if (listener == null) {
                      iter.remove();
                      continue;
                  }
                  listener.onProgressStepChanged(step);
              }
          }
          Utils.doLog("service:notify step "+step);
        }
    }

    /**
     * publishes a successful result once enough periodic download steps are finished
     * @param returnFlag
     */
    private void checkPeriodicDownloadFinish(int returnFlag){
        // Success is published once all nine steps of the chain (0, 15, 3, 4, 7, 5, 14, 10, 13)
        // have finished. Each step adds its number to mDownloadedSteps on success and on error
        // alike; a duplicate number adds nothing.
        if(mDownloadedSteps.size() == 9){
            // Published under the flag of the step that happened to finish last. During a run that
            // flag is the pending command, so this also ends the run.
            publishResults(HttpURLConnection.HTTP_OK, returnFlag);
        }
    }

    /**
     * method called when the server download data
     * @param resultCode - http error code
     */
    private void publishResults(int resultCode, int returnFlag) {
        // A return flag of 2 clears mDownloadCityDataInProgress and stores the current time as the
        // last full download. The time condition in needStartPeriodicUpdate then stays false until
        // the interval has passed.
        if(returnFlag == 2){
            mDownloadCityDataInProgress = false;
            Utils.doLog("service:mDownloadCityDataInProgress " + mDownloadCityDataInProgress);
            DownloadTimerHolder.instance(this).setLastAllDataDownloadedTimestamp(this, System.currentTimeMillis());
            Utils.doLog("service:set last timestamp "+DownloadTimerHolder.instance(this).getLastAllDataDownloadedTimestamp());
        }
        // The duration is only logged; it affects nothing else.
        long end = System.currentTimeMillis();
        Utils.doLog("service: download time, start: "+mPeriodicDownloadStart+" end: "+end);
        Utils.doLog("service:download time: " + (end - mPeriodicDownloadStart) / 1000 + " s");

        // Only a result for the command that started the current run ends it. Results under other
        // flags, such as 15 from highlights or 6 from comments, leave the run going.
        if(returnFlag == mPendingCommand){
            Utils.doLog("service: clear flag : " + returnFlag + " - " + mPendingCommand);
            clearDownloadFlags();
        }
        Utils.doLog("service: notify end "+returnFlag+" pending command ? "+mPendingCommand+",peridic ? "+ mPeriodicDownloadInProgress);
        if (mListeners != null) {
            Iterator<DataDownloadListener> iter = mListeners.iterator();
            while (iter.hasNext()) {
                DataDownloadListener listener = iter.next();
                if (listener == null) {
                    iter.remove();
                    continue;
                }
                // Every listener receives every result, with its flag and code, whatever command
                // it belongs to.
                listener.onServiceCommandReceived(returnFlag, resultCode);
            }
        }
    }

    /**
     * Stamps the last full download time only if a full update was running, then ends the run.
     * With mPendingCommand at -1, no later result matches unless a caller uses -1 as its flag.
     */
    private void clearDownloadFlags() {
        if(mPeriodicDownloadInProgress){
            DownloadTimerHolder.instance(this).setLastAllDataDownloadedTimestamp(this, System.currentTimeMillis());
            Utils.doLog("service:set last timestamp " + DownloadTimerHolder.instance(this).getLastAllDataDownloadedTimestamp());
        }
        Utils.doLog("service:mPeriodicDownloadInProgress: false");
        mPeriodicDownloadInProgress = false;
        mPeriodicDownloadStart = 0;
        mPendingCommand = -1;
    }

    /**
     * Guarded entry to startPeriodicUpdate: a call made while a full update is in progress returns
     * without doing anything.
     */
    public void tryDownloadAll(int cityId, int returnFlag) {
        if(mPeriodicDownloadInProgress) {
            Utils.doLog("service: skipping download all");
            return;
        }
        mPeriodicDownloadInProgress = true;
        startPeriodicUpdate(cityId, returnFlag);
    }

    /**
     * method executed, when the service should execute user actions done when there were no internet connection.
     * it synchronizes local database with server
     * it should be started before executing normal requests queue, to allow get correct parameters from server before showing it to user
     */

    private void trySendDataInSendQueue(final int cityId, final int returnFlag){
        // Each queued request's callback increments mExecutedRequests and calls
        // checkIfAllDataInQueueIsDownloaded, so the download chain starts after the last answer.
        Utils.doLog("service: start load TRY_SYNCHRONIZE_WITH_SERVER");
        // Counters restart at zero before this queue's total is stored.
        clearExecutingNumFlag();
        try {
            int toExecute = 0;
            final List<Tour> toursToExecuteInRequests
                    = Tour.getAllByUpdateDelete(DataLoadingService.this, Tour.getContentUri(DataLoadingService.this), Tour.getQualifiedColumnsForDetails());
            final List<Coupon> couponsToExecuteInRequests
                    = Coupon.getAllByUpdate(getApplicationContext(), Coupon.getQualifiedColumnsForCouponList(false));
            final List<HItem> highlightsToExecuteInRequests
                    = HItem.getAllByUpdate(getApplicationContext(), HItem.getQualifiedColumnsForList(false));
            final List<Postcard> postcardsToExecuteInRequests
                    = Postcard.getAllByUpdateDelete(getApplicationContext(), Postcard.PROJECTION_POSTCARD_DETAILS);
            final List<Diary> diariesToExecuteInRequests
                    = Diary.getAllByUpdateDelete(getApplicationContext(), Diary.getQualifiedColumnsForList());
            final List<DiaryEntry> diaryEntriesToExecuteInRequests
                    = DiaryEntry.getAllByUpdateDelete(getApplicationContext(), DiaryEntry.getQualifiedColumnsForList(false, true));
            final List<HTip> highlightTipsToExecuteInRequests
                    = HTip.getAllByUpdate(getApplicationContext(), HTip.PROJECTION_HIGHLIGHT_TIP);
            final List<HComment> highlightCommentsToExecuteInRequests
                    = HComment.getAllByUpdate(getApplicationContext(), HComment.PROJECTION_HIGHLIGHT_COMMENT);

            final List<FavoriteLocation> favoriteLocations
                    = FavoriteLocation.getAllByUpdateDelete(getApplicationContext(), FavoriteLocation.PROJECTION_LIST);

            final List<HFavoritesGroup> favoritesGroups
                    = HFavoritesGroup.
                    getAllByUpdateDelete(getApplicationContext(), HFavoritesGroup.getContentUri(DataLoadingService.this), HFavoritesGroup.PROJECTION_FAVORITES_GROUP_DETAILS);

            // The profile adds at most one request.
            int profileInfoToUpdate = User.isMustUpdate(getApplicationContext()) ? 1 : 0;

            // Example: 2 tours, 1 coupon and a pending profile update give 4. The run goes on to
            // getAllDataByCity only when the fourth answer arrives.
            toExecute = toursToExecuteInRequests.size()
                    + couponsToExecuteInRequests.size()
                    + highlightsToExecuteInRequests.size()
                    + postcardsToExecuteInRequests.size()
                    + diariesToExecuteInRequests.size()
                    + diaryEntriesToExecuteInRequests.size()
                    + highlightTipsToExecuteInRequests.size()
                    + highlightCommentsToExecuteInRequests.size()
                    + profileInfoToUpdate
                    + favoriteLocations.size()
                    + favoritesGroups.size();

            mRequestsToExecute = toExecute;
            Utils.doLog("service: requests to execute " + mRequestsToExecute + " for city with id " + cityId);
            // With nothing queued, no callback would ever fire, so the download chain starts
            // directly.
            if (mRequestsToExecute == 0) {
                getAllDataByCity(cityId, returnFlag);
                return;
            }

            // Offline, nothing is sent and -1 is published as the result code. If returnFlag is
            // the pending command, this also ends the run.
            if (!Utils.hasActiveNetworkConnection(DataLoadingService.this)) {
                publishResults(-1, returnFlag);
            } else {

                // Postcards go first. Each branch counts one answer on success and on error, so a
                // failed send cannot stall the queue.
                for (Postcard pc : postcardsToExecuteInRequests) {
                    if (pc.isMustDelete()) {
                        Utils.doLogTours("postcard to delete >>>>> " + pc.toString());
                        FragmentUtils.removePostcard(DataLoadingService.this, pc, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else if (pc.isMustUpdate()) {
                        Utils.doLogTours("postcard to update >>>>> " + pc.toString());
                        FragmentUtils.updatePostcard(DataLoadingService.this, pc, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        // A record that is marked neither for delete nor for update still counts
                        // as answered, so the total reached matches the size counted above.
                        Utils.doLog("service:problem big - not postcard in delete or update");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }

                // Tours follow the same delete, update or count-only pattern as postcards.
                for (Tour t : toursToExecuteInRequests) {
                    if (t.isMustDelete()) {
                        Utils.doLogTours("tour to delete >>>>> " + t.toString());
                        FragmentUtils.removeTour(DataLoadingService.this, t, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else if (t.isMustUpdate()) {
                        Utils.doLogTours("tour to update >>>>> " + t.toString());
                        FragmentUtils.updateTour(DataLoadingService.this, t, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        Utils.doLog("service:problem big - no tours in delete or update");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }

                // Diaries and then diary entries are sent the same way, each record counted once
                // whichever branch it takes.
                for (Diary d : diariesToExecuteInRequests) {
                    if (d.isMustDelete()) {
                        Utils.doLogTours("diary to delete >>>>> " + d.toString());
                        FragmentUtils.removeDiary(DataLoadingService.this, d, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else if (d.isMustUpdate()) {
                        Utils.doLogTours("diary to update >>>>> " + d.toString());
                        FragmentUtils.updateDiary(DataLoadingService.this, d, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        Utils.doLog("service: big problem - diary is not found");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }

                for (DiaryEntry de : diaryEntriesToExecuteInRequests) {
                    if (de.isMustDelete()) {
                        Utils.doLogTours("diary entry to delete >>>>> " + de.toString());
                        FragmentUtils.removeDiaryEntry(DataLoadingService.this, de, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else if (de.isMustUpdate()) {
                        Utils.doLogTours("diary entry to update >>>>> " + de.toString());
                        FragmentUtils.updateDiaryEntry(DataLoadingService.this, de, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        Utils.doLog("service: big problem - diary entry not found ");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }

                for (HItem hItem : highlightsToExecuteInRequests) {
                    // A highlight's pending favourite flag and rating come from its info object;
                    // the rating is sent cast to int.
                    if (hItem.getHighlightInfo().isMustUpdate()) {
                        Utils.doLogTours("highlight favorite to update >>>>> " + hItem.getHighlightId());
                        FragmentUtils.genericHighlightInfoValuesRequestor(DataLoadingService.this, hItem.getHighlightId(), hItem.getHighlightInfo().isFav(), (int) hItem.getHighlightInfo().getRate(), new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        Utils.doLog("service:big problem - not highlights to update ");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }

                for (Coupon c : couponsToExecuteInRequests) {
                    if (c.getCouponInfo().isMustUpdate()) {
                        Utils.doLogTours("coupon favorite to update >>>>> " + c.getCouponId());
                        // The coupon's favourite state is sent with the application context.
                        FragmentUtils.genericCouponFavoriteRequestor(getApplicationContext(), c.getCouponId(), c.getCouponInfo().isFav(), new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        Utils.doLog("service:big problem - no coupons to update");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }

                // Tips and comments have no delete or update choice; each one is sent as it is.
                for (final HTip hTip : highlightTipsToExecuteInRequests) {
                    FragmentUtils.genericHighlightTipRequestor(DataLoadingService.this, hTip, new GenericResponseListener() {
                        @Override
                        public void onSuccess() {
                            mExecutedRequests++;
                            checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                        }

                        @Override
                        public void onError() {
                            mExecutedRequests++;
                            checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                        }
                    });
                }

                for (final HComment hComment : highlightCommentsToExecuteInRequests) {
                    FragmentUtils.genericHighlightCommentRequestor(DataLoadingService.this, hComment, new GenericResponseListener() {
                        @Override
                        public void onSuccess() {
                            mExecutedRequests++;
                            checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                        }

                        @Override
                        public void onError() {
                            mExecutedRequests++;
                            checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                        }
                    });
                }

                // Sends the profile only when it was counted above, keeping the total and the
                // answers equal.
                if (profileInfoToUpdate > 0) {
                    FragmentUtils.updateProfile(DataLoadingService.this, new FetchStringContentNStatusListener() {
                        @Override
                        public void onStringContentAvailable(String jsonString, int statusCode) {
                            mExecutedRequests++;
                            checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                        }

                        @Override
                        public void onStringContentNotAvailable(int errorCode) {
                            mExecutedRequests++;
                            checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                        }
                    });
                }

                // Favourite locations and favourites groups close the queue with the same delete,
                // update or count-only pattern.
                for (FavoriteLocation fl : favoriteLocations) {
                    if (fl.isMustDelete()) {
                        Utils.doLogTours("favorite location to delete >>>>> " + fl.toString());
                        FragmentUtils.removeFavoriteLocation(DataLoadingService.this, fl, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else if (fl.isMustUpdate()) {
                        Utils.doLogTours("favorite location to update >>>>> " + fl.toString());
                        FragmentUtils.updateFavoriteLocation(DataLoadingService.this, fl, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        Utils.doLog("service:problem big - favorite location NOT in delete or update");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }

                for (HFavoritesGroup fg : favoritesGroups) {
                    if (fg.isMustDelete()) {
                        Utils.doLogTours("tour to delete >>>>> " + fg.toString());
                        FragmentUtils.removeFavoritesGroup(DataLoadingService.this, fg, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else if (fg.isMustUpdate()) {
                        Utils.doLogTours("tour to update >>>>> " + fg.toString());
                        FragmentUtils.updateFavoritesGroup(DataLoadingService.this, fg, new GenericResponseListener() {
                            @Override
                            public void onSuccess() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }

                            @Override
                            public void onError() {
                                mExecutedRequests++;
                                checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                            }
                        });
                    } else {
                        Utils.doLog("service:problem big - no tours in delete or update");
                        mExecutedRequests++;
                        checkIfAllDataInQueueIsDownloaded(cityId, returnFlag);
                    }
                }


            }
        }catch (Exception exc){
            // Any exception while reading or sending the queue is logged, and the download chain
            // starts anyway.
            Utils.doLogException(exc);
            getAllDataByCity(cityId, returnFlag);
        }
    }

    /**
     * Called from every queued request's callback. Only the answer that brings the count up to the
     * total starts getAllDataByCity.
     */
    private void checkIfAllDataInQueueIsDownloaded(int cityId, int returnFlag) {
        Utils.doLog("service: executed " + mExecutedRequests + " to execute " + mRequestsToExecute);
        if(mExecutedRequests == mRequestsToExecute){
            getAllDataByCity(cityId, returnFlag);
        }
    }


    /**
     * True when any local change waits to be sent, or when more than mTimePeriodToUpdate
     * milliseconds have passed since the last full download. It counts the same eleven sources as
     * the send queue. Any exception is logged and read as false.
     */
    public boolean needStartPeriodicUpdate() {
        try{
            boolean download =  false;

            List<Tour> toursToExecuteInRequests
                    = Tour.getAllByUpdateDelete(DataLoadingService.this, Tour.getContentUri(DataLoadingService.this), Tour.getQualifiedColumnsForDetails());
            List<Coupon> couponsToExecuteInRequests
                    = Coupon.getAllByUpdate(getApplicationContext(), Coupon.getQualifiedColumnsForCouponList(false));
            List<HItem> highlightsToExecuteInRequests
                    = HItem.getAllByUpdate(getApplicationContext(), HItem.getQualifiedColumnsForList(false));
            List<Postcard> postcardsToExecuteInRequests
                    = Postcard.getAllByUpdateDelete(getApplicationContext(), Postcard.PROJECTION_POSTCARD_DETAILS);
            List<Diary> diariesToExecuteInRequests
                    = Diary.getAllByUpdateDelete(getApplicationContext(), Diary.getQualifiedColumnsForList());
            List<DiaryEntry> diaryEntriesToExecuteInRequests
                    = DiaryEntry.getAllByUpdateDelete(getApplicationContext(), DiaryEntry.getQualifiedColumnsForList(false, true));
            final List<HTip> highlightTipsToExecuteInRequests
                    = HTip.getAllByUpdate(getApplicationContext(), HTip.PROJECTION_HIGHLIGHT_TIP);
            final List<HComment> highlightCommentsToExecuteInRequests
                    = HComment.getAllByUpdate(getApplicationContext(), HComment.PROJECTION_HIGHLIGHT_COMMENT);
            final List<FavoriteLocation> favoriteLocations
                    = FavoriteLocation.getAllByUpdateDelete(getApplicationContext(), FavoriteLocation.PROJECTION_LIST);
            final List<HFavoritesGroup>favoritesGroups
                    = HFavoritesGroup.
                    getAllByUpdateDelete(getApplicationContext(), HFavoritesGroup.getContentUri(DataLoadingService.this), HFavoritesGroup.PROJECTION_FAVORITES_GROUP_DETAILS);

            int profileInfoToUpdate = User.isMustUpdate(getApplicationContext()) ? 1 : 0;


            int toExecute = toursToExecuteInRequests.size()
                    + couponsToExecuteInRequests.size()
                    + highlightsToExecuteInRequests.size()
                    + postcardsToExecuteInRequests.size()
                    + diariesToExecuteInRequests.size()
                    + diaryEntriesToExecuteInRequests.size()
                    + highlightTipsToExecuteInRequests.size()
                    + highlightCommentsToExecuteInRequests.size()
                    + profileInfoToUpdate
                    + favoriteLocations.size()
                    + favoritesGroups.size();

        // One queued change is enough to make an update due, whatever the time since the last
        // download.
        if(toExecute > 0){
            Utils.doLog("service: requests to execute (from service) " + toExecute);
            return true;
        }

        Utils.doLog("service: current time  result " + (System.currentTimeMillis() - DownloadTimerHolder.instance(this).getLastAllDataDownloadedTimestamp())
                + ", update time:" + mTimePeriodToUpdate + ", should update ? " + (System.currentTimeMillis() - DownloadTimerHolder.instance(this).getLastAllDataDownloadedTimestamp() > mTimePeriodToUpdate));
        // Example: with the last download at 1000000 ms, the time now at 1400000 ms and an
        // interval of 300000, the difference of 400000 exceeds 300000, so an update is due.
        if (System.currentTimeMillis() - DownloadTimerHolder.instance(this).getLastAllDataDownloadedTimestamp() > mTimePeriodToUpdate) {
            download = true;
        }

        return download;
        } catch (Exception exc) {
            Utils.doLogException(exc);
        }
        return false;
    }


    /**
     * Clients can read this before starting a full update; it turns false in clearDownloadFlags
     * and cancelDownload.
     */
    public boolean isPeriodicDownloadInProgress() {
        return mPeriodicDownloadInProgress;
    }

    /**
     * True from downloadAllByCities until a result with flag 2 is published or cancelDownload
     * runs.
     */
    public boolean isDownloadCityDataInProgress() {
        return mDownloadCityDataInProgress;
    }

    /**
     * register an interface to be notified of the data download progress.
     */
    public void addDataDownloadListener(DataDownloadListener listener) {
        // The listener gets every later step and result notification, and the set keeps a
        // reference to it until it is removed.
        mListeners.add(listener);
    }

    /**
     * removes registered interface.
     */
    public void removeDataDownloadListener(DataDownloadListener listener) {
        // Removal matches by the listener's equals and hashCode, as with any HashSet.
        mListeners.remove(listener);
    }

}

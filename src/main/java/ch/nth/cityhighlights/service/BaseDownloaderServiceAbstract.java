/*
 * Base for bound downloader services. A local binder hands clients the instance, listeners
 * registered through it receive step updates from notifyDownloadStep, and subclasses implement
 * startDownload, advance the protected progress counters and reset them with
 * clearDownloadVariables. shouldCancelDownload lets a subclass check during a download whether the
 * download-all-pictures setting is still enabled.
 */
package ch.nth.cityhighlights.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ch.nth.cityhighlights.listeners.GenericStepListener;
import ch.nth.cityhighlights.util.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseDownloaderServiceAbstract extends IntentService {

    private Set<GenericStepListener> mListeners;
    private final IBinder mBinder = new DownloadBinder();
    /**
     * Subclasses advance these counters during startDownload; clearDownloadVariables sets both
     * back to zero.
     */
    protected int mCurrentItemToDownload = 0;
    protected int mItemsToDownload = 0;

    public class DownloadBinder extends Binder {
        public BaseDownloaderServiceAbstract getService() {
            return BaseDownloaderServiceAbstract.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mListeners = new HashSet<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListeners.clear();
    }

    public BaseDownloaderServiceAbstract(String name) {
        super(name);
    }

    public abstract void startDownload();

    public void notifyDownloadStep(int currentStep, int totalSteps){
        if(mListeners != null) {
            for(Iterator<GenericStepListener> iterator = mListeners.iterator(); iterator.hasNext();) {
                GenericStepListener listener = iterator.next();
                // We should check listeners for null!
                if (listener == null) {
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

    public boolean shouldCancelDownload(){
        try {
            // Returns true, meaning stop, once the download-all-pictures flag is off.
            return !Utils.isDownloadAllPicturesFlagEnabled(this);
        } catch (Exception ex){
            Utils.doLogException(ex);
            // If reading the setting fails, the method returns false, so an error lets the
            // download continue rather than stopping it.
            return false;
        }
    }

    public void clearDownloadVariables(){
        mCurrentItemToDownload = 0;
        mItemsToDownload = 0;
    }
}

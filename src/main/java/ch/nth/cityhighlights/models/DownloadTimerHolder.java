/*
 * Keeps the time of the last full data download in memory and mirrors it to a shared preference so
 * it survives restarts. The first call to instance loads the stored value once, and
 * setLastAllDataDownloadedTimestamp updates memory and then the preference.
 */
package ch.nth.cityhighlights.models;

import android.content.Context;

import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class DownloadTimerHolder {

    private static DownloadTimerHolder mInstance;

    private long mLastAllDataDownloadedTimestamp = 0l;

    protected DownloadTimerHolder() {
    }

    public static DownloadTimerHolder instance(Context context) {
        if (null == mInstance) {
            mInstance = new DownloadTimerHolder();
            // The stored value is read only on this first creation, so if the first caller passes
            // a null context the timestamp stays 0 for the life of the instance.
            if(null != context) mInstance.readLastSyncTime(context);
        }

        return mInstance;
    }

    public long getLastAllDataDownloadedTimestamp() {
        return mLastAllDataDownloadedTimestamp;
    }

    /**
     * The in-memory value is set before the write, so it stays updated even if the preference
     * write throws; that exception is only logged.
     */
    public void setLastAllDataDownloadedTimestamp(Context context, long lastAllDataDownloadedTimestamp) {
        mLastAllDataDownloadedTimestamp = lastAllDataDownloadedTimestamp;

        try {
            PreferenceHelper.instance(context).writeLongPreference(
                        "city_higlihts_shared_preference",
                        "last_data_sync_timestamp_pref",
                        lastAllDataDownloadedTimestamp);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }


    private void readLastSyncTime(Context context) {
        try {
            mLastAllDataDownloadedTimestamp = PreferenceHelper.instance(context).
                    getLongPreference(
                            "city_higlihts_shared_preference", "last_data_sync_timestamp_pref", 0l);
        } catch (Exception e){
            // On a read failure the field keeps its default of 0.
            Utils.doLogException(e);
        }
    }

}

/*
 * A FrameLayout that shows rotating ads. Settings come from layout attributes or setters, and
 * unset ones are filled from activity or application manifest meta-data. Each cycle runs on a
 * Handler: showNextAd fetches the configuration through the AdManager for the app id, and loadAd
 * turns the chosen ad into a MasAdapter by type, passes it merged extras with this view as
 * listener, and schedules the next cycle after the refresh interval. The adapter reports back
 * through the AdListener methods here, which show the ad view, try a fallback or notify the app's
 * listener. Closing an ad stops rotation, and that flag survives instance state.
 */
package ch.nth.mas;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Custom MAS ad view, configured by a MAS app id or a config url
 * (layout attributes, setters or manifest meta-data).
 */
public class AdView extends FrameLayout implements AdListener {
    private final static String TAG = AdView.class.getSimpleName();
    private static final String TYPE_ADMOB = "admob";
    private static final String TYPE_MAS = "mas";

    private static final String MAS_APP_ID = "MAS_APP_ID";
    private static final String MAS_SUB_PLACE = "MAS_SUB_PLACE";
    private static final String MAS_CONFIG_URL = "MAS_CONFIG_URL";

    private Config.Ad mAd;
    private MasAdapter mAdapter;
    private AdManager adManager;

    private String masAppId = null;
    private String masSubPlace = null;
    private String masConfigUrl = null;
    private boolean masInline = false;
    /**
     * Set once an ad is closed; it blocks restarts on visibility changes and is saved with the
     * instance state.
     */
    private boolean mAdClosed = false;
    /**
     * Elapsed-realtime millis when the last cycle began; 0 means no cycle has run, so the next
     * visible window triggers an immediate load.
     */
    private long mLastAdDisplayTime;
    private AdListener mAdListener;
    /**
     * Bound to the constructing thread's looper, so cycles run there; each scheduling path removes
     * the pending runnable first, so at most one cycle is queued.
     */
    private final Handler mHandler = new Handler();

    private Runnable nextAdRunnable = new Runnable() {
        @Override
        public void run() {
            showNextAd();
        }
    };

    public AdView(Context context) {
        super(context);
        init(null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }

    @SuppressLint("SetTextI18n")
    private void init(AttributeSet attrs) {
        mLastAdDisplayTime = 0;
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AdView);
            // The fields are still null here, so attributes fill them and the meta-data lookup
            // below only fills what the layout left unset.
            if (masAppId == null) {
                masAppId = ta.getString(R.styleable.AdView_masAppId);
            }
            if (masSubPlace == null) {
                masSubPlace = ta.getString(R.styleable.AdView_masSubPlace);
            }
            if (masConfigUrl == null) {
                masConfigUrl = ta.getString(R.styleable.AdView_masConfigUrl);
            }
            masInline = ta.getBoolean(R.styleable.AdView_masInline, false);
            ta.recycle();
        }

        // In the layout editor no manifest lookup runs; a placeholder lists the configured id and
        // url instead.
        if (isInEditMode()) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            addView(layout);
            TextView textView = new TextView(getContext());
            textView.setText("MAS AdView");
            layout.addView(textView);
            if (!TextUtils.isEmpty(masAppId)) {
                textView = new TextView(getContext());
                textView.setText("App ID: " + masAppId);
                layout.addView(textView);
            }
            if (!TextUtils.isEmpty(masConfigUrl)) {
                textView = new TextView(getContext());
                textView.setText("Config url: " + masConfigUrl);
                layout.addView(textView);
            }
        } else {
            if (masAppId == null) {
                masAppId = getStringFromMeta(MAS_APP_ID);
            }
            if (masSubPlace == null) {
                masSubPlace = getStringFromMeta(MAS_SUB_PLACE);
            }
            if (masConfigUrl == null) {
                masConfigUrl = getStringFromMeta(MAS_CONFIG_URL);
            }
        }

        Log.d(TAG, "MAS app id: " + masAppId);
        Log.d(TAG, "MAS sub place: " + masSubPlace);
        Log.d(TAG, "MAS config url: " + masConfigUrl);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the closed flag is saved, as 1 or 0.
        ss.closed = mAdClosed ? 1 : 0;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by this view go straight to the parent.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mAdClosed = ss.closed != 0;
    }

    private String getStringFromMeta(String name) {
        String value = null;
        Context context = getContext();
        String packageName = context.getPackageName();
        // The context's class name is used as an activity component, so activity meta-data is
        // found only when the view's context is a declared activity; otherwise the lookup throws
        // and is ignored.
        String activityName = context.getClass().getName();
        PackageManager pm = context.getPackageManager();

        try {
            ActivityInfo activity = pm.getActivityInfo(
                    new ComponentName(getContext(), activityName), PackageManager.GET_META_DATA);
            Bundle meta = activity.metaData;
            if (meta != null) {
                value = meta.getString(name);
            }

            // A missing or empty activity value falls through to the application's meta-data.
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        value = null;
        try {
            ApplicationInfo application = pm.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            Bundle meta = application.metaData;
            if (meta != null) {
                value = meta.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return value;
    }

    /**
     * main ID of app in MAS server
     */
    public void setMasAppId(String masAppId) {
        this.masAppId = masAppId;
    }

    /**
     * Optional ID of the place instance, passed on with the ad request.
     */
    public void setMasSubPlace(String masSubPlace) {
        this.masSubPlace = masSubPlace;
    }

    /**
     * url of the MAS configuration
     */
    public void setMasConfigUrl(String masConfigUrl) {
        this.masConfigUrl = masConfigUrl;
    }

    /**
     * Inline flag passed on with the ad request.
     */
    public void setMasInline(boolean masInline) {
        this.masInline = masInline;
    }

    /**
     * Set the AdListener for the AdView.
     *
     * @param adListener The listener to be notified on ad events.
     */
    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Starts loading the ad.
     */
    public void load() {
        scheduleAd(0);
    }

    private void scheduleAd(long delayMs) {
        // Replaces any pending cycle, so repeated load calls do not queue several.
        mHandler.removeCallbacks(nextAdRunnable);
        mHandler.postDelayed(nextAdRunnable, delayMs);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Pending cycles stop on every visibility change and are scheduled again only when the
        // window becomes visible and no ad was closed.
        mHandler.removeCallbacks(nextAdRunnable);
        if (visibility == VISIBLE && !mAdClosed) {
            if (mLastAdDisplayTime == 0) {
                // Initial load
                scheduleAd(0);
            } else {
                // Resumes the refresh timer: with a refresh of 30 seconds and 12,000 ms since the
                // last cycle, the next one runs in 18,000 ms; after 30,000 ms it runs at once. A
                // refresh of 0 or no configuration schedules nothing.
                int refresh = 0;
                // Uses the same app-id key as showNextAd, so it reads the configuration fetched
                // there.
                Config configuration = AdManager.getInstance(getContext(), masAppId).getConfiguration();
                if (configuration != null) {
                    refresh = configuration.getRefresh() * 1000;
                }
                if (refresh > 0) {
                    long sinceLastLoad = SystemClock.elapsedRealtime() - mLastAdDisplayTime;
                    if (sinceLastLoad > refresh) {
                        scheduleAd(0);
                    } else {
                        scheduleAd(refresh - sinceLastLoad);
                    }
                }
            }
        }
    }

    private void showNextAd() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Clears the previous MAS adapter's views before a new cycle; for other adapter types
        // onAdLoaded replaces this view's children.
        if (mAdapter != null && mAdapter instanceof MasAdapterImpl) {
            ((MasAdapterImpl) mAdapter).removeAllViews();
        }
        // Stamped before the fetch, so the refresh timer counts from when the cycle started, not
        // from when an ad appeared.
        mLastAdDisplayTime = SystemClock.elapsedRealtime();
        adManager = AdManager.getInstance(context, masAppId);
        adManager.setConfigUrl(masConfigUrl);
        adManager.fetchConfig(new AdManager.Callback<Config>() {
            @Override
            public void onSuccess(Config data) {
                if (getContext() == null) {
                    return;
                }
                // Without an app id or a config url no ad is chosen, even though a configuration
                // was returned.
                if (TextUtils.isEmpty(masAppId) && TextUtils.isEmpty(masConfigUrl)) {
                    Log.d(TAG, "Mas APP ID and config url are empty");
                    return;
                }
                loadAd(adManager.getAd());
            }

            @Override
            public void onError(Object data) {
                onAdFailedToLoad();
            }
        });
    }

    private void loadAd(Config.Ad ad) {
        mAd = ad;
        if (mAd == null) {
            return;
        }
        String type = mAd.getType();
        if (type == null) {
            type = "";
        }
        // Matching ignores case, and a missing or unknown type gets the MAS adapter.
        type = type.toLowerCase();
        mAdapter = null;
        try {
            switch (type) {
                case TYPE_ADMOB:
                    // The AdMob adapter is loaded by class name, so this code compiles without it;
                    // if it cannot be created, the error is logged, mAdapter stays null and no
                    // request is made, but the refresh below is still scheduled.
                    mAdapter = (MasAdapter) Class.forName("ch.nth.mas.mediation.AdMobAdapter")
                            .getConstructor().newInstance();
                    Log.d(TAG, "Ad type: AdMob");
                    break;
                case TYPE_MAS:
                default:
                    mAdapter = new MasAdapterImpl();
                    Log.d(TAG, "Ad type: MAS");
                    break;
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException", e);
        } catch (InstantiationException e) {
            Log.e(TAG, "InstantiationException", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException", e);
        }

        // Extras are layered: configuration-wide entries first, then the ad's own, then this
        // view's settings, so later puts win; if both the configuration and the ad define url, the
        // ad's value is sent.
        Config configuration = AdManager.getInstance(getContext(), masAppId).getConfiguration();
        Bundle extras = new Bundle();
        if (configuration != null && configuration.getExtras() != null) {
            for (Map.Entry<String, String> entry : configuration.getExtras().entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
        }
        if (mAd.getExtras() != null) {
            for (Map.Entry<String, String> entry : mAd.getExtras().entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
        }
        extras.putString("masAppId", masAppId);
        extras.putString("masSubPlace", masSubPlace);
        extras.putBoolean("masInline", masInline);
        if (mAdapter != null) {
            mAdapter.requestAd(getContext(), this, extras);
        }

        // Each loadAd, including a fallback load, re-arms the refresh timer; refresh is in
        // seconds, so 15 becomes a 15,000 ms delay.
        if (configuration != null) {
            int refresh = configuration.getRefresh();
            if (refresh > 0) {
                mHandler.removeCallbacks(nextAdRunnable);
                mHandler.postDelayed(nextAdRunnable, refresh * 1000);
                Log.d(TAG, "Scheduled for " + refresh + "sec");
            }
        }
    }

    @Override
    public void onAdLoaded() {
        // Replaces whatever the frame held, such as an earlier ad, with the adapter's current
        // view; a null view leaves the frame empty.
        removeAllViews();
        View adView = mAdapter.getAdView();
        if (adView != null) {
            addView(adView);
        }
        if (mAdListener != null) {
            mAdListener.onAdLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad() {
        // Fallbacks apply only to MAS adapters: an enabled fallback is loaded in place of the
        // failed ad and the app listener is not told, and since each fallback may carry its own,
        // failures can chain through several ads.
        if (mAdapter instanceof MasAdapterImpl) {
            if (mAd != null) {
                Config.Ad fallback = mAd.getFallback();
                if (fallback != null && fallback.isEnabled()) {
                    loadAd(fallback);
                    return;
                }
            }
        }
        if (mAdListener != null) {
            mAdListener.onAdFailedToLoad();
        }
    }

    @Override
    public void onAdClicked() {
        if (mAdListener != null) {
            mAdListener.onAdClicked();
        }
    }

    @Override
    public void onAdOpened() {
        if (mAdListener != null) {
            mAdListener.onAdOpened();
        }
    }

    @Override
    public void onAdClosed() {
        // Closing stops rotation for this view: the flag blocks visibility restarts and the
        // pending cycle is dropped.
        mAdClosed = true;
        mHandler.removeCallbacks(nextAdRunnable);
        if (mAdListener != null) {
            mAdListener.onAdClosed();
        }
    }

    @Override
    public void onAdLeftApplication() {
        if (mAdListener != null) {
            mAdListener.onAdLeftApplication();
        }
    }

    public interface Callback {
        void onAdClosed(View view);

        void handleUrl(String url);
    }

    /**
     * Parcel order must match in the constructor and writeToParcel: the parent state first, then
     * closed as one int.
     */
    static class SavedState extends BaseSavedState {
        int closed;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.closed = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.closed);
        }

        /**
         * Android rebuilds the saved state through this creator when the view state is restored.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}

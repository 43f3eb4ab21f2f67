/*
 * Holds one ad configuration per app id and chooses ads from it. AdView gets an instance through
 * getInstance, sets the config url, then calls fetchConfig, which keeps the held configuration
 * while its stored timestamp is fresh. Otherwise it requests one from the url through the shared
 * MasConfig facade, or uses the built-in default when there is no url. Once a configuration is
 * held, getAd picks one enabled ad at random in proportion to its weight. The fetch time is kept
 * in private shared preferences under a key derived from the url.
 */
package ch.nth.mas;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import ch.nth.networking.hauler.Listener;
import ch.nth.networking.hauler.Result;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

class AdManager {
    private static final String TAG = AdManager.class.getSimpleName();
    private static final String PREFS_MAS = "prefs_mas";
    private static final String PREF_CONFIG_TIME = "config_time";

    /**
     * Freshness window added to the stored fetch time; the held configuration is kept only while
     * the current time is below that sum.
     */
    private static final long CONFIG_EXPIRE_TIMEOUT = 0L;

    private final Context context;
    private String configUrl;

    private Config configuration;
    /**
     * Instances keyed by app id, so every AdView with the same id shares one configuration and one
     * config url setting.
     */
    private static final Map<String, AdManager> sInstances = new HashMap<>();

    private AdManager(@NonNull Context context) {
        // The application context is kept so the instance, which lives in a static map, does not
        // hold on to a view's context.
        this.context = context.getApplicationContext();
        this.configuration = MasConfig.get();
    }

    static AdManager getInstance(@NonNull Context context, @NonNull String apiId) {
        if (TextUtils.isEmpty(apiId)) {
            // Null and empty ids share the one instance stored under this key.
            apiId = "DEFAULT";
        }
        if (!sInstances.containsKey(apiId)) {
            sInstances.put(apiId, new AdManager(context));
        }
        return sInstances.get(apiId);
    }

    void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    /**
     * The callback runs synchronously for the cache and default paths and later for the remote
     * path. On a failed remote request the configuration is replaced with the default and the
     * callback is called with that result.
     */
    void fetchConfig(final Callback<Config> callback) {
        if (context == null) {
            return;
        }
        final SharedPreferences masPrefs = context.getSharedPreferences(PREFS_MAS, Context.MODE_PRIVATE);
        long configTime = masPrefs.getLong(getConfigTimeKey(), 0);

        if (configuration != null && System.currentTimeMillis() < configTime + CONFIG_EXPIRE_TIMEOUT) {
            Log.d(TAG, "Configuration loaded from cache");
        }
        else if (!TextUtils.isEmpty(configUrl)) {
            MasConfig.setup(configUrl);
            MasConfig.request(new Listener<Config>() {
                @Override
                public void onResult(Result<Config> result) {
                    if (result.isSuccess()) {
                        configuration = result.getData();
                        masPrefs.edit().putLong(getConfigTimeKey(), System.currentTimeMillis()).apply();
                        Log.d(TAG, "Server configuration loaded");
                    } else {
                        configuration = Config.getDefaultConfiguration();
                    }
                    if (configuration == null) {
                        callback.onError("Configuration is not valid");
                    } else if (configuration.getAds() == null) {
                        callback.onError("No ads");
                    } else {
                        Collections.sort(configuration.getAds(), Config.adsComparator);
                        callback.onSuccess(configuration);
                    }
                }
            });
            // The remote path validates in its own callback, so returning here keeps the checks
            // below from running before the result arrives.
            return;
        } else {
            configuration = Config.getDefaultConfiguration();
            Log.d(TAG, "Default configuration loaded");
        }
        if (configuration == null) {
            callback.onError("Configuration is not valid");
        } else if (configuration.getAds() == null) {
            callback.onError("No ads");
        } else {
            Collections.sort(configuration.getAds(), Config.adsComparator);
            callback.onSuccess(configuration);
        }
    }

    private String getConfigTimeKey() {
        // One timestamp per url, e.g. config_time_ followed by the url's hash code, so a fetch
        // from one url is not taken as fresh for another; a null url uses the bare key.
        return PREF_CONFIG_TIME + (configUrl == null ? "" : "_" + configUrl.hashCode());
    }

    Config.Ad getAd() {
        Config.Ad ad = null;
        // Weighted draw: with enabled weights 2, 0 and 3, the zero counts as 1 and the total is 6;
        // a draw of 2.5 passes the first ad (cumulative 2) and stops at the second (cumulative 3).
        // An empty list returns null.
        double rand = new Random().nextDouble() * configuration.getTotalWeight();
        Iterator<Config.Ad> it = configuration.getAds().iterator();
        double cumulative = 0;
        while (it.hasNext()) {
            ad = it.next();
            int w = ad.getWeight();
            if (w == 0) w = 1;
            cumulative += w;
            if (cumulative >= rand) {
                break;
            }
        }
        return ad;
    }

    Config getConfiguration() {
        return configuration;
    }

    interface Callback<T> {
        void onSuccess(T data);
        void onError(Object data);
    }

}

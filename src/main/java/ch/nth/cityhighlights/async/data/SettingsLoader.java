/*
 * Holds the app configuration as a plist dictionary in a single process-wide instance, loaded on
 * first use from AQuery's cache of the config URL or, failing that, from a bundled asset with the
 * same file name. A per-flavor dictionary under the Overrides key, picked by the app's city flavor
 * name, is checked before the base dictionary on every lookup. getContent refreshes the
 * configuration from a URL and reloads both dictionaries before the caller is notified.
 */
package ch.nth.cityhighlights.async.data;

import android.content.Context;
import android.text.TextUtils;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.InputStream;

public class SettingsLoader {
    private static SettingsLoader mInstance = null;
    private NSDictionary mSettings;
    private NSDictionary mOverridenSettings;
    private String mCityFlavorName;

    /**
     * Synchronized so concurrent first calls create one instance; with a null context the instance
     * is created empty and stays unloaded, because later calls skip this block.
     */
    public static synchronized  SettingsLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsLoader();
            if (context != null) {
                mInstance.readCityFlavorName(context);
                if (!mInstance.readFromCache(context)) {
                    mInstance.readFromAssets(context);
                }
            }
        }

        return mInstance;
    }

    public void getContent(Context context, String url, final FetchModelListener listener) {
        Utils.doLog("url -> " + url);

        // The cache file is named by the last URL segment, so cfg/settings.plist becomes
        // settings.plist in the cache dir and offline calls reuse the file from an earlier
        // download.
        String additionalPath = url.substring(url.lastIndexOf("/") + 1);
        String path = context.getCacheDir() + "/" + additionalPath;
        final File cached = new File(path);

        if (Utils.hasActiveNetworkConnection(context)) {
            new AQuery(context).download(url, cached, new AjaxCallback<File>() {
                @Override
                public void callback(String url, File object, AjaxStatus status) {
                    super.callback(url, object, status);
                    notifyListener(object, listener);
                }
            });
        } else {
            // Offline, the earlier cached file is used if it exists; otherwise the listener gets
            // onModelNotAvailable.
            notifyListener(cached, listener);
        }
    }

    private void notifyListener(File object, FetchModelListener listener) {
        if (object != null && object.exists()) {
            // Overrides are reloaded after mSettings is replaced, since they are read out of it.
            mSettings = PlistParser.getDictionaryFromFile(object);
            loadOverridenSettings();
            listener.onModelAvailable(object);
        } else {
            listener.onModelNotAvailable();
        }
    }

    private void readCityFlavorName(Context mContext) {
        mCityFlavorName = mContext.getString(R.string.application_city_flavor_name);
    }

    public boolean readFromCache(Context mContext) {
        String url = mContext.getString(R.string.config_url);
        AQuery aq = new AQuery(mContext);
        // A null file means the config URL was never cached, and getInstance then falls back to
        // the assets.
        File f = aq.getCachedFile(url);
        if (f != null) {
            mSettings = PlistParser.getDictionaryFromFile(f);
            loadOverridenSettings();
            return true;
        }
        return false;
    }

    public boolean readFromAssets(Context context) {
        try {
            String url = context.getString(R.string.config_url);
            // The asset name is the part after the last slash of config_url, the same file name
            // getContent uses for the cache.
            String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
            InputStream inputStream = context.getAssets().open(filename);
            mSettings = PlistParser.getDictionaryFromInputStream(inputStream);
            loadOverridenSettings();
            return true;
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
        return false;
    }

    /**
     * Lookup order is flavor overrides, then base settings; a missing or empty value returns the
     * key itself, and an exception returns an empty string.
     */
    public String getSettingsValue(String key) {

        String result = "";

        try {
            if (mOverridenSettings != null) {
                result = PlistParser.getStringProperty(mOverridenSettings, key);
            }

            if (TextUtils.isEmpty(result)) {
                result = PlistParser.getStringProperty(mSettings, key);
            }

            if (TextUtils.isEmpty(result))
                return key;

        } catch (Exception ex) {
            Utils.doLogException(ex);
            return "";
        }

        return result;
    }

    public String getSettingsValue(String dictionary, String key) {
        String result = "";

        // Same precedence for a value one level deep inside a named section; a section that is not
        // a dictionary is skipped, and if nothing is found the key is returned.
        if (mOverridenSettings != null && mOverridenSettings.containsKey(dictionary)) {
            Object propertyObject = mOverridenSettings.objectForKey(dictionary);
            if (propertyObject instanceof NSDictionary)
                result = PlistParser.getStringProperty((NSDictionary) propertyObject, key);
        }

        if (TextUtils.isEmpty(result) && mSettings != null && mSettings.containsKey(dictionary)) {
            Object propertyObject = mSettings.objectForKey(dictionary);
            if (propertyObject instanceof NSDictionary)
                result = PlistParser.getStringProperty((NSDictionary) propertyObject, key);
        }

        if (TextUtils.isEmpty(result))
            return key;

        return result;
    }

    /**
     * A null from either dictionary means absent, so defaultValue covers both a missing key and a
     * thrown exception.
     */
    public Boolean getSettingsBoolean(String key, boolean defaultValue) {
        try {
            Boolean v = null;
            if (mOverridenSettings != null) {
                v = PlistParser.getBooleanProperty(mOverridenSettings, key);
            }

            if (v == null) {
                v = PlistParser.getBooleanProperty(mSettings, key);
            }

            if (v == null) return defaultValue;

            return v;

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }

        return defaultValue;
    }

    private void loadOverridenSettings() {
        // mOverridenSettings is only ever assigned here, when both Overrides and the flavor entry
        // exist; otherwise it keeps its previous value.
        if (mSettings == null) return;
        try {
            if (mSettings.containsKey("Overrides")) {
                NSDictionary overrides = (NSDictionary) mSettings.objectForKey("Overrides");

                if (!TextUtils.isEmpty(mCityFlavorName) && overrides.containsKey(mCityFlavorName)) {
                    mOverridenSettings = (NSDictionary) overrides.get(mCityFlavorName);
                }

            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }
}

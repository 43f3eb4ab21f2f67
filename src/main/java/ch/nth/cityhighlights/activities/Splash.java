/*
 * Shows a splash image decoded at half the screen size, then loads startup data before moving on.
 * The settings plist loads first because the translation URL comes from it; the Tag Manager
 * container loads at the same time. Each completion, success or failure, sets its flag and calls
 * displayNextActivity, which continues only once all three flags are set. It then waits out the
 * rest of the configured splash time and opens Main for a stored user who is not forced off, or
 * LoginActivity otherwise.
 */
package ch.nth.cityhighlights.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.BitmapUtils;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.util.tag.TagManagerHelper;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;

import java.io.File;
import java.util.Locale;

public class Splash extends AppCompatActivity  {

    private final static String TAG = "Splash";

    /**
     * Guards the delayed runnable so the next screen starts only once.
     */
    private boolean mOpeningNewActivity = false;
    private long mStartTime;
    private long mEndTime;
    private int mSplashDuration;
    private boolean mPlistLoaded = false;

    private boolean mTagConfigLoaded = false;
    private boolean mTranslationsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isTablet = getResources().getBoolean(R.bool.tablet_screen_detected);
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        int screenHeight = 0;
        int screenWidth = 0;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Decoding at half the screen size keeps the splash bitmap's memory use down.
        screenHeight = dm.heightPixels / 2;
        screenWidth = dm.widthPixels / 2;
        Bitmap bitmap = null;

        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(),
                    R.drawable.bg_splash_tablet, screenWidth, screenHeight);
        } else {
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(),
                    R.drawable.bg_splash, screenWidth, screenHeight);
        }
        if (bitmap != null) {
            ImageView imageView = (ImageView) findViewById(R.id.image_splash);
            imageView.setImageBitmap(bitmap);
            Log.d(TAG, "onCreate: screen size" + screenWidth + " x " + screenHeight);
            Log.d(TAG, "onCreate: " + (bitmap.getByteCount() / (1024L * 1024L)) + " bitmap dimens " +
                    bitmap.getWidth() + " x " + screenHeight);
        }

        // This is the configured minimum display time; displayNextActivity later subtracts the
        // loading time from it.
        mSplashDuration = getResources().getInteger(R.integer.splash_duration_ms);
        // Runs before the loaders, so a language change resets the download state before new data
        // is fetched.
        checkNeedForPeriodicUpdate();
        Utils.setShowIntroBanner(this, true);
        fetchSettings();

        fetchTagConfig();
    }

    private void fetchSettings() {
        // The timing starts here, so the settings, translation and tag loading all count against
        // the splash duration.
        mStartTime = System.currentTimeMillis();
        SettingsLoader loader = SettingsLoader.getInstance(this);
        loader.getContent(getApplicationContext(), getString(R.string.config_url),
                new FetchModelListener() {
            // A failed settings load still counts as loaded, so the splash never waits forever on
            // the config.
            @Override
            public void onModelNotAvailable() {
                mPlistLoaded = true;
                fetchTranslationStrings();
            }

            @Override
            public void onModelAvailable(File fileContent) {
                mPlistLoaded = true;
                fetchTranslationStrings();
            }
        });

    }

    private void fetchTranslationStrings() {
        String defaultLocale = getLocale();
        tryDownloadLocalization(defaultLocale);
    }

    private void tryDownloadLocalization(String defaultLocale) {
        // The settings URL template has "%@" replaced by the language code, with an English URL
        // built as a fallback. For example, ".../%@.plist" with "de" becomes ".../de.plist".
        String transDefaultUrl = SettingsLoader.getInstance(this).
                getSettingsValue("translations").replace("%@", defaultLocale);
        String transEnUrl = SettingsLoader.getInstance(this).
                getSettingsValue("translations").replace("%@", "en");

        LocalizationLoader loader = LocalizationLoader.getInstance(this);
        loader.getContent(getApplicationContext(), transDefaultUrl, transEnUrl,
                defaultLocale, "en", new FetchModelListener() {
            @Override
            public void onModelNotAvailable() {
                mTranslationsLoaded = true;
                // Failure and success both mark the translations as done and try to leave the
                // splash.
                displayNextActivity();
            }

            @Override
            public void onModelAvailable(File fileContent) {
                mTranslationsLoaded = true;
                displayNextActivity();
            }
        });
    }

    private void displayNextActivity() {

        // Only the last of the three callbacks passes this check, and it posts the delayed
        // transition.
        if (mPlistLoaded && mTranslationsLoaded && mTagConfigLoaded) {
            mEndTime = System.currentTimeMillis();

            // The wait is the configured time minus the time spent loading. For example, 3000 ms
            // configured and 1200 ms spent loading leaves 1800 ms; loading longer than the
            // configured time gives zero or less.
            mSplashDuration = mSplashDuration - (int) (mEndTime - mStartTime);

            Utils.doLog("loading splash: " + (mEndTime - mStartTime)
                    + " sec, handler duration " + mSplashDuration + " "
                    + checkIfUserIsAuthorized());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The splash finishes before the next activity starts, so it is not left on
                    // the back stack.
                    if (!mOpeningNewActivity) {
                        Splash.this.finish();
                        startActivity(new Intent(Splash.this,
                                checkIfUserIsAuthorized() ? Main.class : LoginActivity.class));
                        mOpeningNewActivity = true;
                    }
                }
            }, mSplashDuration);
        }
    }

    /**
     * Despite the variable name, true means a stored user exists who is not forced off, which
     * sends the user to Main. Any exception yields false.
     */
    private boolean checkIfUserIsAuthorized() {
        boolean shouldLogin = false;
        try {
            User user = User.getUser(this);
            if (user != null && !user.isForceLogOff()) {
                shouldLogin = true;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return shouldLogin;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void checkNeedForPeriodicUpdate(){
        if(Utils.shouldUpdateByLanguage(getApplicationContext())){
            // A language change resets the last full download timestamp to 0 and clears the
            // downloaded-city-tutorial flag.
            DownloadTimerHolder.instance(this).setLastAllDataDownloadedTimestamp(this, 0L);
            Utils.setDownloadedCityTutorial(this, false);
        }
    }

	public String getLocale() {
        // The stored current locale is used only when it and the stored system locale are both
        // non-empty; otherwise the device default language is used. When the two match ignoring
        // case, the system spelling is returned.
        String currentLocale = PreferenceHelper.instance(this).getStringPreference("city_higlihts_shared_preference","current_locale_pref");
        String systemLocale = PreferenceHelper.instance(this).getStringPreference("city_higlihts_shared_preference", "system_locale_pref");
        if (TextUtils.isEmpty(currentLocale) || TextUtils.isEmpty(systemLocale)) {
            currentLocale = Locale.getDefault().getLanguage();
        } else {
            if (currentLocale.equalsIgnoreCase(systemLocale)) {
                currentLocale = systemLocale;
            }
        }
        return currentLocale;
    }

    private void fetchTagConfig() {
        TagManagerHelper tagManager = new TagManagerHelper();
        tagManager.init(getApplicationContext(), new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(@NonNull ContainerHolder containerHolder) {
                // The container result is not inspected; any result counts as loaded.
                mTagConfigLoaded = true;
                displayNextActivity();
            }
        });
    }
}

/*
 * Runs the app's main screen: a left drawer menu next to a fragment container, a toolbar toggle
 * that slides the content along with the drawer, and the choice of first screen (city selection or
 * the highlights fragment). Every navigation goes through replaceFragment, which asks
 * CheckReplaceFragment whether to go on, tells the optional listener, then swaps the container's
 * fragment. A one-time sponsored banner uses a countdown that is shared between
 * tryDisplayHelpScreen, onResume and onPause through mBannerCountdownStartTime and
 * mStartBannerCountdownOnResume. One Handler carries both the banner countdown and a delayed
 * premium-purchase dialog, and onDestroy clears everything still queued on it.
 */
package ch.nth.cityhighlights.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseDrawerFragmentActivity;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.fragments.FindMyHighlightsFragment;
import ch.nth.cityhighlights.fragments.MenuFragment;
import ch.nth.cityhighlights.fragments.SelectCityFragmentV2;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.mas.AdView;

import com.android.billingclient.api.BillingClient;
import com.dd.plist.NSDictionary;

public class Main extends BaseDrawerFragmentActivity {
  private static final String TAG = "Main";
  /**
   * Static, so it is shared by every Main instance; it serialises the bodies of replaceFragment's
   * onContinue callbacks.
   */
  private static final Object lock = new Object();
  /**
   * Ten seconds (1000 ms × 10) between starting the countdown and trying to show the banner.
   */
  public static final long BANNER_COUNTDOWN_DURATION = 1000L * 10;
  protected static final String KEY_ALREADY_DISPLAYED_HELP = "activity.already_displayed_help";
  protected static final String KEY_CURRENT_CITY_TITLE = "activity.current_city_title";
  /**
   * Created with the looper of the thread that builds the activity; it queues the premium dialog
   * and mTryDisplayBannerRunnable.
   */
  private final Handler mHandler = new Handler();
  private MenuFragment menuFragment;
  protected boolean mAlreadyDisplayedHelpScreen = false;
  private int mSlidingMenuRightMargin = 0;
  private String mCurrentCityTitle;
  private FragmentReplaceListener mFragmentReplaceSuccessListener;
  private AdView mAdView;
  //boolean that determines if we resume the sponsored banner countdown
  //when the app is resumed
  private boolean mStartBannerCountdownOnResume;
  /**
   * elapsedRealtime in ms when the countdown began; 0 means no countdown, so
   * tryResumeBannerCountdown does nothing.
   */
  private long mBannerCountdownStartTime;
  private BillingClient mBillingClient;
  private BillingManager mBillingManager;
  private LinearLayout mContentContainer;
  private LinearLayout mLeftMenuContainer;
  private float lastTranslate = 0.0F;

  @Override
  public void onScreenLayoutDetected() {
    // The tablet layout shows the menu permanently, so the screen is locked to landscape.
    if(isTabletLayoutEnabled()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 140 is passed on, and only to the fragment now in fragment_container;
    // other codes reach super alone.
    if (requestCode != 140) {
      return;
    }
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.activity_main);

    mToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);

    mActionBar = getSupportActionBar();

    // Paired with BillingManager.destroy() in onDestroy.
    BillingManager.init();

    mDrawerLayout = findViewById(R.id.drawer_layout);
    // A transparent scrim keeps the content undimmed; the drawer instead pushes the content aside
    // in onDrawerSlide.
    mDrawerLayout.setScrimColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
    mContentContainer = findViewById(R.id.content_container);
    mLeftMenuContainer = findViewById(R.id.left_menu_container);
    if(isTabletLayoutEnabled()) {

      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // On tablets the menu takes a third of the screen width, e.g. 1920 px wide gives a 640 px
      // menu.
      int width =  metrics.widthPixels / 3;
      width = Math.round(width);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLeftMenuContainer.getLayoutParams();
      params.width = width;
    }

    mDrawerToggle = new ActionBarDrawerToggle(
        this,
        mDrawerLayout,
        mToolbar,
        R.string.accept,
        R.string.accept
    ) {
      @SuppressLint("NewApi")
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        // The content moves by menu width × slide offset, e.g. a 300 px menu at offset 0.5 shifts
        // it 150 px, so the menu pushes rather than covers.
        float moveFactor = mLeftMenuContainer.getWidth() * slideOffset;
        mContentContainer.setTranslationX(moveFactor);
      }
    };

     // The stock hamburger is disabled; a custom icon is shown and taps go to handleHomeAsUpClick
     // instead of the toggle's own open/close.
     mDrawerToggle.setDrawerIndicatorEnabled(false);
     mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_2);
     mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHomeAsUpClick();
            }
     });

    mDrawerLayout.addDrawerListener(mDrawerToggle);

    mAdView = (AdView) findViewById(R.id.ad_view);
    // Taken from the layout; the methods below mostly check it for null before use.
    menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.activity_behind_menu);

    // Only on first creation; after recreation the fragment manager restores fragments and
    // onRestoreInstanceState restores the title.
    if (savedInstanceState == null) {
      if (getResources().getBoolean(R.bool.city_screen_enabled)) {
        City city = City.getCurrentCity(this, City.PROJECTION_ALL_DATA);
        // With no current city the user must pick one; otherwise the menu shows the city and the
        // app goes straight to the highlights screen.
        if (city == null) {
          Fragment firstFragment = new SelectCityFragmentV2();
          setFirstFragment(firstFragment);
        } else {
          setCurrentCityButton(city);
          skipCitySelectionScreen();
        }
      } else {
        skipCitySelectionScreen();
      }


    }

    if(Utils.shouldShowBuyPremiumDialog()) {
      scheduleBuyPremiumDialog();
    }
  }

  private void scheduleBuyPremiumDialog() {
    // Fires after 2 × 60 × 1000 = 120000 ms; texts are read from the localization plist at that
    // moment, and nothing is shown if the activity is finishing. The dialog cannot be cancelled,
    // so the user must press OK (starts the billing flow) or Cancel.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        NSDictionary localizations = LocalizationLoader.getInstance(AppContext.get()).getLocalizations();

        String dialogTitle = PlistParser.getStringProperty(localizations, "dialog.buy.premium.title");
        String dialogText = PlistParser.getStringProperty(localizations, "dialog.buy.premium.text");
        String okButtonText = PlistParser.getStringProperty(localizations, "ok");
        String cancelButtonText = PlistParser.getStringProperty(localizations, "cancel");

        if(!isFinishing()) {
          new AlertDialog.Builder(Main.this)
              .setTitle(dialogTitle)
              .setIcon(R.mipmap.ic_launcher)
              .setMessage(dialogText)
              .setCancelable(false)
              .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  BillingManager.startBuyPremiumFlow(Main.this);
                }
              })
              .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).create().show();
        }
      }
    }, 2 * 60 * 1000);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops both the pending premium dialog and any banner countdown so neither runs after
    // destruction.
    mHandler.removeCallbacksAndMessages(null);
    mDrawerLayout.removeDrawerListener(mDrawerToggle);
    BillingManager.destroy();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Called after state restore so the toggle's indicator matches the drawer's actual state.
    mDrawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mDrawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    restoreState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Missing localizations or a missing user both relaunch Splash and finish this activity.
    NSDictionary localizations = LocalizationLoader.getInstance(this).getLocalizations();
    if(localizations == null){
      Utils.doLog("restart main activity - app language is null");
      startActivity(new Intent(this, Splash.class));
      finish();
    }

    User user = User.getUser(this);
    if(user == null){
      Utils.doLog("restart main activity - user object is null");
      startActivity(new Intent(this, Splash.class));
      finish();
    }

    // Set when the tutorial was launched: the countdown starts now, so tryResumeBannerCountdown
    // finds elapsed ≈ 0 and posts the full 10 s.
    if (mStartBannerCountdownOnResume) {
      mStartBannerCountdownOnResume = false;
      mBannerCountdownStartTime = SystemClock.elapsedRealtime();
    }
    tryResumeBannerCountdown();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Only the banner runnable is removed; mBannerCountdownStartTime is kept so onResume can post
    // the time still left. The premium dialog stays queued.
    mHandler.removeCallbacks(mTryDisplayBannerRunnable);
  }

  /**
   * The fragment's class string serves as both tag and back-stack name; a null fragment is
   * ignored.
   */
  public void setFirstFragment(Fragment fragment) {
    if (fragment != null) {
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.fragment_container, fragment, fragment.getClass().toString())
          .addToBackStack(fragment.getClass().toString())
          .commit();
    }
  }

  @Override
  public void doToggle() {
    // Does nothing on tablets, where the menu is always visible.
    if (!isTabletLayoutEnabled()) {
      if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
      } else {
        mDrawerLayout.openDrawer(Gravity.LEFT);
      }
    }
  }

  public void replaceFragment(Fragment fragment) {
    replaceFragment(fragment, true);
  }

  /**
   * The swap happens only when CheckReplaceFragment calls onContinue; onCancel just forwards to
   * the listener. The listener hears onContinue before the transaction, and exceptions are logged,
   * not thrown.
   */
  public synchronized void replaceFragment(final Fragment fragment, final boolean cleanBackStack) {
    try {
      CheckReplaceFragment.run(this, new FragmentReplaceListener() {
        @Override
        public void onContinue() {
          synchronized (lock) {
            if(mFragmentReplaceSuccessListener != null) {
              mFragmentReplaceSuccessListener.onContinue();
            }

            try {
              if (cleanBackStack) {
                // Pops only the newest back-stack entry before the new fragment is added.
                clearFragmentBackstack();
              }

              if (fragment != null) {
                getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, fragment.getClass().toString())
                    .addToBackStack(fragment.getClass().toString())
                    .commit();
              }
              // On phones the drawer closes after each navigation so the new screen is visible.
              if(!isTabletLayoutEnabled()) {
                mDrawerLayout.closeDrawers();
              }
            } catch (Exception e) {
              Utils.doLogException(e);
            }
          }
        }

        @Override
        public void onCancel() {
          if(mFragmentReplaceSuccessListener != null) {
            mFragmentReplaceSuccessListener.onCancel();
          }
        }
      });
    }catch(Exception e){
      Utils.doLogException(e);
    }
  }

  public void clearFragmentBackstack(){
    FragmentManager fm = getSupportFragmentManager();

    try {
      // popBackStackImmediate with no name pops one entry; any exception it throws is logged.
      fm.popBackStackImmediate();
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  public void setCurrentCityButton(City city) {
    // The menu is told even about a null city; the title and search hint change only for a
    // non-null one, and an empty name becomes "".
    menuFragment.setCityName(city);
    if (city != null) {
      mCurrentCityTitle = !TextUtils.isEmpty(city.getName()) ? city.getName() : "";
      menuFragment.displaySearchHintText(mCurrentCityTitle);
    }
  }

  @Deprecated
  public void enableAllMenuButtons(boolean enabled) {
    setMenuDisplayType(MenuFragment.MenuItemDisplayOptions.DISPLAY_USER_TYPE_SPECIFIC_MENU);
  }

  public void setMenuDisplayType(MenuFragment.MenuItemDisplayOptions displayType) {
    if(menuFragment != null) {
      Utils.doLog("menu: set displayType: " + displayType.toString());
      menuFragment.setMenuDisplayType(displayType);
      menuFragment.refreshButtons();
    }
  }

  public void setCouponNum(int couponNum) {
    if(menuFragment != null) {
      menuFragment.setCouponNum(couponNum);
    }
  }

  public void forceDisplayFindMyHighglihts() {
    forceDisplayFindMyHighglihts(false);
  }

  public void forceDisplayFindMyHighglihts(boolean animate) {
    if(menuFragment != null) {
      menuFragment.forceDisplayFindMyHighglits(animate);
    }
  }

  /**
   * Kept as a single instance so removeCallbacks in onPause cancels exactly this runnable.
   */
  private final Runnable mTryDisplayBannerRunnable = new Runnable() {
    @Override
    public void run() {
      Main.this.tryDisplayBanner();
    }
  };

  public void setFragmentReplaceSuccessListener(FragmentReplaceListener successListener) {
    this.mFragmentReplaceSuccessListener = successListener;
  }

  private void saveState(Bundle bundle) {
    if (bundle == null) {
      return;
    }
    // Only the city title and the help-shown flag survive recreation; restoreState reads them back
    // and reapplies the title as the search hint.
    bundle.putString(KEY_CURRENT_CITY_TITLE, mCurrentCityTitle);
    bundle.putBoolean(KEY_ALREADY_DISPLAYED_HELP, mAlreadyDisplayedHelpScreen);
  }

  private void restoreState(Bundle bundle) {
    if (bundle == null) {
      return;
    }
    mCurrentCityTitle = bundle.getString(KEY_CURRENT_CITY_TITLE);
    mAlreadyDisplayedHelpScreen = bundle.getBoolean(KEY_ALREADY_DISPLAYED_HELP);
    if(menuFragment != null) {
      menuFragment.displaySearchHintText(mCurrentCityTitle);
    }
  }

  private void skipCitySelectionScreen() {
    // -1 means no city id is stored yet: the default city and country ids from resources are
    // written, and the highlights fragment gets true for both flags; otherwise both are false.
    boolean displayTab = PreferenceHelper.instance(this).getIntPreference("city_higlihts_shared_preference", "selected.city.id") == -1;
    if (displayTab) {
      PreferenceHelper.instance(this).writeIntPreference("city_higlihts_shared_preference", "selected.city.id", getResources().getInteger(R.integer.city_id));
      PreferenceHelper.instance(this).writeIntPreference("city_higlihts_shared_preference", "selected_country_id_pref", getResources().getInteger(R.integer.country_id));
    }
    // Goes through the CheckReplaceFragment gate with cleanBackStack true.
    replaceFragment(FindMyHighlightsFragment.newInstance(displayTab, displayTab));
    if(menuFragment != null) {
      menuFragment.selectFindMyHighlightsButton();
    }
  }

  public void tryDisplayHelpScreen() {
    if (mAlreadyDisplayedHelpScreen) {
      //user already seen the help, start the sponsored banner countdown
      tryStartBannerCountdown();
      return;
    }

    // If the skip-intro preference is set, the tutorial is skipped for this session and the
    // countdown starts at once.
    if (PreferenceHelper.instance(this).getBooleanPreference("city_higlihts_shared_preference", "skip_intro_pref", false)) {
      //intro is skipped, no need to display it for the current session
      tryStartBannerCountdown();
      mAlreadyDisplayedHelpScreen = true; //don't display it
      return;
    }

    //start the help screen; the banner countdown starts once the user returns
    mStartBannerCountdownOnResume = true;

    startActivity(new Intent(this, TutorialActivity.class));

    // Set after launching so the tutorial shows once per session; saveState carries it across
    // recreation.
    mAlreadyDisplayedHelpScreen = true;

  }

  public void clearHelpScreenPref() {
    // Lets the next tryDisplayHelpScreen launch the tutorial again and clears the downloaded-city
    // tutorial flag.
    mAlreadyDisplayedHelpScreen = false;
    Utils.setDownloadedCityTutorial(this, false);
  }

  private void tryStartBannerCountdown() {
    if (!Utils.isShowIntroBanner(this)) {
      //already shown
      mBannerCountdownStartTime = 0;
      return;
    }

    if (mStartBannerCountdownOnResume) {
      return;
    }

    // The start time lets a pause and resume post only the time that is left.
    mBannerCountdownStartTime = SystemClock.elapsedRealtime();
    mHandler.postDelayed(mTryDisplayBannerRunnable, BANNER_COUNTDOWN_DURATION);
  }

  /**
   * Resume the countdown if we paused it because the user went to the home screen.
   */
  private void tryResumeBannerCountdown() {
    if (mBannerCountdownStartTime == 0) {
      return;
    }

    // E.g. started at 100000 ms and resumed at 104000: elapsed 4000, remaining 6000, reposted for
    // 6 s; resumed at 112000 gives remaining −2000, so the banner is tried at once.
    final long elapsed = SystemClock.elapsedRealtime() - mBannerCountdownStartTime;
    final long remaining = BANNER_COUNTDOWN_DURATION - elapsed;
    if (remaining <= 0) {
      tryDisplayBanner();
      return;
    }

    mHandler.postDelayed(mTryDisplayBannerRunnable, remaining);
  }

  private void tryDisplayBanner() {
    if (!Utils.isShowIntroBanner(this)) {
      //already shown
      mBannerCountdownStartTime = 0;
      return;
    }

    // Premium users get the ad view hidden; the start time is left as is, so later resumes come
    // back here.
    if (Utils.isPremiumUser()) {
      mAdView.setVisibility(View.GONE);
      return;
    }

    if (mAdView != null) {
      // The banner loads only when the current city has a non-empty MAS key; the show-once flag is
      // cleared before loading. With no key the flag stays set, so a later resume tries again.
      City city = City.getCurrentCity(this, City.PROJECTION_CITY_LIST);
      if (city != null) {
        String masKey = city.getMasKey();
        if (!TextUtils.isEmpty(masKey)) {
          Log.d("mas", "showing banner!");
          //only display the banner the first time after downloading a city
          Utils.setShowIntroBanner(this, false);
          mAdView.setMasAppId(masKey);
          mAdView.load();
        } else {
          Log.d("mas", "city has no mas key");
        }
      }
    }
  }

}

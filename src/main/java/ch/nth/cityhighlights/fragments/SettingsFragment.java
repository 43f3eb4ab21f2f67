/*
 * Runs the settings screen: each button starts one action, such as invite, share, log in or out,
 * buy premium, offline download, cache clearing, sync, rating, language switch, tutorial or
 * purchase restore. An offline download has two phases. First the inherited data service is asked
 * to download with command 14. When command 14 comes back, the bound AllDataService runs the
 * remaining downloads and reports steps to mAllDataListener until the step equals the total. Sync
 * goes through the same data service with command 2 and ends when command 2 comes back. The
 * service is bound in onStart and unbound in onStop, and onPause cancels any running download or
 * sync.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.activities.TutorialActivity;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.billing.RefreshPurchaseCallback;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.listeners.GenericStepListener;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.service.AllDataService;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.SpanBuilder;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.AppRater;

import com.dd.plist.NSDictionary;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.Locale;

public class SettingsFragment extends BaseGPSListenerFragment {

    private static final String TAG = "SettingsFragment";

    /**
     * Argument key written by newInstance(boolean) and read in onCreate into displayBackButton,
     * which chooses between the back icon and the menu icon.
     */
    public static final String KEY_WITH_BACKSTACK = "KEY_WITH_BACKSTACK";

    // Service for all data download
    private AllDataService mAllDataService;
    // if bound to all data service
    boolean mBoundAllDataService = false;
    /**
     * True from syncData until command 2 comes back or the download is cancelled. While it is
     * true, onDataServiceMessageReceived ignores command 14 and skips the completion check.
     */
    private boolean mSyncDataStarted = false;
    /**
     * Shared by offline download and sync. It drives the download button caption, disables the
     * clear-cache button, makes a second tap on the download button cancel, and makes onPause
     * cancel.
     */
    private boolean mIsDownloadInProgress = false;

    /**
     * Holds the latest [step, total] pair from the AllDataService listener; clearDownloadVariables
     * zeroes both.
     */
    private int[] mAllDataStep = new int[2];
    /**
     * Set once a reported step equals its total; checkIfDownloadIsComplete reads it and clears it
     * again.
     */
    private boolean mDownloadedAllData = false;

    /**
     * Start time of an offline download, used only to log its duration when it completes.
     */
    private long mStart;
    private long mEnd;

    /**
     * Localized strings filled by loadViewTitles. They stay null if the localization dictionary
     * was not available.
     */
    private String mLanguage;
    private String mNOInternetMessage;
    private String mDownloadDataStr;
    private String mCancelDownloadDataStr;
    private String mUpdateDataCancelAlert;
    private String mLanguageAlert;
    private String mOKstr;
    private String mCancelStr;
    private String mSyncSuccessMessage;

    private Button mButtonFindAndInvite;
    private Button mButtonShare;
    private Button mButtonLogOut;
    private Button mButtonRemoveAds;
    private Button mButtonDownloadForOffline;
    private Button mButtonClearCache;
    private Button mButtonSync;
    private Button mButtonRate;
    private Button mSwitchLanguageButton;
    private Button mSwitchTutorialButton;
    private Button mRestorePurchasesButton;
    private LinearLayout mLinearLayoutProgressContainer;
    private ProgressBar mProgressBar;
    private ScrollView mScrollView;
    private TextView mTextViewProgressStatus;
    private TextView mTextViewPurchases;
    private TextView mTextViewAccount;
    private TextView mTextViewSettingsDisclaimer;

    /**
     * Receives step reports from AllDataService and posts displayProgress to the status view's UI
     * thread. For example, step 12 of 12 sets mDownloadedAllData, and the display shows 100%
     * before the completion check resets everything.
     */
    GenericStepListener mAllDataListener = new GenericStepListener() {
        @Override
        public void onStepReceived(int step, int total) {
            // A report of 0 of 0 also counts as complete, because only equality is tested.
            if (step == total) {
                // notify download is complete
                mDownloadedAllData = true;
            }
            Utils.doLog(" received step " + step + " " + total);
            mAllDataStep[0] = step;
            mAllDataStep[1] = total;
            if (mTextViewProgressStatus != null) {
                mTextViewProgressStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        displayProgress();
                    }
                });
            }
        }
    };

    private boolean displayBackButton = false;

    /**
     * Without arguments, displayBackButton stays false and the menu icon is shown.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.backstackRemove();

        return fragment;
    }

    public static SettingsFragment newInstance(boolean withBackStack) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_WITH_BACKSTACK, withBackStack);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        fragment.backstackRemove();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.sendGAScreenView(getActivity(), "Settings");

        // With no arguments bundle, the default false is kept.
        Bundle bundle = getArguments();
        if (bundle != null) {
            displayBackButton = bundle.getBoolean(KEY_WITH_BACKSTACK, false);
        }
    }

    @Override
    public void loadViewTitles() {
        // Every title and alert string below comes from this dictionary. When it is null, no view
        // is retitled and the string fields keep their previous values.
        NSDictionary dict = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (dict != null) {

            setTitleToView(mButtonFindAndInvite, PlistParser.getStringProperty(dict, "Settings.FindInvite"));
            setTitleToView(mButtonShare, PlistParser.getStringProperty(dict, "Settings.ShareSettings"));
            setTitleToView(mButtonRemoveAds, PlistParser.getStringProperty(dict, "settings.button.buy.premium"));

            // Kept in a field so toggleDownloadForOfflineButtonCaption can switch back from the
            // cancel caption later.
            mDownloadDataStr = PlistParser.getStringProperty(dict, "Settings.UpdateData");
            setButtonDownloadForOfflineText(mDownloadDataStr);
            setTitleToView(mButtonClearCache, PlistParser.getStringProperty(dict, "Settings.ClearCache"));
            setTitleToView(mTextViewPurchases, PlistParser.getStringProperty(dict, "Settings.Purchases"));
            setTitleToView(mRestorePurchasesButton, PlistParser.getStringProperty(dict, "Settings.RestorePurchases"));
            setTitleToView(mTextViewAccount, PlistParser.getStringProperty(dict, "Settings.Account"));
            setTitleToView(mTextViewSettingsDisclaimer, PlistParser.getStringProperty(dict, "DownloadForOffline"));
            setTitleToView(mButtonSync, PlistParser.getStringProperty(dict, "settings.sync"));
            setTitleToView(mButtonRate, PlistParser.getStringProperty(dict, "Settings.AppRate"));
            mLanguage = PlistParser.getStringProperty(dict, "Settings.Language");
            setTitleToView(mSwitchLanguageButton, mLanguage);
            mCancelDownloadDataStr = PlistParser.getStringProperty(dict, "Settings.CancelDataDownload");
            mLanguageAlert = PlistParser.getStringProperty(dict, "Settings.Language.Alert");
            mCancelStr = PlistParser.getStringProperty(dict, "General.Cancel");
            mOKstr = PlistParser.getStringProperty(dict, "ok");
            mUpdateDataCancelAlert = PlistParser.getStringProperty(dict, "Settings.UpdateData.CancelAlert");
            createCustomActionBar(PlistParser.getStringProperty(dict, "Settings.Title"), true);

            mNOInternetMessage = PlistParser.getStringProperty(dict, "Aler.InternetUnavailable");
            mSyncSuccessMessage = PlistParser.getStringProperty(dict, "settings.sync.download.success.alert.message");

            // Defaults to the log-out label, so a missing user or a failed type lookup still shows
            // "Log out". Only an anonymous user gets the log-in label.
            boolean displayLogOff = true;

            try {
                if (User.getUser(getActivity()) != null) {
                    displayLogOff = !User.getUser(getActivity()).getUserType().equalsIgnoreCase
                            (Constants.UserTypes.ANONYMOUS.name());
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }

            setTitleToView(mButtonLogOut,
                    PlistParser.getStringProperty(dict, displayLogOff ? "Settings.LogOut" : "Settings.LogIn"));
            setTitleToView(mSwitchTutorialButton, PlistParser.getStringProperty(dict, "Settings.Tutorial"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Finds all views first, because updateClearCacheButton and updateBillingButton below read
        // them and the click listeners are attached later in onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setHasOptionsMenu(true);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView_settings);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_settings);
        mButtonFindAndInvite = (Button) view.findViewById(R.id.findAndInviteButton);
        mButtonShare = (Button) view.findViewById(R.id.shareButton);
        mButtonRate = (Button) view.findViewById(R.id.rateApplicationButton);
        mButtonLogOut = (Button) view.findViewById(R.id.logOut);
        mButtonRemoveAds = (Button) view.findViewById(R.id.restorePourchases);
        mButtonDownloadForOffline = (Button) view.findViewById(R.id
                .updateHighlightData);
        mButtonClearCache = (Button) view.findViewById(R.id.clearCache);
        mLinearLayoutProgressContainer = (LinearLayout) view.findViewById(R.id
                .linearLayout_settings_progress_container);
        mTextViewProgressStatus = (TextView) view.findViewById(R.id.textView_settings_download_status);
        mButtonSync = (Button) view.findViewById(R.id.button_sync_data);
        mTextViewPurchases = (TextView) view.findViewById(R.id.textView_settings_purchases);
        mTextViewAccount = (TextView) view.findViewById(R.id.textView_settings_account);
        mTextViewSettingsDisclaimer = (TextView) view.findViewById(R.id.textView_download_disclaimer);
        mSwitchLanguageButton = (Button) view.findViewById(R.id.switchLanguageButton);
        mSwitchTutorialButton = (Button) view.findViewById(R.id.switchTutorialButton);
        mRestorePurchasesButton = (Button) view.findViewById(R.id.restorePurchasesButton);
        updateClearCacheButton();
        updateBillingButton();

        return view;
    }

    private void updateBillingButton() {
        // Hidden with GONE, so the premium button takes no space when it is not offered.
        boolean shouldDisplayBuyPremium = Utils.shouldShowBuyPremiumViews();
        mButtonRemoveAds.setVisibility(shouldDisplayBuyPremium ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached here rather than in onCreateView; by this point every button field has been
        // assigned.
        initListeners();
        setHomeAsUpIcon(displayBackButton ? R.drawable.ic_action_navigation_back : R.drawable.ic_menu_2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect to all data download service
        try {
            // The bound flag is set only in mConnectionDataService's callback, so mAllDataService
            // stays null until the connection arrives. Binding errors are only logged.
            Intent intentDataService = new Intent(getActivity(), AllDataService.class);
            getActivity().bindService(intentDataService, mConnectionDataService, Context
                    .BIND_AUTO_CREATE);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the services
        try {
            // Unbinds only while the flag is set. After an onServiceDisconnected callback the flag
            // is false, so unbindService is skipped here.
            if (mBoundAllDataService) {
                getActivity().unbindService(mConnectionDataService);
                mBoundAllDataService = false;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // release screen wake lock if requested
        releaseScreenWakeLock();
        // mIsDownloadInProgress covers both sync and offline download, so leaving the screen
        // cancels either one and hides the progress layout.
        showProgressLayout(false);
        if (mIsDownloadInProgress) {
            cancelDownloadAllData();
        }
    }

    /////////////////////// GPS methods start ////////////////////////
    @Override
    protected void onLocationFound(Location location) {
        // do nothing
    }

    /////////////////////// GPS methods end ////////////////////////


    /////////////////////// Data download Service methods start /////////////////////////
    private ServiceConnection mConnectionDataService = new ServiceConnection() {
        // Runs on each successful bind, which happens from every onStart, and re-registers
        // mAllDataListener with the new service reference.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AllDataService
            AllDataService.DataDownloadBinder binder = (AllDataService.DataDownloadBinder)
                    service;
            mAllDataService = binder.getService();
            // add download progress listener for main city download
            mAllDataService.addGenericStepListener(mAllDataListener);
            mBoundAllDataService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundAllDataService = false;
        }
    };

    @Override
    public void onDataServiceConnected() {

    }

    @Override
    public void onDataServiceDisconnected() {

    }

    /**
     * Ignores size and advances the bar by one on a fixed 1000 scale. For example, after 250 calls
     * the text reads "25%". The bar is updated on the calling thread; only the text update is
     * posted.
     */
    @Override
    public void onDataServiceProgressStepChanged(int size) {
        if (mProgressBar != null && mTextViewProgressStatus != null) {
            mProgressBar.setMax(1000);
            mProgressBar.setProgress(mProgressBar.getProgress() + 1);
            mTextViewProgressStatus.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTextViewProgressStatus.setText(String.valueOf(Math.round(((float)
                                        mProgressBar.getProgress()) / mProgressBar.getMax() *
                                100)) + "%");
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                }
            });
        }
    }

    @Override
    public void onDataServiceMessageReceived(int command, int statusCode) {
        // Outside a sync, command 14 marks the end of the first phase and triggers the
        // AllDataService phase. Any message then re-checks completion. During a sync only command
        // 2 matters.
        Log.d(TAG, "onDataServiceMessageReceived() called with: " + "command = [" + command + "], statusCode = [" + statusCode + "]");
        if (!mSyncDataStarted) {
            if (command == 14) {
                // initial download has finished. All data can be downloaded
                Runnable downloadTask = new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the posted task runs, not when it is posted, so a cancel in
                        // between stops runDownload from starting.
                        if (mAllDataService != null && mIsDownloadInProgress) {
                            // run all data downloads
                            mAllDataService.runDownload();
                        }
                    }
                };

                try {
                    // Posted to the main looper so runDownload starts on the main thread whatever
                    // thread delivered the message.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(downloadTask);
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
            Utils.doLog("received in settings, command " + command);
            // check if download is complete for all pictures
            checkIfDownloadIsComplete();
        } else {
            // Command 2 matches the code passed to downloadAllByCities in startSyncData; any other
            // command is ignored while a sync runs.
            if (command == 2) {
                mIsDownloadInProgress = false;
                mSyncDataStarted = false;
                showProgressLayout(false);
                displaySyncSuccessMessage();
            }
        }
    }

    /////////////////////// Service methods end /////////////////////////


    private void initListeners() {
        mButtonFindAndInvite.setOnClickListener(mOnClickListener);
        mButtonRate.setOnClickListener(mOnClickListener);
        mButtonShare.setOnClickListener(mOnClickListener);
        mButtonLogOut.setOnClickListener(mOnClickListener);
        mButtonRemoveAds.setOnClickListener(mOnClickListener);
        mButtonDownloadForOffline.setOnClickListener(mOnClickListener);
        mButtonClearCache.setOnClickListener(mOnClickListener);
        mButtonSync.setOnClickListener(mOnClickListener);
        mSwitchLanguageButton.setOnClickListener(mOnClickListener);
        mSwitchTutorialButton.setOnClickListener(mOnClickListener);
        mRestorePurchasesButton.setOnClickListener(mOnClickListener);
    }

    /**
     * Redraws only when the bar is not ahead of the reported step, so a late, smaller step never
     * moves the bar back. Example: step 3 of 12 sets max 12, progress 3 and "25%". Right after a
     * reset both are 0, so it still redraws and shows "0%", since rounding 0f/0 gives 0.
     */
    private void displayProgress() {
        try {
            boolean displayProgress = mProgressBar.getProgress() <= mAllDataStep[0];
            if (displayProgress) {
                mTextViewProgressStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mProgressBar.setMax(mAllDataStep[1]);
                            mProgressBar.setProgress(mAllDataStep[0]);
                            mTextViewProgressStatus.setText(String.valueOf(Math.round(((float)
                                            mAllDataStep[0]) / mAllDataStep[1] * 100)) + "%");
                        } catch (Exception e) {
                            Utils.doLogException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        // Runs even when nothing was redrawn, so the step that equals the total also triggers the
        // completion cleanup.
        checkIfDownloadIsComplete();
    }

    /* Click listeners */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mButtonFindAndInvite) {
                findAndInvite();
            } else if (v == mButtonShare) {
                shareSettings();
            } else if (v == mButtonLogOut) {
                tryLogOut();
            } else if (v == mButtonRemoveAds) {
                BillingManager.startBuyPremiumFlow(getActivity());
            } else if (v == mButtonDownloadForOffline) {
                tryDownloadAllForOffline();
            } else if (v == mButtonClearCache) {
                clearCache();
                // The caption is rebuilt because clearCache resets the last sync date that the
                // caption's second line shows.
                setButtonDownloadForOfflineText();
                updateClearCacheButton();
            } else if (v == mButtonSync) {
                syncData();
            } else if (v == mButtonRate) {
                AppRater.startRatingIntent(getActivity());
            } else if (v == mSwitchLanguageButton) {
                switchLanguage();
            } else if (v == mSwitchTutorialButton) {
                displayTutorial();
            } else if (v == mRestorePurchasesButton) {
                restorePurchases();
            }
        }
    };

    protected void findAndInvite() {
        // The cast requires the hosting activity to be Main; a different host throws, and the
        // exception is only logged.
        try {
            ((Main) getActivity()).replaceFragment(SelectSocialFragment.newInstance(), false);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Anonymous users get the login confirmation; all others, including a missing user, get the
     * logout confirmation.
     */
    private void tryLogOut() {
        try {
            boolean isAnonymous = false;
            User user = User.getUser(getActivity());
            if (user != null) {
                isAnonymous = User.getUser(getActivity()).getUserType().equalsIgnoreCase
                        (Constants.UserTypes.ANONYMOUS.name());
                if (isAnonymous) {
                    FragmentUtils.displayLoginConfirmationDialog(getActivity());
                    return;
                }
            }

            FragmentUtils.displayLogoutConfirmationDialog(getActivity());
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    protected void shareSettings() {
        replaceFragment(new ShareSettingsFragment(), false);
    }

    /**
     * Reached only from syncData, which has already set mSyncDataStarted. So the status views stay
     * hidden and the progress layout shown by syncData is the only indicator. With no data
     * service, the sync flag and layout are reset.
     */
    private void startSyncData() {
        try {
            if (getActivity() == null) {
                return;
            }
            if (mDataService == null) {
                mSyncDataStarted = false;
                showProgressLayout(false);
                return;
            }

            mIsDownloadInProgress = true;
            updateClearCacheButton();
            if (!mSyncDataStarted) {
                setProgressStatusViewsVisibility(true);
            }
            // Cached city items are cleared before the request, so the screens are filled again
            // from the fresh download.
            DataHolder.instance().clearVariables();
            // The selected city is read from shared preferences. The result is requested with
            // command 2, which onDataServiceMessageReceived watches for to finish the sync.
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference(
                    "city_higlihts_shared_preference", "selected.city.id");
            mDataService.clearDownloadTimer();
            mDataService.downloadAllByCities(cityId, 2);

            // Also refreshes the localization file for the current locale. Its result is only
            // logged.
            tryDownloadLocalization(getActivity(), Utils.getCurrentLocaleStr(getActivity()));
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Toggles: the first tap starts the download and a tap while it runs cancels it. The network
     * check comes first, so with no connection a tap only shows the toast and neither starts nor
     * cancels.
     */
    private void tryDownloadAllForOffline() {
        if (getActivity() == null) {
            return;
        }

        Utils.doLog("Active threads : " + Thread.activeCount());

        if (!Utils.hasActiveNetworkConnection(getActivity())) {
            Utils.doToast(getActivity(), mNOInternetMessage);
            return;
        }

        if (mIsDownloadInProgress) {
            cancelDownloadAllData();
        } else {
            // Sets the flag before updateClearCacheButton so the clear-cache button is disabled
            // during the download. Old step values and the bar are reset so stale progress is not
            // shown.
            mIsDownloadInProgress = true;
            updateClearCacheButton();
            clearDownloadVariables();
            clearProgressView();
            if (!mSyncDataStarted) {
                setProgressStatusViewsVisibility(true);
            }
            // set bypass limit value for pictures download
            Utils.toggleDownloadAllPicturesFlag(getActivity(), true);
            // clear all previous city data items
            DataHolder.instance().clearVariables();
            // get selected city id
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference(
                    "city_higlihts_shared_preference", "selected.city.id");
            // make request
            if (mDataService != null) {
                // The stored all-data timestamp is zeroed before the request and set again on
                // completion or cancel.
                DownloadTimerHolder.instance(getActivity()).setLastAllDataDownloadedTimestamp(getActivity(), 0);
                // Command 14 is the code that onDataServiceMessageReceived waits for before
                // starting the AllDataService phase.
                mDataService.tryDownloadAll(cityId, 14);
                mStart = System.currentTimeMillis();
                // display progress view
                displayProgress();
            }
            // Scrolls to the bottom, where the progress container sits.
            mScrollView.fullScroll(View.FOCUS_DOWN);
        }
        // Runs on both branches, so the caption shows the cancel text after a start and the
        // download text after a cancel.
        toggleDownloadForOfflineButtonCaption(mIsDownloadInProgress);
    }

    /**
     * Stops every part of a download or sync. It resets both flags, hides and resets the progress
     * views, stores the current time as the all-data timestamp and switches off the all-pictures
     * flag. It then cancels the data service, the AllDataService and every call on the shared
     * client's dispatcher, and resets the caption.
     */
    private void cancelDownloadAllData() {
        if (getActivity() == null) {
            return;
        }
        Utils.doLog("cancel download");
        mIsDownloadInProgress = false;
        mSyncDataStarted = false;
        updateClearCacheButton();
        setProgressStatusViewsVisibility(false);
        DownloadTimerHolder.instance(getActivity()).setLastAllDataDownloadedTimestamp(getActivity(), System.currentTimeMillis());
        Utils.toggleDownloadAllPicturesFlag(getActivity(), false);
        if (mDataService != null) {
            mDataService.cancelDownload();
        }

        if (mAllDataService != null) {
            mAllDataService.cancelAll();
        }
        AsyncGetISRequestor.getClient().dispatcher().cancelAll();

        clearDownloadVariables();
        toggleDownloadForOfflineButtonCaption(mIsDownloadInProgress);
    }

    private void clearDownloadVariables() {
        // Locks on the fragment so the flag and both step slots are reset as one unit.
        synchronized (this) {
            mDownloadedAllData = false;
            mAllDataStep[0] = 0;
            mAllDataStep[1] = 0;
        }
    }

    /**
     * Showing takes the screen wake lock; hiding releases it. Hiding also resets the bar to 0 of 0
     * and clears the text.
     */
    private void setProgressStatusViewsVisibility(final boolean show) {
        if (show) {
            // enable screen lock
            getScreenWakeLock();
        } else {
            // disable screen lock
            releaseScreenWakeLock();
            if (mProgressBar != null) {
                mProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(0);
                        mProgressBar.setMax(0);
                    }
                });

            }
            if (mTextViewProgressStatus != null) {
                mTextViewProgressStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        mTextViewProgressStatus.setText("");
                    }
                });

            }
        }
        if (mLinearLayoutProgressContainer != null) {
            mLinearLayoutProgressContainer.post(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE rather than GONE, so the layout keeps its space and the scroll
                    // position does not jump.
                    mLinearLayoutProgressContainer.setVisibility(show ? View.VISIBLE : View
                            .INVISIBLE);
                    if (show && mScrollView != null) {
                        mScrollView.scrollTo(0, mScrollView.getBottom());
                    }
                }
            });
        }
    }

    /**
     * Called after every step report and service message, but acts only while mDownloadedAllData
     * is set. It clears that flag first, so later calls do nothing until the next download
     * completes.
     */
    private void checkIfDownloadIsComplete() {
        if (mDownloadedAllData) {
            Utils.doLog("download complete");
            clearDownloadVariables();
            setProgressStatusViewsVisibility(false);
            mIsDownloadInProgress = false;
            clearProgressView();
            Utils.setLastSyncDate(getActivity(), System.currentTimeMillis());
            if (getActivity() != null) {
                Utils.toggleDownloadAllPicturesFlag(getActivity(), false);
                DownloadTimerHolder.instance(getActivity()).setLastAllDataDownloadedTimestamp(getActivity(),
                        System.currentTimeMillis());
                // The coupon count and clear-cache button are view updates, so they are posted to
                // the UI thread because this may run from a service callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayUnactiveCouponsCount();
                        updateClearCacheButton();
                    }
                });
            }
            toggleDownloadForOfflineButtonCaption(false);
            mEnd = System.currentTimeMillis();
            // The elapsed time in milliseconds is logged as whole seconds: a 95,400 ms download
            // logs 95.
            long size = mEnd - mStart;
            Utils.doLog("downloading time, start: " + mStart + ", end: " + mEnd + ", duration: " +
                    size / 1000);
        }
    }

    /**
     * Returns silently, with no toast, when offline or when a download or sync is already running.
     * This keeps sync and offline download from overlapping.
     */
    private void syncData() {
        try {
            if (!Utils.hasActiveNetworkConnection(getActivity())) {
                return;
            }
            if (mIsDownloadInProgress) {
                return;
            }
            mSyncDataStarted = true;
            showProgressLayout(true);
            startSyncData();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void tryDownloadLocalization(Context context, String lang) {
        try {
            // The configured translations template has "%@" replaced by the language code; for
            // example, x/%@ becomes x/de for German. The English URL is built the same way and
            // passed as the fallback. Any exception is only logged.
            String url = SettingsLoader.getInstance(context).getSettingsValue("translations")
                    .replace("%@", lang);
            String defaultUrl = SettingsLoader.getInstance(context).getSettingsValue("translations")
                    .replace("%@", "en");
            LocalizationLoader.getInstance(context).getContent(context, url, defaultUrl, lang, "en", new FetchModelListener() {
                @Override
                public void onModelNotAvailable() {
                    Utils.doLog("localization download: NOK");
                }

                @Override
                public void onModelAvailable(File localizationFile) {
                    Utils.doLog("localization download: OK");
                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Posted to the main looper so this can be called from service callbacks off the UI thread.
     */
    private void toggleDownloadForOfflineButtonCaption(final boolean displayCancel) {
        Runnable downloadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    setButtonDownloadForOfflineText(displayCancel ? mCancelDownloadDataStr : mDownloadDataStr);
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        };

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(downloadTask);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void setButtonDownloadForOfflineText() {
        // Picks the caption from the current state, so it also works after clearCache when no
        // explicit title is known.
        setButtonDownloadForOfflineText(mIsDownloadInProgress ? mCancelDownloadDataStr : mDownloadDataStr);
    }

    /**
     * Builds a two-line caption: the title, then a styled subtitle with the last download date or
     * the "undefined" text when no date is stored. The subtitle line is added only when it is not
     * empty.
     */
    private void setButtonDownloadForOfflineText(String title) {
        if (mButtonDownloadForOffline == null) return;

        NSDictionary dict = LocalizationLoader.getInstance(mButtonDownloadForOffline.getContext()).getLocalizations();
        String subTitle;

        String lastDownloadDateStr = Utils.getLastSyncDate(getActivity());
        if (TextUtils.isEmpty(lastDownloadDateStr)) {
            subTitle = PlistParser.getStringProperty(dict, "Settings.LastDownloadUndefined");
        } else {
            subTitle = PlistParser.getStringProperty(dict, "Settings.LastDownload") + lastDownloadDateStr;
        }

        SpanBuilder builder = new SpanBuilder().append(title);
        if (!TextUtils.isEmpty(subTitle)) {
            builder.append("\n");
            builder.append(subTitle, Utils.getSettingsSyncDateSpans(getActivity()));
        }
        mButtonDownloadForOffline.setText(builder.build());
    }


    /**
     * Deletes the contents of the "aquery" folder in the app cache and of the file downloader's
     * default save root, keeping both root folders. It then resets the last sync date and the
     * clear-cache button state.
     */
    private void clearCache() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        File cacheDir = activity.getCacheDir();
        // Only the cache root is checked; a missing "aquery" folder is not a directory, so
        // deleteRecursiveWithoutRoot skips it.
        if (cacheDir.exists()) {
            File aqueryCacheDir = new File(cacheDir, "aquery");
            deleteRecursiveWithoutRoot(aqueryCacheDir);
        }

        cacheDir = new File(FileDownloadUtils.getDefaultSaveRootPath());
        if (cacheDir.exists()) {
            deleteRecursiveWithoutRoot(cacheDir);
        }

        Utils.setLastSyncDate(getActivity(), 0);
        updateClearCacheButton();
    }

    /**
     * Deletes only the children, keeping the folder itself. A plain file passed in is left
     * untouched.
     */
    private void deleteRecursiveWithoutRoot(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
    }

    /**
     * Deletes children before the folder, because File.delete removes only empty directories. The
     * delete result is not checked.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Disabled while no last sync date is stored or a download is running. The disabled look is
     * set by text colour, and the enabled state restores the full button style.
     */
    private void updateClearCacheButton() {
        if (mButtonClearCache == null) return;

        Context context = mButtonClearCache.getContext();
        String lastDownloadDateStr = Utils.getLastSyncDate(getActivity());

        boolean disableButton = (TextUtils.isEmpty(lastDownloadDateStr))
                || mIsDownloadInProgress;

        if (disableButton) {
            mButtonClearCache.setEnabled(false);
            mButtonClearCache.setTextColor(context.getResources().getColor(R.color.settings_button_disabled));
        } else {
            mButtonClearCache.setEnabled(true);
            mButtonClearCache.setTextAppearance(context, R.style.SettingsGenericButton);
        }
    }

    /**
     * display list of languages after clik on switch language button
     */
    private void switchLanguage() {
        // Each name is shown in its own language. The array order must match the switch indexes
        // below: 0 English, 1 German, 2 French, 3 Spanish, 4 Russian.
        String[] languages = new String[5];
        languages[0] = Locale.ENGLISH.getDisplayName(Locale.ENGLISH);
        languages[1] = Utils.capitalizeText(Locale.GERMAN.getDisplayName(Locale.GERMAN));
        languages[2] = Utils.capitalizeText(Locale.FRENCH.getDisplayName(Locale.FRENCH));
        Locale spanish = new Locale("es");
        languages[3] = Utils.capitalizeText(spanish.getDisplayName(spanish));
        Locale russian = new Locale("ru");
        languages[4] = Utils.capitalizeText(russian.getDisplayName(russian));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(mLanguage);
        dialogBuilder.setItems(languages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Locale newLocale;
                // Any index outside 1–4 falls back to English.
                switch (which) {
                    case 1:
                        newLocale = Locale.GERMAN;
                        break;
                    case 2:
                        newLocale = Locale.FRENCH;
                        break;
                    case 3:
                        newLocale = new Locale("es");
                        break;
                    case 4:
                        newLocale = new Locale("ru");
                        break;
                    case 0:
                    default:
                        newLocale = Locale.ENGLISH;
                        break;
                }
                displayConfirmLanguage(newLocale);
            }
        });

        dialogBuilder.create().show();
    }

    /**
     * called from dialog displayed after selecting a new language; on confirmation forces a data
     * update for the new locale and resets the downloaded city tutorial flag
     *
     * @param newLocale - english || french || german || spanish || russian
     */
    private void displayConfirmLanguage(final Locale newLocale) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(mLanguageAlert);
            dialogBuilder.setPositiveButton(mOKstr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Both calls share one try block, so if the first throws, the tutorial
                        // flag is not reset. Nothing is reloaded here; the change takes effect
                        // through the force-update setting.
                        Utils.setForceUpdateByLocale(getActivity(), newLocale);
                        Utils.setDownloadedCityTutorial(getActivity(), false);
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                }
            });
            dialogBuilder.setNegativeButton(mCancelStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            dialogBuilder.create().show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Public confirmation for callers that need the download stopped before they continue. OK
     * cancels and then calls onContinue even if cancelling threw. Cancel calls onCancel. A null
     * listener is allowed on both buttons.
     */
    public void displayDownloadCancel(final FragmentReplaceListener listener) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(mUpdateDataCancelAlert);
            dialogBuilder.setPositiveButton(mOKstr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        cancelDownloadAllData();
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                    if (listener != null) {
                        listener.onContinue();
                    }
                }
            });
            dialogBuilder.setNegativeButton(mCancelStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            dialogBuilder.create().show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * True for both an offline download and a sync.
     */
    public boolean isDownloadInProgress() {
        return mIsDownloadInProgress;
    }

    private void displaySyncSuccessMessage() {
        // Skipped when detached, since the toast needs a context.
        if (getActivity() == null) {
            return;
        }
        Utils.doToast(getActivity(), mSyncSuccessMessage);
    }

    private void displayTutorial() {

        Intent intent = new Intent(getActivity(), TutorialActivity.class);
        startActivity(intent);
    }

    private void restorePurchases() {
        if (getActivity() != null) {
            // The progress layout stays visible until the billing refresh reports that it has
            // finished through the callback.
            showProgressLayout(true);
            BillingManager.refreshPurchases(
                    getActivity(),
                    new RefreshPurchaseCallback() {
                        @Override
                        public void onRefreshFinish() {
                            showProgressLayout(false);
                        }
                    }
            );
        }
    }

    /**
     * Restores the 1000-step scale that onDataServiceProgressStepChanged counts against.
     */
    private void clearProgressView() {
        if (mProgressBar != null) {
            mProgressBar.setMax(1000);
            mProgressBar.setProgress(0);
        }
    }
}

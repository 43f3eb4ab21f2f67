/*
 * Base for drawer-based activities whose screens are fragments kept on the back stack. Up and Back
 * both consult the top back-stack fragment, found by using the back-stack entry name as the
 * fragment tag. CheckReplaceFragment first gives a settings screen with a running download, or an
 * unsaved diary edit, the chance to confirm; only then does the activity pop, toggle the drawer or
 * finish. The drawer-enabled flag and the tablet flag are saved to and restored from the instance
 * state bundle. Subclasses supply the drawer, its toggle and doToggle, and they must set
 * mDrawerLayout before enableSlideInMenu is called.
 */
package ch.nth.cityhighlights.activities.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.fragments.BlogFragment;
import ch.nth.cityhighlights.fragments.FindMyHighlightsFragment;
import ch.nth.cityhighlights.fragments.MeetAndDiscussFragment;
import ch.nth.cityhighlights.fragments.SelectCityFragmentV2;
import ch.nth.cityhighlights.fragments.SettingsFragment;
import ch.nth.cityhighlights.fragments.TravelDiaryEntryEditFragment;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.fragments.base.BaseWebViewFragment;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;

public abstract class BaseDrawerFragmentActivity extends BaseActivity {

    private final String EXTRA_ENABLED_SLIDE_IN_MENU = "enabled_slide_in_menu";
    private final String EXTRA_TABLET_LAYOUT_ENABLED = "tablet_layout_enabled";

    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected Toolbar mToolbar;

    private boolean mEnabledSlideInMenu = false;
    /**
     * Shadows the private field in BaseActivity; isTabletLayoutEnabled below returns this copy,
     * which can also be overwritten from saved state.
     */
    private boolean mTabletLayoutEnabled = false;
    private int mLeftMenuWidth = 0;
    /**
     * Plain holder set and read through the accessors below; this class itself never uses it.
     */
    private ArrayList<String> mSelectedPhotos = null;

    public void setLeftMenuWidth(int leftMenuWidth) { this.mLeftMenuWidth = leftMenuWidth; }
    public int getLeftMenuWidth() { return this.mLeftMenuWidth; }

    public BaseDrawerFragmentActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mTabletLayoutEnabled = getResources().getBoolean(R.bool.tablet_screen_detected);

        // The hook runs here and then again inside BaseActivity.onCreate, so subclass
        // implementations run twice per creation and should tolerate that.
        onScreenLayoutDetected();

        super.onCreate(savedInstanceState);

        // Restores the saved flags after super.onCreate; with a null bundle (first launch) the
        // field defaults stay.
        restoreActivityState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveActivityState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Also restores here; a bundle passed to both onCreate and this callback simply sets the
        // same values twice.
        restoreActivityState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // on up / home hit
                handleHomeAsUpClick();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Relies on each back-stack entry being named with the tag of its fragment. Web fragments
     * first try to go back inside their WebView and only toggle the drawer when they cannot; other
     * web fragment types do nothing. Content fragments go through the confirmation check, and any
     * other fragment is popped directly. With an empty back stack, the drawer toggles only while
     * the slide-in menu is enabled.
     */
    protected void handleHomeAsUpClick() {

        // get the fragment manager
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // check the back stack entries / if greater than zero
        if(fragmentManager.getBackStackEntryCount() > 0) {
            // get the fragment from the current backstack entry (counted - 1)
            Fragment currentFragment = fragmentManager.findFragmentByTag(
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
            // check for current fragment type
            if(currentFragment instanceof BaseWebViewFragment) {
                // check if current fragment is instance of meet and discuss
                if(currentFragment instanceof MeetAndDiscussFragment) {
                    // get the current fragment
                    final MeetAndDiscussFragment meetAndDiscussFragment = (MeetAndDiscussFragment)currentFragment;
                    // check webview -> go back?
                    if(meetAndDiscussFragment.canWebViewGoBack()) {
                        // go back!
                        meetAndDiscussFragment.doWebViewGoBack();
                    }
                    else {
                        doToggle();
                    }
                }
                else
                if(currentFragment instanceof BlogFragment) {
                    // get the current fragment
                    final BlogFragment blogFragment = (BlogFragment)currentFragment;
                    // check webview -> go back?
                    if(blogFragment.canWebViewGoBack()) {
                        // go back!
                        blogFragment.doWebViewGoBack();
                    }
                    else {
                        doToggle();
                    }
                }
            }
            else
            if(currentFragment instanceof BaseContentFragment) {
                final BaseContentFragment contentFragment = (BaseContentFragment)currentFragment;

                // Both outcomes do the same thing: with a single entry left the drawer is toggled
                // instead of popping, so the first screen is never removed by Up.
                CheckReplaceFragment.run(this, new FragmentReplaceListener() {
                    @Override
                    public void onContinue() {
                        if (fragmentManager.getBackStackEntryCount() == 1) {
                            doToggle();
                        } else {
                            fragmentManager.popBackStack();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (fragmentManager.getBackStackEntryCount() == 1) {
                            doToggle();
                        } else {
                            fragmentManager.popBackStack();
                        }
                    }
                });
            }
            else {
                // pop back stack
                fragmentManager.popBackStack();
            }
        }
        else
        if(this.mEnabledSlideInMenu) {
            doToggle();
        }
    }

    public abstract void doToggle();

    @Override
    public void onBackPressed() {
        Utils.doLog("on back pressed");

        // The confirmation check runs first; onContinue handles the normal back press and onCancel
        // handles a declined or failed check.
        CheckReplaceFragment.run(this, new FragmentReplaceListener() {
            @Override
            public void onContinue() {
                try{
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    // A single remaining entry is never popped. The select-city screen finishes
                    // the app while the menu is disabled, any screen other than Find My Highlights
                    // jumps to that screen, and Find My Highlights itself finishes. The tag is
                    // compared with Class.toString(), which includes the "class " prefix, so
                    // entries must be named the same way.
                    if (fragmentManager.getBackStackEntryCount() == 1) {
                        String fragmentID = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        Fragment cf = fragmentManager.findFragmentByTag(fragmentID);

                        if (!mEnabledSlideInMenu &&
                                fragmentID.equalsIgnoreCase(SelectCityFragmentV2.class.toString())) {
                            finish();
                        } else if (!(cf instanceof FindMyHighlightsFragment)) {
                            Utils.doLog("SELECT FIND HIGHLIGHTS (after on back pressed)");
                            ((Main) BaseDrawerFragmentActivity.this).forceDisplayFindMyHighglihts();
                        } else {
                            finish();
                        }
                    } else {
                        // call parent onbackpressed
                        BaseDrawerFragmentActivity.super.onBackPressed();
                    }
                }
                catch (Exception exp) {
                    Utils.doLogException(exp);
                }
            }

            @Override
            public void onCancel() {
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // With an empty back stack the index is -1 and the call throws, which the
                    // catch below absorbs.
                    String fragmentID = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Fragment cf = fragmentManager.findFragmentByTag(fragmentID);
                    // Only the diary edit screen is popped on cancel; other screens stay put.
                    if(cf instanceof TravelDiaryEntryEditFragment) {
                        // call parent onbackpressed
                        BaseDrawerFragmentActivity.super.onBackPressed();
                    }
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        });
    }

    @Override
    public void createCustomActionBar(String title) {
        // Both overloads funnel into the four-argument version inherited from BaseActivity, with
        // the map flags false.
        createCustomActionBar(title, true, false, false);
    }

    @Override
    public void createCustomActionBar(String title, boolean backButton) {
        createCustomActionBar(title, backButton, false, false);
    }

    /**
     * Unlike hideHomeIcon this does not check for a null toggle, so the subclass must have created
     * it first.
     */
    public void setHomeAsUpIcon(final int drawable) {
        mDrawerToggle.setHomeAsUpIndicator(drawable);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void hideHomeIcon() {
        if(mDrawerToggle != null) {
            // Uses a transparent drawable so the indicator space shows nothing while Up is
            // disabled.
            mDrawerToggle.setHomeAsUpIndicator(android.R.color.transparent);
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Locks the drawer closed when disabled and unlocks it when enabled; the flag also decides
     * whether Up toggles the drawer on an empty back stack.
     */
    public void enableSlideInMenu(boolean enable) {

        this.mEnabledSlideInMenu = enable;
        this.mDrawerLayout.setDrawerLockMode(!this.mEnabledSlideInMenu ?
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected boolean isTabletLayoutEnabled() {
        return this.mTabletLayoutEnabled;
    }

    public void enableSoftKeyboard(final boolean enable, final FragmentActivity activity,
                                       final View v) {
        // The Handler binds to the calling thread's looper, so the keyboard change runs after the
        // current message, once the view is ready to take focus.
        new Handler().post(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (enable) {
                    // show
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    // Hiding needs the view's window token; when v is not attached to a window the
                    // token is null and nothing is hidden.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    public void setSelectedPhotos(ArrayList<String> selectedPhotos) { this.mSelectedPhotos = selectedPhotos; }
    public ArrayList<String> getSelectedPhotos() { return this.mSelectedPhotos; }

    private void saveActivityState(Bundle outState) {

        // Nothing is written when the bundle is null.
        if(null == outState) return;

        // append some values
        outState.putBoolean(this.EXTRA_ENABLED_SLIDE_IN_MENU, this.mEnabledSlideInMenu);
        // store the tablet layout boolean
        outState.putBoolean(this.EXTRA_TABLET_LAYOUT_ENABLED, this.mTabletLayoutEnabled);
    }

    private void restoreActivityState(Bundle savedInstanceState) {
        // Missing keys read as false, the same as the field defaults.
        if(null == savedInstanceState) return;
        // restore slide in menu enabled / bool
        this.mEnabledSlideInMenu = savedInstanceState.getBoolean(this.EXTRA_ENABLED_SLIDE_IN_MENU);
        // restore tablet enabled / boolean
        this.mTabletLayoutEnabled = savedInstanceState.getBoolean(this.EXTRA_TABLET_LAYOUT_ENABLED);
    }

    /**
     * Decides whether the top fragment needs to confirm before it is left. A settings screen with
     * a download in progress, or a diary edit with unsaved data, is handed the listener and shows
     * its own prompt. In every other case onContinue runs at once, and any exception is logged and
     * turned into onCancel. A null listener is allowed and skips both callbacks.
     */
    public static class CheckReplaceFragment {
        public static void run(FragmentActivity fragmentActivity, FragmentReplaceListener listener) {
            boolean isDisplayed = false;
            try {
                final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                if(fragmentManager.getBackStackEntryCount() > 0) {
                    // get the fragment from the current backstack entry (counted - 1)
                    Fragment currentFragment = fragmentManager.findFragmentByTag(
                            fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
                    if(currentFragment instanceof SettingsFragment) {
                        SettingsFragment settingsFragment = (SettingsFragment)currentFragment;
                        if(settingsFragment.isDownloadInProgress()) {
                            settingsFragment.displayDownloadCancel(listener);
                            isDisplayed = true;
                        }
                    }
                    else
                    if(currentFragment instanceof TravelDiaryEntryEditFragment) {
                        TravelDiaryEntryEditFragment editFragment = (TravelDiaryEntryEditFragment)currentFragment;
                        if(!editFragment.isSavedData()) {
                            editFragment.displayCancelSave(listener);
                            isDisplayed = true;
                        }
                    }
                }

                // Skipped when a prompt was shown, because the fragment that shows the prompt is
                // the one holding the listener from then on.
                if(null != listener && !isDisplayed) listener.onContinue();
            }
            catch (Exception exp) {
                Utils.doLogException(exp);
                if(null != listener) listener.onCancel();
            }
        }
    }
}

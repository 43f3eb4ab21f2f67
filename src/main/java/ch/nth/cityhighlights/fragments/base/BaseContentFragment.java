/*
 * Shared base for content screens hosted by the Main activity. Its helpers forward navigation,
 * action bar and coupon-count calls to Main only while the fragment is attached. Subclasses supply
 * loadViewTitles, which runs each time the activity is created. A single flag, set by
 * backstackRemove, survives recreation through the saved-state Bundle. showProgressLayout pairs a
 * progress dialog with a screen wake lock, and onPause hides both.
 */
package ch.nth.cityhighlights.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.fragments.ProgressDialogFragment;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.util.UiHelper;
import ch.nth.cityhighlights.util.Utils;

public abstract class BaseContentFragment extends Fragment {

  /**
   * Static, so one lock is shared by every instance of every subclass, and show and hide calls
   * from different fragments run one at a time.
   */
  private static final Object lock = new Object();
  private final String EXTRA_BACKSTACK_REMOVE = "backstack_remove";
  /**
   * Set by backstackRemove and written to and read from the saved-state Bundle, so it keeps its
   * value when the fragment is recreated.
   */
  public boolean mBackstackRemove = false;
  private ProgressDialogFragment mProgressFragment;
  private PowerManager.WakeLock mScreenWakeLock;


  public BaseContentFragment() {
    super();
  }

  public void backstackRemove() {
    mBackstackRemove = true;
  }

  public boolean getBackstackRemove() {
    return mBackstackRemove;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // The flag is restored here and again in onActivityCreated; both read the same Bundle, so they
    // set the same value.
    if (savedInstanceState != null) {
      restoreContentFragmentState(savedInstanceState);
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      restoreContentFragmentState(savedInstanceState);
    }

    // Subclasses fill their view texts here, after the views exist and the flag is restored.
    loadViewTitles();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    saveContentFragmentState(outState);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Hiding on pause dismisses the dialog and releases the wake lock, so neither stays active
    // while the fragment is not in the foreground.
    showProgressLayout(false);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  protected void setTitleToView(View view, String title) {
    // Null or empty titles leave the view unchanged. EditText comes first because it extends
    // TextView, and it gets the title as a hint.
    if (!TextUtils.isEmpty(title)) {
      if (view instanceof EditText) {
        ((EditText) view).setHint(title);

      } else if (view instanceof TextView) {
        ((TextView) view).setText(title);

      } else if (view instanceof Button) {
        ((Button) view).setText(title);
      }
    }

  }

  protected void replaceFragment(Fragment fragment) {
    // Defaults to adding the transaction to the back stack.
    replaceFragment(fragment, true);
  }

  protected void replaceFragment(Fragment fragment, boolean addToBackstack) {
    FragmentActivity activity = getActivity();

    // The cast requires the host to be Main; when the fragment is detached, the call is dropped
    // without notice.
    if (activity != null) {
      ((Main) getActivity()).replaceFragment(fragment, addToBackstack);
    }
  }

  protected void setHomeAsUpIcon(int iconResourceId) {
    FragmentActivity activity = getActivity();

    if (activity != null) {
      ((Main) getActivity()).setHomeAsUpIcon(iconResourceId);
    }
  }

  protected void hideHomeIcon() {
    FragmentActivity activity = getActivity();

    if (activity != null) {
      ((Main) getActivity()).hideHomeIcon();
    }
  }

  public void setTitleToMenuItem(MenuItem item, String title) {
    // A null item is ignored, so callers can pass the result of a menu lookup directly.
    if (item != null) {
      item.setTitle(title);
    }
  }

  public void createCustomActionBar(String name) {
    // Defaults to showing the filter bar.
    createCustomActionBar(name, true);
  }

  public void createCustomActionBar(String name, boolean isFilterBarShouldVisible) {
    FragmentActivity activity = getActivity();

    if (activity != null) {
      ((Main) activity).createCustomActionBar(name, isFilterBarShouldVisible);
    }
  }

  public abstract void loadViewTitles();

  /**
   * Keeps whatever instance UiHelper returns, so a later hide dismisses the same dialog that show
   * created.
   */
  public void showProgressLayout(boolean show) {
    synchronized (lock) {
      if (show) {
        getScreenWakeLock();
        mProgressFragment = UiHelper.showDialog(mProgressFragment, getFragmentManager());

      } else {
        releaseScreenWakeLock();
        mProgressFragment = UiHelper.dismissDialog(mProgressFragment);
      }
    }

  }

  /**
   * Creates and acquires a new lock only when none is held, so showing twice without hiding keeps
   * a single lock that the next release frees.
   */
  public void getScreenWakeLock() {
    try {
      // Also creates a fresh lock when an earlier one exists but has already been released.
      if (getActivity() != null && (mScreenWakeLock == null || !mScreenWakeLock.isHeld())) {
        // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns the screen on when
        // the lock is acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
        mScreenWakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(
            (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "WakeLock");
        mScreenWakeLock.acquire();
      }
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  public void releaseScreenWakeLock() {
    try {
      // The isHeld check makes a release without an earlier acquire, or a second release, do
      // nothing.
      if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
        mScreenWakeLock.release();
      }
    } catch (Exception e) {
      Utils.doLogException(e);
    }
  }

  public void hideSoftKeyboard(View v) {
    if (getActivity() == null)
      return;

    if (v == null)
      return;

    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // A flag of 0 hides the keyboard without extra conditions; the window token of any view in the
    // same window works.
    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  public void displayUnactiveCouponsCount() {

    try {
      if (getActivity() == null)
        return;

      // The unused-coupon count is passed to Main for display; any failure is logged rather than
      // thrown.
      final int couponsNum = Coupon.getUnusedCount(getActivity());

      ((Main) getActivity()).setCouponNum(couponsNum);

    } catch (Exception e) {
      Utils.doLogException(e);
    }

  }

  private void restoreContentFragmentState(Bundle savedInstanceState) {
    if (savedInstanceState == null)
      return;

    // A missing key reads as false.
    mBackstackRemove = savedInstanceState.getBoolean(EXTRA_BACKSTACK_REMOVE);

  }

  private void saveContentFragmentState(Bundle savedInstanceState) {
    if (savedInstanceState == null)
      return;

    savedInstanceState.putBoolean(EXTRA_BACKSTACK_REMOVE, mBackstackRemove);
  }

}

/*
 * Extends the content base with two background links. It starts and binds DataLoadingService in
 * onStart and unbinds in onStop; service commands are passed to subclass hooks on the UI thread.
 * It asks the location manager for a single fix, either a cached last-known location or the first
 * live update, after which updates are removed and onLocationFound runs. It also shows a chooser
 * dialog for highlight or coupon lists, and skips the dialog when the list holds one entry.
 */
package ch.nth.cityhighlights.fragments.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.fragments.CouponDetailsFragment;
import ch.nth.cityhighlights.fragments.HighlightDetailsFragment;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.service.DataDownloadListener;
import ch.nth.cityhighlights.service.DataLoadingService;
import ch.nth.cityhighlights.util.Utils;

public abstract class BaseGPSListenerFragment extends BaseContentFragment {

  /**
   * Applies only to network updates; GPS updates are requested with zero interval and zero
   * distance.
   */
  private static final long MIN_DISTANCE_BW_UPDATES = 10;  // meters
  protected ProgressBar mProgressBarInActionBar;

  /**
   * Non-null only between onServiceConnected and onServiceDisconnected, so subclasses must check
   * it before use.
   */
  protected DataLoadingService mDataService;
  protected boolean mIsDataServiceBound;

  protected boolean mLoadingInProgress;
  private LocationManager mLocationManager;

  private final String KEY_PLEASE_START_DOWNLOAD_AFTER_BINDING = "start_download_after_binding";

  /**
   * Saved and restored by this class; subclasses decide when to set it and act on it.
   */
  protected boolean mPleaseStartDownloadAfterBinding = false;

  public BaseGPSListenerFragment() {
    super();

  }

  private DataDownloadListener mDataDownloadListener = new DataDownloadListener() {

    @Override
    public void onProgressStepChanged(int currentProgressStep) {
      onDataServiceProgressStepChanged(currentProgressStep);
    }

    @Override
    public void onServiceCommandReceived(final int command, final int result) {
      if (getActivity() == null) {
        return;
      }

      // Posting to the UI thread lets subclass hooks touch views whatever thread the service calls
      // from; a detached fragment drops the message.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Before the subclass hook runs, command 2 also refreshes the coupon count shown by
          // Main.
          if (command == 2) {
            // coupons downloaded
            BaseGPSListenerFragment.this.displayUnactiveCouponsCount();
          }
          BaseGPSListenerFragment.this.onDataServiceMessageReceived(command, result);
        }
      });

    }
  };

  private ServiceConnection mDataDownloaderConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // onStop checks this flag before unbinding, so it is set as soon as the connection arrives.
      mIsDataServiceBound = true;
      DataLoadingService.DataDownloadBinder binder = (DataLoadingService.DataDownloadBinder) service;
      mDataService = binder.getService();
      mDataService.addDataDownloadListener(mDataDownloadListener);
      // The subclass hook runs only after mDataService is assigned and the listener is registered,
      // so it can use the service at once.
      onDataServiceConnected();

      Utils.doLog("is periodic download ? " + mDataService.isPeriodicDownloadInProgress());

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Android calls this when the service's process ends unexpectedly, not on a normal unbind.
      mIsDataServiceBound = false;
      mDataService = null;
      onDataServiceDisconnected();

    }
  };

  private LocationListener mLocationListener = new LocationListener() {
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
      // A fix that arrives after detach is ignored and updates are removed.
      if (!isAdded()) {
        mLocationManager.removeUpdates(mLocationListener);
        return; // fragment not attached to an activity
      }

      // Updates stop before onLocationFound, so later fixes from either provider are no longer
      // delivered to this listener.
      mLocationManager.removeUpdates(mLocationListener);

      onLocationFound(location);

      Utils.doLog("found location by provider " + location.getProvider());

    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }

    // Assigned only here, so initLocationManagerListener does nothing if it is called before
    // onActivityCreated.
    mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public void onStart() {
    super.onStart();
    try {
      // Starting the service as well as binding it keeps it running after onStop unbinds.
      getActivity().startService(new Intent(getActivity(), DataLoadingService.class));

      getActivity().bindService(new Intent(getActivity(), DataLoadingService.class), mDataDownloaderConnection,
          Context.BIND_AUTO_CREATE);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      // Unbinds only after a connection has been reported.
      if (mIsDataServiceBound) {
        getActivity().unbindService(mDataDownloaderConnection);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onDestroy() {
    if (mLocationManager != null) {
      // Cancels any request still waiting for a fix, so the listener gets no callbacks after
      // destruction.
      mLocationManager.removeUpdates(mLocationListener);
    }
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveState(outState);
  }

  protected abstract void onLocationFound(Location location);

  /**
   * Empty by default. Unlike command messages, progress steps are not posted to the UI thread, so
   * an override runs on whatever thread the service uses.
   */
  protected void onDataServiceProgressStepChanged(int currentProgressStep) {

  }

  public abstract void onDataServiceConnected();

  public abstract void onDataServiceDisconnected();

  public abstract void onDataServiceMessageReceived(int serviceCommand, int result);

  protected void initLocationManagerListener() {
    if (mLocationManager == null)
      return;
    requestLocationUpdate();
  }

  @SuppressLint("MissingPermission")
  private void requestLocationUpdate() {
    // Without location permission, nothing is requested and no fix is reported.
    if (Utils.hasLocationPermissions()) {
      if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
          && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // Each provider is used only when the device has it and it is enabled; a zero interval and
        // distance ask for GPS fixes as soon as they arrive.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
      }
      if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
          && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, MIN_DISTANCE_BW_UPDATES,
            mLocationListener);
      }

      // A cached fix answers at once, with GPS preferred over network. For example, if GPS is
      // enabled but has no cached fix, the network fix is used; if both are null, the method waits
      // for the listener.
      Location location = null;
      if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
          && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
      if (location == null && mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
          && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }

      if (location != null) {
        onLocationFound(location);
        // The live requests made above are removed once the cached fix is handled, so
        // onLocationFound runs only once for this request.
        mLocationManager.removeUpdates(mLocationListener);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      // Only request code 6 is handled; other codes are ignored.
      case 6: {
        boolean permissionGranted = true;

        // An empty result array, which Android delivers when the request is interrupted, leaves
        // permissionGranted true; the permission check inside requestLocationUpdate then decides.
        if (grantResults.length > 0) {
          for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
              permissionGranted = false;
            }
          }
        }

        if (permissionGranted) {
          requestLocationUpdate();
        }
        break;
      }


    }
  }

  public void displayPoiListDialog(HItems items, boolean isHighlightsList,
                                   Location location, String dialogTitle,
                                   boolean isHeaderShouldBeVisible) {

    // Defaults to no cancel button.
    displayPoiListDialog(items, isHighlightsList, location, dialogTitle, isHeaderShouldBeVisible, false);
  }

  public void displayPoiListDialog(final HItems items, final boolean isHighlightsList,
                                   Location location, String dialogTitle,
                                   boolean isHeaderShouldBeVisible, final boolean isCancelButtonShown) {
    try {
      if (getActivity() == null)
        throw new Exception("Context is null");

      // A single entry skips the dialog and opens its details without adding to the back stack. A
      // single highlight is not opened at all while city data is downloading, and nothing is
      // shown.
      if (items.getData().size() == 1) {
        if (isHighlightsList) {
          if (mDataService != null && mDataService.isDownloadCityDataInProgress()) {
            return;
          }

          final Uri highlightUri = HItem.getContentUriForHighlightId(getActivity(), items.getData().get(0)
              .getHighlightId());
          replaceFragment(HighlightDetailsFragment.newInstance(highlightUri), false);
        } else {
          // open coupon details
          Uri couponUri = Coupon.getCouponWithCouponIdUri(getActivity(), items.getData().get(0).getCoupon()
              .getCouponId());
          replaceFragment(CouponDetailsFragment.newInstance(couponUri), false);
        }
        return;
      }

      HighlightListAdapter adapter = new HighlightListAdapter(getActivity(), location,
          items.getData(), false, false, isHeaderShouldBeVisible);
      // With isCancelButtonShown, the adapter shows its right-hand progress, and taps on
      // highlights do nothing and leave the dialog open.
      adapter.setDisplayRightProgress(isCancelButtonShown);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // Item 0 starts as the checked choice. A tap replaces the screen with the tapped entry's
      // details, without a back stack entry, then dismisses the dialog.
      builder.setCancelable(true).setSingleChoiceItems(adapter, 0,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {

              try {
                if (getActivity() != null) {

                  if (isHighlightsList) {
                    if (isCancelButtonShown)
                      return;

                    final Uri highlightUri = HItem.getContentUriForHighlightId(getActivity(),
                        items.getData().get(position).getHighlightId());
                    replaceFragment(HighlightDetailsFragment.newInstance(highlightUri), false);

                  } else {
                    // open coupon details
                    Uri couponUri = Coupon.getCouponWithCouponIdUri(getActivity(), items.getData().get(position)
                        .getCoupon().getCouponId());
                    replaceFragment(CouponDetailsFragment.newInstance(couponUri), false);
                  }
                }

                // Reached for coupons, and for highlights when no cancel button is shown; when
                // detached, the tap just closes the dialog.
                dialog.dismiss();

              } catch (Exception e) {
                Utils.doLogException(e);
              }
            }
          }
      );

      final Dialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();

    } catch (Exception e) {
      // Failures, including the "Context is null" exception thrown when detached, are logged and
      // no dialog is shown.
      Utils.doLogException(e);
    }
  }

  private void saveState(Bundle outState) {
    if (outState == null)
      return;

    // Kept across recreation alongside the base class's backstack flag.
    outState.putBoolean(KEY_PLEASE_START_DOWNLOAD_AFTER_BINDING, mPleaseStartDownloadAfterBinding);
  }

  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState == null)
      return;

    mPleaseStartDownloadAfterBinding = savedInstanceState.getBoolean(KEY_PLEASE_START_DOWNLOAD_AFTER_BINDING);
  }

}

/*
 * Shows coupons for the selected city in a grid and lets the user narrow them by radius and open
 * details, the map, an info screen or the coupon notification toggle. onActivityCreated starts
 * location listening, reads the notification setting and asks the bound data service for the
 * city's coupons, or flags the request until the service connects. Each service message except
 * code 15 makes filterData run CHUIHelper.FilterCoupons with the last known location, and
 * displayData then rebuilds the grid adapter from the result. FilterHelper's panel is opened from
 * the action bar spinner, and any change there refreshes the radius button label and filters
 * again.
 */
package ch.nth.cityhighlights.fragments;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.CouponsGridAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.CouponFilteredListener;
import ch.nth.cityhighlights.listeners.FilterUpdatedListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.HighlightResultObject;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.CHUIHelper;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FilterHelper;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.SpinnerActionbarManager;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import com.dd.plist.NSDictionary;

import java.util.List;
import java.util.Locale;

public class CouponListFragment extends BaseGPSListenerFragment
{
	private GridView mCouponsGrid;
	private CouponsGridAdapter mCouponsGridAdapter;
	private TextView mTextViewNoData;
	private Button mButtonRadius;
	private FilterHelper mFilterHelper;
	private FrameLayout mFilterPlaceholder;
	private String[] mFilterTranslateOptions;
	private String mCouponActivateLocationStr;
	private String mFilterTitle;
	/**
	 * First visible grid position, saved in onPause and restored in displayData, so a rebuilt grid
	 * keeps its scroll position.
	 */
	private int mSelectedListViewIndex = DEFAULT_TAB_INDEX;
	private SpinnerActionbarManager mSpinnerActionbarManager;
	private Location mMyLocation;
	private boolean mPushNotificationEnabled = false;

	public static final int DEFAULT_TAB_INDEX = 0;
	/**
	 * Index into mFilterTranslateOptions; 4 is the last entry, "Filter.Global". It is also the
	 * fallback when the stored radius has no index, and is passed to getCouponsByCityId.
	 */
	public static final int DEFAULT_FILTER_INDEX = 4;


	public static CouponListFragment newInstance()
	{
		final CouponListFragment newFragment = new CouponListFragment();
		newFragment.backstackRemove();
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_coupon_list, container, false);

		// Use a different column count on tablets.
		mCouponsGrid = (GridView) view.findViewById(R.id.gridView_coupon);
		if(getResources().getBoolean(R.bool.tablet_screen_detected))
		{
			mCouponsGrid.setNumColumns(getResources().getInteger(R.integer.tablet_screen_grid_view_num_columns));
		}
		mTextViewNoData = (TextView) view.findViewById(R.id.textView_no_data);
		mButtonRadius = (Button) view.findViewById(R.id.button_coupon_radius);
		// Posted with a 1 ms delay so the button has been laid out and getHeight returns its real
		// height; the grid's top padding is then set to that height.
		mButtonRadius.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mCouponsGrid.setPadding(0, mButtonRadius.getHeight(), 0, 0);
			}
		}, 1);
		mCouponsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3)
			{
				try
				{
					// Builds a content Uri from the coupon's id for the details screen; any
					// exception here is logged rather than thrown out of the click handler.
					Coupon coupon = mCouponsGridAdapter.getItem(position);
					if(coupon != null)
					{
						final Uri couponUri = Coupon.getCouponWithCouponIdUri(getActivity(), coupon.getCouponId());
						replaceFragment(CouponDetailsFragment.newInstance(couponUri), false);
					}
				}
				catch(Exception e)
				{
					Utils.doLogException(e);
				}
			}
		});

		mFilterPlaceholder = (FrameLayout) view.findViewById(R.id.frameLayout_filter_placeholder);

		// A filter change re-reads the stored radius for the button label and filters again. The
		// enabled-option count appears next to the spinner title as "(n)", so 2 becomes "(2)" and
		// 0 shows nothing.
		mFilterHelper = new FilterHelper(getActivity(), DEFAULT_FILTER_INDEX, DEFAULT_TAB_INDEX, mFilterPlaceholder, false, new FilterUpdatedListener()
		{
			@Override
			public void onFilterUpdated()
			{
				displayRadiusValue();
				filterData();
			}

			@Override
			public void onEnabledFilterChanged(int filterOptionsEnabled)
			{
				if(mSpinnerActionbarManager != null)
				{
					mSpinnerActionbarManager.setTextCount(filterOptionsEnabled > 0 ? "(" + String.valueOf(filterOptionsEnabled) + ")" : "");
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		initLocationManagerListener();
		setHomeAsUpIcon(R.drawable.ic_menu_2);
		loadEnablePushNotificationIcon();
		// Either starts the download now or sets mPleaseStartDownloadAfterBinding so
		// onDataServiceConnected starts it later.
		loadCoupons();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		showProgressLayout(false);
		// Remembers the scroll position so the next displayData call can restore it with
		// setSelection.
		mSelectedListViewIndex = mCouponsGrid.getFirstVisiblePosition();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Utils.sendGAScreenView(getActivity(), "Coupons");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.coupon_list_menu, menu);

		final MenuItem notificationMenuItem = menu.findItem(R.id.action_notification);
		// mPushNotificationEnabled is filled in by loadEnablePushNotificationIcon, which then
		// invalidates the menu so this method runs again with the stored value.
		notificationMenuItem.setIcon(mPushNotificationEnabled ? R.drawable.ic_notifications : R.drawable.ic_notifications_disabled);

		final NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if(localizations != null)
		{
			final MenuItem menuCouponListMap = menu.findItem(R.id.action_coupon_list_map);
			setTitleToMenuItem(menuCouponListMap, PlistParser.getStringProperty(localizations, "Perspective.Map.Title"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.action_notification)
		{
			saveCouponNotification();
			return true;
		}
		else if(item.getItemId() == R.id.action_coupon_list_map)
		{
			// Pops the back stack before replacing, so the map screen takes this list's place.
			getActivity().getSupportFragmentManager().popBackStack();
			replaceFragment(CouponMapFragment.newInstance(), false);
			return true;
		}
		else if(item.getItemId() == R.id.action_info)
		{
			replaceFragment(InfoTextFragment.newInstance(Constants.InfoTextTranslationScreens.COUPONS), false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void filterData()
	{
		try
		{
			if(getActivity() == null)
			{
				throw new Exception("Context is null");
			}

			// Filtering is started from the UI thread with the current location, which may still
			// be null. The result comes back through onDataFiltered into displayData.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new CHUIHelper.FilterCoupons(getActivity(), mMyLocation, new CouponFilteredListener()
					{
						@Override
						public void onDataFiltered(HighlightResultObject hro)
						{
							displayData(hro);
						}
					}).execute();
				}
			});
		}
		catch(Exception e)
		{
			Utils.doLogException(e);
		}
	}

	private void displayData(HighlightResultObject hro)
	{
		try
		{
			if(getActivity() == null)
			{
				throw new Exception("Context is null");
			}

			if(hro == null)
			{
				throw new Exception("HighlightResult is null");
			}

			final List<HItem> couponList = HighlightResultObject.getItemsArray(hro.getMap());
			// A new adapter is built for every result instead of updating the old one. An empty
			// list shows the no-data text and hides the radius button.
			mCouponsGridAdapter = new CouponsGridAdapter(getActivity(), couponList, mMyLocation);
			mCouponsGrid.setAdapter(mCouponsGridAdapter);
			mCouponsGrid.setSelection(mSelectedListViewIndex);
			displayNoDataTextView((couponList.size() == 0));
		}
		catch(Exception e)
		{
			Utils.doLogException(e);
		}
	}

	@Override
	public void loadViewTitles()
	{
		final NSDictionary localization = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if(localization != null)
		{
			// Keys are ordered by radius index 0 to 4. displayRadiusValue, called just below,
			// reads this array by index, so it has to be set first.
			mFilterTranslateOptions = new String[]{"Filter.Within1km", "Filter.Within3km", "Filter.Within5km", "Filter.Within10km", "Filter.Global"};
			mCouponActivateLocationStr = PlistParser.getStringProperty(localization, "coupons.activateLocation");
			mFilterTitle = PlistParser.getStringProperty(localization, "FilterResults.Title");
			setTitleToView(mTextViewNoData, PlistParser.getStringProperty(localization, "Search.Results.NoCouponsFound"));

			displayRadiusValue();
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			mSpinnerActionbarManager = new SpinnerActionbarManager(getActivity(), actionBar, mFilterTitle, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The spinner click toggles the filter panel and does nothing if no
					// FilterHelper exists.
					if(mFilterHelper == null)
					{
						return;
					}
					mFilterHelper.toggle();
				}
			});
		}
	}

	private void displayRadiusValue()
	{
		try
		{
			if(getActivity() == null)
			{
				throw new Exception("Context is null");
			}

			// The stored radius is mapped to an index into mFilterTranslateOptions. A result of -1
			// means no match and falls back to 4, which labels the button with the "Filter.Global"
			// text.
			int radius = PreferenceHelper.instance(getActivity()).getIntPreference("radius_shared_preference", "coupon_radius_pref");
			int radiusIndex = PreferenceHelper.instance(getActivity()).getRadiusIndex(radius, true);

			if(radiusIndex == -1)
			{
				radiusIndex = DEFAULT_FILTER_INDEX;
			}

			NSDictionary localization = LocalizationLoader.getInstance(getActivity()).getLocalizations();
			if(localization != null)
			{
				// Upper-casing with Locale.US keeps the label the same whatever the device locale;
				// Turkish, for example, would map "i" to a dotted capital.
				setTitleToView(mButtonRadius, PlistParser.getStringProperty(localization, mFilterTranslateOptions[radiusIndex]).toUpperCase(Locale.US));
			}
		}
		catch(Exception e)
		{
			Utils.doLogException(e);
		}
	}

	private void loadCoupons()
	{
		try
		{
			final int selectedCityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

			// If data service is bound and initialized, execute downloading.
			if((mIsDataServiceBound) && (mDataService != null))
			{
				showProgressLayout(true);
				mDataService.getCouponsByCityId(selectedCityId, DEFAULT_FILTER_INDEX);
				mPleaseStartDownloadAfterBinding = false;
			}
			// Otherwise, just mark that download should start as soon as data service is bound and initialized.
			else
			{
				mPleaseStartDownloadAfterBinding = true;
			}
		}
		catch(Exception e)
		{
			Utils.doLogException(e);
		}
	}

	private void loadEnablePushNotificationIcon()
	{
		// Posted through a Handler, so it runs after the current message. By then the fragment may
		// be detached, hence the null check.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if(getActivity() == null)
				{
					return;
				}
				// The menu is invalidated after reading the setting so onCreateOptionsMenu redraws
				// the bell icon to match it.
				mPushNotificationEnabled = PreferenceHelper.instance(getActivity()).getBooleanPreference("city_higlihts_shared_preference", "coupon_notification_shared_preference", false);
				getActivity().supportInvalidateOptionsMenu();
			}
		});
	}

	private void saveCouponNotification()
	{
		if(getActivity() == null)
			return;
		// Flips the setting, hands the new state to invokeCouponService and redraws the icon. The
		// location hint is shown as a toast only when notifications are being turned on.
		mPushNotificationEnabled = !mPushNotificationEnabled;
		FragmentUtils.invokeCouponService(getActivity(), mPushNotificationEnabled);
		getActivity().supportInvalidateOptionsMenu();
		if(mPushNotificationEnabled)
			Utils.doToast(getActivity(), mCouponActivateLocationStr);
	}

	@Override
	protected void onLocationFound(Location location)
	{
		// Kept for the next filterData call and pushed into any existing adapter so its items use
		// the new position.
		mMyLocation = location;
		if(mCouponsGridAdapter != null)
		{
			mCouponsGridAdapter.setLocation(location);
		}
	}

	@Override
	public void onDataServiceConnected()
	{
		// If periodic download in progress, just show progress layout
		if(mDataService.isPeriodicDownloadInProgress())
		{
			showProgressLayout(true);
		}
		// If a download was requested before binding, start it now
		else if(mPleaseStartDownloadAfterBinding)
		{
			loadCoupons();
		}
	}

	@Override
	public void onDataServiceDisconnected()
	{

	}

	@Override
	public void onDataServiceMessageReceived(int what, int errCode)
	{
		Utils.doLog("received coupon command: " + what);
		// A 401 error code hides the progress layout and opens the login screen without refreshing
		// the grid.
		if(errCode == 401)
		{
			showProgressLayout(false);
			Utils.showLoginActivity(getActivity());
			return;
		}
		// A message with code 15 leaves the progress layout and the grid unchanged. Every other
		// code hides progress and filters the data again.
		if(what != 15)
		{
			showProgressLayout(false);
			filterData();
			displayUnactiveCouponsCount();
		}
	}

	private void displayNoDataTextView(boolean display)
	{
		// The no-data text and the radius button are always shown one at a time, never together.
		mTextViewNoData.setVisibility(display ? View.VISIBLE : View.GONE);
		mButtonRadius.setVisibility(display ? View.GONE : View.VISIBLE);
	}
}

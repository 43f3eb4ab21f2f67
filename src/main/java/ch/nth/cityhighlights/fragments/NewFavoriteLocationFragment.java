/*
 * Lets the user choose a map position for a favorite location and give it a title and address,
 * then hands that data back to a registered listener. The position can arrive from the factory
 * arguments, a marker drag, geocoding the typed address, or the device's last reported location.
 * Each route ends in mSelectedLatitude and mSelectedLongitude, which the save action reads. Map
 * setup happens only after the base class reports the map prepared, and text fields are filled in
 * a posted runnable. Saving requires a non-empty title, notifies the listener, then pops the
 * fragment off the back stack.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.GeocoderTask;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GeocoderResultListener;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * <code>Fragment</code> to add a favorite location.
 */
public class NewFavoriteLocationFragment extends BaseMapViewFragment implements View.OnClickListener {

	/**
	 * These stay null when the localization dictionary is null, because loadViewTitles assigns
	 * them only inside its null check.
	 */
	protected String mAddressNotFoundStr;
	protected String mCurrentPositionNotFoundStr;
	private EditText mEditTextTitle;
	protected EditText mEditTextAddress;
	protected Button mButtonFindMyLocation;
	private FrameLayout mFrameLayoutBlackRectangleBlocker;
	private ImageButton mButtonChangeMapType;
	private ImageButton mButtonSubmitLocation;

	private String mSaveStr;
	private String mEnterTitleStr;

	private GenericItemSelectionListener mItemSelectedListener;
	/**
	 * Null until onLocationFound is first called; while null, the find-my-location button shows a
	 * toast instead of placing a marker.
	 */
	protected Location mMyLocation;

	private String mAddress;
	private String mTitle;

	/**
	 * Fixed icon used for every marker that addMarker places.
	 */
	private int mPinDrawableId = R.drawable.img_pin_favorite;

	/**
	 * Boxed Double so that null means no position has been chosen yet; generateAndReturnResponse
	 * sends nothing unless both fields are non-null.
	 */
	private Double mSelectedLatitude;
	private Double mSelectedLongitude;

	/**
	 * Uses the same keys that onCreate reads and that generateAndReturnResponse writes back, so a
	 * caller sees one set of names in both directions.
	 */
	public static NewFavoriteLocationFragment newInstance(double lat, double lon, String title, String address) {
		NewFavoriteLocationFragment newFavoriteLocationFragment = new NewFavoriteLocationFragment();
		Bundle args = new Bundle();
		args.putDouble("latitude", lat);
		args.putDouble("longitude", lon);
		args.putString("title", title);
		args.putString("cupon.address", address);
		newFavoriteLocationFragment.setArguments(args);
		return newFavoriteLocationFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Each containsKey check leaves its field null when the key was not supplied, for
			// example when the fragment is created without newInstance.
			if (args.containsKey("latitude")) {
				mSelectedLatitude = args.getDouble("latitude");
			}
			if (args.containsKey("longitude")) {
				mSelectedLongitude = args.getDouble("longitude");
			}
			if (args.containsKey("title")) {
				mTitle = args.getString("title");
			}
			if (args.containsKey("cupon.address")) {
				mAddress = args.getString("cupon.address");
			}
		}
		// Without this flag onCreateOptionsMenu is never called, and the save item would not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_favorite_location, container, false);
		mButtonFindMyLocation = (Button) view.findViewById(R.id.button_pick_location);
		mEditTextTitle = (EditText) view.findViewById(R.id.editText_title);
		mEditTextAddress = (EditText) view.findViewById(R.id.editText_pick_location);
		mEditTextAddress.setOnEditorActionListener(mOnEditorActionListener);
		mButtonFindMyLocation.setOnClickListener(this);
		MapView mapView = (MapView) view.findViewById(R.id.mapView_pick_location);
		// The saved state is passed to the map view so the base class can restore it.
		initMapView(mapView, savedInstanceState);

		mFrameLayoutBlackRectangleBlocker = (FrameLayout) view.findViewById(R.id.frameLayout_black_rectangle_blocker);
		mButtonChangeMapType = (ImageButton) view.findViewById(R.id.imageButton_change_map_type);
		mButtonChangeMapType.setOnClickListener(this);
		mButtonSubmitLocation = (ImageButton) view.findViewById(R.id.imageButton_submit_location);
		mButtonSubmitLocation.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
		setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);
	}

	@Override
	public void onPause() {
		super.onPause();
		hideSoftKeyboard(mEditTextAddress);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu_edit resource is reused here: the info item is hidden and the edit item is
		// retitled as save. mSaveStr may still be null at first; loadViewTitles invalidates the
		// menu so this method runs again with the loaded text.
		inflater.inflate(R.menu.menu_edit, menu);
		MenuItem infoItem = menu.findItem(R.id.action_info);
		infoItem.setVisible(false);
		MenuItem editItem = menu.findItem(R.id.menu_item_edit);
		editItem.setTitle(mSaveStr);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The edit item acts as the save action.
		case R.id.menu_item_edit:
			returnResponse();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onMapPrepared() {
		// The my-location layer starts disabled here; addMarker enables it again once a marker is
		// placed.
		setUpMapIfNeeded();
		displayData();
	}

	@SuppressLint("MissingPermission")
	private void setUpMapIfNeeded() {
		if (mMap != null && Utils.hasLocationPermissions()) {
			mMap.setMyLocationEnabled(false);
		}
	}

	private void displayData() {
		// A Handler created on the calling thread queues the runnable for a later pass of that
		// thread's looper. As a result, initLocationManagerListener below runs before the runnable
		// does.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				mMapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						if (googleMap != null && mMap != null) {
							// getMapTypeFromPref returns the inverse of the stored preference,
							// which changeMapType sets to true after switching to satellite, so
							// true here selects the normal map.
							mMap.setMapType(getMapTypeFromPref() ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
							googleMap.setOnMarkerDragListener(mOnMarkerDragListener);
							mMap.getUiSettings().setZoomControlsEnabled(false);
							mMap.getUiSettings().setMapToolbarEnabled(false);
							mMap.getUiSettings().setMyLocationButtonEnabled(false);
							// The button's selected state mirrors the preference value, matching
							// the toggle that changeMapType performs.
							mButtonChangeMapType.setSelected(getMapTypeFromPref());
							// Places a marker at the passed-in position if one exists; otherwise
							// the map centers on the city.
							tryDisplayExistingPosition();
						}
					}
				});
				
				// Fields are set only for non-empty values, so the placeholders set in
				// loadViewTitles stay visible otherwise.
				if (!TextUtils.isEmpty(mTitle)) {
					mEditTextTitle.setText(mTitle);
				}
				if (!TextUtils.isEmpty(mAddress)) {
					mEditTextAddress.setText(mAddress);
				}
			}
		});
		initLocationManagerListener();
	}

	@Override
	protected void onLocationFound(Location location) {
		mMyLocation = location;
	}

	@Override
	public void loadViewTitles() {
		NSDictionary translations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (translations != null) {
			mSaveStr = PlistParser.getStringProperty(translations, "Favorites.Location.Details.Save");
			mEnterTitleStr = PlistParser.getStringProperty(translations, "Favorites.Location.Details.Save.NoTitle");
			mAddressNotFoundStr = PlistParser.getStringProperty(translations, "tourDetails.startPositionNotFoundAlertText");
			mCurrentPositionNotFoundStr = PlistParser.getStringProperty(translations,
					"tourDetails.currentPositionNotFoundAlertText");
			setTitleToView(mEditTextTitle,
					PlistParser.getStringProperty(translations, "Favorites.Location.Details.TitlePlaceholder"));
			setTitleToView(mEditTextAddress,
					PlistParser.getStringProperty(translations, "Favorites.Location.Details.AddressPlaceholder"));
			setTitleToView(mButtonFindMyLocation,
					PlistParser.getStringProperty(translations, "tourDetails.useActualPosition"));
			// Rebuilding the menu applies the just-loaded mSaveStr to the save item.
			getActivity().supportInvalidateOptionsMenu();
			createCustomActionBar(
					PlistParser.getStringProperty(translations, "Favorites.Location.Details.NavigationTitle"), false);
		}
	}

	/**
	 * Only the drag end is recorded, so the stored coordinates change once per drag. The address
	 * text is not updated to match the new position.
	 */
	GoogleMap.OnMarkerDragListener mOnMarkerDragListener = new GoogleMap.OnMarkerDragListener() {

		@Override
		public void onMarkerDragStart(Marker marker) {
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			mSelectedLatitude = marker.getPosition().latitude;
			mSelectedLongitude = marker.getPosition().longitude;
		}

		@Override
		public void onMarkerDrag(Marker marker) {
		}
	};

	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Pressing Done on the keyboard geocodes the typed address; returning true consumes
			// the action, while any other action falls through to the default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				geocodeAddress(mEditTextAddress.getText().toString());
				return true;
			}
			return false;
		}
	};

	/**
	 * Failures while placing the marker or zooming are logged rather than thrown, so map setup
	 * cannot crash the fragment.
	 */
	private void tryDisplayExistingPosition() {
		try {
			if (mMap == null) {
				Utils.doLog("google map is null, check if google play services are available in phone");
				return;
			}
			if (mSelectedLatitude != null && mSelectedLongitude != null) {
				addMarker(mSelectedLatitude, mSelectedLongitude);
			} else {
				zoomMapToCityCenter(mMap);
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Returns early when the fragment is detached. An empty address shows the not-found toast
	 * without starting a lookup. Otherwise GeocoderTask runs asynchronously and reports back
	 * through the listener. A null address passed to onAddressFetched is ignored without any
	 * message.
	 */
	private void geocodeAddress(String address) {
		if (getActivity() == null) {
			return;
		}
		if (TextUtils.isEmpty(address)) {
			Utils.doToast(getActivity(), mAddressNotFoundStr);
			return;
		}
		GeocoderTask geocodeTask = new GeocoderTask(getActivity(), address, new GeocoderResultListener() {

			@Override
			public void onAddressNotFetched() {
				Utils.doToast(getActivity(), mAddressNotFoundStr);
			}

			@Override
			public void onAddressFetched(Address address) {
				if (address != null) {
					addMarker(address.getLatitude(), address.getLongitude());
					hideSoftKeyboard(mEditTextAddress);
				}
			}
		});
		geocodeTask.execute();
	}

	/**
	 * Returns when the view is gone or the fragment is not added. Inside the callback, clear
	 * removes earlier markers so at most one pin shows. The coordinates are stored only once the
	 * map is ready. For example, a location at 47.37, 8.54 stores those values and animates the
	 * camera there at the add_highlights_map_zoom level. The draggable marker feeds later changes
	 * back through mOnMarkerDragListener.
	 */
	private void addMarker(final double lat, final double lon) {
		if (mMapView == null || !isAdded()) {
			return;
		}
		try {
			mMapView.getMapAsync(new OnMapReadyCallback() {

				@SuppressLint("MissingPermission")
				@Override
				public void onMapReady(GoogleMap googleMap) {
					if (googleMap == null) {
						return;
					}
					googleMap.clear();

					final LatLng targetPosition = new LatLng(lat, lon);
					mSelectedLatitude = lat;
					mSelectedLongitude = lon;
					if (Utils.hasLocationPermissions()) {
						googleMap.setMyLocationEnabled(true);
					}
					googleMap.addMarker(new MarkerOptions().position(targetPosition).draggable(true)
							.icon(BitmapDescriptorFactory.fromResource(mPinDrawableId)));
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(targetPosition,
							getResources().getInteger(R.integer.add_highlights_map_zoom)));
				}
			});
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	@Override
	public void onDataServiceConnected() {
	}

	@Override
	public void onDataServiceDisconnected() {
	}

	@Override
	public void onDataServiceMessageReceived(int messageType, int code) {
	}

	/**
	 * Only one listener is kept; registering a second one replaces the first.
	 */
	public void addItemSelectedListener(GenericItemSelectionListener listener) {
		mItemSelectedListener = listener;
	}

	/**
	 * With no listener registered, the result is dropped and only a log line is written.
	 */
	public void notifyListener(Object selectedItem) {
		if (mItemSelectedListener != null) {
			mItemSelectedListener.onSelectedObject(selectedItem);
		} else {
			Utils.doLog("listener is null");
		}
	}

	/**
	 * Flips the button's selected state and the map type together. The value true is saved when
	 * switching to satellite and false when switching to normal. Nothing happens while mMap is
	 * null.
	 */
	private void changeMapType() {
		try {
			if (mMap != null) {
				mButtonChangeMapType.setSelected(!mButtonChangeMapType.isSelected());
				if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					saveMapTypeInPref(true);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					saveMapTypeInPref(false);
				}
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Coordinates are stored as Serializable Doubles under the same keys newInstance uses, and the
	 * title and address are read from the fields as currently typed. If either coordinate is null,
	 * no listener call is made.
	 */
	protected void generateAndReturnResponse() {
		if (mSelectedLatitude != null && mSelectedLongitude != null) {
			Bundle data = new Bundle();
			data.putSerializable("latitude", mSelectedLatitude);
			data.putSerializable("longitude", mSelectedLongitude);
			data.putString("title", mEditTextTitle.getText().toString());
			data.putString("cupon.address", mEditTextAddress.getText().toString());
			notifyListener(data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_pick_location:
			// A location fix is required; without one the user sees the current-position-not-found
			// toast.
			if (mMyLocation == null) {
				Utils.doToast(getActivity(), mCurrentPositionNotFoundStr);
				return;
			}
			addMarker(mMyLocation.getLatitude(), mMyLocation.getLongitude());
			break;
		case R.id.imageButton_change_map_type:
			changeMapType();
			break;
		case R.id.imageButton_submit_location:
			// The submit button geocodes the typed address and moves the pin; it does not save.
			geocodeAddress(mEditTextAddress.getText().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Returns early when detached. An empty title blocks saving with a toast. Otherwise the
	 * listener is notified before the back stack is popped, so the result is delivered while this
	 * fragment is still attached. Exceptions from popBackStackImmediate are logged instead of
	 * propagated.
	 */
	private void returnResponse() {
		if (getActivity() == null) {
			return;
		}
		if (mEditTextTitle != null && TextUtils.isEmpty(mEditTextTitle.getText())) {
			Utils.doToast(getActivity(), mEnterTitleStr);
			return;
		}
		generateAndReturnResponse();
		try {
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
}

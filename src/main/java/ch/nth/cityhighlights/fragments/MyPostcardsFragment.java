/*
 * Shows the user's postcards for the currently selected city in a draggable grid, with a null
 * entry kept at index 0 as the "new postcard" tile. Loading goes through the bound data service;
 * if the service is not bound yet, a flag defers the request until onDataServiceConnected. Service
 * messages then re-read the postcards from the content provider, sort them by descending order and
 * rebuild every grid cell. In edit mode, cards can be dragged or deleted, and both set
 * mRearranged. Leaving edit mode writes the new order values one card at a time and counts the
 * callbacks before reloading.
 */
package ch.nth.cityhighlights.fragments;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.PostcardsGridAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.draggablegridview.DraggableGridView;
import ch.nth.cityhighlights.views.draggablegridview.OnRearrangeListener;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment responsible of displaying users personal PostCards.
 * 
 */
public class MyPostcardsFragment extends BaseGPSListenerFragment {

	private boolean mEditModeEnabled = false;
	private DraggableGridView mGridView;
	private PostcardsGridAdapter mAdapter;
	private List<Postcard> mPostcardList = new ArrayList<Postcard>();
	private String mEditStr, mDoneStr, mNewPostcardStr;

	private final String KEY_FORCE_LOAD_CURRENT_DATA = "force_load_current_data";
	private final String KEY_REARRANGED = "rearranged";

	/**
	 * Passed to the data service as its force-load argument; onResume resets it to false, so only
	 * the reload after saving a new order forces it.
	 */
	private boolean mForceLoadCurrentData;

	/**
	 * True once the user has moved or deleted a card in edit mode; it decides whether leaving edit
	 * mode must write new order values.
	 */
	private boolean mRearranged;

	/**
	 * Item selection listener used for deleting PostCards. Used if edit mode is on.
	 */
	private GenericItemSelectionListener mGenericItemSelectionListener = new GenericItemSelectionListener() {

		@Override
		public void onSelectedObject(Object value) {
			if (value != null && mAdapter != null) {
				// The value is the grid position of the card, parsed from its string form into an
				// index into the adapter.
				Postcard postcard = mAdapter.getItem(Integer.valueOf(value.toString()));
				mRearranged = true;
				deletePostcard(postcard);
			}

		}
	};

	/**
	 * Grid item selection listener
	 */
	private AdapterView.OnItemClickListener mGridOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (view.getTag() != null) {
				// Tags are the cell positions set in setAdapterData, so tag 0 is the new-postcard
				// tile; for example, tag 3 opens the details of list entry 3. Clicks do nothing in
				// edit mode.
				int postcardId = Integer.valueOf(view.getTag().toString());
				if (postcardId == 0 && !mEditModeEnabled) {
					showNewPostcardFragment();
				} else if (!mEditModeEnabled) {
					displayPostcardDetails(position);
				}
			}
		}
	};

	/**
	 * The number of real cards whose order is being written, and how many write callbacks have
	 * come back so far; saving is finished when the two are equal.
	 */
	private int mNumOfPostcards2Update = 0;
	private int mPostcardUpdateCurrentNum = 0;

	private OnRearrangeListener mOnRearrangeListener = new OnRearrangeListener() {

		@Override
		public void onRearrange(int oldIndex, int newIndex) {
			// Index 0 is the new-postcard tile, which never moves in the list.
			if (oldIndex == 0) {
				return;
			}
			// A card dropped on the tile's cell goes right after the tile; the grid, which has put
			// it before the tile, is then rebuilt from the list.
			boolean droppedOnTile = newIndex == 0;
			if (droppedOnTile) {
				newIndex = 1;
			}
			mRearranged = true;
			// The card is taken out first, so newIndex is the position it gets in the shortened
			// list.
			Postcard item = mPostcardList.remove(oldIndex);
			if (oldIndex < newIndex) {
				mPostcardList.add(newIndex, item);
			} else {
				mPostcardList.add(newIndex, item);
			}
			if (droppedOnTile) {
				setAdapterData();
			}
		}
	};

	private View.OnLongClickListener mOnSecondLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// A long press outside edit mode enters it and rebuilds the grid so the cells get
			// their edit-mode form and dragging is turned on. Returning true consumes the press.
			if (!mEditModeEnabled) {
				toggleEditMode();
				setAdapterData();
			}
			return true;
		}
	};

	public static MyPostcardsFragment newInstance() {
		MyPostcardsFragment fragment = new MyPostcardsFragment();
		fragment.backstackRemove();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Utils.sendGAScreenView(getActivity(), "Postcards");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_postcards_grid, container, false);

		mGridView = (DraggableGridView) rootView.findViewById(R.id.gridview_postcards);
		mGridView.setOnItemClickListener(mGridOnItemClickListener);
		mGridView.setOnRearrangeListener(mOnRearrangeListener);
		mGridView.setSecondaryLongClickListener(mOnSecondLongClickListener);
		restoreData(savedInstanceState);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		doShowProgressLayout(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A plain resume never forces a reload, even if a restored state had set the flag.
		mForceLoadCurrentData = false;
		getAllPostcards();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit, menu);
		MenuItem editItem = menu.findItem(R.id.menu_item_edit);

		// Without localized strings, the title from the menu resource is kept.
		if (!mEditModeEnabled) {
			if (!TextUtils.isEmpty(mEditStr)) {
				editItem.setTitle(mEditStr);
			}
		} else {
			if (!TextUtils.isEmpty(mDoneStr)) {
				editItem.setTitle(mDoneStr);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_edit) {
			// Entering edit mode only rebuilds the grid. Leaving it either saves a new order or,
			// with no changes, re-reads the stored data.
			toggleEditMode();
			if (mEditModeEnabled) {
				setAdapterData();
			} else {
				updatePostcardsIfNeeded();
			}
			return true;
		} else if (itemId == R.id.action_info) {
			replaceFragment(InfoTextFragment.newInstance(Constants.InfoTextTranslationScreens.POSTCARDS), false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void toggleEditMode() {
		mEditModeEnabled = !mEditModeEnabled;
		// Invalidating the menu makes onCreateOptionsMenu switch the item between its edit and
		// done titles.
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHomeAsUpIcon(R.drawable.ic_menu_2);
		restoreData(savedInstanceState);
	}

	@Override
	public void loadViewTitles() {
		NSDictionary dict = LocalizationLoader.getInstance(getActivity()).getLocalizations();

		if (dict != null) {
			mEditStr = PlistParser.getStringProperty(dict, "common.edit");
			mDoneStr = PlistParser.getStringProperty(dict, "common.done");
			mNewPostcardStr = PlistParser.getStringProperty(dict, "MyPostcards.NewPostcards");
			// The menu is rebuilt so the edit/done title picks up the strings just loaded.
			getActivity().supportInvalidateOptionsMenu();
			String str = PlistParser.getStringProperty(dict, "MyPostcards.Title");
			createCustomActionBar(str, false);
		}
	}

	private void deletePostcard(Postcard postcard) {
		if (getActivity() == null) {
			return;
		}
		FragmentUtils.removePostcard(getActivity(), postcard, new GenericResponseListener() {

			@Override
			public void onSuccess() {
				Utils.doLog(">> successfuly deleted postcard");
				// Both outcomes re-read the list from the content provider, so the grid shows
				// whatever is actually stored.
				sortAndDisplayData();
			}

			@Override
			public void onError() {
				Utils.doLog(">> unsuccessfuly deleted postcard");
				sortAndDisplayData();
			}
		});
	}

	private void getAllPostcards() {
		try {

			final int currentCityId = PreferenceHelper.instance(getActivity()).getIntPreference(
					"city_higlihts_shared_preference", "selected.city.id");
			// If the service is not bound yet, the request is remembered and repeated by
			// onDataServiceConnected.
			if (mIsDataServiceBound && mDataService != null) {
				showProgressLayout(true);
				mDataService.getPostcardsByCityId(currentCityId, 7, mForceLoadCurrentData);
				mPleaseStartDownloadAfterBinding = false;
			} else {
				mPleaseStartDownloadAfterBinding = true;
			}

		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void setAdapterData() {
		// Every cell is rebuilt from mPostcardList, not recycled. Each one is tagged with its
		// position so the click handler can tell the tile (0) from the cards.
		mGridView.removeAllViews();

		mAdapter = new PostcardsGridAdapter(getActivity(), mPostcardList, mNewPostcardStr, mEditModeEnabled,
				mGenericItemSelectionListener);
		int length = mAdapter.getCount();
		for (int i = 0; i < length; i++) {
			View item = mAdapter.getView(i, null, null);
			item.setTag(i);
			mGridView.addView(item);
		}
		mGridView.setDragEnabled(mEditModeEnabled);
	}

	private void showNewPostcardFragment() {
		replaceFragment(new PostcardEdit(), false);
	}

	private void doShowProgressLayout(boolean show) {
		showProgressLayout(show);
		mGridView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

	}

	private void displayPostcardDetails(int position) {
		Postcard postcard = mPostcardList.get(position);
		if (postcard != null) {
			replaceFragment(
					PostcardDetails.newInstance(Postcard.getContentUriForPostcardId(getActivity(),
							postcard.getPostcardId())), false);
		} else {
			Utils.doLog("postcard is null");
		}
	}

	@Override
	public void onDataServiceConnected() {
		// While the service is already downloading, only the progress view is shown, and the
		// deferred load is not started.
		if (mDataService.isPeriodicDownloadInProgress()) {
			showProgressLayout(true);
			return;
		}

		if (mPleaseStartDownloadAfterBinding) {
			getAllPostcards();
		}
	}

	@Override
	public void onDataServiceMessageReceived(int downloadJob, int code) {
		Utils.doLog("received command (postcard): " + downloadJob);

		// A 401 code hides the progress view and sends the user to the login screen instead of
		// refreshing the grid.
		if (code == 401) {
			doShowProgressLayout(false);
			Utils.showLoginActivity(getActivity());
			return;
		}

		// Job 15 leaves the grid and progress view as they are; every other job re-reads and
		// redraws the postcards.
		if (downloadJob != 15) {
			doShowProgressLayout(false);
			sortAndDisplayData();
		}
	}

	@Override
	public void onDataServiceDisconnected() {
		// ignore this
	}

	/**
	 * Sorts postcards by order and displays data in adapter.
	 */
	private void sortAndDisplayData() {
		try {
			if (getActivity() == null) {
				return;
			}
			mPostcardList.clear();
			final int currentCityId = PreferenceHelper.instance(getActivity()).getIntPreference(
					"city_higlihts_shared_preference", "selected.city.id");

			List<Postcard> list = Postcard.getPostcardsWithStatus(getActivity(),
					Postcard.getContentUriByCityId(getActivity(), currentCityId), true,
					Postcard.PROJECTION_POSTCARD_DETAILS);

			mPostcardList.addAll(list);

			// sort postcards, highest order first
			Collections.sort(mPostcardList, new Comparator<Postcard>() {
				public int compare(Postcard p1, Postcard p2) {
					// Descending order: with orders 5 and 2 the result is 2 - 5 = -3, so the card
					// with order 5 comes first.
					return p2.getOrder() - p1.getOrder();
				}
			});

			// The null placeholder must come after sorting so it stays at index 0, where the
			// adapter, click and rearrange handlers expect the tile.
			mPostcardList.add(0, null);

			setAdapterData();

		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void updatePostcardsIfNeeded() {
		if (!mRearranged) {
			sortAndDisplayData();
			return;
		}

		// The tile is not counted: a list of [tile, A, B, C] gives 3 cards to update.
		mNumOfPostcards2Update = mPostcardList.size() - 1;

		// With only the tile present, there is nothing to save.
		if (mNumOfPostcards2Update <= 0) {
			return;
		}

		if (mAdapter == null) {
			return;
		}
		
		
		doShowProgressLayout(true);
		
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Postcard postcard = mAdapter.getItem(i);
			if (postcard != null) {
				// Order values count down so that a later descending sort restores the grid order:
				// with 3 cards, positions 1, 2 and 3 get 2, 1 and 0.
				int order = mNumOfPostcards2Update - i;
				postcard.setOrder(order);
				if (postcard != null) {
					FragmentUtils.updatePostcardOrder(getActivity(), postcard, new GenericResponseListener() {

						@Override
						public void onSuccess() {
							// Failures count as finished too, so the progress view closes even
							// when a write fails.
							mPostcardUpdateCurrentNum++;
							checkIfPostcardsAreUpdated();
						}

						@Override
						public void onError() {
							mPostcardUpdateCurrentNum++;
							checkIfPostcardsAreUpdated();
						}
					});
				}
			}
		}
	}

	private void checkIfPostcardsAreUpdated() {
		if (getActivity() == null) {
			return;
		}
		Utils.doLog(" postcard count " + mPostcardUpdateCurrentNum + " " + mNumOfPostcards2Update);
		if (mPostcardUpdateCurrentNum == mNumOfPostcards2Update) {
			Utils.doLog("all postcards are updated!");
			doShowProgressLayout(false);

			mNumOfPostcards2Update = 0;
			mPostcardUpdateCurrentNum = 0;
			mRearranged = false;

			// With a network connection, the saved order is reloaded with force-load set;
			// otherwise the grid is rebuilt from the list as it is in memory.
			if (Utils.hasActiveNetworkConnection(getActivity())) {
				mForceLoadCurrentData = true;
				getAllPostcards();
			} else {
				setAdapterData();
			}
		}
	}

	private void saveState(Bundle outState) {
		if (outState == null) {
			return;
		}
		outState.putBoolean(KEY_FORCE_LOAD_CURRENT_DATA, mForceLoadCurrentData);
		outState.putBoolean(KEY_REARRANGED, mRearranged);
	}

	/**
	 * Called from both onCreateView and onActivityCreated with the same bundle, so running it
	 * twice gives the same result.
	 */
	private void restoreData(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		mForceLoadCurrentData = savedInstanceState.getBoolean(KEY_FORCE_LOAD_CURRENT_DATA);
		mRearranged = savedInstanceState.getBoolean(KEY_REARRANGED);
	}

	@Override
	protected void onLocationFound(Location location) {

	}
}

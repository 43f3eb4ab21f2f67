/*
 * Filters and sorts the selected city's highlights and coupons on a background thread, then hands
 * the grouped result to a listener. Each filter task reads its settings from shared preferences
 * and the category, travelling-type and season selections, loads the city's rows, and drops any
 * item that fails a test. Both tasks share the distance and date-range helpers. The radius and
 * location are fixed at construction, so a new task must be built when they change.
 */
package ch.nth.cityhighlights.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.nth.cityhighlights.listeners.CouponFilteredListener;
import ch.nth.cityhighlights.listeners.HighlightsFilteredListener;
import ch.nth.cityhighlights.models.HighlightGroupHolder;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.coupon.Coupons;
import ch.nth.cityhighlights.models.highlight.HighlightResultObject;
import ch.nth.cityhighlights.models.highlight.categories.HCategory;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.highlight.seasons.SeasonCategory;
import ch.nth.cityhighlights.models.highlight.travellingtypes.TravellingType;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CHUIHelper {

	/**
	 * Sorts the list in place by straight-line distance from l, nearest first. When l or the left
	 * item's location is null, the pair compares as equal.
	 */
	static public void sortHighlightsByDistance(List<HItem> list, final Location l) {
		Collections.sort(list, new Comparator<HItem>() {
			@Override
			public int compare(HItem lhs, HItem rhs) {
				if (lhs.getLocation() == null || l == null)
					return 0;
				float a = getDistance(lhs.getLatitude(), lhs.getLongitude(), l);
				float b = getDistance(rhs.getLatitude(), rhs.getLongitude(), l);
				return a < b ? -1 : a > b ? 1 : 0;
			}
		});
	}

	/**
	 * Returns the distance in metres from the given point to l, as Location.distanceTo gives it,
	 * or 0 when l is null. Callers treat 0 as "no usable location".
	 */
	private static float getDistance(double startLatitude, double startLongitude, Location l) {
		Location h = new Location("locationA");
		h.setLatitude(startLatitude);
		h.setLongitude(startLongitude);
		if (l == null) {
			return 0;
		} else {
			return h.distanceTo(l);
		}
	}

	/**
	 * Inclusive range test: the ends match through Calendar.equals, and the inside through after
	 * and before. With firstDate the 1st and lastDate the 5th, a testDate of the 5th gives true
	 * and the 6th gives false. Any null argument gives false.
	 */
	public static Boolean checkDate(Calendar testDate, Calendar firstDate, Calendar lastDate) {
		if (testDate == null || firstDate == null || lastDate == null) {
			return false;
		}
		if (testDate.equals(firstDate) || testDate.equals(lastDate)) {
			return true;
		} else if (testDate.after(firstDate) && testDate.before(lastDate)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds one filtered HItems group for each non-empty cached group. A group whose items are
	 * all filtered out is still added, empty.
	 */
	public static class FilterHighlights extends AsyncTask<Void, Void, HighlightResultObject> {

		@Override
		protected HighlightResultObject doInBackground(Void... params) {
			HighlightResultObject result = new HighlightResultObject();
			List<HItems> filteredHighlights = new ArrayList<HItems>();
			try {
				if (mContext == null)
					throw new Exception("Context is null");
				startTime = System.currentTimeMillis();
				// Deselection state is read twice, before and after the slower database load.
				// Category and travelling-type filters run only if neither read reports everything
				// deselected.
				boolean areAllHCategoriesDeselected = HCategory.areAllCategoriesDeselected(mContext, false);
				boolean areAllTTypesDeselected = TravellingType.areAllCategoriesDeselected(mContext, false);
				// Content for the city id stored under "selected.city.id" is loaded and then
				// grouped by HighlightGroupHolder. Filtering keeps the group order it returns.
				int sid = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
				List<Integer> selectedTTIDs = TravellingType.getAllUnhiddenSelectedIDs(mContext, false);
				List<HItem> highlights = HItem.getAll(mContext, HItem.getContentUriByCityId(mContext, sid), HItem.getQualifiedColumnsForList(true));
				List<HItems> cachedHItems = HighlightGroupHolder.instance().sortHighlights(highlights);
				Calendar selectedFrom = FragmentUtils.getEventFilterSelectedDate(mContext, true);
				Calendar selectedTo = FragmentUtils.getEventFilterSelectedDate(mContext, false);
				int eventId = HCategory.getEventsCategoryId(mContext, false);
				boolean areAllHCategoriesDeselectedNow = HCategory.areAllCategoriesDeselected(mContext, false);
				boolean areAllTTypesDeselectedNow = TravellingType.areAllCategoriesDeselected(mContext, false);
				HashMap<Integer, Set<Integer>> selectedHCategoriesMarks = HCategory.getSelectedCategoriesIndex(mContext, false);
				Set<String> selectedSCategoriesIDs = SeasonCategory.getSelectedCategoriesIndex(mContext, false);
				boolean isSeasonNullOrEmpty = selectedSCategoriesIDs.size() == 0 ? true : false;
				int isHighlightMarkedAsTopHighlight = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
						"highlights_top_highlights_shared_preference");
				// Only the stored value 1 turns on "top highlights only". Both -1 and any other
				// value leave it off.
				boolean highlightsMarkedAsTopOnly = isHighlightMarkedAsTopHighlight != -1 && isHighlightMarkedAsTopHighlight == 1 ? true : false;
				for (HItems list : cachedHItems) {
					if (list.getData().size() == 0)
						continue;
					HItems filteredList = new HItems();
					for (HItem item : list.getData()) {
						if (highlightsMarkedAsTopOnly && !item.isTopHighlight())
							continue;
						// An item passes if its category is a key in the map and either it has no
						// subcategory (-1), the category's set is empty, or the set holds its
						// subcategory. With map {3: {}}, any category-3 item passes. With map {3:
						// {7}}, subcategory 8 is skipped and -1 passes.
						if (!areAllHCategoriesDeselected && !areAllHCategoriesDeselectedNow) {
							if (!selectedHCategoriesMarks.containsKey(item.getCategoryRefId()))
								continue;
							if (item.getSubcategoryRefId() != -1 && selectedHCategoriesMarks.get(item.getCategoryRefId()).size() > 0
									&& !selectedHCategoriesMarks.get(item.getCategoryRefId()).contains(item.getSubcategoryRefId())) {
								continue;
							}
						}
						if (!areAllTTypesDeselected && !areAllTTypesDeselectedNow) {
							if (!TravellingType.isSelectedTravTypeFound(selectedTTIDs, item.getTravellingTypes())) {
								continue;
							}
						}
						// The stored radius is scaled by 1000 to compare with metres. A radius of
						// 5 keeps items closer than 5000 m. A distance of 0, which includes a null
						// location, drops the item.
						if (mSearchRadius > 0) {
							float distance = mSearchRadius * 1000;
							float f = getDistance(item.getLatitude(), item.getLongitude(), mMyLocation);
							if (f >= (distance) || f == 0)
								continue;
						}
						int catId = item.getCategoryRefId();
						// Event items without both a start and an end time are always dropped. The
						// date test runs only when both filter dates are set, and both dates are
						// normalised through Utils.setNullTime first.
						if (catId == eventId) {
							Calendar eventFrom;
							Calendar eventTo;
							try {
								if (item.getEventStartTime() == null)
									continue;
								if (item.getEventEndTime() == null)
									continue;
								if (selectedFrom != null && selectedTo != null) {
									eventFrom = Utils.setNullTime(item.getEventStartTime());
									eventTo = Utils.setNullTime(item.getEventEndTime());
									// both the event start and the event end must overlap the selected range
									if (!eventFrom.equals(selectedFrom) || !eventTo.equals(selectedTo)) {
										// Each bound passes if the event bound lies in the
										// selected range or the selected bound lies in the event
										// range. With a selected range of 10th to 12th and an
										// event of 8th to 11th, the start passes because the 10th
										// lies in the event, and the end passes because the 11th
										// lies in the selection.
										if (!checkDate(eventFrom, selectedFrom, selectedTo) && !checkDate(selectedFrom, eventFrom, eventTo))
											continue;
										if (!checkDate(eventTo, selectedFrom, selectedTo) && !checkDate(selectedTo, eventFrom, eventTo))
											continue;
									}
								}
							} catch (Exception e) {
								Utils.doLogException(e);
								continue;
							}
						}
						// An empty season selection means no season filter at all.
						if (!isSeasonNullOrEmpty) {
							boolean containsSeason = SeasonCategory.containsSeason(selectedSCategoriesIDs, item.getSeason());
							if (!containsSeason) {
								continue;
							}
						}
						filteredList.getData().add(item);
					}
					filteredHighlights.add(filteredList);
				}
				result.setMap(filteredHighlights);
			} catch (Exception e) {
				Utils.doLogException(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(HighlightResultObject o) {
			super.onPostExecute(o);
			if (mListener != null)
				mListener.onDataFiltered(o);
			long endTime = System.currentTimeMillis();
			Utils.doLog("filtering time " + (endTime - startTime) + " ms, " + (endTime - startTime) / 1000 + " s");
		}

		/**
		 * Read from preferences in the constructor. It stays 0 when the context is null, and 0
		 * turns radius filtering off.
		 */
		private int mSearchRadius = 0;
		private Location mMyLocation;
		private HighlightsFilteredListener mListener;
		private Context mContext;
		private SimpleDateFormat mSimpleDateFormatTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		/**
		 * Set at the start of doInBackground and used in onPostExecute to log how long filtering
		 * took.
		 */
		long startTime;

		public FilterHighlights(Context context, Location location, HighlightsFilteredListener listener) {
			this.mContext = context;
			this.mMyLocation = location;
			this.mListener = listener;
			if (mContext != null) {
				mSearchRadius = PreferenceHelper.instance(mContext).getIntPreference("radius_shared_preference", "highlight_radius_pref");
			}
		}
	}

	/**
	 * Filters only the coupons that Coupons.getActiveCoupons returns, then sorts them and groups
	 * them through HighlightGroupHolder. Every lookup passes true, so the coupon variant of each
	 * category, travelling-type and season selection is read.
	 */
	public static class FilterCoupons extends AsyncTask<Void, Void, HighlightResultObject> {

		@Override
		protected HighlightResultObject doInBackground(Void... params) {
			HighlightResultObject result = new HighlightResultObject();
			List<Coupon> filteredHighlights = new ArrayList<Coupon>();
			try {
				if (mContext == null)
					throw new Exception("Context is null");
				startTime = System.currentTimeMillis();
				boolean areAllHCategoriesDeselected = HCategory.areAllCategoriesDeselected(mContext, true);
				boolean areAllTTypesDeselected = TravellingType.areAllCategoriesDeselected(mContext, true);
				int visibilityOption = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference", "visibility_option_shared_preference");
				List<Integer> selectedTTIDs = TravellingType.getAllUnhiddenSelectedIDs(mContext, true);
				boolean areAllHCategoriesDeselectedNow = HCategory.areAllCategoriesDeselected(mContext, true);
				boolean areAllTTypesDeselectedNow = TravellingType.areAllCategoriesDeselected(mContext, true);
				int sid = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
				List<Coupon> coupons = Coupon.getAll(mContext, Coupon.getContentUriByCityId(mContext, sid), Coupon.getQualifiedColumnsForCouponList(true));
				HashMap<Integer, Set<Integer>> selectedHCategoriesMarks = HCategory.getSelectedCategoriesIndex(mContext, true);
				int isHighlightMarkedAsTopHighlight = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference",
						"coupons_top_highlights_shared_preference");
				boolean couponsMarkedAsTopOnly = isHighlightMarkedAsTopHighlight != -1 && isHighlightMarkedAsTopHighlight == 1 ? true : false;
				Set<String> selectedSCategoriesIDs = SeasonCategory.getSelectedCategoriesIndex(mContext, true);
				boolean isSeasonNullOrEmpty = selectedSCategoriesIDs.size() == 0 ? true : false;
				ArrayList<Coupon> couponsToConsider = new ArrayList<Coupon>();
				List<Coupon> activeCoupons = Coupons.getActiveCoupons(coupons);
				Utils.doLog(" active coupons " + activeCoupons.size() + " size " + coupons.size());
				for (Coupon coupon : activeCoupons) {
					if (couponsMarkedAsTopOnly && !coupon.isTopHighlight())
						continue;
					if (!areAllHCategoriesDeselected && !areAllHCategoriesDeselectedNow) {
						if (!selectedHCategoriesMarks.containsKey(coupon.getHighlightCategoryId()))
							continue;
						if (coupon.getHighlightSubcategoryId() != -1 && selectedHCategoriesMarks.get(coupon.getHighlightCategoryId()).size() > 0
								&& !selectedHCategoriesMarks.get(coupon.getHighlightCategoryId()).contains(coupon.getHighlightSubcategoryId())) {
							continue;
						}
					}
					if (!areAllTTypesDeselected && !areAllTTypesDeselectedNow) {
						boolean isPresent = TravellingType.isSelectedTravTypeFound(selectedTTIDs, coupon.getTravellingTypes());
						Utils.doLog("checking coupon " + coupon.getName() + " " + isPresent);
						if (!isPresent) {
							continue;
						}
					}
					// Distance is computed and stored on every coupon that reaches this point,
					// even when the radius is 0. A later step can then show it regardless of the
					// radius setting.
					float distance = mSearchRadius * 1000;
					float f = getDistance(coupon.getLat(), coupon.getLon(), mMyLocation);
					coupon.setDistance(f);
					if (mSearchRadius > 0 && (f >= distance || f == 0)) {
						continue;
					}
					// A coupon that is not activated and has none left is dropped.
					if (!coupon.getCouponInfo().isActivated() && coupon.getCouponInfo().getRemainingCount() == 0) {
						continue;
					}
					if (!isSeasonNullOrEmpty) {
						boolean containsSeason = SeasonCategory.containsSeason(selectedSCategoriesIDs, coupon.getSeasons());
						if (!containsSeason) {
							continue;
						}
					}
					couponsToConsider.add(coupon);
				}
				for (Coupon coupon : couponsToConsider) {
					if (coupon.getCouponInfo() == null)
						continue;
					// A visibility of 0 or -1 keeps all coupons. A value of 1 keeps only
					// non-activated coupons and 2 only activated ones. Any other value keeps none.
					// Coupons without coupon info are skipped first.
					if (visibilityOption != 0 && visibilityOption != -1) {
						if (!coupon.getCouponInfo().isActivated() && visibilityOption == 1) {
							filteredHighlights.add(coupon);
						} else if (coupon.getCouponInfo().isActivated() && visibilityOption == 2) {
							filteredHighlights.add(coupon);
						}
					} else {
						filteredHighlights.add(coupon);
					}
				}
				// Coupons with a creation date come first, newest first. Equal dates are ordered
				// by name, and coupons without a date come last.
				Collections.sort(filteredHighlights, new Comparator<Coupon>() {
					@Override
					public int compare(Coupon lhs, Coupon rhs) {
						if (lhs.getDateCreated() != null && rhs.getDateCreated() == null) {
							return -1;
						} else if (lhs.getDateCreated() == null && rhs.getDateCreated() != null) {
							return 1;
						} else if (lhs.getDateCreated() == null && rhs.getDateCreated() == null) {
							return 0;
						}
						if (lhs.getDateCreated().equals(rhs.getDateCreated())) {
							return lhs.getName().compareTo(rhs.getName());
						} else {
							return rhs.getDateCreated().compareTo((lhs.getDateCreated()));
						}
					}
				});
				// Collections.sort is stable, so this name sort decides the final order. Coupons
				// with equal names keep the date order from the previous sort. A pair where either
				// name is empty compares as equal.
				Collections.sort(filteredHighlights, new Comparator<Coupon>() {
					@Override
					public int compare(Coupon lhs, Coupon rhs) {
						if (!TextUtils.isEmpty(rhs.getName()) && !TextUtils.isEmpty(lhs.getName())) {
							return lhs.getName().compareTo(rhs.getName());
						} else
							return 0;
					}
				});
				result.setMap(HighlightGroupHolder.instance().sortCouponHighlights(mContext, filteredHighlights));
			} catch (Exception e) {
				Utils.doLogException(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(HighlightResultObject l) {
			super.onPostExecute(l);
			if (mListener != null)
				mListener.onDataFiltered(l);
			long endTime = System.currentTimeMillis();
			Utils.doLog("filtering time (coupons) " + (endTime - startTime) + " ms, " + (endTime - startTime) / 1000 + " s");
		}

		private int mSearchRadius = 0;
		private Location mMyLocation;
		private CouponFilteredListener mListener;
		private Context mContext;
		long startTime;

		/**
		 * The coupon radius comes from its own preference key, separate from the highlight radius.
		 */
		public FilterCoupons(Context context, Location location, CouponFilteredListener listener) {
			this.mContext = context;
			this.mMyLocation = location;
			this.mListener = listener;
			if (mContext != null) {
				mSearchRadius = PreferenceHelper.instance(mContext).getIntPreference("radius_shared_preference", "coupon_radius_pref");
			}
		}
	}
}

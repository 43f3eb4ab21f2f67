/*
 * Static entry points for every write of user data, plus dialogs, language lookup, event filter
 * dates, the coupon service and ad placement. Each write stores or marks the local row, builds a
 * parameter map from the model, and sends it through post, delete or a multipart requestor. The
 * handler wrapper shared by these sends runs a body handler on a 2xx answer to store the server's
 * data and clear the mark or remove the row, then calls onSuccess. Any other answer only calls
 * onError. Local data therefore changes before the server confirms, and the mark is what makes a
 * later resend possible.
 */
package ch.nth.cityhighlights.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.simpleframework.xml.core.Persister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;

import ch.nth.cityhighlights.async.AsyncMobileDeleteRequestor;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.async.multipart.AsyncCreateNewDiaryEntry;
import ch.nth.cityhighlights.async.multipart.AsyncCreateNewPostcard;
import ch.nth.cityhighlights.listeners.CreateGroupFavoritesResponseListener;
import ch.nth.cityhighlights.listeners.CreateTourResponseListener;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.listeners.FetchStringContentNStatusListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.models.diary.updateresponse.DiaryEntryResponse;
import ch.nth.cityhighlights.models.highlight.comments.HComment;
import ch.nth.cityhighlights.models.highlight.favorites.FavoritesHighlightID;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.tips.HTip;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.tours.Tour;
import ch.nth.cityhighlights.models.tours.TourHighlightID;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.service.CouponLocationService;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.mas.AdView;

/**
 * The app's writes of user data (local row first, marked should_update / should_delete, then sent;
 * a failed send leaves the mark for DataLoadingService's send queue), plus shared dialogs and ads.
 * Requests and answers: see the comment at the top of the backend stand-in's UserData.
 */
public class FragmentUtils {

	/**
	 * The name must stay exactly as spelled, because it identifies the preference file where the
	 * filter dates and coupon flag are kept.
	 */
	private static final String PREFS = "city_higlihts_shared_preference";
	/**
	 * Seconds precision with a numeric zone offset such as +0100. formatDate uses Locale.US so the
	 * digits stay ASCII on any device.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

	// ----------------------------------------------------------------- tours

	public static void createTour(Context context, Tour tour, final GenericResponseListener listener) {
		// Wraps the id-returning variant for callers that only need success or failure.
		createTourWithHighlights(context, tour, new CreateTourResponseListener() {
			@Override
			public void onSuccess(String tourId) {
				listener.onSuccess();
			}

			@Override
			public void onError() {
				listener.onError();
			}
		});
	}

	public static void createTourWithHighlights(Context context, final Tour tour, final CreateTourResponseListener listener) {
		// A tour with no id gets a random UUID, which then keys the local row, its highlight links
		// and the request's id parameter.
		if (TextUtils.isEmpty(tour.getId())) {
			tour.setId(UUID.randomUUID().toString());
		}
		// The tour row and its highlight links are written before sending, so the tour exists
		// locally whatever the answer.
		Tour.insertTour(context, tour);
		TourHighlightID.bulkInsertTourHighlight(context, tour);
		sendTour(context, tour, new GenericResponseListener() {
			@Override
			public void onSuccess() {
				listener.onSuccess(tour.getId());
			}

			@Override
			public void onError() {
				// The tour exists locally and stays queued, so it can be opened anyway.
				listener.onError();
			}
		});
	}

	public static void updateTour(Context context, Tour tour, GenericResponseListener listener) {
		// Marks the tour for resending, then replaces its highlight links wholesale. Deleting
		// before inserting leaves exactly the tour's current list, with no leftover links.
		Tour.setUpdateTour(context, tour, true);
		TourHighlightID.deleteTourHighlightByTourId(context, tour.getId());
		TourHighlightID.bulkInsertTourHighlight(context, tour);
		sendTour(context, tour, listener);
	}

	public static void updateTourOrder(Context context, Tour tour, GenericResponseListener listener) {
		// Only the order column is written locally; the whole tour is still sent.
		Tour.updateTourOrder(context, tour.getId(), tour.getOrder());
		sendTour(context, tour, listener);
	}

	public static void updateTourStartEndLocations(Context context, Tour tour, GenericResponseListener listener) {
		// Only the start and end columns are written locally before the full tour is sent.
		Tour.updateTourStartEndLocation(context, tour.getId(), tour.getStart(), tour.getEnd());
		sendTour(context, tour, listener);
	}

	public static void addHighlightIntoTour(Context context, Tour tour, HItem highlight, GenericResponseListener listener) {
		ArrayList<HItem> highlights = new ArrayList<HItem>();
		highlights.add(highlight);
		addMultipleHighlightsIntoTour(context, tour, highlights, false, listener);
	}

	/** Appends the highlights to the tour; with overwrite, they replace the tour's highlights. */
	public static void addMultipleHighlightsIntoTour(Context context, Tour tour, ArrayList<HItem> highlights, boolean overwrite, GenericResponseListener listener) {
		// Without overwrite, the current links are reloaded from the database rather than taken
		// from the passed tour, so the append builds on what is stored. Example: stored [a, b]
		// plus [c] gives [a, b, c]; with overwrite it gives [c]. Nothing checks for duplicates, so
		// a highlight already in the tour is added again.
		tour.setHighlights(overwrite ? new ArrayList<TourHighlightID>()
				: TourHighlightID.getAll(context, TourHighlightID.getHighglightsWithTourIDUri(context, tour.getId())));
		for (HItem h : highlights) {
			tour.getHighlights().add(new TourHighlightID(String.valueOf(h.getId()), h.getHighlightId()));
		}
		updateTour(context, tour, listener);
	}

	public static void removeTour(final Context context, final Tour tour, final GenericResponseListener listener) {
		// The row is only flagged for deletion first. The row and its highlight links are removed
		// only after the server confirms, so a failed delete leaves the flag in place for a later
		// send.
		Tour.setTourDelete(context, tour.getId(), true);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", tour.getId());
		delete(context, url(context, Constants.SettingsKeys.TOURS_DELETE), params, listener, new Runnable() {
			@Override
			public void run() {
				Tour.deleteTour(context, tour);
				TourHighlightID.deleteTourHighlightByTourId(context, tour.getId());
			}
		});
	}

	/**
	 * Sends the full tour every time, whether it was created, reordered or edited; the answer
	 * supplies the server's tour_id.
	 */
	private static void sendTour(final Context context, final Tour tour, final GenericResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", tour.getId());
		params.put("name", tour.getName());
		params.put(Constants.ParameterKeys.CITY_ID2, String.valueOf(tour.getCityId()));
		params.put("order", String.valueOf(tour.getOrder()));
		// Start and end are optional, and a null point sends neither of its coordinates.
		if (tour.getStart() != null) {
			params.put("start_lat", tour.getStart().getLat());
			params.put("start_lon", tour.getStart().getLon());
		}
		if (tour.getEnd() != null) {
			params.put(Constants.ParameterKeys.END_LAT, tour.getEnd().getLat());
			params.put(Constants.ParameterKeys.END_LON, tour.getEnd().getLon());
		}
		List<String> highlights = new ArrayList<String>();
		// Example: links with id 5 and text x and with id 7 and text y become highlights=5:x,7:y.
		// A tour without links sends an empty string.
		for (TourHighlightID t : tour.getHighlights()) {
			highlights.add(t.getId() + ":" + t.getText());
		}
		params.put("highlights", TextUtils.join(",", highlights));
		post(context, url(context, Constants.SettingsKeys.TOURS_UPDATE), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) throws Exception {
				// The server tour_id is stored and should_update is cleared on the row keyed by
				// the client id. If parsing throws, the handler wrapper logs it and still reports
				// success, and the mark stays set.
				Tour remote = read(Tour.class, body);
				ContentValues cv = new ContentValues();
				cv.put("tour_id", remote.getTourId());
				cv.put("should_update", "0");
				context.getContentResolver().update(Tour.getDetailsContentUri(context, tour.getId()), cv, null, null);
				// Copied back so the caller's object matches the stored row.
				tour.setTourId(remote.getTourId());
			}
		});
	}

	// ----------------------------------------------------------------- postcards

	public static void createPostcard(Context context, Postcard postcard, GenericResponseListener listener) {
		// Same id rule as tours: a random UUID when the postcard has none.
		if (TextUtils.isEmpty(postcard.getPostcardId())) {
			postcard.setPostcardId(UUID.randomUUID().toString());
		}
		Postcard.insertNewPostcard(context, postcard);
		// With create true, the multipart create request is used; updates use runUpdate on the
		// same requestor.
		sendPostcard(context, postcard, true, listener);
	}

	public static void updatePostcard(Context context, Postcard postcard, GenericResponseListener listener) {
		// The mark is set on the object before it is written, so the row is stored already marked
		// for sending.
		postcard.setMustUpdate(true);
		Postcard.updatePostcard(context, postcard);
		sendPostcard(context, postcard, false, listener);
	}

	public static void updatePostcardOrder(Context context, Postcard postcard, GenericResponseListener listener) {
		Postcard.updatePostcardOrder(context, postcard.getPostcardId(), postcard.getOrder());
		// After the order is written and the row marked, the full stored postcard is reloaded so
		// the request carries all its fields. The passed object is used only when no row is found.
		Postcard.setPostcardUpdate(context, postcard.getPostcardId(), true);
		Postcard stored = Postcard.get(context, Postcard.getContentUriForPostcardId(context, postcard.getPostcardId()), Postcard.PROJECTION_POSTCARD_DETAILS);
		sendPostcard(context, stored != null ? stored : postcard, false, listener);
	}

	public static void removePostcard(final Context context, final Postcard postcard, GenericResponseListener listener) {
		// Flagged first; the row is deleted only after the server confirms.
		Postcard.setPostcardDelete(context, postcard.getPostcardId(), true);
		Map<String, String> params = new HashMap<String, String>();
		params.put("postcardId", postcard.getPostcardId());
		delete(context, url(context, Constants.SettingsKeys.POSTCARDS_DELETE_URL), params, listener, new Runnable() {
			@Override
			public void run() {
				Postcard.deletePostcard(context, postcard);
			}
		});
	}

	/** The answer is the stored postcard; its photo and thumb URLs replace the local files. */
	private static void sendPostcard(final Context context, final Postcard postcard, boolean create, GenericResponseListener listener) {
		// Copies the server id, and the photos and thumb only when the answer has them, so an
		// answer without images never wipes the local ones. It then clears the mark on the object
		// and rewrites the row.
		FetchStringContentListener l = handler(listener, new BodyHandler() {
			@Override
			public void handle(String body) throws Exception {
				Postcard remote = read(Postcard.class, body);
				postcard.setId(remote.getId());
				if (!remote.getPhotos().isEmpty()) {
					postcard.setPhotos(remote.getPhotos());
				}
				if (!TextUtils.isEmpty(remote.getPostcardThumb())) {
					postcard.setPostcardThumb(remote.getPostcardThumb());
				}
				postcard.setMustUpdate(false);
				Postcard.updatePostcard(context, postcard);
			}
		});
		// A request that throws while starting is logged and reported through onError, and the row
		// keeps its mark.
		try {
			if (create) {
				new AsyncCreateNewPostcard(context, postcard, l).run();
			} else {
				new AsyncCreateNewPostcard(context, postcard, l).runUpdate();
			}
		} catch (Exception e) {
			Utils.doLogException(e);
			listener.onError();
		}
	}

	// ----------------------------------------------------------------- diaries

	public static void createDiary(Context context, Diary diary, GenericResponseListener listener) {
		// Same id rule as tours and postcards.
		if (TextUtils.isEmpty(diary.getDiaryId())) {
			diary.setDiaryId(UUID.randomUUID().toString());
		}
		Diary.insertDiary(context, diary);
		// New diaries go through the same update request as edits, with delete false.
		sendDiary(context, diary, false, listener);
	}

	public static void updateDiary(Context context, Diary diary, GenericResponseListener listener) {
		// Only the mark is written locally; the request takes the diary's fields from the passed
		// object.
		Diary.setDiaryUpdate(context, diary.getDiaryId(), true);
		sendDiary(context, diary, false, listener);
	}

	public static void updateDiaryrOrder(Context context, Diary diary, GenericResponseListener listener) {
		// Writes the order and title locally before sending.
		Diary.updateDiaryOrder(context, diary.getDiaryId(), diary.getOrder(), diary.getTitle());
		sendDiary(context, diary, false, listener);
	}

	public static void removeDiary(Context context, Diary diary, GenericResponseListener listener) {
		// Diary removal is a post with the delete flag, not a delete request. The row is flagged
		// here and removed only in the answer handler.
		Diary.setDiaryDelete(context, diary.getDiaryId(), true);
		sendDiary(context, diary, true, listener);
	}

	private static void sendDiary(final Context context, final Diary diary, final boolean delete, GenericResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(Constants.ParameterKeys.DIARY_ID, diary.getDiaryId());
		params.put("title", diary.getTitle());
		params.put(Constants.ParameterKeys.CITY_ID, String.valueOf(diary.getCityRefId()));
		params.put("order", String.valueOf(diary.getOrder()));
		if (delete) {
			params.put(Constants.ParameterKeys.DELETE, Boolean.TRUE);
		}
		post(context, url(context, Constants.SettingsKeys.DIARIES_UPDATE_URL), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) throws Exception {
				// On a confirmed delete the row is removed. Otherwise the server id is saved and
				// should_update is cleared on the row found by the client diary id.
				if (delete) {
					Diary.deleteDiary(context, diary);
				} else {
					diary.setId(read(Diary.class, body).getId());
					ContentValues cv = new ContentValues();
					cv.put("id", diary.getId());
					cv.put("should_update", "0");
					context.getContentResolver().update(Diary.getContentUriByDiaryId(context, diary.getDiaryId()), cv, null, null);
				}
			}
		});
	}

	public static void createDiaryEntry(Context context, DiaryEntry entry, boolean deleteTempImage, GenericResponseListener listener) {
		// Same id rule again, so a new entry always has a client id before it is stored.
		if (TextUtils.isEmpty(entry.getDiaryEntryId())) {
			entry.setDiaryEntryId(UUID.randomUUID().toString());
		}
		DiaryEntry.insertDiaryEntry(context, entry);
		// deleteTempImage is handed to the multipart requestor together with the entry; create
		// selects run over runUpdate.
		sendDiaryEntry(context, entry, deleteTempImage, true, listener);
	}

	public static void updateDiaryEntry(Context context, DiaryEntry entry, GenericResponseListener listener) {
		updateDiaryEntry(context, entry, false, listener);
	}

	public static void updateDiaryEntry(Context context, DiaryEntry entry, boolean deleteTempImage, GenericResponseListener listener) {
		// The entry row is rewritten from the object before the send, whether content or photos
		// changed.
		DiaryEntry.updateDiaryEntry(context, entry);
		sendDiaryEntry(context, entry, deleteTempImage, false, listener);
	}

	public static void updateDiaryEntryOrder(Context context, DiaryEntry entry, GenericResponseListener listener) {
		// Only the order is written locally. The send uses the update request and does not delete
		// a temporary image.
		DiaryEntry.updateDiaryEntryOrder(context, entry.getDiaryEntryId(), entry.getOrder());
		sendDiaryEntry(context, entry, false, false, listener);
	}

	public static void removeDiaryEntry(final Context context, final DiaryEntry entry, GenericResponseListener listener) {
		// Like diaries, entry removal is a post carrying the delete flag and both the entry and
		// diary ids. The row is removed only once the server answers.
		DiaryEntry.setDiaryEntryDelete(context, entry.getDiaryEntryId(), true);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(Constants.ParameterKeys.DIARY_ENTRY_ID, entry.getDiaryEntryId());
		params.put(Constants.ParameterKeys.DIARY_ID, entry.getDiaryId());
		params.put(Constants.ParameterKeys.DELETE, Boolean.TRUE);
		post(context, url(context, Constants.SettingsKeys.DIARY_ENTRY_UPDATE_URL), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				DiaryEntry.deleteDiaryEntry(context, entry);
			}
		});
	}

	/** The answer carries the server id and the uploaded photos (DiaryEntryResponse). */
	private static void sendDiaryEntry(final Context context, final DiaryEntry entry, boolean deleteTempImage, boolean create, GenericResponseListener listener) {
		FetchStringContentListener l = handler(listener, new BodyHandler() {
			@Override
			public void handle(String body) throws Exception {
				DiaryEntryResponse response = read(DiaryEntryResponse.class, body);
				// The server's id is stored as the real id, separate from the client diary entry
				// id that keys the row.
				entry.setRealId(response.getDiaryEntryId());
				// Photos in the answer are flagged uploaded before they replace the entry's list;
				// an answer without photos keeps the local list. The row is rewritten, then its
				// update mark cleared.
				if (!response.getPhotos().isEmpty()) {
					for (DiaryPhoto p : response.getPhotos()) {
						p.setUploaded(true);
					}
					entry.setPhotos(response.getPhotos());
				}
				DiaryEntry.updateDiaryEntry(context, entry);
				DiaryEntry.setDiaryEntryUpdate(context, entry.getDiaryEntryId(), false);
			}
		});
		try {
			AsyncCreateNewDiaryEntry request = new AsyncCreateNewDiaryEntry(context, entry, deleteTempImage, l);
			if (create) {
				request.run();
			} else {
				request.runUpdate();
			}
		} catch (Exception e) {
			Utils.doLogException(e);
			listener.onError();
		}
	}

	// ----------------------------------------------------------------- favorite locations

	public static void createFavoriteLocation(Context context, FavoriteLocation location, GenericResponseListener listener) {
		if (TextUtils.isEmpty(location.getId())) {
			location.setId(UUID.randomUUID().toString());
		}
		// A missing creation time is set to now, so the stored and sent timeCreated are the same
		// instant.
		if (location.getTimeCreated() == null) {
			location.setTimeCreated(new Date());
		}
		FavoriteLocation.insertNew(context, location);
		sendFavoriteLocation(context, location, listener);
	}

	public static void updateFavoriteLocation(Context context, FavoriteLocation location, GenericResponseListener listener) {
		// The mark is set on the object before writing, as for postcards.
		location.setMustUpdate(true);
		FavoriteLocation.update(context, location);
		sendFavoriteLocation(context, location, listener);
	}

	public static void removeFavoriteLocation(final Context context, final FavoriteLocation location, GenericResponseListener listener) {
		// Flagged first; the row is deleted only after the server confirms.
		FavoriteLocation.setFavoriteLocationDelete(context, location.getId(), true);
		Map<String, String> params = new HashMap<String, String>();
		params.put("userLocationId", location.getId());
		delete(context, url(context, Constants.SettingsKeys.USER_LOCATIONS_DELETE_URL), params, listener, new Runnable() {
			@Override
			public void run() {
				FavoriteLocation.delete(context, location);
			}
		});
	}

	private static void sendFavoriteLocation(final Context context, final FavoriteLocation location, GenericResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userLocationId", location.getId());
		params.put("title", location.getTitle());
		params.put(Constants.ParameterKeys.ADDRESS, location.getAddress());
		// Coordinates go out as Java double strings; for example, 47.37 is sent as "47.37".
		params.put("lat", String.valueOf(location.getLatitude()));
		params.put("lon", String.valueOf(location.getLongitude()));
		params.put(Constants.ParameterKeys.CITY_ID, String.valueOf(location.getCityId()));
		params.put("timeCreated", formatDate(location.getTimeCreated()));
		post(context, url(context, Constants.SettingsKeys.USER_LOCATIONS_UPDATE_URL), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				// The answer body is not read; a 2xx answer alone clears the mark.
				FavoriteLocation.setFavoriteLocationUpdate(context, location.getId(), false);
			}
		});
	}

	// ----------------------------------------------------------------- favorites groups

	public static void createFavoritesGroup(Context context, HFavoritesGroup group, final GenericResponseListener listener) {
		// Wraps the id-returning variant for callers that only need success or failure.
		createFavoritesGroupWithHighlights(context, group, new CreateGroupFavoritesResponseListener() {
			@Override
			public void onSuccess(String groupId) {
				listener.onSuccess();
			}

			@Override
			public void onError() {
				listener.onError();
			}
		});
	}

	/** A new client id is always given, so a copy of another group becomes a group of its own. */
	public static void createFavoritesGroupWithHighlights(Context context, HFavoritesGroup group, final CreateGroupFavoritesResponseListener listener) {
		final String groupId = UUID.randomUUID().toString();
		// The group's content values are copied without _id, so the insert gets a fresh row. id
		// and both marks are then overwritten: should_update 1 queues the group, and should_delete
		// 0 clears any delete mark carried over from a copied group.
		ContentValues cv = group.getContentValuesExcept(context, "_id");
		cv.put("id", groupId);
		cv.put("should_update", "1");
		cv.put("should_delete", "0");
		context.getContentResolver().insert(HFavoritesGroup.getContentUri(context), cv);
		// Links are written under the new id, and each link object in the group's collection is
		// repointed to it. Stored links of a source group are untouched, since the delete inside
		// writeGroupHighlights matches only the new id.
		writeGroupHighlights(context, groupId, group.getHighlights());
		sendFavoritesGroup(context, groupId, group, new GenericResponseListener() {
			@Override
			public void onSuccess() {
				listener.onSuccess(groupId);
			}

			@Override
			public void onError() {
				listener.onError();
			}
		});
	}

	public static void updateFavoritesGroup(Context context, HFavoritesGroup group, GenericResponseListener listener) {
		// All stored columns are replaced from the object except _id, with should_update forced to
		// 1.
		ContentValues cv = group.getContentValuesExcept(context, "_id");
		cv.put("should_update", "1");
		context.getContentResolver().update(HFavoritesGroup.getDetailsContentUri(context, group.getId()), cv, null, null);
		writeGroupHighlights(context, group.getId(), group.getHighlights());
		sendFavoritesGroup(context, group.getId(), group, listener);
	}

	public static void addHighlightIntoFavoritesGroup(Context context, HFavoritesGroup group, HItem highlight, GenericResponseListener listener) {
		ArrayList<HItem> highlights = new ArrayList<HItem>();
		highlights.add(highlight);
		addMultipleHighlightIntoFavoritesGroup(context, group, highlights, false, listener);
	}

	public static void addMultipleHighlightIntoFavoritesGroup(Context context, HFavoritesGroup group, ArrayList<HItem> highlights, boolean overwrite, GenericResponseListener listener) {
		// The group's own collection is changed in place, so the caller's object shows the new
		// list. Example: [a] plus [b] gives [a, b], or [b] with overwrite; duplicates are not
		// checked.
		Collection<FavoritesHighlightID> current = group.getHighlights();
		if (overwrite) { // the highlights replace the group's
			current.clear();
		}
		for (HItem h : highlights) {
			current.add(new FavoritesHighlightID(String.valueOf(h.getId()), h.getHighlightId()));
		}
		// A Date is an instant with no zone, so the UTC calendar gives the same value as new
		// Date().
		group.setLastModified(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
		updateFavoritesGroup(context, group, listener);
	}

	public static void removeFavoritesGroup(final Context context, final HFavoritesGroup group, GenericResponseListener listener) {
		ContentValues cv = new ContentValues();
		// Only should_delete is set. The uri is final so the confirmed-delete runnable removes
		// exactly this row.
		cv.put("should_delete", "1");
		final Uri uri = HFavoritesGroup.getDetailsContentUri(context, group.getId());
		context.getContentResolver().update(uri, cv, null, null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", group.getId());
		// Group URLs come from a nested settings entry (FAVORITES_GROUP, then the action key)
		// rather than the one-key url helper.
		delete(context, SettingsLoader.getInstance(context).getSettingsValue(Constants.SettingsKeys.FAVORITES_GROUP,
				Constants.SettingsKeys.FAVORITES_GROUP_DELETE), params, listener, new Runnable() {
			@Override
			public void run() {
				context.getContentResolver().delete(uri, null, null);
			}
		});
	}

	private static void writeGroupHighlights(Context context, String groupId, Collection<FavoritesHighlightID> highlights) {
		// Delete-then-insert per group id makes the stored links exactly the given collection; an
		// empty collection leaves none.
		FavoritesHighlightID.deleteFavoritesHighlightByFavoritesId(context, groupId);
		for (FavoritesHighlightID f : highlights) {
			f.setFavoritesId(groupId);
			FavoritesHighlightID.insertFavoritesHighlight(context, f);
		}
	}

	private static void sendFavoritesGroup(final Context context, final String groupId, HFavoritesGroup group, GenericResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", groupId);
		params.put("name", group.getName());
		params.put("type", group.getType());
		params.put(Constants.ParameterKeys.CITY_ID, String.valueOf(group.getCityId()));
		List<String> highlights = new ArrayList<String>();
		for (FavoritesHighlightID f : group.getHighlights()) {
			highlights.add(f.getId() + ":" + f.getText());
		}
		params.put("highlights", TextUtils.join(",", highlights));
		// LAST_MODIFIED is the time of sending, not the group's stored lastModified.
		params.put(Constants.ParameterKeys.LAST_MODIFIED, formatDate(new Date()));
		post(context, SettingsLoader.getInstance(context).getSettingsValue(Constants.SettingsKeys.FAVORITES_GROUP,
				Constants.SettingsKeys.FAVORITES_GROUP_UPDATE), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				ContentValues cv = new ContentValues();
				cv.put("should_update", "0");
				context.getContentResolver().update(HFavoritesGroup.getDetailsContentUri(context, groupId), cv, null, null);
			}
		});
	}

	// ----------------------------------------------------------------- highlights, coupons, comments, tips

	public static void genericHighlightInfoValuesRequestor(final Context context, final String highlightId, boolean isFav, int rate, GenericResponseListener listener) {
		// Favorite flag and rate are stored locally first; the handler clears the highlight's
		// update status once the server answers.
		HItem.setHighlightRatingFavoriteStatus(context, highlightId, isFav, rate);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("highlightId", highlightId);
		// Booleans go out as "1" or "0", and the rate as its decimal string.
		params.put(Constants.ParameterKeys.FAVORITE, isFav ? "1" : "0");
		params.put(Constants.ParameterKeys.USER_RATE, String.valueOf(rate));
		post(context, url(context, Constants.SettingsKeys.HIGHLIGHTS_UPDATE2_URL), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				HItem.setShouldUpdateStatus(context, highlightId, false);
			}
		});
	}

	public static void genericCouponFavoriteRequestor(final Context context, final int couponId, boolean isFav, GenericResponseListener listener) {
		// Same pattern as highlights: stored first, and the coupon's update status cleared on a
		// 2xx answer.
		Coupon.setCouponFavoriteStatus(context, couponId, isFav);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(Constants.ParameterKeys.COUPON_ID, String.valueOf(couponId));
		params.put(Constants.ParameterKeys.FAVORITE, isFav ? "1" : "0");
		post(context, url(context, Constants.SettingsKeys.COUPON_UPDATE), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				Coupon.setShouldUpdateStatus(context, couponId, false);
			}
		});
	}

	public static void createHighlightComment(Context context, HComment comment, GenericResponseListener listener) {
		// The comment row is inserted before sending. The requestor is public, so a stored comment
		// can also be resent on its own.
		HComment.insertComment(context, comment);
		genericHighlightCommentRequestor(context, comment, listener);
	}

	public static void genericHighlightCommentRequestor(final Context context, final HComment comment, GenericResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(Constants.ParameterKeys.COMMENT_ID, comment.getCommentId());
		params.put(Constants.ParameterKeys.COMMENT_BODY, comment.getCommentBody());
		params.put("highlightId", comment.getHighlightRefId());
		// formatDate falls back to the current time when no creation date is set.
		params.put(Constants.ParameterKeys.DATE_CREATED, formatDate(comment.getDateCreated()));
		post(context, url(context, Constants.SettingsKeys.COMMENT_UPDATE), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				HComment.setCommentUpdate(context, comment.getCommentId(), false);
			}
		});
	}

	public static void createHighlightTip(Context context, HTip tip, GenericResponseListener listener) {
		HTip.insertTip(context, tip);
		genericHighlightTipRequestor(context, tip, listener);
	}

	public static void genericHighlightTipRequestor(final Context context, final HTip tip, GenericResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("secretTipId", tip.getSecretTipId());
		params.put("secretTipBody", tip.getSecretTipBody());
		params.put("highlightId", tip.getHighlightRefId());
		params.put(Constants.ParameterKeys.DATE_CREATED, formatDate(tip.getDateCreated()));
		// Every send, new or resent, reports the tip as not inappropriate.
		params.put("inappropriate", "0");
		post(context, url(context, Constants.SettingsKeys.SECRET_TIPS_UPDATE), params, listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				HTip.setTipUpdate(context, tip.getSecretTipId(), false);
			}
		});
	}

	// ----------------------------------------------------------------- profile

	/**
	 * Sends the stored user (marked mustUpdate by the caller). 409 (email taken) and 412 (nickname
	 * taken) are answers, not failures: they reach onStringContentAvailable and clear the mark.
	 */
	public static void updateProfile(final Context context, final FetchStringContentNStatusListener listener) {
		// The user is read from storage, so the caller's changes must already be saved. With no
		// stored user, -1 is reported as the status and nothing is sent.
		final User user = User.getUser(context);
		if (user == null) {
			listener.onStringContentNotAvailable(-1);
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("nickname", user.getNickname());
		params.put(Constants.ParameterKeys.EMAIL, user.getEmail());
		params.put(Constants.ParameterKeys.GENDER, user.getGender());
		params.put("removePhoto", user.isRemovePhoto() ? "1" : "0");
		// A photo path that does not start with http is a local file and is uploaded as a File. A
		// URL means the photo is unchanged and is not sent.
		if (!TextUtils.isEmpty(user.getPhotoUrl()) && !user.getPhotoUrl().startsWith("http")) {
			params.put("userPhoto", new File(user.getPhotoUrl()));
		}
		// Example: a replacement of "xx/" sends lang xx, and the empty English replacement sends
		// en.
		String lang = getLangReplacementStr(context).replace("/", "");
		params.put("lang", TextUtils.isEmpty(lang) ? "en" : lang);
		new AsyncMobilePostRequestor(context, url(context, Constants.SettingsKeys.USER_UPDATE), params, new FetchStringContentListener() {
			@Override
			public void onStringContentAvailable(String body) {
				try {
					User remote = read(User.class, body);
					// The returned photo URL replaces the local path when present, or after a
					// removal clears it even if empty. A parse failure is logged and the stored
					// photo is kept.
					if (!TextUtils.isEmpty(remote.getPhotoUrl()) || user.isRemovePhoto()) {
						user.setPhotoUrl(remote.getPhotoUrl());
					}
				} catch (Exception e) {
					Utils.doLogException(e);
				}
				// Both flags are cleared and the user saved even when the body could not be
				// parsed. The listener then gets the body with 200 as the status.
				user.setRemovePhoto(false);
				user.setMustUpdate(false);
				User.setUser(context, user);
				listener.onStringContentAvailable(body, 200);
			}

			@Override
			public void onStringContentNotAvailable(int statusCode) {
				// The stored user is saved unmarked so it is not resent as it stands, and the
				// listener gets an empty body with the conflict code to act on.
				if (statusCode == 409 || statusCode == 412) {
					user.setMustUpdate(false);
					User.setUser(context, user);
					listener.onStringContentAvailable("", statusCode);
				} else {
					listener.onStringContentNotAvailable(statusCode);
				}
			}
		}).run();
	}

	// ----------------------------------------------------------------- dialogs, session

	public static void displayLoginRequiredDialog(final Context context) {
		// Confirming logs out and opens login. There is no cancel action, so the dialog can also
		// be dismissed without choosing.
		showDialog(context, Constants.TranslationKeys.LOGIN_REQUIRED_ALERT_MESSAGE, Constants.TranslationKeys.LOGIN_REQUIRED_ALERT_LOGIN, new Runnable() {
			@Override
			public void run() {
				doLogOutGracefully((Activity) context);
			}
		}, null);
	}

	public static void displayLoginConfirmationDialog(final Context context) {
		// Same flow as the login-required dialog, with the confirmation texts.
		showDialog(context, Constants.TranslationKeys.LOGIN_CONFIRMATION_MESSAGE, Constants.TranslationKeys.LOGIN_CONFIRMATION_LOGIN, new Runnable() {
			@Override
			public void run() {
				doLogOutGracefully((Activity) context);
			}
		}, null);
	}

	public static void displayLogoutConfirmationDialog(final Context context) {
		// Same flow again: confirming clears the stored user and returns to login.
		showDialog(context, Constants.TranslationKeys.LOGOUT_CONFIRMATION_MESSAGE, Constants.TranslationKeys.LOGOUT_CONFIRMATION_LOGOUT, new Runnable() {
			@Override
			public void run() {
				doLogOutGracefully((Activity) context);
			}
		}, null);
	}

	/** Retry calls onSuccess, cancel calls onError. */
	public static void displayRequestFailedDialog(Context context, final GenericResponseListener listener) {
		// Passing a cancel action makes this dialog non-cancelable, so one of the two listener
		// calls follows a button press.
		showDialog(context, Constants.TranslationKeys.COMMON_REQUEST_FAILED_ALERT_MESSAGE, Constants.TranslationKeys.COMMON_REQUEST_FAILED_RETRY, new Runnable() {
			@Override
			public void run() {
				listener.onSuccess();
			}
		}, new Runnable() {
			@Override
			public void run() {
				listener.onError();
			}
		});
	}

	/** Forgets the stored user and opens the login screen as a new task. */
	public static void doLogOutGracefully(Activity activity) {
		// Stored user data is removed before the login screen starts; with no stored user, only
		// the navigation happens.
		User user = User.getUser(activity);
		if (user != null) {
			user.delete(activity);
		}
		Intent intent = new Intent(activity, LoginActivity.class);
		// NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot return to a
		// signed-in screen; finish also closes the caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	private static void showDialog(Context context, String messageKey, String okKey,
			final Runnable onOk, final Runnable onCancel) {
		NSDictionary localizations = LocalizationLoader.getInstance(context).getLocalizations();
		// Missing localizations fall back to an empty dictionary, so the lookups below never run
		// on null.
		if (localizations == null) {
			localizations = new NSDictionary();
		}
		// The dialog is cancelable only without a cancel action, so a dialog that has one must be
		// answered with a button.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(PlistParser.getStringProperty(localizations, messageKey))
				.setCancelable(onCancel == null)
				.setPositiveButton(PlistParser.getStringProperty(localizations, okKey), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onOk.run();
					}
				})
				.setNegativeButton(PlistParser.getStringProperty(localizations, Constants.TranslationKeys.GENERAL_CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without onCancel, the cancel button only closes the dialog.
						if (onCancel != null) {
							onCancel.run();
						}
					}
				});
		builder.create().show();
	}

	// ----------------------------------------------------------------- language, filters, services, ads

	/** The "%LANG%/" replacement: "" for English, "<lang>/" for the other app languages. */
	public static String getLangReplacementStr(Context context) {
		String lang = getDeviceLang();
		// Example: device language en gives "", a supported language xx gives "xx/", and an
		// unsupported one falls back to en and gives "".
		return "en".equals(lang) ? "" : lang + "/";
	}

	/** The device language if the app has it (Constants.Localizations), else "en". */
	public static String getDeviceLang() {
		String lang = Locale.getDefault().getLanguage();
		for (Constants.Localizations l : Constants.Localizations.values()) {
			// The match ignores case against the enum names. The result is lowercased with
			// Locale.US so it does not depend on the device locale's case rules.
			if (l.toString().equalsIgnoreCase(lang)) {
				return lang.toLowerCase(Locale.US);
			}
		}
		return "en";
	}

	/** The event filter's start (from) or end date as FilterHelper stores it, or null when not picked. */
	public static Calendar getEventFilterSelectedDate(Context context, boolean from) {
		PreferenceHelper prefs = PreferenceHelper.instance(context);
		int year = prefs.getIntPreference(PREFS, from ? Constants.EVENT_YEAR_START_SHARED_PREFERENCE : Constants.EVENT_YEAR_END_SHARED_PREFERENCE);
		int month = prefs.getIntPreference(PREFS, from ? Constants.EVENT_MONTH_START_SHARED_PREFERENCE : Constants.EVENT_MONTH_END_SHARED_PREFERENCE);
		int day = prefs.getIntPreference(PREFS, from ? Constants.EVENT_DAY_START_SHARED_PREFERENCE : Constants.EVENT_DAY_END_SHARED_PREFERENCE);
		// Any part equal to -1 means no date was picked, and null is returned.
		if (year == -1 || month == -1 || day == -1) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time, so the result is that date at midnight. The stored month
		// goes in unchanged, so it must already be zero-based as Calendar expects (0 is January).
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}

	/** Stores the coupon notification preference and starts or stops CouponLocationService. */
	public static void invokeCouponService(Context context, boolean enabled) {
		// The preference is written before the service call, so it records the choice even if
		// starting the service throws.
		PreferenceHelper.instance(context).writeBooleanPreference(PREFS, Constants.COUPON_NOTIFICATION_SHARED_PREFERENCE, enabled);
		Intent intent = new Intent(context, CouponLocationService.class);
		if (enabled) {
			context.startService(intent);
		} else {
			context.stopService(intent);
		}
	}

	/**
	 * Puts the city's inline ad (or, without an inline key, its sponsor banner) into the
	 * container; a premium user gets none.
	 */
	public static void setMasAdView(FrameLayout container) {
		if (container == null) {
			return;
		}
		// Old views are removed on every call, so repeated calls never stack ads.
		container.removeAllViews();
		Context context = container.getContext();
		// Premium users are handled like a city without ads; only the listed columns are loaded
		// for the current city.
		City city = Utils.isPremiumUser() ? null : City.getCurrentCity(context, "city_id", "mas_keys", "inline_ad_key",
				"inline_ad_type", "sponsor_image", "sponsor_link");
		if (city == null) {
			container.setVisibility(View.GONE);
			return;
		}
		// An inline ad key takes precedence over a sponsor banner, and with neither the container
		// is hidden.
		if (!TextUtils.isEmpty(city.getInlineAdKey())) {
			AdView adView = new AdView(context);
			adView.setMasAppId(city.getInlineAdKey());
			adView.setMasInline(true);
			container.addView(adView);
			container.setVisibility(View.VISIBLE);
			adView.load();
		} else if (!TextUtils.isEmpty(city.getSponsorImage())) {
			ImageView banner = new ImageView(context);
			// The banner keeps its aspect ratio within the height cap.
			banner.setAdjustViewBounds(true);
			banner.setMaxHeight(calculateImageAdMaxHeight(context));
			final String link = city.getSponsorLink();
			if (!TextUtils.isEmpty(link)) {
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A link that no app can open throws, and it is logged instead of crashing
						// the screen.
						try {
							v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
						} catch (Exception e) {
							Utils.doLogException(e);
						}
					}
				});
			}
			container.addView(banner);
			container.setVisibility(View.VISIBLE);
			new ImgLoader(context, banner, city.getSponsorImage()).run();
		} else {
			container.setVisibility(View.GONE);
		}
	}

	/** An image banner takes at most a fifth of the screen height. */
	public static int calculateImageAdMaxHeight(Context context) {
		// Example: a 1920-pixel-high screen gives 384; integer division drops any remainder.
		return context.getResources().getDisplayMetrics().heightPixels / 5;
	}

	// ----------------------------------------------------------------- request helpers

	private interface BodyHandler {
		/**
		 * May throw, so parse errors reach the handler wrapper, which logs them.
		 */
		void handle(String body) throws Exception;
	}

	private static String url(Context context, String settingsKey) {
		// One-key settings lookup for endpoint URLs.
		return SettingsLoader.getInstance(context).getSettingsValue(settingsKey);
	}

	/** On a 2xx answer runs the handler (which clears the mark), then onSuccess; else onError. */
	private static FetchStringContentListener handler(final GenericResponseListener listener, final BodyHandler onAnswer) {
		return new FetchStringContentListener() {
			@Override
			public void onStringContentAvailable(String body) {
				// A body-handler failure is logged but does not stop onSuccess: the server
				// accepted the change, and only the local follow-up failed.
				try {
					onAnswer.handle(body);
				} catch (Exception e) {
					Utils.doLogException(e);
				}
				// listener may be null, and a send then runs without reporting back.
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onStringContentNotAvailable(int statusCode) {
				Utils.doLog("request failed with " + statusCode + ", left in the send queue");
				if (listener != null) {
					listener.onError();
				}
			}
		};
	}

	private static void post(Context context, String url, Map<String, Object> params, GenericResponseListener listener, BodyHandler onAnswer) {
		// Every post goes through the same handler wrapping, so all of them share its success and
		// failure rules.
		new AsyncMobilePostRequestor(context, url, params, handler(listener, onAnswer)).run();
	}

	private static void delete(Context context, String url, Map<String, String> params, GenericResponseListener listener, final Runnable onAnswer) {
		// Adapts the delete runnable to a BodyHandler; the answer body itself is ignored.
		new AsyncMobileDeleteRequestor(context, url, params, handler(listener, new BodyHandler() {
			@Override
			public void handle(String body) {
				onAnswer.run();
			}
		})).run();
	}

	private static <T> T read(Class<T> type, String body) throws Exception {
		// false turns strict parsing off, so unknown elements in answers are skipped instead of
		// failing the read.
		return new Persister().read(type, body, false);
	}

	private static String formatDate(Date date) {
		// A new SimpleDateFormat is made on every call because instances are not thread-safe, and
		// null dates become the current time.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		return format.format(date != null ? date : new Date());
	}
}

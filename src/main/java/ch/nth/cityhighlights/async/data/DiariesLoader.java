/*
 * Downloads the diary list and the diary entry list from two URLs read from settings, one after
 * the other, then parses both XML streams, attaches each entry to its diary and mirrors the result
 * into the local content provider. Control runs through run, downloadDiaries, downloadDiaryEntries
 * and ParseData as a chain of requestor callbacks, so the first stream is held in a field until
 * the second arrives. The sync matches incoming diaries, entries and photos against local rows,
 * updates matches at once, bulk-inserts the rest and deletes local rows left unmatched. Each path
 * ends in one listener notification, and every failure is reported as -1.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;
import android.text.TextUtils;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.diary.Diaries;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.diary.DiaryEntries;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class DiariesLoader {

    /**
     * Replaced by the parse result in ParseData, whose join then fills each diary's entry list;
     * saveDiaries reads it from here.
     */
    private Diaries mDiaries = new Diaries();

    /**
     * Set by the second download's callback and closed in ParseData's finally block.
     */
    private InputStream mStreamDiaryEntries;

    /**
     * Set by the first download and left open while the entries are downloaded, because both
     * streams are parsed together in ParseData.
     */
    private InputStream mStreamDiaries;

    private GenericResponseCodeListener mResponseListener;

    private Context mContext;

    /**
     * Nothing is fetched here; the chain starts only when run is called.
     */
    public DiariesLoader(Context context, GenericResponseCodeListener l) {
        mContext = context;
        mResponseListener = l;
    }

    /**
     * A null listener or context ends the run with a failure notice, which reaches nobody when the
     * listener is the null part.
     */
    public void run() {

        if (mResponseListener == null || mContext == null) {
            notifyResponseListener(false);
            return;
        }

        downloadDiaries();
    }

    private void downloadDiaries() {
        if (mContext == null) {
            notifyResponseListener(false);
            return;
        }
        // The entries URL is requested only after this request has delivered a stream.
        String cityUrl = SettingsLoader.getInstance(mContext).getSettingsValue("diaryGetUrl");

        AsyncGetISRequestor requestor = new AsyncGetISRequestor(mContext, cityUrl,
                new FetchInputStreamListener() {

                    @Override
                    public void onInputStreamAvailable(InputStream inputStream) {
                        // The stream is not read yet; it stays open until the entries stream is
                        // also available.
                        mStreamDiaries = inputStream;
                        downloadDiaryEntries();
                    }

                    @Override
                    public void onInputStreamNotAvailable(int errorCode) {
                        // The requestor's error code is dropped, so the listener sees -1 for a
                        // failed download.
                        notifyResponseListener(false);
                    }
                });
        requestor.run();
    }

    private void downloadDiaryEntries() {
        if (mContext == null) {
            notifyResponseListener(false);
            return;
        }
        String cityUrl = SettingsLoader.getInstance(mContext).getSettingsValue("diaryEntryGetUrl");

        AsyncGetISRequestor requestor = new AsyncGetISRequestor(mContext, cityUrl,
                new FetchInputStreamListener() {

                    @Override
                    public void onInputStreamAvailable(InputStream inputStream) {
                        mStreamDiaryEntries = inputStream;
                        // Both streams are held at this point, so parsing can start.
                        ParseData();
                    }

                    @Override
                    public void onInputStreamNotAvailable(int errorCode) {
                        notifyResponseListener(false);
                    }
                });
        requestor.run();
    }

    private void notifyResponseListener(boolean success) {
        // True maps to 200 and false to -1; the code only matters on failure, since onSuccess
        // takes none.
        notifyResponseListener(success, success ? 200 : -1);
    }

    private void notifyResponseListener(boolean success, int errorCode) {
        Utils.doLog(" diaries notify listener " + success);
        // With a null listener every notification does nothing beyond the log line.
        if (mResponseListener != null) {
            if (success) {
                mResponseListener.onSuccess();
                return;
            }
            mResponseListener.onError(errorCode);
            return;
        }
    }

    private void ParseData() {
        boolean success = false;
        try {
            // The field is overwritten here, so saveDiaries works on this result and not on the
            // initial empty list.
            mDiaries = new Persister().read(Diaries.class, mStreamDiaries);
            Utils.doLog(" diary list size " + mDiaries.getDiaryList().size());
            DiaryEntries diaryEntries = new Persister()
                    .read(DiaryEntries.class, mStreamDiaryEntries);
            Utils.doLog("diary entries size " + diaryEntries.getDiaryEntriesList().size());

            // Joins entries to diaries by diary id, ignoring case; an entry whose id matches no
            // diary is attached nowhere and never saved. The nested loop costs diaries times
            // entries checks, e.g. 10 diaries and 200 entries make 2000 comparisons.
            for (Diary item : mDiaries.getDiaryList()) {
                for (DiaryEntry diaryEntry : diaryEntries.getDiaryEntriesList()) {
                    if (item.getDiaryId().equalsIgnoreCase(diaryEntry.getDiaryId())) {
                        item.getDiaryEntries().add(diaryEntry);
                    }
                }
            }
            // saveDiaries logs and swallows its own exceptions, so a failed write still lets
            // success become true here.
            saveDiaries();
            success = true;
        } catch (Exception ex) {
            Utils.doLogException(ex);
        } finally {
            // Both streams are closed whether parsing succeeded or not; close failures are ignored
            // so the second close and the notification still run.
            if (mStreamDiaries != null) {
                try {
                    mStreamDiaries.close();
                } catch (Exception e) {
                    // swallow exception
                }
            }
            if (mStreamDiaryEntries != null) {
                try {
                    mStreamDiaryEntries.close();
                } catch (Exception e) {
                    // swallow exception
                }
            }
        }
        // Runs after the streams are closed; success is true only if both parses and the join
        // finished without throwing.
        notifyResponseListener(success);
    }

    /**
     * Syncs mDiaries into the provider on three levels: diaries, their entries, their photos. At
     * each level local rows are loaded, each incoming item claims at most one matching local row
     * by removing it from the loaded list, matches are updated at once and the rest are queued for
     * bulk insert. Rows still in a loaded list are deleted: photos and entries at the end of their
     * parent's pass, diaries after all inserts. Example: local A and B, incoming B and C gives B
     * updated, C inserted, A deleted.
     */
    private void saveDiaries() {
        try {
            ContentResolver contentResolver = mContext.getContentResolver();

            // This list shrinks as diaries are matched; what remains after the loop is what
            // deleteOldDiaries removes.
            final List<Diary> oldData = Diary.getAll(mContext, Diary.getContentUri(mContext),
                    Diary.getQualifiedColumnsForList());

            int cntInserted = 0;
            int cntUpdated = 0;
            int cntEntryInserted = 0;
            int cntEntryUpdated = 0;
            int cntEntryPhotosInserted = 0;
            int cntEntryPhotosUpdated = 0;

            List<ContentValues> contentDiaries = new ArrayList<ContentValues>();
            List<ContentValues> contentDiaryEntries = new ArrayList<ContentValues>();
            List<ContentValues> contentDiaryPhotos = new ArrayList<ContentValues>();

            for (final Diary diary : mDiaries.getDiaryList()) {
                boolean isFoundDiary = false;
                // match Local data with new data diary
                for (Diary oldDiary : oldData) {
                    // Diary ids match ignoring case. The break right after remove stops the
                    // for-each before it advances over the modified list.
                    if (oldDiary.getDiaryId().equalsIgnoreCase(diary.getDiaryId())) {
                        oldData.remove(oldDiary);
                        isFoundDiary = true;
                        break;
                    }
                }

                if (isFoundDiary) {
                    // The update leaves out _ID so the local row keeps its own key; the row is
                    // addressed by diary id.
                    final ContentValues dataValues = diary.getContentValuesExcept(BaseColumns._ID);
                    contentResolver.update(Diary.getContentUriByDiaryId(mContext,
                            diary.getDiaryId()), dataValues, null, null);
                    cntUpdated++;
                } else {
                    // An unmatched diary is only queued here and written by the bulk insert after
                    // the loop.
                    ContentValues cv = diary.getContentValuesExcept(BaseColumns._ID);
                    contentDiaries.add(cv);
                    cntInserted++;
                }

                // entries
                List<DiaryEntry> oldDiaryEntriesData = DiaryEntry.getAll(mContext,
                        false, DiaryEntry.getContentUriByDiaryId(mContext,
                                diary.getDiaryId()), DiaryEntry.getQualifiedColumnsForList(false,
                                true));
                // match Local data with new diaryEntries
                for (DiaryEntry entry : diary.getDiaryEntries()) {
                    // Local entries were loaded by this diary's id, so an entry can only match one
                    // stored under the same diary.
                    boolean isFoundEntry = false;
                    // Entries match on real id; a matched local entry is removed so it is neither
                    // claimed twice nor deleted later.
                    for (DiaryEntry oldEntry : oldDiaryEntriesData) {
                        if (entry.getRealId() == oldEntry.getRealId()) {
                            oldDiaryEntriesData.remove(oldEntry);
                            isFoundEntry = true;
                            break;
                        }
                    }
                    if (isFoundEntry) {
                        // update
                        final ContentValues dataValues = entry.getContentValuesExcept(
                                BaseColumns._ID, "photo_thumb_url",
                                "city_ref_id");
                        // Updates leave out _ID, photo_thumb_url and city_ref_id, so those stored
                        // columns keep their local values; the row is addressed by appending the
                        // real id to the entry URI.
                        contentResolver.update(ContentUris.withAppendedId(DiaryEntry.getContentUri(mContext),
                                entry.getRealId()), dataValues, null, null);
                        cntEntryUpdated++;
                    } else {
                        // A new entry is inserted with every column except _ID, including the two
                        // an update skips.
                        ContentValues cv = entry.getContentValuesExcept(BaseColumns._ID);
                        contentDiaryEntries.add(cv);
                        cntEntryInserted++;
                    }

                    // photos
                    List<DiaryPhoto> oldPhotos = DiaryPhoto.getAll(mContext, DiaryPhoto.getContentUriByDiaryEntryId(
                            mContext, entry.getDiaryEntryId()), DiaryPhoto.getQualifiedColumnsForList());
                    // Local photos were loaded by this entry's diary entry id, so matching stays
                    // within one entry's photos.
                    for (DiaryPhoto photos : entry.getPhotos()) {
                        DiaryPhoto matchedPhoto = null;
                        // A photo with an empty diary entry id is never matched and is always
                        // inserted. It is matched by its entry id and photo url, and the local
                        // row it pairs with is updated by its own row id.
                        if (!TextUtils.isEmpty(photos.getDiaryEntryId())) {
                            for (DiaryPhoto oldPhoto : oldPhotos) {
                                if (oldPhoto.getDiaryEntryId().equals(photos.getDiaryEntryId())
                                        && TextUtils.equals(oldPhoto.getPhotoUrl(), photos.getPhotoUrl())) {
                                    oldPhotos.remove(oldPhoto);
                                    matchedPhoto = oldPhoto;
                                    break;
                                }
                            }
                        }

                        if (matchedPhoto != null) {
                            // update
                            final ContentValues dataValues = photos.getContentValuesExcept(BaseColumns._ID);
                            contentResolver.update(ContentUris.withAppendedId(DiaryPhoto.getContentUri(mContext),
                                            matchedPhoto.getItemId()), dataValues, null, null);
                            cntEntryPhotosUpdated++;
                        } else {
                            // insert
                            photos.setDiaryEntryId(entry.getDiaryEntryId());
                            // The entry id set just above is included in these values, so an
                            // inserted photo is linked to its entry even when the parsed photo had
                            // none.
                            ContentValues cv = photos.getContentValuesExcept(BaseColumns._ID);
                            contentDiaryPhotos.add(cv);
                            cntEntryPhotosInserted++;
                        }
                    }
                    // delete old photos
                    deleteOldDiaryPhotos(oldPhotos, contentResolver);
                }
                // delete old entries
                deleteOldDiaryEntry(oldDiaryEntriesData, contentResolver);
            }

            // add new diaries
            if (!contentDiaries.isEmpty()) {
                // Bulk inserts run only after every diary is processed: one call per table,
                // diaries first, then entries, then photos.
                ContentValues[] cvArray = new ContentValues[contentDiaries.size()];
                contentResolver.bulkInsert(Diary.getContentUri(mContext),
                        contentDiaries.toArray(cvArray));
            }

            if (!contentDiaryEntries.isEmpty()) {
                ContentValues[] cvArray = new ContentValues[contentDiaryEntries.size()];
                contentResolver.bulkInsert(DiaryEntry.getContentUri(mContext),
                        contentDiaryEntries.toArray(cvArray));
            }

            if (!contentDiaryPhotos.isEmpty()) {
                ContentValues[] cvArray = new ContentValues[contentDiaryPhotos.size()];
                contentResolver.bulkInsert(DiaryPhoto.getContentUri(mContext),
                        contentDiaryPhotos.toArray(cvArray));
            }

            // Local diaries that no incoming diary claimed are deleted last, after the inserts.
            deleteOldDiaries(oldData, contentResolver);

            // The counts cover this call only and are only logged.
            Utils.doLog("d: inserted " + cntInserted + " updated " + cntUpdated);
            Utils.doLog("de: inserted " + cntEntryInserted + " updated " + cntEntryUpdated);
            Utils.doLog("dp: inserted " + cntEntryPhotosInserted + " updated " + cntEntryPhotosUpdated);
        } catch (Exception ex) {
            // Any failure aborts the rest of the sync, including queued bulk inserts, and is only
            // logged; rows already updated or deleted stay changed.
            Utils.doLogException(ex);
        }
    }

    /**
     * Deletes each leftover diary by its diary id. The try wraps the whole loop, so one failing
     * delete skips the remaining diaries.
     */
    public void deleteOldDiaries(final List<Diary> oldData, ContentResolver resolver) {
        try {
            for (Diary diaryToDelete : oldData) {
                resolver.delete(Diary.getContentUriByDiaryId(mContext,
                        diaryToDelete.getDiaryId()), null, null);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Leftover entries are deleted by diary entry id, while matching in saveDiaries used the real
     * id.
     */
    public void deleteOldDiaryEntry(final List<DiaryEntry> oldData, ContentResolver resolver) {
        try {
            for (DiaryEntry diaryToDelete : oldData) {
                resolver.delete(DiaryEntry.getContentUriByDiaryEntryId(mContext,
                        diaryToDelete.getDiaryEntryId()), null, null);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * For each unmatched photo, removes the downloaded thumbnail and full image files when
     * ImgLoader maps them to an existing file, then deletes the provider row by item id. A file
     * delete that returns false is ignored.
     */
    public void deleteOldDiaryPhotos(final List<DiaryPhoto> oldPhoto, ContentResolver resolver) {
        try {
            for (DiaryPhoto photo : oldPhoto) {
                File fDeleteThumb = ImgLoader.getDownloadedFile(mContext, photo.getPhotoThumbUrl());
                if (fDeleteThumb != null) {
                    if (fDeleteThumb.exists()) {
                        fDeleteThumb.delete();
                    }
                }

                File fDeletePhoto = ImgLoader.getDownloadedFile(mContext, photo.getPhotoUrl());
                if (fDeletePhoto != null) {
                    if (fDeletePhoto.exists()) {
                        fDeletePhoto.delete();
                    }
                }

                resolver.delete(DiaryPhoto.getContentUriById(mContext, (int) photo.getItemId()), null,
                        null);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }
}

/*
 * Turns an image picked from the gallery into a rotated, resized local file in the background
 * while a progress dialog is shown. The picked URI is queried through the content resolver for its
 * file path and MediaStore orientation. For Google Photos content URIs the image is first copied
 * to a local file, and the orientation is then read from that copy's EXIF data. When a listener is
 * set, the image is optionally checked by PictureResizeManager.validateImageDimensions, then
 * passed to ImageUtils.rotateAndResizeBitmap with 1024 by 1024 and saved. onPostExecute dismisses
 * the dialog and reports the path and status.
 */
package ch.nth.cityhighlights.async.photo;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import ch.nth.cityhighlights.async.PictureResizeManager;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.listeners.PhotoPickerListener;
import ch.nth.cityhighlights.util.FileUtils;
import ch.nth.cityhighlights.util.ImageUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HandlePhotoPickAsync extends AsyncTask<Void, Void, String> {

    private Context mC;
    private Intent mData;
    private PhotoPickerListener mListener;
    private ProgressDialog mDialog;
    private boolean mShouldValidateImage;
    private PhotoPickerListener.PhotoPickerErrorStatuses mPhotoPickerStatus;

    public HandlePhotoPickAsync(Context c, Intent data, boolean shouldValidateImage, PhotoPickerListener il) {
        this.mC = c;
        this.mData = data;
        this.mListener = il;
        this.mShouldValidateImage = shouldValidateImage;
        // With a null context no dialog is created, and onPreExecute skips showing one.
        if (mC != null)
            mDialog = new ProgressDialog(mC);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeAsync() {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue used by execute() since Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        else
            execute((Void[]) null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mC != null) {
            NSDictionary dict = LocalizationLoader.getInstance(mC).getLocalizations();
            if (dict != null)
                mDialog.setMessage(PlistParser.getStringProperty(dict, "General.Loading"));

            mDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Returning here leaves the status unset, so the listener gets a null path and a null
        // status.
        if (mC == null)
            return null;

        File copiedFile;
        String picturePath = null;
        Cursor cursor = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            Uri pictureURI = mData.getData();

            // DATA holds the file path and ORIENTATION the rotation stored by MediaStore; for
            // Google Photos both are replaced below.
            String[] filePathColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
            cursor = mC.getContentResolver().query(pictureURI, filePathColumns, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
            picturePath = cursor.getString(columnIndex);
            int orientation = cursor.getInt(cursor.getColumnIndex(filePathColumns[1]));

            /**
             * if google photo, we need to make a local copy
             */
            boolean isGooglePhoto =
                    pictureURI.toString().startsWith("content://com.google.android.apps.photos.content");
            if (isGooglePhoto) {
                // The temp file supplies only a name; the decoded bitmap is saved under that name,
                // and the path returned by the save becomes picturePath.
                copiedFile = PictureResizeManager.generateTempImageFile(mC);
                picturePath = copiedFile.getAbsolutePath();

                // get the file content to copy
                parcelFileDescriptor = mC.getContentResolver().openFileDescriptor(pictureURI, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap bm = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                byte[] dataByte = FileUtils.convertBitmapToByteArray(mC, bm, 100);
                // Recycling right after conversion frees the bitmap's memory before the second
                // decode in rotateAndResizeBitmap.
                if (bm != null && !bm.isRecycled())
                    bm.recycle();
                String fileName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
                // The saved copy holds only the decoded pixels, so its EXIF orientation tag is
                // read next and falls back to undefined when the tag is absent.
                picturePath = FileUtils.saveStringToExternalStorageFile(mC, fileName, dataByte);

                // get correct orientation
                ExifInterface intf = new ExifInterface(picturePath);
                // A missing orientation tag falls back to an undefined orientation.
                orientation = intf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }

            /**
             * verify the size and orientation of the chosen image
             */
            if (mListener != null) {
                // Validation runs only when requested; an unsuitable image stops here with
                // MINIMUM_WIDTH_PROBLEM before any resizing or saving.
                if (mShouldValidateImage) {
                    boolean isSuitableImage = PictureResizeManager.validateImageDimensions(picturePath);
                    if (!isSuitableImage) {
                        mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.MINIMUM_WIDTH_PROBLEM;
                        return null;
                    }
                }

                // Every inner failure maps to GENERAL_IMAGE_ERROR with a null path; catching Error
                // also covers an OutOfMemoryError raised while decoding a large bitmap.
                try {
                    // save the local copy
                    Bitmap bitmap = ImageUtils.rotateAndResizeBitmap(picturePath, orientation, 1024, 1024);
                    byte[] dataByte = FileUtils.convertBitmapToByteArray(mC, bitmap, 100);
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                    // The result is saved under the current file name, and the path returned by
                    // the save is what the listener receives.
                    String fileName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
                    picturePath = FileUtils.saveStringToExternalStorageFile(mC, fileName, dataByte);
                    Utils.doLog("picture paths is " + picturePath + " and title " + orientation);
                    mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.NO_ERROR;
                } catch (FileNotFoundException ex) {
                    Utils.doLogException(ex);
                    mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.GENERAL_IMAGE_ERROR;
                    return null;
                } catch (IOException ex) {
                    Utils.doLogException(ex);
                    mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.GENERAL_IMAGE_ERROR;
                    return null;
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                    mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.GENERAL_IMAGE_ERROR;
                    return null;
                } catch (Error ex) {
                    mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.GENERAL_IMAGE_ERROR;
                    return null;
                }
            } else {
                // Without a listener nothing would use the result, so processing stops after the
                // lookup and any Google Photos copy.
                return null;
            }

        } catch (Exception ex) {
            // Failures outside the inner block, such as a failed query, return null without
            // setting a status, so the listener receives a null status.
            Utils.doLogException(ex);
            return null;
        } finally {
            // Runs on every return path, including the early returns inside the try, so the cursor
            // and descriptor are always released.
            if (cursor != null)
                cursor.close();

            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (Exception ex) {
                    // suppress
                }
            }
        }

        // Reached only after the rotated and resized image was saved with NO_ERROR.
        return picturePath;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);

        // The dialog exists only when a context was given, hence the null check before dismissing.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        if (mListener != null)
            mListener.onPictureCreated(path, mPhotoPickerStatus);
    }

}

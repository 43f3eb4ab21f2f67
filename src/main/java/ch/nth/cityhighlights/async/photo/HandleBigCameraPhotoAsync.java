/*
 * Re-encodes a camera photo file in the background while a progress dialog is shown, then hands
 * the saved path and a status to a PhotoPickerListener. The file is decoded by
 * FileUtils.decodeSampledBitmap, converted to bytes at quality 100, and written to external
 * storage under its original file name. onPostExecute dismisses the dialog and passes the path,
 * null on failure, with the status.
 */
package ch.nth.cityhighlights.async.photo;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.listeners.PhotoPickerListener;
import ch.nth.cityhighlights.util.FileUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.io.File;

public class HandleBigCameraPhotoAsync extends AsyncTask<Void, Void, String> {

    private Context mC;
    private File mFile;
    private PhotoPickerListener mListener;
    private ProgressDialog mDialog;
    private PhotoPickerListener.PhotoPickerErrorStatuses mPhotoPickerStatus;

    public HandleBigCameraPhotoAsync(Context c, File f, PhotoPickerListener il) {
        this.mC = c;
        this.mFile = f;
        this.mListener = il;
        // With a null context no dialog is created, and onPreExecute also skips showing one.
        if (mC != null)
            mDialog = new ProgressDialog(mC);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeAsync() {
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
        // lets this task run alongside others.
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
        // This early return leaves mPhotoPickerStatus unset, so the listener receives a null path
        // and a null status.
        if (mC == null || mFile == null)
            return null;

        String picturePath = null;
        try {
            Uri uri = Uri.fromFile(mFile);

            byte[] dataByte = FileUtils.convertBitmapToByteArray(mC, FileUtils.decodeSampledBitmap(mC, uri), 100);

            String filePath = mFile.getAbsolutePath();
            // Keeps the text after the last slash, so "/a/b/IMG_1.jpg" gives "IMG_1.jpg".
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            picturePath = FileUtils.saveStringToExternalStorageFile(mC, fileName, dataByte);
            mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.NO_ERROR;
        } catch (Exception ex) {
            Utils.doLogException(ex);
            mPhotoPickerStatus = PhotoPickerListener.PhotoPickerErrorStatuses.GENERAL_IMAGE_ERROR;
        }

        return picturePath;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);

        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        if (mListener != null)
            mListener.onPictureCreated(path, mPhotoPickerStatus);
    }

}

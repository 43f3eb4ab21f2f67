/*
 * Helps screens get photos from the gallery or the camera. It creates a timestamped target file
 * and builds the camera capture intent. It then hands a picked or captured image to background
 * workers in the photo package, which report back through a PhotoPickerListener. It also offers a
 * size check that reads only the image bounds.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import ch.nth.cityhighlights.async.photo.HandleBigCameraPhotoAsync;
import ch.nth.cityhighlights.async.photo.HandlePhotoPickAsync;
import ch.nth.cityhighlights.listeners.PhotoPickerListener;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PictureResizeManager {
    private Context mContext;
    /**
     * Forwarded to HandlePhotoPickAsync for gallery picks; the camera path does not receive it.
     */
    private boolean mShouldValidateImage = false;

    public PictureResizeManager(Context context) {
        this.mContext = context;

    }

    public PictureResizeManager(Context context, boolean shouldValidateImage){
        this(context);
        this.mShouldValidateImage = shouldValidateImage;
    }

    /**
     * Handles the picked image and resizes it if needed
     */
    public void handlePhotoPick(Intent data,
                                   final PhotoPickerListener listener) {
        HandlePhotoPickAsync handleAsync = new HandlePhotoPickAsync(mContext, data,
                mShouldValidateImage, listener);
        handleAsync.executeAsync();
    }

    /**
     * Names follow yyyyMMdd_HHmmss plus ".jpg", so two calls within the same second return the
     * same name; Locale.US keeps the digits ASCII on any device locale.
     */
    public static String generateTempImageFileName() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeStamp = sdf.format(new Date());
        return timeStamp + ".jpg";

    }


    /**
     * Prefers the public Pictures directory when external storage is mounted, falls back to the
     * app's DCIM folder, and returns null when neither is possible; only a path is made, no file
     * is created.
     */
    public static File generateTempImageFile(Context context) {
        File imageFile;
        boolean deviceSupportsExternalStorage = android.os.Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState());

        if (deviceSupportsExternalStorage) {
            imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), generateTempImageFileName());
        } else if (context != null) {
            imageFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), generateTempImageFileName());
        } else {
            return null;
        }
        return imageFile;
    }

    /**
     * Generates an intent to take a picture
     * @param file where to save the image
     * @return intent
     */
    public Intent generateTakePictureIntent(File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    /**
     * Handles the picture taken from camera
     * @param file where the picture has been saved
     */
    public void handleBigCameraPhoto(File file,
                                     final PhotoPickerListener listener) {

        // The file should be the one passed to generateTakePictureIntent, so the worker reads the
        // saved picture.
        HandleBigCameraPhotoAsync handleAsync = new HandleBigCameraPhotoAsync(mContext, file, listener);
        handleAsync.executeAsync();
    }

    /**
     * Validates the image dimensions
     * @return true if the image is wider than 730 pixels, false otherwise
     */
    public static boolean validateImageDimensions(String filePath) {
        boolean answer = false;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes bounds only: outWidth and outHeight are filled without allocating pixels,
            // and a decoding error leaves outWidth at -1, which fails the check below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int raw_w = options.outWidth;
            int raw_h = options.outHeight;
            Utils.doLog(" file dims: " + filePath + " w " + raw_w + " h " + raw_h);
            // Example: 731 px wide passes and 730 fails; the height is only logged, never checked.
            answer = (raw_w > 730);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return answer;
    }



}

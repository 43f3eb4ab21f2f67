package ch.nth.cityhighlights.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ImageUtils {

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
            inSampleSize++;
        }

        // When a dimension exceeds its limit, this replaces the loop's result with the smaller
        // ceiling ratio. e.g. 3000x2000 against 1024x1024 gives ratios 3 and 2, so 2 is used.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
            final int widthRatio = (int) Math.ceil((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }


    /**
     * The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
     * bottom-left corners, in RoundRectShape's order. Returns null on any Exception or Error,
     * including running out of memory.
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, int tl, int tlv, int tr,
                                                int trv, int br, int brv, int bl, int blv) {
        try {
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            RoundRectShape roundRect = new RoundRectShape(new float[] { tl, tlv, tr, trv, br, brv,
                    bl, blv }, null, null);

            // Start fully transparent so the area outside the rounded shape stays clear.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);

            roundRect.resize(bitmap.getWidth(), bitmap.getHeight());

            roundRect.draw(canvas, paint);

            // SRC_IN keeps source pixels only where the black shape was drawn, cutting off the
            // corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;

        } catch (Exception e) {
        } catch (Error e) {
        }
        return null;
    }

    /**
     * Fixes wrong orientation,resizes and returns the image at a given file.
     * @param filePath wanted image name
     * @param rotate wanted rotation
     * @return the image bitmap
     */
    public static Bitmap rotateAndResizeBitmap(String filePath, int rotate, int maxWidth,
                                               int maxHeight){

        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;

        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            //If the rotation is 90 or 270, flip the values of height and the width.
            final int width;
            final int height;
            // Swapped so the limits are checked against the image as it will be after rotation.
            if(rotate == 90 || rotate == 270){
                width = options.outHeight;
                height = options.outWidth;
            }else{
                width = options.outWidth;
                height = options.outHeight;
            }

            //Make the image use less memory
            if(width > maxWidth || height > maxHeight){

                //We need a multiplier because when decoding the file,
                //the width and height can be changed.
                final float scaleByWidth = (float)width / ((float)(maxWidth));
                final float scaleByHeight = (float)height / ((float)(maxHeight));
                final float highestScale = Math.max(scaleByWidth, scaleByHeight);

                options.inJustDecodeBounds = false;
                // The cast truncates: a scale of 2.7 samples by 2, so the decode can still be too
                // large. The final scaling below brings it within bounds.
                options.inSampleSize = (int)highestScale;

                bitmap = BitmapFactory.decodeFile(filePath, options);
            }else{
                bitmap = BitmapFactory.decodeFile(filePath);
            }

            //Rotate the image.
            if(rotate > 0){
                final Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
            }

            //Fix it to the maxWidth and maxHeight that we need to have.
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            // Divide by the larger ratio: 2000x1000 into 1000x1000 gives 1000x500, and 500x250
            // gives the same 1000x500.
            if(bitmapWidth != maxWidth || bitmapHeight != maxHeight){
                final float scaleByWidth = ((float)bitmapWidth) / ((float)(maxWidth));
                final float scaleByHeight = ((float)bitmapHeight) / ((float)(maxHeight));
                final float highestScale = Math.max(scaleByWidth, scaleByHeight);

                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int)((float)bitmapWidth / highestScale),
                        (int)((float)bitmapHeight / highestScale),
                        true);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }

        return bitmap;
    }
    
    /**
     * Decode Bitmap from resource id and guarantee the bitmap mutable
     * 
     * @param context
     * @param bitmapID
     * @return a mutable bitmap
     * */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Bitmap decodeMutableBitmapFromResourceId(final Context context, final int bitmapID) {
        // inMutable exists only from Honeycomb; older versions fall back to convertToMutable.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapID, options);
        if (!bitmap.isMutable()) {
            return convertToMutable(context, bitmap);
        } else {
            return bitmap;
        }
    }

    /**
     * Copies the bitmap through a memory-mapped temporary file into a new mutable bitmap.
     * The source bitmap is recycled.
     * @param imgIn source bitmap
     * @return a mutable bitmap, or null on failure
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap convertToMutable(final Context context, final Bitmap imgIn) {
        //this is the file going to use temporally to save the bytes.
        // This file will not be a image, it will store the raw image data.
        File file = null;

        // Round-trips the pixels through a memory-mapped cache file so the source can be recycled
        // before the copy is allocated, and both never sit in memory together. Returns null on
        // failure.
        final int width = imgIn.getWidth();
        final int height = imgIn.getHeight();
        final Bitmap.Config type = imgIn.getConfig();

        final File outputDir = context.getCacheDir();

        try {
            //Create an new file that will store the bytes
            file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, outputDir);
            // A fallback only; the finally block deletes the file on every path.
            file.deleteOnExit();

            //Open an RandomAccessFile
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            final FileChannel channel = randomAccessFile.getChannel();
            // Maps rowBytes * height bytes, e.g. 400 x 100 for a 100x100 ARGB_8888 image.
            final MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE,
                    0,
                    imgIn.getRowBytes() * height);

            //copy the bitmap to the buffer
            imgIn.copyPixelsToBuffer(map);

            //reycle the source bitmap, this will be no longer used.
            if(imgIn != null && !imgIn.isRecycled()){
                imgIn.recycle();
            }

            Bitmap resultBitmap = Bitmap.createBitmap(width, height, type);

            // Copying out left the position at the end; rewind it, or nothing is read back.
            map.position(0);

            //load it back from temporary
            resultBitmap.copyPixelsFromBuffer(map);

            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temporal file
            file.delete();

            return resultBitmap;

        } catch (Exception e) {
            Utils.doLogException(e);
        } catch (Error e) {
        } finally {
            if(file != null){
                file.delete();
            }
        }
        return null;
    }

    public static void scaleImage(final ImageView view, final Bitmap bitmap) {
        if (bitmap != null) {
            // e.g. a 600px-wide view and a 300x200 bitmap give scale 2, so the view height becomes
            // 400. A view not yet laid out has width 0, so scale is 0 and nothing changes.
            final double scale = (double) view.getWidth() / bitmap.getWidth();
            if (scale != 0) {
                view.getLayoutParams().height = (int) (bitmap.getHeight() * scale);
                view.setImageBitmap(bitmap);
            }
        }
    }
}

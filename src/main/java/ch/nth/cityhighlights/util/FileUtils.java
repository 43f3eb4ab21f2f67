/*
 * Static helpers for the app's file and bitmap work: reading and writing strings, bytes and
 * XML-serialized objects under the app's internal files directory, writing JPEG temp files to the
 * cache directory, and decoding, rotating and labelling bitmaps. Most failures are logged and
 * turned into an empty string, false or null rather than thrown, so callers must test return
 * values. decodeSampledBitmap chains ImageUtils.calculateInSampleSize, a width stretch and
 * rotateImageIfRequired, which asks getRotation for an angle. The localization helpers map a URL
 * to a file name in the cache directory.
 */
package ch.nth.cityhighlights.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import ch.nth.cityhighlights.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.simpleframework.xml.core.Persister;

public class FileUtils {

    /**
     * Writes the text with the platform default charset to getFilesDir()/_fileName, replacing any
     * existing file; errors are logged and swallowed.
     */
    public static void saveStringToExternalStorageFile(final Context con, final String _fileName,
                                                       final String content) {
        try {
            final File root = con.getFilesDir();
            final File file = new File(root, _fileName);
            Utils.doLog("saving file " + file.getAbsolutePath());
            final FileOutputStream f = new FileOutputStream(file);
            final OutputStreamWriter osw = new OutputStreamWriter(f);
            osw.write(content);
            osw.flush();
            osw.close();
        } catch (IOException e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Byte overload: returns the absolute path written, or an empty string when writing fails.
     */
    public static String saveStringToExternalStorageFile(final Context con, final String _fileName,
                                                       final byte[] content) {
        try {
            final File root = con.getFilesDir();
            final File file = new File(root, _fileName);
            Utils.doLog("saving file " + file.getAbsolutePath());
            final FileOutputStream f = new FileOutputStream(file);
            f.write(content);
            f.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Utils.doLogException(e);
        }
        return "";
    }
    
    

    public static String readExternalStorageFileContent(final Context con,
                                                        final String _filePath) {
        FileInputStream f = null;
        try {
            final File root = con.getFilesDir();
            final File file = new File(root, _filePath);
            // A missing file yields an empty string, the same result as a read failure or an empty
            // file.
            if(!file.exists()){
            	Utils.doLog("file not exist");
            	return "";
            }

            Utils.doLog("reading file " + file.getAbsolutePath());
            f = new FileInputStream(file);
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(f));
            String line = null;
            String readStr = "";
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and nothing is added back, so a file holding
                // the lines a and b reads as ab.
                readStr += line;
            }
            return readStr;
        } catch (Exception e) {
            Utils.doLogException(e);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e1) {
                    Utils.doLogException(e1);
                }
            }
        }
        return "";
    }

    public static byte[] convertBitmapToByteArray(final Context con, final Bitmap b,
                                                  final int quality) throws Error, Exception {
        byte[] bs = null;

        // The initial capacity of width*height bytes is only a size hint; PNG is lossless, so the
        // quality value does not change the output.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(b.getWidth() * b.getHeight());
        b.compress(Bitmap.CompressFormat.PNG, quality, stream);
        bs = stream.toByteArray();


        return bs;
    }
    
    public static Bitmap drawTextToBitmap(final Context con, final int resId, final String text,
                                          final Typeface tf) {
    
    	final Bitmap b = BitmapFactory.decodeResource(con.getResources(), resId);
        Bitmap.Config bitmapConfig = b.getConfig();
    	// set default bitmap config if none
    	if(bitmapConfig == null) {
    		bitmapConfig = Bitmap.Config.ARGB_8888;
    	}
    	// resource bitmaps are imutable, 
    	// so we need to convert it to mutable one
    	final Bitmap bitmap = b.copy(bitmapConfig, true);
    
    	final Canvas canvas = new Canvas(bitmap);
    	// new antialised Paint
    	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	try {
    		// Colour and size come from resources; if either lookup fails the paint keeps its
    		// defaults and the text is still drawn.
    		paint.setColor(con.getResources().getColor(R.color.ar_bubble_num_indicator_font_color));
    		final int da_size = con.getResources().getInteger(R.integer.tour_map_circle_font_size);
    		paint.setTextSize(Utils.calculateDIP(da_size, con));
    	} catch (Exception e) {
    		Utils.doLogException(e);
    	}				
    	final Rect textBounds = new Rect();
    	paint.setTypeface(tf);
    	// Centres horizontally from the measured bounds and puts the baseline half the text height
    	// below the middle: a 40x40 bitmap with 10x8 bounds draws at x=15, baseline y=24.
    	paint.getTextBounds(text, 0, text.length(), textBounds);
    	canvas.drawText(text, (bitmap.getWidth() - textBounds.width())/2, 
    			(bitmap.getHeight() + textBounds.height())/2, paint);

    	return bitmap;
    }
    
    public static void saveObjectToExternalStorageFile(final Context con, final String _fileName,
                                                       final Object object) {
        try {
            final File root = con.getFilesDir();
            final File file = new File(root, _fileName);
            Utils.doLog("saving object to file " + file.getAbsolutePath());
            // Simple XML's Persister serializes the object as XML into the file; any failure is
            // logged and the caller gets no signal.
            new Persister().write(object, file);
        } catch (IOException e) {
            Utils.doLogException(e);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        
    }
    
    public static boolean deleteExternalStorageFile(final Context con, final String _fileName) {
        try {
            final File root = con.getFilesDir();
            final File file = new File(root, _fileName);
            Utils.doLog("deleting file " + file.getAbsolutePath());
            // File.delete returns false when the file does not exist or cannot be removed.
            return file.delete();
            
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return false;
    }
    
    @SuppressWarnings("deprecation")
    public static String getFilePathFromUri(final Activity context, final Uri contentUri) {
        final String[] proj = { MediaStore.Images.Media.DATA };
        // Returns the DATA column of the first row matched by the URI.
        final Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        final String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed here,
     * so the caller owns both.
     */
    public static void copyStream(final InputStream _in, final OutputStream _os) throws IOException {
        final byte[] buffer = new byte[1024];
        int realRead = 0;
        while ((realRead = _in.read(buffer)) != -1) {
            _os.write(buffer, 0, realRead);
        }  
    }
    
    public static String generateTempImage(final Activity context, final String name, final Bitmap bitmap,
                                         final int quality){
        String res = "";
        Environment.getExternalStorageDirectory().toString();
        OutputStream fOut = null;
        try {
            
            // Writes the bitmap as JPEG into the cache directory under name, overwriting any file
            // there, and returns its absolute path, or an empty string if anything throws.
            File file = new File(context.getCacheDir(), name);
            fOut = new FileOutputStream(file);
            
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
            fOut.flush();
            fOut.close();

            res = file.getAbsolutePath();
        } catch (Exception e1) {
            Utils.doLogException(e1);
        }
        return res;
    }
    
    public static String generateTempImage(final Activity context, final String name, final Bitmap bitmap){
        return generateTempImage(context, name, bitmap, 85);
    }
    
    /**
     * Decodes the image sampled down towards max width 1024 and max height 1024.
     * */
    public static Bitmap decodeSampledBitmap(final Context context, final Uri imagePath) throws Exception {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        final InputStream boundsStream = context.getContentResolver().openInputStream(imagePath);
        BitmapFactory.decodeStream(boundsStream, null, options);
        boundsStream.close();
        
        // For a 3000x2000 image the loop in calculateInSampleSize reaches 3, but the ratio step
        // then picks min(ceil(2000/1024), ceil(3000/1024)) = 2, so the decode is about 1500x1000.
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, 1024, 1024);

        options.inJustDecodeBounds = false;
        // Second pass opens a new stream because the first was consumed and closed.
        Bitmap b = BitmapFactory.decodeStream(context.getContentResolver()
                .openInputStream(imagePath), null, options);

        // stretch narrow images to the minimum width, keeping their height
        if (b.getWidth() < 730) {
            // A 600x400 decode becomes 730x400; scaling is unfiltered and the width/height ratio
            // is not kept.
            b = Bitmap.createScaledBitmap(b, 730, b.getHeight(), false);
        }

        // Rotation comes last, so the angle applies to the already sampled and stretched bitmap.
        b = rotateImageIfRequired(context, b, imagePath);

        return b;
    }
    
    /**
     * Rotates the image back if required.
     * The source bitmap is recycled whenever a rotation is applied.
     * */
    public static Bitmap rotateImageIfRequired(final Context context, Bitmap img, final Uri selectedImage) {
        final int rotation = getRotation(context, selectedImage);
        // With a nonzero angle the source is recycled in finally whatever happens, so the caller
        // must use only the returned bitmap, which is null if createBitmap threw.
        if (rotation != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotatedImg = null;
            try {
                rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                
            } catch (Exception e) {
                
            } catch (Error e) {
                
            } finally {
                if(img != null && !img.isRecycled()){
                    img.recycle();
                }
            }
            return rotatedImg;
        }
        
        return img;
    }
    
    private static int getRotation(Context context, Uri imageUri) {
        // Queries the external images table newest first by DATE_ADDED with no selection, so the
        // orientation read belongs to the most recently added image.
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_ADDED },
                null,
                null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
        
        int rotation = 0;
        // A null or empty cursor leaves the rotation at 0, which callers treat as no rotation.
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToNext()) {
            rotation = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return rotation;
    }
    
    public static File getLocalizationFileFromUrl(final Context context, final String url) {
        // Keeps the text after the last '/', e.g. a/b/de.xml gives de.xml; with no '/' lastIndexOf
        // gives -1 and the whole string is kept.
        String localizationFileName = url.substring((url.lastIndexOf("/") + 1));
        String root = context.getCacheDir().toString();
        return new File(root + "/" + localizationFileName);
    }
    
    public static boolean existLocalizationFileFromUrl(final Context context, final String url){
        // Exceptions such as a null url failing in substring are logged and reported as false.
        try{
            File file = getLocalizationFileFromUrl(context, url);
            if(file != null){
                return file.exists();
            }
        }catch(Exception e){
            Utils.doLogException(e);
        }
        return false;
    }
}

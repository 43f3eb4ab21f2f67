/*
 * Decodes in two passes: the first reads only the dimensions, and the second reads the pixels at a
 * reduced sample size.
 */
package ch.nth.cityhighlights.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawables subsampled to about the size they are shown at.
 */
public class BitmapUtils {

	/**
	 * Decodes the resource with the largest power-of-two sample size that keeps both sides at
	 * least reqWidth x reqHeight; null if it cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, the first call only fills outWidth and outHeight and allocates
		// no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		// Example: a 2000x1200 image requested at 400x300 goes from 1 to 2 (1000x600), then to 4
		// (500x300). Size 8 would give 250x150, below the request, so 4 is used.
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeResource(res, resId, options);
		} catch (OutOfMemoryError e) {
			Utils.doLog("splash bitmap too large: " + e);
			return null;
		}
	}
}

/*
 * Builds Google Maps marker icons and keeps them in two caches: single POI pins looked up by
 * category number from a resource table, and multiple-POI pins with the count drawn onto a shared
 * base image. One process-wide instance holds the application context needed for resources. Each
 * getter returns a cached descriptor or builds, caches and returns a new one; on failure it
 * returns null and caches nothing, so the next call tries again.
 */
package ch.nth.cityhighlights.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;

import ch.nth.cityhighlights.R;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class PinImageManager {

    private static PinImageManager instance = null;

    /*
        POI Cache
     */
    private SparseArray<BitmapDescriptor> mPOICache = new SparseArray<BitmapDescriptor>();

    /*
        Multiple POI cache
     */
    private SparseArray<BitmapDescriptor> mMultiPOICache = new SparseArray<BitmapDescriptor>();

    private Context mContext;

    private PinImageManager(final Context _context) {
        mContext = _context.getApplicationContext();
    }

    /**
     * The context of the first call is the one kept; later calls get the same instance whatever
     * context they pass.
     */
    public static PinImageManager getInstance(final Context _context) {
        if (instance == null) {
            synchronized (PinImageManager.class) {
                if (instance == null) {
                    instance = new PinImageManager(_context);
                }
            }
        }
        return instance;
    }

    public BitmapDescriptor getPOIBitmapDescriptor(int cat) {
        BitmapDescriptor descriptor = mPOICache.get(cat);
        if (descriptor != null) {
            return descriptor;
        } else {
            return requestPOIBitmapDescriptor(cat);
        }
    }

    private BitmapDescriptor requestPOIBitmapDescriptor(int cat) {
        BitmapDescriptor descriptor = null;
        try {
            // favorite POI category
            if (cat == 55555) {
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.img_pin_favorite);
                mPOICache.put(cat, descriptor);
                return descriptor;
            }

            // Category numbers index Constants.MapMarkersByCategory, and any number at or past its
            // length gets the white pin, e.g. with a 10-entry table category 12 is white. A
            // negative number throws out of bounds, which the catch below logs before null is
            // returned.
            final int catImageDrawable = (cat < Constants.MapMarkersByCategory.length) ? Constants.MapMarkersByCategory[cat] : R.drawable.img_pin_white;
            descriptor = BitmapDescriptorFactory.fromResource(catImageDrawable);
            mPOICache.put(cat, descriptor);
        } catch (final Exception ex) {
            Utils.doLogException(ex);
        } catch (final Error err) {
            /*
                Do nothing here ...
             */
        }
        return descriptor;
    }

    /*
        Start Multiple POI Image Management
     */

    public BitmapDescriptor getMultiPOIBitmapDescriptor(final int _numPOI) {
        // Keyed by the count itself, so each distinct count gets its own drawn bitmap.
        BitmapDescriptor descriptor = mMultiPOICache.get(_numPOI);
        if (descriptor != null) {
            return descriptor;
        } else {
            return requestMultiPOIBitmapDescriptor(_numPOI);
        }
    }

    private BitmapDescriptor requestMultiPOIBitmapDescriptor(final int _numPOI) {
        BitmapDescriptor descriptor = null;
        try {
            // The bitmap must be mutable because the Canvas below draws the number straight into
            // it.
            final Bitmap bm = ImageUtils.decodeMutableBitmapFromResourceId(mContext, R.drawable.img_pin_multi);

            final Canvas canvas = new Canvas(bm);

            Paint paint = new Paint();
            paint.setColor(mContext.getResources().getColor(R.color.multiple_poi_font_color));
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            paint.setTextAlign(Paint.Align.CENTER);

            int fontSize;

            // Counts of 10 and above use the two-digit font size resource, 1 to 9 the one-digit
            // size; three-digit counts also get the two-digit size.
            if(_numPOI >= 10) {
                fontSize = mContext.getResources().getInteger(R.integer.multiple_poi_two_number_font_size);
            } else {
                fontSize = mContext.getResources().getInteger(R.integer.multiple_poi_one_number_font_size);
            }

            paint.setTextSize(Utils.calculateDIP(fontSize, mContext));

            // Align.CENTER at half the width centres the text horizontally; the baseline sits at
            // half the height plus a fifth of the font spacing to lower the digits towards the
            // middle, e.g. height 60 and spacing 20 give a baseline at 34.
            canvas.drawText(String.valueOf(_numPOI), (bm.getWidth() / 2), (bm.getHeight() / 2) + (paint.getFontSpacing() / 5), paint);

            descriptor = BitmapDescriptorFactory.fromBitmap(bm);
            mMultiPOICache.put(_numPOI, descriptor);
        } catch (final Exception ex) {
            Utils.doLogException(ex);
        } catch (final Error err) {
            /*
                Do nothing here ...
             */
        }
        return descriptor;
    }


}

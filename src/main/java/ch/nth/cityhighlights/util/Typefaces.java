/*
 * Caches fonts loaded from the assets fonts folder by name, and builds anti-aliased text paints
 * from a colour resource.
 */
package ch.nth.cityhighlights.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.Hashtable;

/**
 * Helper class to load fonts lazily and cache them.
 */
public class Typefaces {

    private static final String FONTS_FOLDER = "fonts/";
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(final Context context, final String fontName) {
        // Locking on the cache keeps two threads from both creating the same font. A failed load
        // caches nothing, so the next call retries and returns null again if it still fails.
        synchronized (cache) {
            if (!cache.containsKey(fontName)) {
                try {
                    final String fontPath = FONTS_FOLDER + fontName;
                    final Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);
                    cache.put(fontName, font);
                } catch (final Exception ex) {
                    return null;
                }
            }
            return cache.get(fontName);
        }
    }

    public static TextPaint getFormattedTextPaint(final int fillColorResId, final Context _context, final int _textSize, final boolean _leftAlign) {
        final TextPaint paint = new TextPaint();
        paint.setColor(_context.getResources().getColor(fillColorResId));
        // The size is applied as given, in pixels.
        paint.setTextSize(_textSize);
        paint.setTextAlign(_leftAlign ? Paint.Align.LEFT : Paint.Align.RIGHT);
        paint.setAntiAlias(true);
        return paint;
    }
}

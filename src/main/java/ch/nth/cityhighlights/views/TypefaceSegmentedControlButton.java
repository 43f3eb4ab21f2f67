/*
 * Segmented control button (extending the imported SegmentedControlButton) that applies the
 * typeface named by the CustomFont attribute. It reads that name from inflation attributes or from
 * a text-appearance style. It sets the typeface only when the name is non-empty and Typefaces.get
 * returns non-null, so buttons without the attribute keep the superclass typeface.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import at.bookworm.widget.SegmentedControlButton;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Typefaces;

public class TypefaceSegmentedControlButton extends SegmentedControlButton {

	public TypefaceSegmentedControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TypefaceSegmentedControlButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // A null result, when the attribute is not set, is handled by TextUtils.isEmpty, which is
        // true for both null and "".
        String customFont = a.getString(0);
        a.recycle();

        if (!TextUtils.isEmpty(customFont)) {
        	Typeface typeface = Typefaces.get(context, customFont);
        	if (typeface != null) {
        		setTypeface(typeface);
        	}
        }
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // Overrides the text-appearance path so that switching styles at runtime also switches the
        // custom font. The custom typeface is set after super so the style's typeface does not
        // replace it.
        super.setTextAppearance(context, resid);
        TypedArray array = context.obtainStyledAttributes(resid, R.styleable.CustomFont);
        String customFont = array.getString(0);
        array.recycle(); 
        if (!TextUtils.isEmpty(customFont)) {
        	Typeface typeface = Typefaces.get(context, customFont);
        	if (typeface != null) {
        		setTypeface(typeface);
        	}
        }
    }
}

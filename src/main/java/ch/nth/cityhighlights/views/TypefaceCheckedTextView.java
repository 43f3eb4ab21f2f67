/*
 * Checked text view that applies the typeface named by the CustomFont attribute. The name is taken
 * from the inflation attributes or from a style resource given to setTextAppearance. A missing or
 * empty name, or a null lookup result, leaves the current typeface untouched.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Typefaces;

public class TypefaceCheckedTextView extends CheckedTextView {

	public TypefaceCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TypefaceCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // The string is copied out before recycle, because the TypedArray must not be read after
        // it is returned to the pool.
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
        // The order matters: setting the custom typeface before super would let the appearance
        // style overwrite it.
        super.setTextAppearance(context, resid);
        TypedArray array = context.obtainStyledAttributes(resid, R.styleable.CustomFont);
        String customFont = array.getString(0);
        array.recycle(); 
        // A style with no CustomFont entry changes only what super applied; the previous custom
        // typeface may be replaced by the style's own.
        if (!TextUtils.isEmpty(customFont)) {
        	Typeface typeface = Typefaces.get(context, customFont);
        	if (typeface != null) {
        		setTypeface(typeface);
        	}
        }
    }
}

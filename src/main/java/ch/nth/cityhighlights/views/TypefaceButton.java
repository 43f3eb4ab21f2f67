/*
 * Button that applies a custom typeface whose name comes from the first attribute of the
 * CustomFont styleable. The name is read from the layout's XML attributes when the view is
 * inflated, or from a style resource passed to setTextAppearance. Each path reads the name,
 * recycles the TypedArray, and then looks the typeface up through Typefaces.get. The typeface is
 * set only if the name is non-empty and the lookup returns non-null; otherwise the inherited
 * typeface stays.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Typefaces;

public class TypefaceButton extends Button {
    
    /**
     * Buttons built in code get no custom font here, since there are no attributes to read; only a
     * later setTextAppearance call can apply one.
     */
    public TypefaceButton(Context context) {
        super(context);
    }
    
    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TypefaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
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
        // The superclass runs first, so any typeface the appearance style sets is then replaced by
        // the custom one.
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

/*
 * Check box that applies the typeface named by the CustomFont attribute. The name comes from XML
 * attributes at inflation or from a style passed to setTextAppearance. Both paths read the name
 * the same way and call setTypeface only when the name is non-empty and Typefaces.get returns a
 * typeface.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Typefaces;

public class TypefaceCheckBox extends CheckBox {

    public TypefaceCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TypefaceCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // Index 0 is the first attribute declared in CustomFont. When that attribute is absent,
        // getString gives null, which the isEmpty check treats like an empty name.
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
        // Calling super first lets the custom typeface win over whatever the style applied.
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

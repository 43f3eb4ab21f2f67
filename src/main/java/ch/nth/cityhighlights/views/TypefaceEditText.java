/*
 * Edit text that applies the typeface named by the CustomFont attribute. The name is read from
 * inflation attributes or from a text-appearance style. The font is applied only for a non-empty
 * name that Typefaces.get resolves to a non-null typeface.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Typefaces;

public class TypefaceEditText extends EditText {

	public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        String customFont = a.getString(0);
        // Recycling right after the read frees the TypedArray even when no font is applied below.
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
        // The appearance is applied first; a CustomFont entry in the same style then overrides its
        // typeface.
        super.setTextAppearance(context, resid);
        TypedArray array = context.obtainStyledAttributes(resid, R.styleable.CustomFont);
        String customFont = array.getString(0);
        array.recycle(); 
        if (!TextUtils.isEmpty(customFont)) {
        	Typeface typeface = Typefaces.get(context, customFont);
        	// The null check covers names that Typefaces.get cannot resolve, leaving the typeface
        	// the superclass set.
        	if (typeface != null) {
        		setTypeface(typeface);
        	}
        }
    }
}

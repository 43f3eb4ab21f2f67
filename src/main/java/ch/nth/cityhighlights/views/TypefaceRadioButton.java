/*
 * Radio button that applies the typeface named by the CustomFont attribute. The font is set at
 * inflation from XML attributes and again whenever setTextAppearance receives a style holding that
 * attribute. A null or empty name, or a null lookup result, leaves the typeface as it was.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Typefaces;

public class TypefaceRadioButton extends RadioButton {

	public TypefaceRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TypefaceRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // Attribute index 0 must stay the font name; reordering the CustomFont styleable would
        // make this read a different attribute.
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
        // super applies the style's own text settings; the custom typeface is layered on top
        // afterwards.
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

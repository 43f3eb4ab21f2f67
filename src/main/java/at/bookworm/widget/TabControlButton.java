/*
 * A segmented control button that takes its default style from the theme attribute
 * tabControlButtonStyle.
 */
package at.bookworm.widget;

import android.content.Context;
import android.util.AttributeSet;

import at.bookworm.R;

public class TabControlButton extends SegmentedControlButton {
    public TabControlButton(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.attr.tabControlButtonStyle);
    }
}

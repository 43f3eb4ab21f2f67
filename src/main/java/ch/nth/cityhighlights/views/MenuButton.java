/*
 * Button whose drawable state can be stripped of its pressed, focused and selected entries while a
 * flag is set, without changing its enabled or clickable state.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Slide menu button. A temporarily disabled button stays clickable (so the menu can show the
 * login dialog) but is drawn without its pressed and focused states.
 */
public class MenuButton extends TypefaceButton {

    /**
     * Only affects drawing; touches and clicks still reach the button while it is true.
     */
    private boolean mTemporaryDisabled = false;

    public MenuButton(Context context) {
        super(context);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTemporaryDisabled(boolean disabled) {
        mTemporaryDisabled = disabled;
        // Makes onCreateDrawableState run again, so the new look shows at once instead of on the
        // next state change.
        refreshDrawableState();
    }

    public boolean isTemporaryDisabled() {
        return mTemporaryDisabled;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace);
        if (!mTemporaryDisabled) {
            return state;
        }
        // drop pressed/focused/selected so the disabled look is kept while touched
        int count = 0;
        for (int s : state) {
            if (s != android.R.attr.state_pressed && s != android.R.attr.state_focused
                    && s != android.R.attr.state_selected) {
                state[count++] = s;
            }
        }
        // Trims to the kept entries; for example {enabled, pressed, window_focused} becomes
        // {enabled, window_focused}.
        int[] result = new int[count];
        System.arraycopy(state, 0, result, 0, count);
        return result;
    }
}

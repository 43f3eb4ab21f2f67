/*
 * Animates a view's layout height between zero and a given target height. Each frame writes a new
 * height into the view's layout params and requests a new layout.
 */
package ch.nth.cityhighlights.views.accordion;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnim extends Animation {

    private final View view;
    private final boolean down;
    private int targetHeight;

    /**
     * Animation that drops down a linearlayout or hides it
     */
    public DropDownAnim(View view, int targetHeight, boolean down) {
        this.view = view;
        this.down = down;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        int newHeight;
        if (down) {
            // Growing case: with a target of 400 at interpolatedTime 0.5 the height is 200,
            // reaching 400 at 1. The shrinking branch gives 400 * (1 - 0.5) = 200 and ends at 0.
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            newHeight = (int) (targetHeight * (1 - interpolatedTime));
        }
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}

/*
 * Scroll view that stops intercepting touches that land on one registered child view, letting that
 * child handle its own gestures. Touches elsewhere scroll normally.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ViewInScrollViewWrapper extends ScrollView {
	/**
	 * The view exempt from interception; it stays null until setChildView is called, and while
	 * null the scroll view behaves like a plain ScrollView.
	 */
	protected View mView;
	
	public ViewInScrollViewWrapper(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mView == null) {
			return super.onInterceptTouchEvent(ev);
		}
		
		// Uses screen coordinates instead of relative coordinates
		if (inRegion(ev.getRawX(), ev.getRawY(), mView)) {
			// Returning false keeps the gesture out of the scroll view, so the child receives the
			// whole touch stream.
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	public void setChildView(View view) {
		mView = view;
	}
	
	/*
	 * Checks whether the given screen point lies strictly inside the view's on-screen bounds.
	 */
	private boolean inRegion(float x, float y, View view) {
		int location[] = {0, 0};
		view.getLocationOnScreen(location);
  		// The bounds are strict. For example, a view at (100,200) sized 50x40 matches x in
  		// (100,150) and y in (200,240), so a touch exactly on an edge still scrolls.
  		if (location[0] + view.getWidth() > x && location[1] + view.getHeight() > y && location[0] < x && location[1] < y) {
  			return true;
  		} else {
  			return false;
  		}
    }
}

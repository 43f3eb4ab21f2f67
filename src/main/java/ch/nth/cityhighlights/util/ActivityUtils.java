/*
 * A single static helper that puts the plain title layout on a support action bar.
 */
package ch.nth.cityhighlights.util;

import android.app.Activity;
import android.support.v7.app.ActionBar;

import ch.nth.cityhighlights.R;

/**
 * Sets up the support action bar of the base activities.
 */
public class ActivityUtils {

	/**
	 * Shows the title and, when backButton is set, the back arrow (handled as android.R.id.home
	 * by the base activities). The map flags are accepted for the map screens' forms; no map
	 * control lives in the bar.
	 */
	public static void createCustomActionBar(Activity activity, ActionBar actionBar, String title, boolean backButton,
			boolean isDetailMap, boolean displayMapLocationImmediately) {
		// Activities without an action bar pass null and are left untouched.
		if (actionBar == null)
			return;
		// Custom views are turned off, so the plain title is what shows.
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(backButton);
		// Without a back button the default indicator is kept; the custom arrow is set only when
		// it will be visible.
		if (backButton)
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_back);
	}
}

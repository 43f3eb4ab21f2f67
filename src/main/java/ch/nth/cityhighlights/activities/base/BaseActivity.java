/*
 * Base for app-bar activities: it reads a boolean resource telling whether the tablet layout
 * applies and exposes it to subclasses. It then runs the abstract onScreenLayoutDetected hook
 * before the framework onCreate, caches the support action bar, and finishes the activity on Up.
 * The createCustomActionBar overloads all delegate to ActivityUtils, with false as the default for
 * the map-related flags.
 */
package ch.nth.cityhighlights.activities.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.ActivityUtils;

public abstract class BaseActivity extends AppCompatActivity {

    protected ActionBar mActionBar;
    private boolean mTabletLayoutEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before the hook below so isTabletLayoutEnabled already holds the resource value
        // when a subclass checks it.
        this.mTabletLayoutEnabled = getResources().getBoolean(R.bool.tablet_screen_detected);

        // Runs before super.onCreate and before mActionBar is assigned, so a subclass must not
        // touch the action bar inside this hook.
        onScreenLayoutDetected();

        super.onCreate(savedInstanceState);

        this.mActionBar = getSupportActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a back button by default.
     */
    public void createCustomActionBar(String title) {
        ActivityUtils.createCustomActionBar(this,mActionBar, title, true,
                false, false);
    }

    public void createCustomActionBar(String title, boolean backButton) {
        ActivityUtils.createCustomActionBar(this, mActionBar, title, backButton,
                false, false);
    }

    public void createCustomActionBar(String title, boolean backButton,
                                      boolean isDetailMap, boolean displayMapLocationImwmediately) {
        ActivityUtils.createCustomActionBar(this, mActionBar, title, backButton,
                isDetailMap, displayMapLocationImwmediately);
    }

    protected boolean isTabletLayoutEnabled() {
        return this.mTabletLayoutEnabled;
    }

    /**
     * Called exactly once per onCreate, before the framework's own onCreate; subclasses typically
     * set orientation here.
     */
    public abstract void onScreenLayoutDetected();
}

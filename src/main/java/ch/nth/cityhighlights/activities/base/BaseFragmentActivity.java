/*
 * Minimal app-bar activity base: it caches the support action bar after creation, finishes on Up,
 * and builds the custom action bar through ActivityUtils. Unlike BaseActivity it has no tablet
 * detection or layout hook. The detail-map flag is always false here, and only the three-argument
 * overload lets callers set the map-location flag.
 */
package ch.nth.cityhighlights.activities.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ch.nth.cityhighlights.util.ActivityUtils;

public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Assigned after super.onCreate, so the overloads below see null if they are called before
     * that.
     */
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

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
     * Shows a back button and passes false for both map flags.
     */
    public void createCustomActionBar(String title) {
        ActivityUtils.createCustomActionBar(this, mActionBar, title, true,
                false, false);
    }

    public void createCustomActionBar(String title, boolean backButton) {
        ActivityUtils.createCustomActionBar(this, mActionBar, title, backButton,
                false, false);
    }

    public void createCustomActionBar(String title, boolean backButton, boolean displayMapLocationImwmediately) {
        ActivityUtils.createCustomActionBar(this, mActionBar, title, backButton,
                false, displayMapLocationImwmediately);
    }
}

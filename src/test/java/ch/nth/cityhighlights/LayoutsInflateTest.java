/*
 * Checks that every layout file in the app's own resource folder inflates under the app theme. It
 * collects file names from the layout directory and starts one AppCompat activity with AppTheme.
 * It then walks R.layout's fields, inflating only those whose names match an own file, and gathers
 * every failure instead of stopping at the first one.
 */
package ch.nth.cityhighlights;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Every layout of the app (src/main/res/layout) inflates in an AppCompat-themed activity. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyAppLayoutInflates() throws Exception {
        Set<String> own = new HashSet<>();
        for (String f : new File("src/main/res/layout").list()) {
            own.add(f.replace(".xml", ""));
        }
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup so it already applies when the activity
        // and its inflater are created.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();

        List<String> failed = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            // R.layout also holds library layouts; names without an own XML file are skipped.
            if (!own.contains(field.getName())) {
                continue;
            }
            try {
                FrameLayout parent = new FrameLayout(activity);
                assertTrue(inflater.inflate(field.getInt(null), parent, false) != null);
                inflated++;
            } catch (Throwable e) {
                // Following getCause to the end reports the root error instead of the wrapping
                // inflation exception.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(field.getName() + ": " + cause);
            }
        }
        assertTrue("not inflated: " + failed, failed.isEmpty());
        // Equal counts mean every own file had a matching R.layout field and inflated, e.g. 40
        // files but 39 inflated fails here.
        assertTrue("layouts found: " + inflated, inflated == own.size());
    }
}

/*
 * Runs the app's launch flow as a single Robolectric test with native graphics, so views render to
 * real pixels. After the backend starts, each pass of the loop hands the current activity to
 * AppFlow.next, then logs and screenshots the activity just left.
 */
package ch.nth.cityhighlights;

import android.app.Activity;
import ch.nth.cityhighlights.backend.Backend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: starts the backend stand-in, launches the manifest's launcher
 * activity, runs the main looper until each next activity opens, and prints and screenshots each one
 * (target/screens/n-Activity.png). Left out of the normal test run; the README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() {
        Backend.start();
        Activity activity = AppFlow.launch();
        // The loop stops after five activities, or earlier when next returns null. Each screenshot
        // is taken after the looper has run for that activity.
        for (int n = 1; activity != null && n <= 5; n++) {
            Activity current = activity;
            activity = AppFlow.next(current, 15000);
            System.out.println("Activity " + n + ": " + current.getClass().getSimpleName() + " - " + current.getTitle());
            AppFlow.screenshot(current, n + "-" + current.getClass().getSimpleName());
        }
    }
}

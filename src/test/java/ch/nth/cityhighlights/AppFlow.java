/*
 * Static helpers that let the tests run the app as a user would under Robolectric, where nothing
 * runs by itself. They reset process-wide state, host the app's services, open activities from the
 * intents the app records, and pump the main looper in real-time slices while the app's background
 * threads work. A typical path is launch (newProcess, hostServices, Splash), then next for each
 * screen the current one starts, with click, idleUntil and pickCity in between. Every wait polls a
 * condition against a deadline, so a step that never happens shows up as a false result, a null
 * activity or an AssertionError.
 */
package ch.nth.cityhighlights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.service.AllDataService;
import ch.nth.cityhighlights.service.CouponLocationService;
import ch.nth.cityhighlights.service.DataLoadingService;
import com.liulishuo.filedownloader.services.FileDownloadService;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: drives the app the way a person does, from its launcher activity, against the backend stand-in. */
public final class AppFlow {

    private AppFlow() {
    }

    /**
     * Starts (or takes over) the backend stand-in and brings it back to its seed data, and starts the app
     * as a new process would: Robolectric gives each test a fresh application and data directory but keeps
     * static fields, so the app's process-wide singletons are cleared.
     */
    public static Backend backend() {
        // Clears the statics first, so the reset Backend never meets a user or a cache left from
        // the previous test.
        newProcess();
        Backend backend = Backend.start();
        // Resets on every call because tests change accounts (nicknames, passwords, new sign-ups)
        // that later tests expect in their seed form.
        backend.reset();
        return backend;
    }

    /** Runs the main looper for the given time while background threads (network, AsyncTasks) do their work. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            // Moves the looper's clock 100 ms and runs what falls due, then sleeps 20 ms of real
            // time so network and AsyncTask threads can post results; idle(1000) makes at most
            // about 50 rounds, and the do-while makes one even for 0.
            looper.idleFor(Duration.ofMillis(100));
            sleep(20);
        } while (System.currentTimeMillis() < end);
        // Runs what was posted during the last sleep, without moving the clock.
        looper.idle();
    }

    /** Runs the main looper until the condition holds, for at most the given time; returns whether it held. */
    public static boolean idleUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Checked before each round, so a condition that already holds returns at once without
        // touching the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // A timeout returns false rather than throwing; each caller decides whether that
                // fails the test.
                return false;
            }
            looper.idleFor(Duration.ofMillis(100));
            sleep(20);
        }
        return true;
    }

    /**
     * Does the host's part for the app's services: creates each one once and hands its binder to the
     * components that bind to it (Robolectric records bindService calls but starts no service itself).
     */
    public static void hostServices() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Class<?>[] services = {DataLoadingService.class, AllDataService.class, CouponLocationService.class,
                FileDownloadService.SharedMainProcessService.class};
        for (Class<?> type : services) {
            // New instances on every call; launch calls this on every start, so each launch gets
            // fresh services.
            android.app.Service service = Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get();
            Intent intent = new Intent(app, type);
            // Maps the service's intent to its component and binder, so any later bindService for
            // it connects to this instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.onBind(intent));
            if (service instanceof FileDownloadService) {
                service.onStartCommand(intent, 0, 1); // in the app's process it connects on its start command; onBind answers null
            }
        }
    }

    /**
     * What a new process starts without: the app's static caches (stored user, database helper, preferences,
     * loaders, holders, signed-in accounts). Robolectric keeps them from the class's previous test.
     */
    public static void newProcess() {
        // Each pair names a class and its static field to set to null; the classes are loaded by
        // name, so these private fields need no access from test code.
        String[][] fields = {{"ch.nth.cityhighlights.models.user.User", "user"},
                {"ch.nth.cityhighlights.db.DatabaseHelper", "sINSTANCE"},
                {"ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper", "instance"},
                {"ch.nth.cityhighlights.async.data.SettingsLoader", "mInstance"},
                {"ch.nth.cityhighlights.async.data.LocalizationLoader", "mInstance"},
                {"ch.nth.cityhighlights.models.DataHolder", "mInstance"},
                {"ch.nth.cityhighlights.models.TourRoutesHolder", "mInstance"},
                {"ch.nth.cityhighlights.models.DownloadTimerHolder", "mInstance"},
                {"ch.nth.cityhighlights.models.HighlightGroupHolder", "mInstance"},
                {"ch.nth.cityhighlights.util.PinImageManager", "instance"},
                {"ch.nth.cityhighlights.billing.BillingManager", "sINSTANCE"},
                {"com.facebook.AccessToken", "sCurrent"},
                {"com.twitter.sdk.android.core.identity.TwitterAuthClient", "sSignedInAccount"},
                {"com.google.android.gms.tagmanager.TagManager", "sInstance"}};
        for (String[] field : fields) {
            // A renamed class or field makes ReflectionHelpers throw, which fails the setup of
            // every test.
            org.robolectric.util.ReflectionHelpers.setStaticField(
                    org.robolectric.util.ReflectionHelpers.loadClass(AppFlow.class.getClassLoader(), field[0]), field[1], null);
        }
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                org.robolectric.util.ReflectionHelpers.loadClass(AppFlow.class.getClassLoader(), "ch.nth.mas.AdManager"), "sInstances")).clear();
        // Ion's instances keep the context (and so the screen) of the test that made them
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(com.koushikdutta.ion.Ion.class, "instances")).clear();
        // FileDownloader's message station hands messages to the main looper in batches and sends the next batch
        // only when the last one was handled: a batch that a test's end dropped from the looper would stop all later ones
        Object station = org.robolectric.util.ReflectionHelpers.callStaticMethod(org.robolectric.util.ReflectionHelpers.loadClass(
                AppFlow.class.getClassLoader(), "com.liulishuo.filedownloader.FileDownloadMessageStation"), "getImpl");
        ((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getField(station, "disposingList")).clear();
        ((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getField(station, "waitingQueue")).clear();
    }

    /** Launches the manifest's launcher activity (Splash), with the app's services hosted. */
    public static Activity launch() {
        // Clears statics again, so a relaunch in the middle of a test acts like a new process that
        // keeps only what the app saved.
        newProcess();
        // Must come before Splash is created, so that its bindService calls find the hosted
        // binders.
        hostServices();
        // Robolectric's native graphics set up file descriptor access on its first use, which hangs the JVM when
        // that first use comes from several of Ion's threads at once (BitmapFactory.decodeFile): the host makes it first
        android.graphics.BitmapFactory.decodeFile("/dev/null");
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The manifest's launcher intent, so Splash gets the same action and categories as from
        // the home screen.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(ch.nth.cityhighlights.activities.Splash.class, intent).setup().get();
    }

    /** Waits for the activity that {@code from} starts next and opens it as the system would; null if none. */
    public static Activity next(Activity from, long millis) {
        // A one-slot array lets the lambda hand back the intent it took from the queue.
        Intent[] started = new Intent[1];
        // Takes the oldest queued start, so a leftover start would be returned instead of the
        // expected one; callers drain the queue first where that matters.
        idleUntil(millis, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (started[0] == null) {
            return null;
        }
        try {
            // Needs an explicit intent, because the activity class is loaded from its component
            // name.
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, started[0]).setup().get();
            // Gives the new screen 300 ms to run its first posted work before the caller uses it.
            idle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Splash, then LoginActivity's "continue without login": the anonymous user reaches Main. */
    public static Activity startAnonymous() {
        // Splash gets up to 60 s to start LoginActivity, longer than the tests' own 20 s waits.
        Activity login = next(launch(), 60000);
        login.findViewById(R.id.button_skip_login).performClick();
        return next(login, 30000);
    }

    /**
     * Splash, then LoginActivity's Facebook button with the given account signed in on the Facebook
     * stand-in: a known account (the backend's seed fb-1001) reaches Main, an unknown one Signup.
     */
    public static Activity startWithFacebook(String id, String name, String email) {
        // Set before launch so the Facebook login finds the account, and cleared in finally even
        // when a step fails, so the next test starts signed out.
        com.facebook.login.LoginManager.setSignedInAccount(id, name, email);
        try {
            Activity login = next(launch(), 60000);
            login.findViewById(R.id.button_facebook).performClick();
            return next(login, 30000);
        } finally {
            com.facebook.login.LoginManager.setSignedInAccount(null, null, null);
        }
    }

    /** Picks the city by name in the city picker of Main and waits until its data is downloaded. */
    public static void pickCity(Activity main, String name) {
        // The message names whatever screen is shown instead of the city picker.
        if (!idleUntil(60000, () -> content(main) instanceof ch.nth.cityhighlights.fragments.SelectCityFragmentV2)) {
            throw new AssertionError("no city picker, but " + content(main));
        }
        // The result is ignored: a grid that stays empty ends in the "no city" error below.
        idleUntil(30000, () -> main.findViewById(R.id.grid_country_cities) != null
                && ((android.widget.AdapterView<?>) main.findViewById(R.id.grid_country_cities)).getCount() > 0);
        android.widget.AdapterView<?> grid = main.findViewById(R.id.grid_country_cities);
        // Matches the exact name among the items that are City objects and skips any others.
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof ch.nth.cityhighlights.models.city.City
                    && name.equals(((ch.nth.cityhighlights.models.city.City) item).getName())) {
                // A null view is enough, because performItemClick passes the position and id on to
                // the grid's listener.
                grid.performItemClick(null, i, grid.getItemIdAtPosition(i));
                // Done once Main shows the highlights screen and the city's items can be read from
                // the content provider; the download gets up to 90 s.
                if (!idleUntil(90000, () -> content(main) instanceof ch.nth.cityhighlights.fragments.FindMyHighlightsFragment
                        && ch.nth.cityhighlights.models.highlight.results.HItem.getAll(main,
                        ch.nth.cityhighlights.models.highlight.results.HItem.getContentUriByCityId(main,
                                ((ch.nth.cityhighlights.models.city.City) item).getCityId())).size() > 0)) {
                    throw new AssertionError("city data not loaded: " + content(main));
                }
                // One more second for the screen to show the loaded data.
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no city " + name);
    }

    /** Opens a content screen in Main the way the menu does. */
    public static Fragment open(Activity main, Fragment fragment) {
        ((ch.nth.cityhighlights.activities.Main) main).replaceFragment(fragment, false);
        // Compared by identity, so an earlier fragment of the same type doesn't count.
        idleUntil(5000, () -> content(main) == fragment);
        idle(500);
        return fragment;
    }

    /** Clicks a view of the activity by id. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            // Names the missing view by its resource entry name, which a NullPointerException
            // would not.
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        // 200 ms lets the click's immediate effects (a dialog, a started activity, the start of a
        // request) happen before the caller checks.
        idle(200);
    }

    /** The app's text for a translation key, as the screens read it. */
    public static String text(android.content.Context context, String key) {
        // Reads the key from the localizations the app has loaded, so expected texts follow
        // whatever the server supplied.
        return ch.nth.cityhighlights.util.PlistParser.getStringProperty(
                ch.nth.cityhighlights.async.data.LocalizationLoader.getInstance(context).getLocalizations(), key);
    }

    /** The fragment shown in Main's content container. */
    public static Fragment content(Activity main) {
        // Null while the container is empty, which callers' instanceof checks treat as not ready
        // yet.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Draws the activity's window to target/screens/NAME.png (needs GraphicsMode NATIVE). */
    public static void screenshot(Activity activity, String name) {
        View view = activity.getWindow().getDecorView();
        // Falls back to 480×800 before the window is laid out, since Bitmap.createBitmap rejects a
        // zero size.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // Relative to the working directory of the test run.
        java.io.File file = new java.io.File("target/screens", name + ".png");
        // The result of mkdirs is ignored; if it fails, the stream's IOException becomes an
        // AssertionError.
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The bitmap that an ImageView shows, also through Ion's drawable (which keeps it as its layer 1); null if none. */
    public static android.graphics.Bitmap shownBitmap(android.widget.ImageView view) {
        android.graphics.drawable.Drawable drawable = view.getDrawable();
        if (drawable instanceof android.graphics.drawable.LayerDrawable) {
            // findDrawableByLayerId gives null when no layer has id 1, and the method then returns
            // null.
            drawable = ((android.graphics.drawable.LayerDrawable) drawable).findDrawableByLayerId(1);
        }
        return drawable instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() : null;
    }

    /** A picture as a gallery holds it: a JPEG file of the given size. */
    public static java.io.File galleryPhoto(int width, int height) throws java.io.IOException {
        // A new temporary file on every call; nothing here deletes it.
        java.io.File photo = java.io.File.createTempFile("gallery", ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // Only the size matters to the tests; the blank bitmap is written as JPEG at quality
            // 90.
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag, so later sleeps return at once and the waits run on to
            // their deadline without pausing.
            Thread.currentThread().interrupt();
        }
    }
}

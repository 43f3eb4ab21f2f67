/*
 * Stores the Application instance in a static field during attachBaseContext, its earliest
 * callback, so get() answers from anywhere afterwards; onCreate then initialises FileDownloader
 * with it.
 */
package ch.nth.android.utils.appcontext;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;

/**
 * The application class (android:name in the manifest); it keeps itself as the context handed out
 * by {@link #get()}. Set before any content provider or activity is created.
 */
public class AppContext extends Application {

    private static Context sContext;

    /**
     * Returns null before attachBaseContext has run.
     */
    public static Context get() {
        return sContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The image and offline downloads (ImgLoader, AllDataService) go through FileDownloader.
        FileDownloader.setup(this);
    }
}

package ch.nth.android.utils.appcontext;

import android.app.Application;
import android.content.Context;

/**
 * The application class (android:name in the manifest); it keeps itself as the context handed out
 * by {@link #get()}. Set before any content provider or activity is created.
 */
public class AppContext extends Application {

    private static Context sContext;

    public static Context get() {
        return sContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = this;
    }
}

/*
 * Holds one static DiskCache shared by all callers, who can look up the file cached for a URL, get
 * its root directory, or purge it. get hands package code that same instance.
 */
package ch.nth.networking.hauler;

import android.content.Context;

import java.io.File;

public class HurlCache {

    private static DiskCache sDiskCache = new DiskCache();

    public static File getCachedFile(String url) {
        return sDiskCache.getFileForKey(url);
    }

    public static File getCacheDir() {
        return sDiskCache.getRootDirectory();
    }

    public static void purge() {
        sDiskCache.purge();
    }

    /**
     * No-op.
     *
     * @param ctx not used
     */
    @Deprecated
    public static void setup(Context ctx) {}

    static DiskCache get() {
        return sDiskCache;
    }
}

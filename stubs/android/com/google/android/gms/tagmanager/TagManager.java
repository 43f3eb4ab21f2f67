// Stand-in for the Play services TagManager: one per process; a container "loads" at once and its
// DataLayer keeps pushes in memory.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public final class TagManager {

    private static TagManager sInstance;

    private final DataLayer mDataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager();
        }
        return sInstance;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new PendingResult<ContainerHolder>(new ContainerHolder());
    }
}

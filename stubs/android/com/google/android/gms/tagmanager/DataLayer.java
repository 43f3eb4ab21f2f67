// Stand-in for the Play services tag manager DataLayer: pushes are kept in memory (nothing is sent);
// get(key) answers the latest pushed value of a key.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataLayer {

    private final List<Map<String, Object>> mPushes = new ArrayList<Map<String, Object>>();
    private final Map<String, Object> mModel = new HashMap<String, Object>();

    DataLayer() {
    }

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(String key, Object value) {
        push(mapOf(key, value));
    }

    public synchronized void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> map = new HashMap<String, Object>(update);
        map.put("event", eventName);
        push(map);
    }

    private void push(Map<String, Object> update) {
        mPushes.add(update);
        mModel.putAll(update);
    }

    public synchronized Object get(String key) {
        return mModel.get(key);
    }

    /** Every push so far, oldest first. */
    public synchronized List<Map<String, Object>> getPushes() {
        return new ArrayList<Map<String, Object>>(mPushes);
    }
}

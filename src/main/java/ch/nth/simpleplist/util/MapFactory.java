/*
 * Gives a reflected map field an empty map: a concrete declared type through its no-arg
 * constructor, and an interface as LinkedHashMap when that fits, else as TreeMap.
 */
package ch.nth.simpleplist.util;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates an empty map that fits a field's declared type.
 */
public class MapFactory {

    private MapFactory() {
    }

    public static Map getInstance(Field field) throws Exception {
        Class<?> type = field.getType();

        if (!type.isInterface()) {
            return (Map) TypeUtils.getInstance(type);
        } else if (type.isAssignableFrom(LinkedHashMap.class)) {
            return new LinkedHashMap();
        } else if (type.isAssignableFrom(TreeMap.class)) {
            // SortedMap and NavigableMap fields reach here, because a plain Map takes
            // LinkedHashMap first.
            return new TreeMap();
        }

        // Interfaces that neither map implements, such as ConcurrentMap.
        throw new IllegalArgumentException("Unsupported map type: " + type.getName());
    }
}

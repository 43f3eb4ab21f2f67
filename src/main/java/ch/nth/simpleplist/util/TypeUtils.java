/*
 * Builds an object of any class that declares a no-arg constructor.
 */
package ch.nth.simpleplist.util;

import java.lang.reflect.Constructor;

public class TypeUtils {

    private TypeUtils() {
    }

    /**
     * Creates an instance through the no-arg constructor, which may be private or package-private.
     */
    public static <T> T getInstance(Class<T> type) throws Exception {
        // Throws NoSuchMethodException when the class declares no no-arg constructor; callers get
        // that exception unchanged.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}

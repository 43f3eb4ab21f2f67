/*
 * Picks an empty collection for a reflected field. A concrete declared type is built through its
 * no-arg constructor, while an interface gets the first of ArrayList, LinkedHashSet or TreeSet
 * that it can hold.
 */
package ch.nth.simpleplist.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.TreeSet;

/**
 * Creates an empty collection that fits a field's declared type.
 */
public class CollectionFactory {

    private CollectionFactory() {
    }

    public static Collection getInstance(Field field) throws Exception {
        Class<?> type = field.getType();

        if (!type.isInterface()) {
            return (Collection) TypeUtils.getInstance(type);
        } else if (type.isAssignableFrom(ArrayList.class)) {
            // List, Collection, Iterable
            return new ArrayList();
        } else if (type.isAssignableFrom(LinkedHashSet.class)) {
            // A Set field lands here and keeps insertion order; SortedSet and NavigableSet fields
            // skip it and reach TreeSet.
            return new LinkedHashSet();
        } else if (type.isAssignableFrom(TreeSet.class)) {
            return new TreeSet();
        }

        // Reached by interfaces that none of the three implements, such as Queue.
        throw new IllegalArgumentException("Unsupported collection type: " + type.getName());
    }
}

package ch.nth.simpleplist.adapter;

import ch.nth.simpleplist.adapter.basic.BooleanAdapter;
import ch.nth.simpleplist.adapter.basic.DoubleAdapter;
import ch.nth.simpleplist.adapter.basic.FloatAdapter;
import ch.nth.simpleplist.adapter.basic.IntegerAdapter;
import ch.nth.simpleplist.adapter.basic.LongAdapter;
import ch.nth.simpleplist.adapter.basic.StringAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Global registry of value converters; both lists are static and unsynchronized, so adding while
 * another thread casts is unsafe.
 */
public class TypeAdapters {

    /**
     * These lists are consulted after the added ones, in the order listed in the static block.
     */
    private static List<TypeAdapter> mDefaultAdapters = new ArrayList<TypeAdapter>(2);
    private static List<TypeAdapter> mAdapters = new ArrayList<TypeAdapter>(2);

    static {
        // Initiates default adapters
        mDefaultAdapters.add(new StringAdapter());
        mDefaultAdapters.add(new IntegerAdapter());
        mDefaultAdapters.add(new BooleanAdapter());
        mDefaultAdapters.add(new FloatAdapter());
        mDefaultAdapters.add(new DoubleAdapter());
        mDefaultAdapters.add(new LongAdapter());
    }

    /**
     * Add type adapter, if we manage to cast to such type, it will be returned
     * in order of adding
     *
     * @param adapter Adapter to add to list
     */
    public static void addAdapter(TypeAdapter adapter) {
        // Null adapters are dropped silently; duplicates are kept and tried twice.
        if (null != adapter) {
            mAdapters.add(adapter);
        }
    }

    /**
     * Is there a loaded adapter which supports class
     *
     * @param clazz Tested class
     * @return True if there is an adapter
     */
    public static boolean hasAdapterFor(Class<?> clazz) {
        // Custom adapters are checked before defaults, mirroring the order used by cast.
        for (TypeAdapter adapter : mAdapters) {
            if (adapter.canCast(clazz)) {
                return true;
            }
        }

        for (TypeAdapter adapter : mDefaultAdapters) {
            if (adapter.canCast(clazz)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cast value to object, added adapters are tried before the default ones
     *
     * @param value Value to convert
     * @param clazz Target class
     * @return Object converted to class, or NULL if no adapter returned a value
     * @throws Exception If an adapter supporting the class failed to convert the value
     */
    public static <T> T cast(Object value, Class<T> clazz) throws Exception {
        // Custom first
        for (TypeAdapter<?> adapter : mAdapters) {
            // An adapter returning null passes the turn to the next matching adapter; one that
            // throws stops the search and the exception propagates.
            if (adapter.canCast(clazz)) {
                T obj = (T) adapter.cast(value);

                if (null != obj) {
                    return obj;
                }
            }
        }

        // Then defaults
        for (TypeAdapter<?> adapter : mDefaultAdapters) {
            if (adapter.canCast(clazz)) {
                T obj = (T) adapter.cast(value);

                if (null != obj) {
                    return obj;
                }
            }
        }

        // Null here means no adapter both supports the class and produced a value.
        return null;
    }

}

/*
 * Base class for converters that report which target classes they handle and turn a value into one
 * of them.
 */
package ch.nth.simpleplist.adapter;

/**
 * Converts a plain plist value (as given by NSObject.toJavaObject) to the type T.
 */
public abstract class TypeAdapter<T> {

    public abstract boolean canCast(Class<?> clazz);

    /**
     * @return the converted value, or null to let the next adapter try
     */
    public abstract T cast(Object value) throws Exception;
}

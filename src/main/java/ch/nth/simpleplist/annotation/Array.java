/*
 * Field annotation kept at runtime so a reader can find it by reflection; it names the plist array
 * key and says how each element becomes a value in the collection.
 */
package ch.nth.simpleplist.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a collection field to be filled from a plist array under the given key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Array {

    String name();

    boolean required() default true;

    String path() default "";

    /**
     * Element type; Object keeps the plain Java value of each element.
     */
    Class<?> clazz() default Object.class;

    /**
     * Elements are dictionaries read into instances of clazz.
     */
    boolean dictionary() default false;

    /**
     * A strict read fails on an element that can't be converted; otherwise the element is skipped.
     */
    boolean strict() default true;

}

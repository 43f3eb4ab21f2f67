package ch.nth.simpleplist.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be filled from a plist value under the given key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    String name();

    boolean required() default true;

    String path() default "";

    /**
     * Field value is mapped as           <string>value</string> but data
     * should be interpreted as:          <real>value</real>,<integer>value</integer> or <boolean>value</boolean>
     *
     * @return True if string values may be interpreted as the field type
     */
    boolean stringCompatibility() default false;

}

/*
 * Runtime-visible field marker carrying a plist key name, whether the entry is required (true by
 * default), and a path string, empty by default.
 */
package ch.nth.simpleplist.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Dictionary {

    String name();

    boolean required() default true;

    String path() default "";

}

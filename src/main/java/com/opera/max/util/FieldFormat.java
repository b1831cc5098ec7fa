/*
 * Marks a field with how ObjectDumper prints it: normally, as text decoded from a byte array, or
 * not at all.
 */
package com.opera.max.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldFormat {
    enum Mode {
        Default,
        ByteArrayToString,
        Exclude,
    }

    Mode mode() default Mode.Default;
}

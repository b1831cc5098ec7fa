/*
 * Runtime-visible field annotation carrying an int key, which AnnotatedFieldCache reads by
 * reflection to index fields.
 */
package com.opera.max.core.dualsim;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface FieldKey {
    int key();
}

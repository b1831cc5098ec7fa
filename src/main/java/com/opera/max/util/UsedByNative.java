package com.opera.max.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Denotes that the annotated element is used from native code.
 */
@Retention(RetentionPolicy.CLASS)
public @interface UsedByNative {

}

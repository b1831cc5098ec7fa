/*
 * Marker annotation recorded in class files, not available through runtime reflection.
 */
package com.opera.max.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {

}

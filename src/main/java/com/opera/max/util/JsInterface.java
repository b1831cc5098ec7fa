/*
 * Kept class with two public int fields, exempt from code shrinking.
 */
package com.opera.max.util;

@android.support.annotation.Keep
public class JsInterface {
	public int toString;
	public int getClass;
}

/*
 * Clamps val into min..max; if min exceeds max, max wins.
 */
package com.opera.max.util;

public class MathUtils {
	public static int clamp(int val, int min, int max) {
		return Math.min(Math.max(val, min), max);
	}
}

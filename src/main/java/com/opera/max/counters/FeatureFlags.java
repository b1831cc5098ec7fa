/*
 * Reports a single fixed flag: isEnabled always returns false.
 */
package com.opera.max.counters;

public class FeatureFlags {
	public static boolean isEnabled() {
		return false;
	}
}

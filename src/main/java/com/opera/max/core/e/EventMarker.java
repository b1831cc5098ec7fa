/*
 * Carries no fields, so subscribers can tell it apart only by its type.
 */
package com.opera.max.core.e;

public class EventMarker {
}

/*
 * Opaque holder for an untyped native pointer; the no-argument constructor sets address 0, and
 * nothing here frees it.
 */
package com.opera.max.crashhandler.swiggenerated;

public class SWIGTYPE_p_void {
  private long swigCPtr;

  protected SWIGTYPE_p_void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

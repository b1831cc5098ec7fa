/*
 * Opaque holder for a native siginfo_t pointer, with no accessors and no freeing; the constructor
 * ignores its boolean.
 */
package com.opera.max.crashhandler.swiggenerated;

public class SWIGTYPE_p_siginfo_t {
  private long swigCPtr;

  protected SWIGTYPE_p_siginfo_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_siginfo_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_siginfo_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}

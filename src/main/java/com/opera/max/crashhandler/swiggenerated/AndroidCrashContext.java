/*
 * Java proxy for a native crash context, reached through ACHJNI by its address. Create and
 * GetLogMessage wrap the returned addresses without taking ownership, and a zero address becomes
 * null.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidCrashContext {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidCrashContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidCrashContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees native memory only when this proxy owns it, then zeroes the pointer, so repeated calls,
   * including the one from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidCrashContext(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static AndroidCrashContext Create(AndroidUserContext context) {
    long cPtr = ACHJNI.AndroidCrashContext_Create(AndroidUserContext.getCPtr(context), context);
    return (cPtr == 0) ? null : new AndroidCrashContext(cPtr, false);
  }

  public AndroidLogMessage GetLogMessage() {
    long cPtr = ACHJNI.AndroidCrashContext_GetLogMessage(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidLogMessage(cPtr, false);
  }

}

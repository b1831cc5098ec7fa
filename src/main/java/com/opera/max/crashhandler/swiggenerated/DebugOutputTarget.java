/*
 * Wraps a native record that holds one DebugTargetKind choice, passing it to and from ACHJNI as an
 * int and freeing the record at most once when this wrapper owns it.
 */
package com.opera.max.crashhandler.swiggenerated;

public class DebugOutputTarget {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DebugOutputTarget(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DebugOutputTarget obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_DebugOutputTarget(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setWhich(DebugTargetKind value) {
    ACHJNI.DebugOutputTarget_which_set(swigCPtr, this, value.swigValue());
  }

  /**
   * Throws IllegalArgumentException if the native side holds an int that no DebugTargetKind
   * constant carries.
   */
  public DebugTargetKind getWhich() {
    return DebugTargetKind.swigToEnum(ACHJNI.DebugOutputTarget_which_get(swigCPtr, this));
  }

  public DebugOutputTarget() {
    this(ACHJNI.new_DebugOutputTarget(), true);
  }

}

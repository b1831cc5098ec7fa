/*
 * Proxy for one unwound frame, holding a program counter and a status. The status is converted
 * between AndroidCrashHandlerStatus and its int value at the native boundary.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidUnwindedData {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidUnwindedData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidUnwindedData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidUnwindedData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setPc(long value) {
    ACHJNI.AndroidUnwindedData_pc_set(swigCPtr, this, value);
  }

  public long getPc() {
    return ACHJNI.AndroidUnwindedData_pc_get(swigCPtr, this);
  }

  public void setStatus(AndroidCrashHandlerStatus value) {
    // Stores value.swigValue(), so a null value throws NullPointerException.
    ACHJNI.AndroidUnwindedData_status_set(swigCPtr, this, value.swigValue());
  }

  public AndroidCrashHandlerStatus getStatus() {
    // swigToEnum throws IllegalArgumentException for an int that no constant holds.
    return AndroidCrashHandlerStatus.swigToEnum(ACHJNI.AndroidUnwindedData_status_get(swigCPtr, this));
  }

  /**
   * Allocates a new native struct that this proxy owns.
   */
  public AndroidUnwindedData() {
    this(ACHJNI.new_AndroidUnwindedData(), true);
  }

}

/*
 * Holds the native address of a record with library name, program-counter offsets, status and
 * symbol name, and passes every getter and setter to ACHJNI with that address, so no value is kept
 * on the Java side. The record is freed at most once, by delete() or finalize(), and only if this
 * wrapper owns it.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidUnwindedLogData {
  private long swigCPtr;
  /**
   * Cleared before the native delete, so a repeated call cannot free the record twice.
   */
  protected boolean swigCMemOwn;

  protected AndroidUnwindedLogData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidUnwindedLogData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * After the first call swigCPtr is 0, so later calls, including the one from finalize, do
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidUnwindedLogData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setLibrary_name(String value) {
    ACHJNI.AndroidUnwindedLogData_library_name_set(swigCPtr, this, value);
  }

  public String getLibrary_name() {
    return ACHJNI.AndroidUnwindedLogData_library_name_get(swigCPtr, this);
  }

  public void setPc_offset(long value) {
    ACHJNI.AndroidUnwindedLogData_pc_offset_set(swigCPtr, this, value);
  }

  public long getPc_offset() {
    return ACHJNI.AndroidUnwindedLogData_pc_offset_get(swigCPtr, this);
  }

  public void setRelative_pc(long value) {
    ACHJNI.AndroidUnwindedLogData_relative_pc_set(swigCPtr, this, value);
  }

  public long getRelative_pc() {
    return ACHJNI.AndroidUnwindedLogData_relative_pc_get(swigCPtr, this);
  }

  /**
   * Status crosses to native code as its int swigValue; getStatus maps it back with swigToEnum,
   * which throws for an unknown value.
   */
  public void setStatus(AndroidCrashHandlerStatus value) {
    ACHJNI.AndroidUnwindedLogData_status_set(swigCPtr, this, value.swigValue());
  }

  public AndroidCrashHandlerStatus getStatus() {
    return AndroidCrashHandlerStatus.swigToEnum(ACHJNI.AndroidUnwindedLogData_status_get(swigCPtr, this));
  }

  public void setSymbol_name(String value) {
    ACHJNI.AndroidUnwindedLogData_symbol_name_set(swigCPtr, this, value);
  }

  public String getSymbol_name() {
    return ACHJNI.AndroidUnwindedLogData_symbol_name_get(swigCPtr, this);
  }

  public AndroidUnwindedLogData() {
    this(ACHJNI.new_AndroidUnwindedLogData(), true);
  }

}

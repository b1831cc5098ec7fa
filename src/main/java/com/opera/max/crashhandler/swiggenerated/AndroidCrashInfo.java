/*
 * Proxy for a native crash record that forms a linked list node through next. It carries a crash
 * context, Java header and stack thread info, a stack depth, a thread id and unwound frame data.
 * Each getter reads the native field and wraps any nested address in a new non-owning proxy, so
 * two calls return distinct Java objects over the same native memory. Setters pass the value's
 * native address, and null stores 0.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidCrashInfo {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidCrashInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidCrashInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native struct only when this proxy owns it, then zeroes the pointer, so later calls
   * and finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidCrashInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Stores only the address of value; ownership stays with value's own proxy.
   */
  public void setCrash_context(AndroidCrashContext value) {
    ACHJNI.AndroidCrashInfo_crash_context_set(swigCPtr, this, AndroidCrashContext.getCPtr(value), value);
  }

  public AndroidCrashContext getCrash_context() {
    long cPtr = ACHJNI.AndroidCrashInfo_crash_context_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidCrashContext(cPtr, false);
  }

  public void setJava_header(AndroidJavaThreadInfo value) {
    ACHJNI.AndroidCrashInfo_java_header_set(swigCPtr, this, AndroidJavaThreadInfo.getCPtr(value), value);
  }

  public AndroidJavaThreadInfo getJava_header() {
    long cPtr = ACHJNI.AndroidCrashInfo_java_header_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidJavaThreadInfo(cPtr, false);
  }

  public void setJava_stack(AndroidJavaThreadInfo value) {
    ACHJNI.AndroidCrashInfo_java_stack_set(swigCPtr, this, AndroidJavaThreadInfo.getCPtr(value), value);
  }

  public AndroidJavaThreadInfo getJava_stack() {
    long cPtr = ACHJNI.AndroidCrashInfo_java_stack_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidJavaThreadInfo(cPtr, false);
  }

  public void setNext(AndroidCrashInfo value) {
    ACHJNI.AndroidCrashInfo_next_set(swigCPtr, this, AndroidCrashInfo.getCPtr(value), value);
  }

  /**
   * A zero next pointer is mapped to null, so a walk over the list stops at null.
   */
  public AndroidCrashInfo getNext() {
    long cPtr = ACHJNI.AndroidCrashInfo_next_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidCrashInfo(cPtr, false);
  }

  public void setStack_depth(int value) {
    ACHJNI.AndroidCrashInfo_stack_depth_set(swigCPtr, this, value);
  }

  public int getStack_depth() {
    return ACHJNI.AndroidCrashInfo_stack_depth_get(swigCPtr, this);
  }

  public void setTid(long value) {
    ACHJNI.AndroidCrashInfo_tid_set(swigCPtr, this, value);
  }

  public long getTid() {
    return ACHJNI.AndroidCrashInfo_tid_get(swigCPtr, this);
  }

  public void setUnwinded_data(AndroidUnwindedData value) {
    ACHJNI.AndroidCrashInfo_unwinded_data_set(swigCPtr, this, AndroidUnwindedData.getCPtr(value), value);
  }

  public AndroidUnwindedData getUnwinded_data() {
    long cPtr = ACHJNI.AndroidCrashInfo_unwinded_data_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidUnwindedData(cPtr, false);
  }

  /**
   * Allocates a new native struct and owns it, so delete or finalize frees it.
   */
  public AndroidCrashInfo() {
    this(ACHJNI.new_AndroidCrashInfo(), true);
  }

}

/*
 * Proxy for a native linked list of Java thread info strings. getInfo and setInfo pass strings
 * through ACHJNI, and getNext yields a non-owning proxy, or null at the end of the list.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidJavaThreadInfo {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidJavaThreadInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidJavaThreadInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees native memory only for an owning proxy, then zeroes the pointer, so further calls do
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidJavaThreadInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setInfo(String value) {
    ACHJNI.AndroidJavaThreadInfo_info_set(swigCPtr, this, value);
  }

  public String getInfo() {
    return ACHJNI.AndroidJavaThreadInfo_info_get(swigCPtr, this);
  }

  public void setNext(AndroidJavaThreadInfo value) {
    // The unqualified getCPtr is this class's own method, so a null value stores address 0.
    ACHJNI.AndroidJavaThreadInfo_next_set(swigCPtr, this, getCPtr(value), value);
  }

  public AndroidJavaThreadInfo getNext() {
    long cPtr = ACHJNI.AndroidJavaThreadInfo_next_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidJavaThreadInfo(cPtr, false);
  }

  /**
   * Allocates and owns a new native node.
   */
  public AndroidJavaThreadInfo() {
    this(ACHJNI.new_AndroidJavaThreadInfo(), true);
  }

}

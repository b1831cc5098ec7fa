/*
 * Proxy for a native linked list of memory-map entries, each with start and end addresses, a
 * permissions short and a name. getNext returns a new non-owning proxy, or null at the end of the
 * list.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidMapInfo {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidMapInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidMapInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the node only when owned, then zeroes the pointer so later calls and finalize do
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidMapInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setNext(AndroidMapInfo value) {
    ACHJNI.AndroidMapInfo_next_set(swigCPtr, this, AndroidMapInfo.getCPtr(value), value);
  }

  public AndroidMapInfo getNext() {
    long cPtr = ACHJNI.AndroidMapInfo_next_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidMapInfo(cPtr, false);
  }

  /**
   * Java long is signed, so an address with the top bit set reads back as a negative number.
   */
  public void setStart(long value) {
    ACHJNI.AndroidMapInfo_start_set(swigCPtr, this, value);
  }

  public long getStart() {
    return ACHJNI.AndroidMapInfo_start_get(swigCPtr, this);
  }

  public void setEnd(long value) {
    ACHJNI.AndroidMapInfo_end_set(swigCPtr, this, value);
  }

  public long getEnd() {
    return ACHJNI.AndroidMapInfo_end_get(swigCPtr, this);
  }

  public void setPermissions(short value) {
    ACHJNI.AndroidMapInfo_permissions_set(swigCPtr, this, value);
  }

  public short getPermissions() {
    return ACHJNI.AndroidMapInfo_permissions_get(swigCPtr, this);
  }

  public void setName(String value) {
    ACHJNI.AndroidMapInfo_name_set(swigCPtr, this, value);
  }

  public String getName() {
    return ACHJNI.AndroidMapInfo_name_get(swigCPtr, this);
  }

  /**
   * Allocates a new native node that this proxy owns.
   */
  public AndroidMapInfo() {
    this(ACHJNI.new_AndroidMapInfo(), true);
  }

}

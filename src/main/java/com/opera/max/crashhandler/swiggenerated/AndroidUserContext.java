/*
 * Wraps a native context record by address and passes its flags, link and stack fields to and from
 * ACHJNI. The link points to another record of the same type, so records can form a chain. An
 * owned record is freed at most once, by delete() or finalize().
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidUserContext {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected AndroidUserContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidUserContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidUserContext(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setFlags(long value) {
    ACHJNI.AndroidUserContext_flags_set(swigCPtr, this, value);
  }

  public long getFlags() {
    return ACHJNI.AndroidUserContext_flags_get(swigCPtr, this);
  }

  public void setLink(AndroidUserContext value) {
    ACHJNI.AndroidUserContext_link_set(swigCPtr, this, AndroidUserContext.getCPtr(value), value);
  }

  /**
   * The returned wrapper does not own the linked record, so deleting it leaves that record
   * allocated; address 0 becomes null.
   */
  public AndroidUserContext getLink() {
    long cPtr = ACHJNI.AndroidUserContext_link_get(swigCPtr, this);
    return (cPtr == 0) ? null : new AndroidUserContext(cPtr, false);
  }

  public void setStack(SWIGTYPE_p_stack_t value) {
    ACHJNI.AndroidUserContext_stack_set(swigCPtr, this, SWIGTYPE_p_stack_t.getCPtr(value));
  }

  /**
   * Each call makes a new wrapper over the address, and SWIGTYPE_p_stack_t ignores the second
   * argument.
   */
  public SWIGTYPE_p_stack_t getStack() {
    return new SWIGTYPE_p_stack_t(ACHJNI.AndroidUserContext_stack_get(swigCPtr, this), true);
  }

  public AndroidUserContext() {
    this(ACHJNI.new_AndroidUserContext(), true);
  }

}

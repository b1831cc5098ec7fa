/*
 * Proxy for a native log message that holds a single string, read and written through ACHJNI.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidLogMessage {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidLogMessage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidLogMessage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only when owned, then zeroes the pointer so repeated calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidLogMessage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setMessage(String value) {
    ACHJNI.AndroidLogMessage_message_set(swigCPtr, this, value);
  }

  public String getMessage() {
    return ACHJNI.AndroidLogMessage_message_get(swigCPtr, this);
  }

  /**
   * Passes the message to the native allocation and takes ownership. Proxies returned by
   * AndroidCrashContext.GetLogMessage do not own theirs.
   */
  public AndroidLogMessage(String message) {
    this(ACHJNI.new_AndroidLogMessage(message), true);
  }

}

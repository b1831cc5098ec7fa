/*
 * Forwards two static native helpers, setUmask and callChmod, to ACHJNI. Instances hold only a
 * native pointer, and the public constructor allocates and owns one.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidNativeUtils {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidNativeUtils(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidNativeUtils obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ACHJNI.delete_AndroidNativeUtils(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static void setUmask(int mask) {
    ACHJNI.AndroidNativeUtils_setUmask(mask);
  }

  /**
   * mode is a plain int, so a Java octal literal such as 0644 supplies the usual permission bits.
   */
  public static void callChmod(String filename, int mode) {
    ACHJNI.AndroidNativeUtils_callChmod(filename, mode);
  }

  public AndroidNativeUtils() {
    this(ACHJNI.new_AndroidNativeUtils(), true);
  }

}

/*
 * Static Java entry points into the native crash handler through ACHJNI: setup (Create,
 * SaveJavaVm), signal and crash handling, an on-demand dump, and retrieval of the crash and
 * memory-map lists. Each list comes back as a non-owning proxy for its head node, or null when the
 * native pointer is zero; further nodes are reached with getNext. Proxy arguments are passed as
 * their native address, mostly alongside the Java object.
 */
package com.opera.max.crashhandler.swiggenerated;

public class AndroidCrashHandler {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected AndroidCrashHandler(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AndroidCrashHandler obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * An owning instance cannot be freed from Java: delete clears the ownership flag and then
   * throws, leaving the pointer set. This class also has no finalize that would call delete.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  public static void Create(String libPath) {
    ACHJNI.AndroidCrashHandler_Create(libPath);
  }

  public static AndroidCrashInfo GetCrashInfoList() {
    long cPtr = ACHJNI.AndroidCrashHandler_GetCrashInfoList();
    return (cPtr == 0) ? null : new AndroidCrashInfo(cPtr, false);
  }

  public static AndroidMapInfo RegenerateMapInfoList() {
    long cPtr = ACHJNI.AndroidCrashHandler_RegenerateMapInfoList();
    return (cPtr == 0) ? null : new AndroidMapInfo(cPtr, false);
  }

  public static AndroidMapInfo GetMapInfoList() {
    long cPtr = ACHJNI.AndroidCrashHandler_GetMapInfoList();
    return (cPtr == 0) ? null : new AndroidMapInfo(cPtr, false);
  }

  /**
   * A null buf or crash is passed as address 0 through getCPtr. The result wraps whatever pointer
   * comes back, without ownership.
   */
  public static AndroidUnwindedLogData GetUnwindedLogData(AndroidUnwindedLogData buf, AndroidCrashInfo crash, int flags) {
    long cPtr = ACHJNI.AndroidCrashHandler_GetUnwindedLogData(AndroidUnwindedLogData.getCPtr(buf), buf, AndroidCrashInfo.getCPtr(crash), crash, flags);
    return (cPtr == 0) ? null : new AndroidUnwindedLogData(cPtr, false);
  }

  /**
   * The siginfo and void proxies are reduced to raw addresses only; unlike the calls with
   * generated struct types, the Java objects are not passed along.
   */
  public static void HandleCrash(int n, SWIGTYPE_p_siginfo_t info, SWIGTYPE_p_void unused) {
    ACHJNI.AndroidCrashHandler_HandleCrash(n, SWIGTYPE_p_siginfo_t.getCPtr(info), SWIGTYPE_p_void.getCPtr(unused));
  }

  public static void HandleDumpOnDemand() {
    ACHJNI.AndroidCrashHandler_HandleDumpOnDemand();
  }

  public static void HandleSignal(int n, SWIGTYPE_p_siginfo_t info, SWIGTYPE_p_void unused) {
    ACHJNI.AndroidCrashHandler_HandleSignal(n, SWIGTYPE_p_siginfo_t.getCPtr(info), SWIGTYPE_p_void.getCPtr(unused));
  }

  public static void PerformNativeCrash() {
    ACHJNI.AndroidCrashHandler_PerformNativeCrash();
  }

  public static void SaveJavaVm(SWIGTYPE_p_JavaVM vm, int version) {
    ACHJNI.AndroidCrashHandler_SaveJavaVm(SWIGTYPE_p_JavaVM.getCPtr(vm), version);
  }

}

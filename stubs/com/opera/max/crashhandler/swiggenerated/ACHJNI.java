// Stand-in for the SWIG-generated JNI class ACHJNI of the native crash-handler library
// (libcrash_handler, which cannot be had). It behaves as a native side that holds nothing: no
// struct is ever allocated (every pointer is 0), getters give 0 or null, setters and handlers do
// nothing, and there are no native crashes or memory maps to list.
package com.opera.max.crashhandler.swiggenerated;

public class ACHJNI {
  public static int ACHS_OK_get() { return 0; }
  public static int kDebugTargetUnknown_get() { return 0; }
  public static long AndroidCrashContext_Create(long jarg1, AndroidUserContext jarg2) { return 0; }
  public static long AndroidCrashContext_GetLogMessage(long jarg1, AndroidCrashContext jarg2) { return 0; }
  public static void AndroidCrashHandler_Create(String jarg1) { }
  public static long AndroidCrashHandler_GetCrashInfoList() { return 0; }
  public static long AndroidCrashHandler_GetMapInfoList() { return 0; }
  public static long AndroidCrashHandler_GetUnwindedLogData(long jarg1, AndroidUnwindedLogData jarg2, long jarg3, AndroidCrashInfo jarg4, int jarg5) { return 0; }
  public static void AndroidCrashHandler_HandleCrash(int jarg1, long jarg2, long jarg3) { }
  public static void AndroidCrashHandler_HandleDumpOnDemand() { }
  public static void AndroidCrashHandler_HandleSignal(int jarg1, long jarg2, long jarg3) { }
  public static void AndroidCrashHandler_PerformNativeCrash() { }
  public static long AndroidCrashHandler_RegenerateMapInfoList() { return 0; }
  public static void AndroidCrashHandler_SaveJavaVm(long jarg1, int jarg2) { }
  public static long AndroidCrashInfo_crash_context_get(long jarg1, AndroidCrashInfo jarg2) { return 0; }
  public static void AndroidCrashInfo_crash_context_set(long jarg1, AndroidCrashInfo jarg2, long jarg3, AndroidCrashContext jarg4) { }
  public static long AndroidCrashInfo_java_header_get(long jarg1, AndroidCrashInfo jarg2) { return 0; }
  public static void AndroidCrashInfo_java_header_set(long jarg1, AndroidCrashInfo jarg2, long jarg3, AndroidJavaThreadInfo jarg4) { }
  public static long AndroidCrashInfo_java_stack_get(long jarg1, AndroidCrashInfo jarg2) { return 0; }
  public static void AndroidCrashInfo_java_stack_set(long jarg1, AndroidCrashInfo jarg2, long jarg3, AndroidJavaThreadInfo jarg4) { }
  public static long AndroidCrashInfo_next_get(long jarg1, AndroidCrashInfo jarg2) { return 0; }
  public static void AndroidCrashInfo_next_set(long jarg1, AndroidCrashInfo jarg2, long jarg3, AndroidCrashInfo jarg4) { }
  public static int AndroidCrashInfo_stack_depth_get(long jarg1, AndroidCrashInfo jarg2) { return 0; }
  public static void AndroidCrashInfo_stack_depth_set(long jarg1, AndroidCrashInfo jarg2, int jarg3) { }
  public static long AndroidCrashInfo_tid_get(long jarg1, AndroidCrashInfo jarg2) { return 0; }
  public static void AndroidCrashInfo_tid_set(long jarg1, AndroidCrashInfo jarg2, long jarg3) { }
  public static long AndroidCrashInfo_unwinded_data_get(long jarg1, AndroidCrashInfo jarg2) { return 0; }
  public static void AndroidCrashInfo_unwinded_data_set(long jarg1, AndroidCrashInfo jarg2, long jarg3, AndroidUnwindedData jarg4) { }
  public static String AndroidJavaThreadInfo_info_get(long jarg1, AndroidJavaThreadInfo jarg2) { return null; }
  public static void AndroidJavaThreadInfo_info_set(long jarg1, AndroidJavaThreadInfo jarg2, String jarg3) { }
  public static long AndroidJavaThreadInfo_next_get(long jarg1, AndroidJavaThreadInfo jarg2) { return 0; }
  public static void AndroidJavaThreadInfo_next_set(long jarg1, AndroidJavaThreadInfo jarg2, long jarg3, AndroidJavaThreadInfo jarg4) { }
  public static String AndroidLogMessage_message_get(long jarg1, AndroidLogMessage jarg2) { return null; }
  public static void AndroidLogMessage_message_set(long jarg1, AndroidLogMessage jarg2, String jarg3) { }
  public static long AndroidMapInfo_end_get(long jarg1, AndroidMapInfo jarg2) { return 0; }
  public static void AndroidMapInfo_end_set(long jarg1, AndroidMapInfo jarg2, long jarg3) { }
  public static String AndroidMapInfo_name_get(long jarg1, AndroidMapInfo jarg2) { return null; }
  public static void AndroidMapInfo_name_set(long jarg1, AndroidMapInfo jarg2, String jarg3) { }
  public static long AndroidMapInfo_next_get(long jarg1, AndroidMapInfo jarg2) { return 0; }
  public static void AndroidMapInfo_next_set(long jarg1, AndroidMapInfo jarg2, long jarg3, AndroidMapInfo jarg4) { }
  public static short AndroidMapInfo_permissions_get(long jarg1, AndroidMapInfo jarg2) { return 0; }
  public static void AndroidMapInfo_permissions_set(long jarg1, AndroidMapInfo jarg2, short jarg3) { }
  public static long AndroidMapInfo_start_get(long jarg1, AndroidMapInfo jarg2) { return 0; }
  public static void AndroidMapInfo_start_set(long jarg1, AndroidMapInfo jarg2, long jarg3) { }
  public static void AndroidNativeUtils_callChmod(String jarg1, int jarg2) { }
  public static void AndroidNativeUtils_setUmask(int jarg1) { }
  public static long AndroidUnwindedData_pc_get(long jarg1, AndroidUnwindedData jarg2) { return 0; }
  public static void AndroidUnwindedData_pc_set(long jarg1, AndroidUnwindedData jarg2, long jarg3) { }
  public static int AndroidUnwindedData_status_get(long jarg1, AndroidUnwindedData jarg2) { return 0; }
  public static void AndroidUnwindedData_status_set(long jarg1, AndroidUnwindedData jarg2, int jarg3) { }
  public static String AndroidUnwindedLogData_library_name_get(long jarg1, AndroidUnwindedLogData jarg2) { return null; }
  public static void AndroidUnwindedLogData_library_name_set(long jarg1, AndroidUnwindedLogData jarg2, String jarg3) { }
  public static long AndroidUnwindedLogData_pc_offset_get(long jarg1, AndroidUnwindedLogData jarg2) { return 0; }
  public static void AndroidUnwindedLogData_pc_offset_set(long jarg1, AndroidUnwindedLogData jarg2, long jarg3) { }
  public static long AndroidUnwindedLogData_relative_pc_get(long jarg1, AndroidUnwindedLogData jarg2) { return 0; }
  public static void AndroidUnwindedLogData_relative_pc_set(long jarg1, AndroidUnwindedLogData jarg2, long jarg3) { }
  public static int AndroidUnwindedLogData_status_get(long jarg1, AndroidUnwindedLogData jarg2) { return 0; }
  public static void AndroidUnwindedLogData_status_set(long jarg1, AndroidUnwindedLogData jarg2, int jarg3) { }
  public static String AndroidUnwindedLogData_symbol_name_get(long jarg1, AndroidUnwindedLogData jarg2) { return null; }
  public static void AndroidUnwindedLogData_symbol_name_set(long jarg1, AndroidUnwindedLogData jarg2, String jarg3) { }
  public static long AndroidUserContext_flags_get(long jarg1, AndroidUserContext jarg2) { return 0; }
  public static void AndroidUserContext_flags_set(long jarg1, AndroidUserContext jarg2, long jarg3) { }
  public static long AndroidUserContext_link_get(long jarg1, AndroidUserContext jarg2) { return 0; }
  public static void AndroidUserContext_link_set(long jarg1, AndroidUserContext jarg2, long jarg3, AndroidUserContext jarg4) { }
  public static long AndroidUserContext_stack_get(long jarg1, AndroidUserContext jarg2) { return 0; }
  public static void AndroidUserContext_stack_set(long jarg1, AndroidUserContext jarg2, long jarg3) { }
  public static int DebugOutputTarget_which_get(long jarg1, DebugOutputTarget jarg2) { return 0; }
  public static void DebugOutputTarget_which_set(long jarg1, DebugOutputTarget jarg2, int jarg3) { }
  public static void delete_AndroidCrashContext(long jarg1) { }
  public static void delete_AndroidCrashInfo(long jarg1) { }
  public static void delete_AndroidJavaThreadInfo(long jarg1) { }
  public static void delete_AndroidLogMessage(long jarg1) { }
  public static void delete_AndroidMapInfo(long jarg1) { }
  public static void delete_AndroidNativeUtils(long jarg1) { }
  public static void delete_AndroidUnwindedData(long jarg1) { }
  public static void delete_AndroidUnwindedLogData(long jarg1) { }
  public static void delete_AndroidUserContext(long jarg1) { }
  public static void delete_DebugOutputTarget(long jarg1) { }
  public static long new_AndroidCrashInfo() { return 0; }
  public static long new_AndroidJavaThreadInfo() { return 0; }
  public static long new_AndroidLogMessage(String jarg1) { return 0; }
  public static long new_AndroidMapInfo() { return 0; }
  public static long new_AndroidNativeUtils() { return 0; }
  public static long new_AndroidUnwindedData() { return 0; }
  public static long new_AndroidUnwindedLogData() { return 0; }
  public static long new_AndroidUserContext() { return 0; }
  public static long new_DebugOutputTarget() { return 0; }
}

// Stand-in for the SWIG-generated module class ACH of the native crash-handler library
// (libcrash_handler, which cannot be had): the library's constants that the Java side reads.
package com.opera.max.crashhandler.swiggenerated;

public class ACH {
  /** The most stack frames the unwinder reports for one crash. */
  public final static int ANDROID_STACK_MAX_DEPTH = 64;
  /** The execute bit of a memory map's permissions (read 4, write 2, execute 1). */
  public final static int ANDROID_MAP_INFO_PERMISSION_EXECUTE = 1;
}

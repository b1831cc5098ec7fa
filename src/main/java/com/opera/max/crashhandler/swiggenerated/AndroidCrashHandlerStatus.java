/*
 * Type-safe enumeration of native status codes. ACHS_OK takes its value from native code, and each
 * later constant takes the previous value plus one through the shared counter swigNext. swigToEnum
 * maps a native int back to its constant.
 */
package com.opera.max.crashhandler.swiggenerated;

public final class AndroidCrashHandlerStatus {
  public final static AndroidCrashHandlerStatus ACHS_OK = new AndroidCrashHandlerStatus("ACHS_OK", ACHJNI.ACHS_OK_get());
  public final static AndroidCrashHandlerStatus ACHS_END_OF_STACK = new AndroidCrashHandlerStatus("ACHS_END_OF_STACK");
  public final static AndroidCrashHandlerStatus ACHS_FAILURE = new AndroidCrashHandlerStatus("ACHS_FAILURE");
  public final static AndroidCrashHandlerStatus ACHS_MEMORY_READ_ERROR = new AndroidCrashHandlerStatus("ACHS_MEMORY_READ_ERROR");
  public final static AndroidCrashHandlerStatus ACHS_UNSUPPORTED = new AndroidCrashHandlerStatus("ACHS_UNSUPPORTED");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The fast path uses the value as an array index when the constant at that index holds that
   * value, which is true when ACHS_OK is 0. Otherwise a linear scan runs. For example, if ACHS_OK
   * were 5, value 6 would be out of index range and the scan would find ACHS_END_OF_STACK. Unknown
   * values throw.
   */
  public static AndroidCrashHandlerStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AndroidCrashHandlerStatus.class + " with value " + swigValue);
  }

  private AndroidCrashHandlerStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private AndroidCrashHandlerStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // Moves the counter so that the next constant built by the name-only constructor follows this
    // value.
    swigNext = swigValue+1;
  }

  private AndroidCrashHandlerStatus(String swigName, AndroidCrashHandlerStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static AndroidCrashHandlerStatus[] swigValues = { ACHS_OK, ACHS_END_OF_STACK, ACHS_FAILURE, ACHS_MEMORY_READ_ERROR, ACHS_UNSUPPORTED };
  /**
   * Static initializers run in textual order, so the constants above are built while this field
   * still holds its default 0 and the counter. This assignment runs afterwards and does not change
   * their values.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

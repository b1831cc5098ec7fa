/*
 * Models an int-backed enumeration as a final class with three fixed constants, each holding a
 * name and an int shared with native code. swigToEnum turns a native int back into its constant.
 */
package com.opera.max.crashhandler.swiggenerated;

public final class DebugTargetKind {
  public final static DebugTargetKind kDebugTargetUnknown = new DebugTargetKind("kDebugTargetUnknown", ACHJNI.kDebugTargetUnknown_get());
  /**
   * A constant without an explicit value takes swigNext, one above the previous constant: if
   * kDebugTargetUnknown gets 0 from native code, Log gets 1 and File gets 2.
   */
  public final static DebugTargetKind kDebugTargetLog = new DebugTargetKind("kDebugTargetLog");
  public final static DebugTargetKind kDebugTargetFile = new DebugTargetKind("kDebugTargetFile");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static DebugTargetKind swigToEnum(int swigValue) {
    // The fast path works when values equal array positions; otherwise the loop scans. For
    // example, a native value of 5 gives Log 6 and File 7, so looking up 6 falls through to the
    // loop.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + DebugTargetKind.class + " with value " + swigValue);
  }

  private DebugTargetKind(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private DebugTargetKind(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private DebugTargetKind(String swigName, DebugTargetKind swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static DebugTargetKind[] swigValues = { kDebugTargetUnknown, kDebugTargetLog, kDebugTargetFile };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

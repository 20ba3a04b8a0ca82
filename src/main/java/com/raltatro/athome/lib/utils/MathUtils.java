package com.raltatro.athome.lib.utils;

public final class MathUtils {

  private MathUtils() {
  }

  /** Clamps the supplied value to be restricted by the supplied upper and lower limits. */
  public static int clamp(int lowerLimit, int value, int upperLimit) {
    // Lower is checked first, so with lowerLimit > upperLimit the result is lowerLimit for values
    // below it and upperLimit otherwise: clamp(10, 5, 0) is 10, clamp(10, 20, 0) is 0.
    if (value < lowerLimit) {
      return lowerLimit;
    }

    if (value > upperLimit) {
      return upperLimit;
    }

    return value;
  }

  /** Restricts the supplied value to the supplied lowest value. */
  public static int limitLower(int lowerLimit, int value) {
    return (value < lowerLimit) ? lowerLimit : value;
  }

  /** Restricts the supplied value to the supplied highest value. */
  public static int limitUpper(int value, int upperLimit) {
    return (value > upperLimit) ? upperLimit : value;
  }

  /** Returns true if the supplied value is inclusively within the supplied limits. */
  public static boolean inRange(int lowerLimit, int value, int upperLimit) {
    return (value >= lowerLimit) && (value <= upperLimit);
  }

  /** Compares primitive integer values. */
  public static int compare(int lhsInt, int rhsInt) {
    // Comparing instead of subtracting avoids overflow; MIN_VALUE - 1 would wrap to a positive
    // number.
    if (lhsInt < rhsInt) {
      return -1;
    }

    if (lhsInt > rhsInt) {
      return 1;
    }

    return 0;
  }
}

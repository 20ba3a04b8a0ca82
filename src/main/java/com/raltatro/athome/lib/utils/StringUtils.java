package com.raltatro.athome.lib.utils;

import java.nio.charset.Charset;

public final class StringUtils {

  /**
   * Looked up once and shared.
   */
  public static final Charset UTF8 = Charset.forName("UTF-8");

  public static byte[] toUTF8Bytes(String string) {
    // A null string throws NullPointerException.
    return string.getBytes(UTF8);
  }

  /** Returns the supplied string if not empty, otherwise returns null. */
  public static String emptyToNull(String value) {
    // Null and "" both give null; whitespace such as " " is kept.
    return value == null || value.isEmpty() ? null : value;
  }

  /** Returns the supplied string if not null, otherwise returns the empty string. */
  public static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }

  private StringUtils() {
    // hide
  }
}

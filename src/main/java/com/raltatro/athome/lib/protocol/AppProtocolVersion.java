package com.raltatro.athome.lib.protocol;

/**
 * Version of protocol between App and Home.
 */
public class AppProtocolVersion {
    /** Minimal required protocol version. */
    public static String MIN_REQUIRED = "2.4";
    /** Current protocol version. */
    public static String CURRENT = "3.1";
}

package com.raltatro.athome.center.utils;

import android.util.Log;

/**
 * Tagged wrapper around android.util.Log. A message with arguments is a String.format pattern;
 * a Throwable given as the last argument is also logged with its stack trace.
 */
public final class Logger {

    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    public static Logger getInstance(String tag) {
        return new Logger(tag);
    }

    public void d(String format, Object... args) {
        Log.d(mTag, format(format, args), lastThrowable(args));
    }

    public void e(String format, Object... args) {
        Log.e(mTag, format(format, args), lastThrowable(args));
    }

    public void e(Throwable t) {
        Log.e(mTag, String.valueOf(t), t);
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0 || format == null) {
            return String.valueOf(format);
        }
        return String.format(format, args);
    }

    private static Throwable lastThrowable(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}

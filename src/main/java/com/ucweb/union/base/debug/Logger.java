/*
 * Static debug logging: log writes at debug level and formats only when arguments are given, so a
 * bare message containing a percent sign is printed as it is.
 */
package com.ucweb.union.base.debug;

import android.util.Log;

/**
 * Debug logging to android's Log; the message is a String.format pattern.
 */
public final class Logger {

    private Logger() {}

    public static void log(final String tag, final String format, final Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }
}

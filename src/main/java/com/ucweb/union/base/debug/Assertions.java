/*
 * Static helpers that report broken expectations to android's Log under one tag; check attaches a
 * fresh Throwable so the logged stack trace shows where the failed check was called from.
 */
package com.ucweb.union.base.debug;

import android.util.Log;

/**
 * Reports broken expectations. Only checkState throws; the others log and let the caller go on.
 */
public final class Assertions {

    private static final String TAG = "Assertions";

    private Assertions() {}

    public static void check(final boolean condition, final String message) {
        if (!condition) {
            Log.w(TAG, "Assertion failed: " + message, new Throwable());
        }
    }

    public static void checkState(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void reportError(final Throwable e) {
        Log.e(TAG, "Unexpected error", e);
    }
}

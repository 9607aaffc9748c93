/*
 * Close helper for cleanup paths: runtime exceptions are swallowed too, though Errors still
 * propagate.
 */
package com.ucweb.union.base.util;

import java.io.Closeable;

public final class IoUtils {

    private IoUtils() {}

    /** Closes the given closeable, ignoring null and any exception. */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) { return; }
        try {
            closeable.close();
        } catch (final Exception ignored) {
        }
    }
}

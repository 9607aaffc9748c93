/*
 * Bounds check that reports all three values in the exception.
 */
package com.ucweb.union.base.util;

public final class Preconditions {

    private Preconditions() {}

    /** Throws if [offset, offset + count) is not inside [0, size). */
    public static void checkOffsetAndCount(final long size, final long offset, final long count) {
        // The OR is negative when either value is, and size - offset < count avoids overflowing
        // offset + count.
        if ((offset | count) < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, count));
        }
    }
}

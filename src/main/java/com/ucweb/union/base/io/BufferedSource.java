package com.ucweb.union.base.io;

import java.io.IOException;

/**
 * A source that keeps a buffer internally, so callers can read whole contents at once.
 */
public interface BufferedSource extends Source {
    /** Returns true when there are no more bytes in this source. */
    boolean exhausted() throws IOException;

    /** Removes all bytes from this source and returns them as a byte array. */
    byte[] readByteArray() throws IOException;

    /**
     * Removes all bytes from this source and appends them to {@code sink}.
     *
     * @return The total number of bytes written to {@code sink}, 0 if this source is exhausted.
     */
    long readAll(Sink sink) throws IOException;
}

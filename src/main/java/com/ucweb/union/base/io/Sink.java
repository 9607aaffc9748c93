package com.ucweb.union.base.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Receives a stream of bytes.
 */
public interface Sink extends Closeable, Flushable {
    /**
     * Removes {@code byteCount} bytes from {@code source} and appends them to this sink.
     */
    void write(Buffer source, long byteCount) throws IOException;

    /** Pushes all buffered bytes to its final destination. */
    @Override void flush() throws IOException;

    /** Releases the resources held by this sink. */
    @Override void close() throws IOException;
}

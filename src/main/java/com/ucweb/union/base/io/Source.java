package com.ucweb.union.base.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Supplies a stream of bytes.
 */
public interface Source extends Closeable {
    /**
     * Removes at least 1 and up to {@code byteCount} bytes from this source and appends them to
     * {@code sink}.
     *
     * @return The number of bytes read, or -1 if this source is exhausted.
     */
    long read(Buffer sink, long byteCount) throws IOException;

    /** Releases the resources held by this source. */
    @Override void close() throws IOException;
}

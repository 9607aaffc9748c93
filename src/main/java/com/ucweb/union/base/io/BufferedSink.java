/*
 * Front end for a Sink: every write path, whether a Buffer, a byte range, a UTF-8 string or a
 * whole Source, lands in the private buffer first and then calls emitCompleteSegments, so the
 * wrapped sink sees fewer, larger writes. The closed flag ties the methods together: close sets it
 * once, after which write, writeString, writeAll and flush throw IllegalStateException, while
 * further close calls return at once.
 */
package com.ucweb.union.base.io;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A sink that collects writes in a buffer and passes them on to {@code sink} a full segment at a
 * time; flush and close pass on the rest.
 */
public final class BufferedSink implements Sink {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public BufferedSink(final Sink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("sink == null");
        }
        this.sink = sink;
    }

    /**
     * Public so callers can reach the wrapped sink, but writing to it directly would skip bytes
     * still held in buffer and put them out of order.
     */
    public final Sink sink;
    private final Buffer buffer = new Buffer();
    private boolean closed;

    /** Returns the buffer that holds bytes not yet passed on. */
    public final Buffer buffer() {
        return buffer;
    }

    @Override
    public final void write(final Buffer source, final long byteCount) throws IOException {
        if (closed) { throw new IllegalStateException("closed"); }
        buffer.write(source, byteCount);
        emitCompleteSegments();
    }

    public final void write(final byte[] source, final int offset, final int byteCount)
            throws IOException {
        if (closed) { throw new IllegalStateException("closed"); }
        buffer.write(source, offset, byteCount);
        emitCompleteSegments();
    }

    /** Encodes {@code string} in UTF-8 and writes it. */
    public final void writeString(final String string) throws IOException {
        // UTF-8 can use several bytes per char, so "é" becomes 2 bytes; the closed check happens
        // inside write.
        final byte[] bytes = string.getBytes(UTF_8);
        write(bytes, 0, bytes.length);
    }

    /**
     * Reads {@code source} to its end into this sink.
     *
     * @return The number of bytes read, 0 if {@code source} is exhausted.
     */
    public final long writeAll(final Source source) throws IOException {
        if (source == null) { throw new IllegalArgumentException("source == null"); }
        if (closed) { throw new IllegalStateException("closed"); }
        long totalBytesRead = 0;
        // Each read asks for at most Segment.SIZE bytes straight into buffer, and full segments go
        // out after every read rather than only at the end; source is left open here.
        for (long readCount; (readCount = source.read(buffer, Segment.SIZE)) != -1; ) {
            totalBytesRead += readCount;
            emitCompleteSegments();
        }
        return totalBytesRead;
    }

    @Override
    public final void flush() throws IOException {
        if (closed) { throw new IllegalStateException("closed"); }
        // The size check skips a zero-byte write, but sink.flush runs either way.
        if (buffer.size > 0) {
            sink.write(buffer, buffer.size);
        }
        sink.flush();
    }

    /** Passes on what is buffered, then closes {@code sink}, which is closed even if that fails. */
    @Override
    public final void close() throws IOException {
        if (closed) { return; }
        // Set first, so a second close returns at once even if this one throws.
        closed = true;
        try {
            if (buffer.size > 0) {
                sink.write(buffer, buffer.size);
            }
        } finally {
            sink.close();
        }
    }

    /** Passes on the full segments; the partial tail stays to be topped up by later writes. */
    private void emitCompleteSegments() throws IOException {
        final long byteCount = buffer.completeSegmentByteCount();
        // With zero, nothing reaches sink and the bytes wait for a later write, flush or close.
        if (byteCount > 0) {
            sink.write(buffer, byteCount);
        }
    }

    @Override
    public final String toString() {
        return "buffer(" + sink + ")";
    }

}

/*
 * Wraps a Source with a Buffer: data moves from the source into the buffer in chunks of up to
 * Segment.SIZE bytes and is handed to callers from there. read and exhausted refill only an empty
 * buffer, while readByteArray and readAll drain the whole source through it. close releases the
 * source and returns consumed segments to SegmentPool. After close, read and exhausted throw, and
 * later close calls return at once.
 */
package com.ucweb.union.base.io;

import java.io.EOFException;
import java.io.IOException;

/* package */ final class BufferedSourceImpl implements BufferedSource {

    public BufferedSourceImpl(final Source source) {
        if (source == null) {
            throw new IllegalArgumentException("source == null");
        }
        this.source = source;
    }

    public final Source source;
    public final Buffer buffer = new Buffer();
    boolean closed; // true: buffer is released; false: buffer is alive

    @Override
    public final long read(final Buffer sink, final long byteCount) throws IOException {
        if (sink == null) { throw new IllegalArgumentException("sink == null"); }
        if (byteCount < 0) { throw new IllegalArgumentException("byteCount < 0: " + byteCount); }
        if (closed) { throw new IllegalStateException("closed"); }

        // An empty buffer is refilled first; -1 from the source means end of stream and is
        // returned without touching sink.
        if (buffer.size == 0 && source.read(buffer, Segment.SIZE) == -1) {
            return -1;
        }

        // Hands out at most what is buffered, so asking for 10000 bytes with 8192 buffered returns
        // 8192.
        final long toRead = Math.min(byteCount, buffer.size);
        return buffer.read(sink, toRead);
    }

    @Override
    public final boolean exhausted() throws IOException {
        if (closed) { throw new IllegalStateException("closed"); }
        return buffer.exhausted() && source.read(buffer, Segment.SIZE) == -1;
    }

    @Override
    public final byte[] readByteArray() throws IOException {
        buffer.writeAll(source);
        return buffer.readByteArray();
    }

    @Override
    public final long readAll(final Sink sink) throws IOException {
        long byteCount = 0;
        while (source.read(buffer, Segment.SIZE) != -1) {
            // Only full segments are passed on while reading, which keeps the partial tail in the
            // buffer for the next read to top up.
            final long toWrite = buffer.completeSegmentByteCount();
            if (toWrite > 0) {
                byteCount += toWrite;
                sink.write(buffer, toWrite);
            }
        }
        if (buffer.size > 0) {
            byteCount += buffer.size;
            sink.write(buffer, buffer.size);
        }
        return byteCount;
    }

    @Override
    public final void close() throws IOException {
        if (closed) { return; }
        closed = true;
        source.close();
        // Skip every buffered byte, returning emptied segments to the pool.
        try {
            long remaining = buffer.size;
            while (remaining > 0) {
                if (buffer.head == null) { throw new EOFException(); }
                // Skips at most the head segment's readable bytes, then unlinks and recycles the
                // head once it is empty: with 3000 remaining and 100 readable, it skips 100 and
                // continues with the next segment.
                final int toSkip = (int) Math.min(remaining, buffer.head.limit - buffer.head.pos);
                buffer.size -= toSkip;
                remaining -= toSkip;
                buffer.head.pos += toSkip;
                if (buffer.head.pos == buffer.head.limit) {
                    final Segment toRecycle = buffer.head;
                    buffer.head = toRecycle.remove();
                    SegmentPool.recycle(toRecycle);
                }
            }
        } catch (final EOFException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final String toString() {
        return "buffer(" + source + ")";
    }

}

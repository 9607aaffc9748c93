/*
 * Adapts java.io streams to the Source and Sink interfaces by moving bytes directly between stream
 * calls and the Segment chain of a Buffer, updating pos, limit and size by hand and returning
 * drained segments to SegmentPool. Each adapter owns its stream, so closing the adapter closes the
 * stream. The buffering factories only wrap an existing Source or Sink.
 */
package com.ucweb.union.base.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Factories for sources and sinks over streams and files, and for their buffered forms.
 */
public final class IoStreams {

    private IoStreams() {}

    /** Returns a sink that writes to {@code out}. */
    public static Sink sink(final OutputStream out) {
        if (out == null) { throw new IllegalArgumentException("out == null"); }
        return new Sink() {
            @Override
            public final void write(final Buffer source, final long byteCount) throws IOException {
                // Checked before any byte moves, so a bad count leaves source unchanged.
                if (byteCount < 0 || byteCount > source.size) {
                    throw new ArrayIndexOutOfBoundsException(
                            "size=" + source.size + " byteCount=" + byteCount);
                }
                long remaining = byteCount;
                while (remaining > 0) {
                    final Segment head = source.head;
                    // Copies from at most one segment per pass: with byteCount 250 and segments
                    // holding 100 then 300 bytes, the first pass sends 100 and drops that head,
                    // and the second sends 150 and leaves 150 in the new head.
                    final int toCopy = (int) Math.min(remaining, head.limit - head.pos);
                    out.write(head.data, head.pos, toCopy);
                    head.pos += toCopy;
                    remaining -= toCopy;
                    source.size -= toCopy;
                    if (head.pos == head.limit) {
                        // A fully read segment is unlinked and recycled, so no reference to it may
                        // be kept after this call.
                        source.head = head.remove();
                        SegmentPool.recycle(head);
                    }
                }
            }

            @Override
            public final void flush() throws IOException {
                out.flush();
            }

            @Override
            public final void close() throws IOException {
                out.close();
            }

            @Override
            public final String toString() {
                return "sink(" + out + ")";
            }
        };
    }

    /** Returns a source that reads from {@code in}. */
    public static Source source(final InputStream in) {
        if (in == null) { throw new IllegalArgumentException("in == null"); }
        return new Source() {
            @Override
            public final long read(final Buffer sink, final long byteCount) throws IOException {
                if (byteCount < 0) {
                    throw new IllegalArgumentException("byteCount < 0: " + byteCount);
                }
                if (byteCount == 0) { return 0; }
                // The read is bounded by the free room in the tail, so one call can return fewer
                // than byteCount, as the Source contract allows.
                final Segment tail = sink.writableSegment(1);
                final int maxToCopy = (int) Math.min(byteCount, Segment.SIZE - tail.limit);
                final int bytesRead = in.read(tail.data, tail.limit, maxToCopy);
                if (bytesRead == -1) {
                    // Drop the segment if it was taken for this read and stayed empty.
                    if (tail.pos == tail.limit) {
                        final Segment next = tail.remove();
                        if (sink.head == tail) { sink.head = next; }
                        SegmentPool.recycle(tail);
                    }
                    return -1;
                }
                // Only now are limit and size advanced, so an exception from in.read leaves the
                // buffer counts untouched.
                tail.limit += bytesRead;
                sink.size += bytesRead;
                return bytesRead;
            }

            @Override
            public final void close() throws IOException {
                in.close();
            }

            @Override
            public final String toString() {
                return "source(" + in + ")";
            }
        };
    }

    /** Returns a source that reads {@code file}. */
    public static Source source(final File file) throws FileNotFoundException {
        if (file == null) { throw new IllegalArgumentException("file == null"); }
        // The file is opened here, so a missing file fails at this call rather than on the first
        // read.
        return source(new FileInputStream(file));
    }

    /** Same as {@link #bufferSource(Source)}. */
    public static BufferedSource buffer(final Source source) {
        return bufferSource(source);
    }

    /** Returns a source that buffers reads from {@code source}. */
    public static BufferedSource bufferSource(final Source source) {
        return new BufferedSourceImpl(source);
    }

    /** Returns a sink that buffers writes to {@code sink}. */
    public static BufferedSink bufferSink(final Sink sink) {
        return new BufferedSink(sink);
    }

}

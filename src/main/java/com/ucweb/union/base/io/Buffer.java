/*
 * Byte queue built from a circular doubly linked list of Segments: writes append at the tail,
 * reads consume from head, and size tracks the readable total. Segments come from and return to
 * SegmentPool; moving bytes between two Buffers relinks a whole segment when the destination tail
 * cannot absorb it and copies otherwise. Each segment's readable bytes lie between pos and limit
 * of its data array, and a segment not marked owner is never appended to.
 */
package com.ucweb.union.base.io;

import java.io.IOException;

/**
 * A collection of bytes in memory, held in a circular list of segments.
 * <p>
 * Moving bytes from one buffer to another moves whole segments when it can, instead of copying.
 */
public final class Buffer implements BufferedSource, Sink {

    /** The first segment, or null when the buffer is empty; head.prev is the tail. */
    Segment head;
    /** Number of readable bytes over all segments. */
    public long size;

    /** Copies {@code byteCount} bytes of {@code source} from {@code offset} to the end. */
    public final Buffer write(final byte[] source, final int offset, final int byteCount) {
        if (source == null) { throw new IllegalArgumentException("source == null"); }
        // The bitwise or is negative when either value is, and comparing offset with length minus
        // byteCount avoids the overflow that offset plus byteCount could hit; e.g. length 10,
        // offset 8, byteCount 4 gives 8 > 6 and throws.
        if ((offset | byteCount) < 0 || offset > source.length - byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    "size=" + source.length + " offset=" + offset + " byteCount=" + byteCount);
        }
        int pos = offset;
        final int end = offset + byteCount;
        while (pos < end) {
            final Segment tail = writableSegment(1);
            // Each turn fills what is left of the tail, then writableSegment supplies a fresh
            // segment; e.g. writing SIZE + 10 bytes into an empty buffer fills one segment and
            // puts 10 bytes in a second.
            final int toCopy = Math.min(end - pos, Segment.SIZE - tail.limit);
            System.arraycopy(source, pos, tail.data, tail.limit, toCopy);
            pos += toCopy;
            tail.limit += toCopy;
        }
        // size grows by the whole count once all bytes have been copied.
        size += byteCount;
        return this;
    }

    @Override
    public final void write(final Buffer source, final long byteCount) {
        if (source == null) { throw new IllegalArgumentException("source == null"); }
        if (source == this) { throw new IllegalArgumentException("source == this"); }
        if (byteCount < 0 || byteCount > source.size) {
            throw new ArrayIndexOutOfBoundsException(
                    "size=" + source.size + " byteCount=" + byteCount);
        }
        long remaining = byteCount;
        while (remaining > 0) {
            final Segment segment = source.head;
            // Only the head of source is used each turn; once consumed it is unlinked, so the next
            // turn sees the following segment.
            final int segmentSize = segment.limit - segment.pos;
            final int toMove = (int) Math.min(remaining, segmentSize);
            final Segment tail = head != null ? head.prev : null;
            // Bytes before pos count as free space only when the tail's data is not shared; e.g. a
            // non-shared owned tail with pos 100 and limit SIZE minus 50 can take 150 bytes, a
            // shared one only 50.
            final boolean fitsTail = tail != null && tail.owner
                    && tail.limit + toMove - (tail.shared ? 0 : tail.pos) <= Segment.SIZE;
            // A whole segment is relinked only when the tail cannot absorb it, so small pieces are
            // merged into the tail instead of piling up half-empty segments; a partial move always
            // copies, since the rest stays in source.
            if (toMove == segmentSize && !fitsTail) {
                // Move the whole segment without copying.
                source.head = segment.remove();
                push(segment);
            } else {
                // Copy a part of the segment, or a whole one that fits in the tail.
                segment.writeTo(fitsTail ? tail : push(SegmentPool.take()), toMove);
                // A segment whose bytes have all been copied out is unlinked from source and
                // returned to the pool.
                if (segment.pos == segment.limit) {
                    source.head = segment.remove();
                    SegmentPool.recycle(segment);
                }
            }
            source.size -= toMove;
            size += toMove;
            remaining -= toMove;
        }
    }

    @Override
    public final long read(final Buffer sink, final long byteCount) {
        if (sink == null) { throw new IllegalArgumentException("sink == null"); }
        if (byteCount < 0) { throw new IllegalArgumentException("byteCount < 0: " + byteCount); }
        // An empty buffer gives -1, the end signal writeAll stops on, rather than 0.
        if (size == 0) { return -1; }
        // Reads at most what is held: asking for 100 bytes from a 40-byte buffer moves 40 and
        // returns 40.
        final long toRead = Math.min(byteCount, size);
        sink.write(this, toRead);
        return toRead;
    }

    /**
     * Reads {@code source} to its end into this buffer.
     *
     * @return The number of bytes read, 0 if {@code source} is exhausted.
     */
    public final long writeAll(final Source source) throws IOException {
        if (source == null) { throw new IllegalArgumentException("source == null"); }
        long totalBytesRead = 0;
        // Each turn asks for up to one segment's worth; a source returning 0 keeps the loop going
        // until it returns -1.
        for (long readCount; (readCount = source.read(this, Segment.SIZE)) != -1; ) {
            totalBytesRead += readCount;
        }
        return totalBytesRead;
    }

    /**
     * Returns the number of bytes in full segments: the tail is left out while it can still be
     * appended to.
     */
    public final long completeSegmentByteCount() {
        long result = size;
        if (result == 0) { return 0; }
        final Segment tail = head.prev;
        // A full tail or one that is not owned can never take more bytes, so its bytes count as
        // complete; e.g. a full first segment plus an owned tail holding 30 bytes gives size minus
        // 30.
        if (tail.limit < Segment.SIZE && tail.owner) {
            result -= tail.limit - tail.pos;
        }
        return result;
    }

    @Override
    public final boolean exhausted() {
        return size == 0;
    }

    @Override
    public final byte[] readByteArray() {
        // The result must fit in one Java array.
        if (size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("byteCount > Integer.MAX_VALUE: " + size);
        }
        final byte[] result = new byte[(int) size];
        int offset = 0;
        // Every segment is consumed whole, so the loop ends exactly when offset reaches the old
        // size.
        while (offset < result.length) {
            final Segment segment = head;
            final int toCopy = segment.limit - segment.pos;
            System.arraycopy(segment.data, segment.pos, result, offset, toCopy);
            offset += toCopy;
            // The whole segment is read, so it goes back to the pool.
            head = segment.remove();
            SegmentPool.recycle(segment);
        }
        size = 0;
        return result;
    }

    @Override
    public final long readAll(final Sink sink) throws IOException {
        final long byteCount = size;
        // An empty buffer writes nothing to sink and returns 0.
        if (byteCount > 0) {
            sink.write(this, byteCount);
        }
        return byteCount;
    }

    /** Does nothing: the bytes stay in memory. */
    @Override
    public final void flush() {
    }

    /** Does nothing: the bytes stay readable after close. */
    @Override
    public final void close() {
    }

    /**
     * Returns the tail segment if it has room for {@code minimumCapacity} more bytes at its end,
     * or a new empty one appended to the list.
     */
    final Segment writableSegment(final int minimumCapacity) {
        // minimumCapacity must lie between 1 and SIZE, since a larger request could never fit in
        // one segment.
        if (minimumCapacity < 1 || minimumCapacity > Segment.SIZE) {
            throw new IllegalArgumentException();
        }
        if (head != null) {
            final Segment tail = head.prev;
            // Only an owned tail with the requested room after limit is reused; free space before
            // pos is not counted here.
            if (tail.owner && tail.limit + minimumCapacity <= Segment.SIZE) {
                return tail;
            }
        }
        return push(SegmentPool.take());
    }

    /** Links {@code segment} as the new tail. */
    private Segment push(final Segment segment) {
        // The first segment links to itself both ways, which keeps head.prev valid as the tail.
        if (head == null) {
            head = segment;
            segment.next = segment;
            segment.prev = segment;
            return segment;
        }
        // Inserted after the current tail, so the new segment sits just before head in the circle.
        return head.prev.insertAfter(segment);
    }

}

package com.ucweb.union.base.io;

/**
 * A segment of a buffer.
 * <p>
 * Each segment in a buffer is a circularly-linked list node referencing the following and
 * preceding segments in the buffer.
 * <p>
 * Each segment in the pool is a singly-linked list node referencing the rest of segments in the
 * pool.
 * <p>
 * The underlying data for a segment may be shared between segments. A shared segment is never
 * returned to the pool.
 */
final class Segment {

    /** The size of the data array of a segment. */
    static final int SIZE = 8192;

    /**
     * May be the same array as in other segments; see shared and owner.
     */
    final byte[] data;

    /**
     * Readable bytes are data[pos, limit); writeTo reads from pos and appends at limit.
     */
    int pos;
    int limit;
    boolean shared; // true: another Segment refers to the same data; false: otherwise.
    boolean owner;  // true: this segment owns the data and may append to it; false: otherwise.

    Segment next;
    Segment prev;

    Segment() {
        this.data = new byte[Segment.SIZE];
        this.owner = true;
        this.shared = false;
    }

    /**
     * Both segments end up shared. The copy is never an owner, so it cannot append. The original
     * still may, but can no longer slide its data or be recycled.
     */
    Segment(final Segment shared) {
        this(shared.data, shared.pos, shared.limit);
        shared.shared = true;
    }

    private Segment(final byte[] data, final int pos, final int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.owner = false;
        this.shared = true;
    }

    /**
     * Removes the current segment from its circular segment list.
     *
     * @return The following segment, or {@code null} if the current segment is the only segment.
     */
    public final Segment remove() {
        // A lone segment points to itself, hence null. Links are cleared because
        // SegmentPool.recycle rejects linked segments.
        final Segment result = (this.next != this ? this.next : null);
        this.prev.next = this.next;
        this.next.prev = this.prev;
        this.next = null;
        this.prev = null;
        return result;
    }

    /**
     * Insert a given segment after the current segment in the segment list.
     *
     * @param segment The segment to be inserted into the list.
     * @return The inserted segment.
     */
    public final Segment insertAfter(final Segment segment) {
        // This segment must already be in a list; a null next throws.
        segment.prev = this;
        segment.next = this.next;
        this.next.prev = segment;
        this.next = segment;
        return segment;
    }

    /**
     * Moves {@code byteCount} bytes from the current segment to {@code sink}, sliding the data of
     * {@code sink} to the front of its array when there is not enough room at the end.
     */
    public final void writeTo(final Segment sink, final int byteCount) {
        if (!sink.owner) { throw new IllegalArgumentException(); }

        // Example: sink pos 3000, limit 8000, byteCount 2000 gives 10000 > 8192. Sliding makes
        // limit 5000, then 7000 after the copy.
        if (sink.limit + byteCount > SIZE) {
            // Slide existing data to the front of the segment.
            if (sink.shared) { throw new IllegalArgumentException(); }
            // Does not fit even after sliding: 8000 + 2000 - 3000 = 7000 fits, but pos 500 would
            // give 9500.
            if (sink.limit + byteCount - sink.pos > SIZE) { throw new IllegalArgumentException(); }
            System.arraycopy(sink.data, sink.pos, sink.data, 0, sink.limit - sink.pos);
            sink.limit -= sink.pos;
            sink.pos = 0;
        }

        // The caller must ensure this segment holds at least byteCount readable bytes; this is not
        // checked.
        System.arraycopy(this.data, this.pos, sink.data, sink.limit, byteCount);
        sink.limit += byteCount;
        this.pos += byteCount;
    }

}

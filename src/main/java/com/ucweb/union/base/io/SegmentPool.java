package com.ucweb.union.base.io;

/* package */ final class SegmentPool {

    /** The maximum number of bytes kept in the pool. */
    static final long MAX_POOL_SIZE = 65536L;

    private SegmentPool() {}

    /**
     * Counted in bytes and always a multiple of Segment.SIZE, so at most 8 segments are kept.
     */
    static long       poolSize;
    static Segment    head;

    /** Removes a pooled segment or creates a new one. */
    static Segment take() {
        synchronized (SegmentPool.class) {
            if (head != null) {
                final Segment result = head;
                // Pooled segments are chained through next only.
                head = result.next;
                result.next = null;
                poolSize -= Segment.SIZE;
                return result;
            }
        }
        // Created outside the lock so other threads are not blocked.
        return new Segment(); // Pool is empty. Don't zero-fill while holding a lock.
    }

    /** Returns this segment to the pool. It is an error to recycle a segment that is still linked. */
    static void recycle(final Segment segment) {
        if (segment.next != null || segment.prev != null) { throw new IllegalArgumentException(); }
        // Another segment may still read this data, so it is dropped instead of pooled.
        if (segment.shared) { return; } // This segment cannot be recycled.

        synchronized (SegmentPool.class) {
            if (poolSize + Segment.SIZE > MAX_POOL_SIZE) { return; } // Pool is full.
            poolSize += Segment.SIZE;
            segment.next = head;
            // Reset so a taken segment starts empty; the bytes themselves are not cleared.
            segment.pos = segment.limit = 0;
            head = segment;
        }
    }

}

/*
 * Rolls the log only after it grows past maxSize, archiving the closed file first. Subclasses
 * override maxSize to change the 65536 default.
 */
package com.ucweb.union.ads.common.statistic.model;

public abstract class SizeLimitedCache extends StatisticCache {
    protected SizeLimitedCache(String name, int blockSize) {
        super(name, blockSize);
    }

    protected long maxSize() {
        return 65536;
    }

    @Override
    protected final boolean shouldRoll(long size) {
        // The comparison is strict: with a limit of 2048, a size of 2048 keeps writing and a size
        // of 2049 rolls.
        boolean limited = size > maxSize();
        if (limited) {
            closeAndArchive();
        }
        return limited;
    }
}

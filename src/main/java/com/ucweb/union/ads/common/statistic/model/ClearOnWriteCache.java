/*
 * A cache with block size 1024 that archives the current file and rolls on every shouldRoll call,
 * whatever the size.
 */
package com.ucweb.union.ads.common.statistic.model;

public abstract class ClearOnWriteCache extends StatisticCache {
    protected ClearOnWriteCache(String name) {
        super(name, 1024);
    }

    @Override
    protected final boolean shouldRoll(long size) {
        closeAndArchive();
        return true;
    }
}

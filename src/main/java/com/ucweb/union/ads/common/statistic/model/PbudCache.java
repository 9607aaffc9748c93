package com.ucweb.union.ads.common.statistic.model;

/**
 * A cache named PBUD that archives and rolls on every shouldRoll call, inherited from
 * ClearOnWriteCache.
 */
public class PbudCache extends ClearOnWriteCache {
    protected PbudCache() {
        super("PBUD");
    }
}

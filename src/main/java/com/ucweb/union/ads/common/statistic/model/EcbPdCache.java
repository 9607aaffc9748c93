package com.ucweb.union.ads.common.statistic.model;

/**
 * A size-limited cache named ECBPD with block size 1024 that rolls once its size exceeds 512.
 */
public class EcbPdCache extends SizeLimitedCache {
    protected EcbPdCache() {
        super("ECBPD", 1024);
    }

    @Override
    protected final long maxSize() {
        return 512;
    }
}

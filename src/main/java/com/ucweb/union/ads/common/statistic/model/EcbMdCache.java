package com.ucweb.union.ads.common.statistic.model;

/**
 * A size-limited cache named ECBMD with block size 1024 that rolls once its size exceeds 2048.
 */
public class EcbMdCache extends SizeLimitedCache {
    protected EcbMdCache() {
        super("ECBMD", 1024);
    }

    @Override
    protected final long maxSize() {
        return 2048;
    }
}

package com.ucweb.union.ads.common.statistic.model;

/**
 * A size-limited cache named ECBGPD with block size 1024 that rolls once its size exceeds 2048.
 */
public class EcbGpdCache extends SizeLimitedCache {
    protected EcbGpdCache() {
        super("ECBGPD", 1024);
    }

    @Override
    protected final long maxSize() {
        return 2048;
    }
}

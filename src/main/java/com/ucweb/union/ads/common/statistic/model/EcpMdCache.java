package com.ucweb.union.ads.common.statistic.model;

/**
 * A size-limited cache named ECPMD with block size 4096 and the default limit of 65536.
 */
public class EcpMdCache extends SizeLimitedCache {
    protected EcpMdCache() {
        super("ECPMD", 4096);
    }
}

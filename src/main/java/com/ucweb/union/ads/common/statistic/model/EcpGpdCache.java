package com.ucweb.union.ads.common.statistic.model;

/**
 * A size-limited cache named ECPGPD with block size 4096 and the default limit of 65536.
 */
public class EcpGpdCache extends SizeLimitedCache {
    protected EcpGpdCache() {
        super("ECPGPD", 4096);
    }
}

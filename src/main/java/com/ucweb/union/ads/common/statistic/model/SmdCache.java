package com.ucweb.union.ads.common.statistic.model;

import com.ucweb.union.data.PrefsStore;

/**
 * A preference store named SMD. Unlike the other caches here, it is not a rolling log.
 */
public class SmdCache extends PrefsStore {
    protected SmdCache() {
        super("SMD");
    }
}

/*
 * Describes the client log upload channel. buildUrl signs a log URL with the log key, a
 * millisecond timestamp and a checksum. isSuccessful accepts any reply the HTTP layer reports as
 * successful, without reading its body.
 */
package com.ucweb.union.ads.common.statistic.impl;

import com.ucweb.union.ads.common.StatParams;
import com.ucweb.union.ads.common.statistic.model.StatisticCache;
import com.ucweb.union.base.annotation.TypeMarker;
import com.ucweb.union.base.util.Hashes;
import com.ucweb.union.net.Response;

@TypeMarker
public class ClientLogStatistic implements StatisticSender {
    private final String appKey;
    private final String logKey;
    private final StatisticCache store;

    public ClientLogStatistic(String appKey, String logKey, StatisticCache store) {
        this.appKey = appKey;
        this.logKey = logKey;
        this.store = store;
    }

    @Override
    public final String getAppKey() {
        return this.appKey;
    }

    @Override
    public final String buildUrl() {
        String params = StatParams.builder().setFramework().setPackageName().setVersionName().setVersionCode().setSubFrom(this.appKey).create().build();
        // The timestamp is read once so vno and the checksum input match. The checksum is the last
        // eight characters of the digest of the log key, the timestamp and a fixed suffix.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String digest = Hashes.hashOrTruncate(this.logKey + timestamp + "<LOG_CHECKSUM_SALT>");
        String checksum = digest.substring(digest.length() - 8, digest.length());
        return String.format("http://log.example/log/client.log?%s&logkey=%s&vno=%s&chk=%s", params, this.logKey, timestamp, checksum);
    }

    @Override
    public final StatisticCache getStore() {
        return this.store;
    }

    @Override
    public final boolean isSuccessful(Response response) {
        return response.isSuccessful();
    }
}

/*
 * Contract for one upload channel: its target URL, its app key, the cache to send, and how to
 * judge the server's reply.
 */
package com.ucweb.union.ads.common.statistic.impl;

import com.ucweb.union.ads.common.statistic.model.StatisticCache;
import com.ucweb.union.net.Response;

public interface StatisticSender {
    String buildUrl();

    String getAppKey();

    StatisticCache getStore();

    boolean isSuccessful(Response response);
}

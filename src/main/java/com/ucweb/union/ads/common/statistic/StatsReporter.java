package com.ucweb.union.ads.common.statistic;

import com.ucweb.union.ads.common.statistic.impl.StatRecord;
import com.ucweb.union.base.pattern.Singletons;

/**
 * Logs push records to the statistic StatisticModule registers for them.
 */
public final class StatsReporter {

    public static void report(StatRecord record) {
        Singletons.get(StatisticManager.class).log("EVCoreBusinessPush", record);
    }
}

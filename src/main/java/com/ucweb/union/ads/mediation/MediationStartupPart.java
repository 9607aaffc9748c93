package com.ucweb.union.ads.mediation;

import com.ucweb.union.ads.common.statistic.StatisticManager;
import com.ucweb.union.ads.mediation.statistics.MediationUserStatistic;
import com.ucweb.union.base.app.LifecycleListener;
import com.ucweb.union.base.pattern.Singletons;

/**
 * Mediation part of the SDK start: logs the user record once the statistics are registered.
 */
public final class MediationStartupPart implements LifecycleListener {

    @Override
    public void onInit() {

    }

    @Override
    public void onStart() {
        Singletons.get(StatisticManager.class).log("PVBusinessUnion", new MediationUserStatistic());
    }
}

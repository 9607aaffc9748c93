/*
 * Registers the statistic channels with the StatisticManager singleton when its lifecycle onInit
 * runs. Each register call pairs a channel name with its cache singleton, an identifier string and
 * the statistic class that handles it: PVBusinessUnion and the two EVCoreProduct channels use
 * AppLogStatistic, and the three EVCoreBusiness channels use ClientLogStatistic.
 */
package com.ucweb.union.ads.common;

import com.ucweb.union.ads.common.statistic.StatisticManager;
import com.ucweb.union.ads.common.statistic.impl.AppLogStatistic;
import com.ucweb.union.ads.common.statistic.impl.ClientLogStatistic;
import com.ucweb.union.ads.common.statistic.model.EcbGpdCache;
import com.ucweb.union.ads.common.statistic.model.EcbMdCache;
import com.ucweb.union.ads.common.statistic.model.EcbPdCache;
import com.ucweb.union.ads.common.statistic.model.EcpGpdCache;
import com.ucweb.union.ads.common.statistic.model.EcpMdCache;
import com.ucweb.union.ads.common.statistic.model.PbudCache;
import com.ucweb.union.base.app.LifecycleListener;
import com.ucweb.union.base.pattern.Singletons;

/**
 * Statistic module.
 */
public final class StatisticModule implements LifecycleListener {

    @Override
    public void onInit() {
        StatisticManager stat = Singletons.get(StatisticManager.class);

        // PV
        stat.register("PVBusinessUnion", Singletons.get(PbudCache.class), "0652abada25c", AppLogStatistic.class);

        // EV CORE PRODUCT
        stat.register("EVCoreProductGP", Singletons.get(EcpGpdCache.class), "06a45a3fb60d", AppLogStatistic.class);
        // PVBusinessUnion and EVCoreProductMediation pass the same identifier string, as do the
        // Mediation and Push business channels below.
        stat.register("EVCoreProductMediation", Singletons.get(EcpMdCache.class), "0652abada25c", AppLogStatistic.class);

        // EV CORE BUSINESS
        stat.register("EVCoreBusinessMediation", Singletons.get(EcbMdCache.class), "ws3iG0irGYImYfq1dxotLw", ClientLogStatistic.class);
        stat.register("EVCoreBusinessPush", Singletons.get(EcbPdCache.class), "ws3iG0irGYImYfq1dxotLw", ClientLogStatistic.class);
        stat.register("EVCoreBusinessGP", Singletons.get(EcbGpdCache.class), "hs5DCob6Kwo", ClientLogStatistic.class);
    }

    /**
     * Nothing is done on start; all registration happens in onInit.
     */
    @Override
    public void onStart() {

    }
}

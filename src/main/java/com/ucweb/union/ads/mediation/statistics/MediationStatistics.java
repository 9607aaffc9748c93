/*
 * Builds a mediation event for a key, a pub id and a source, and hands it to the shared
 * StatisticManager.
 */
package com.ucweb.union.ads.mediation.statistics;

import com.ucweb.union.ads.common.statistic.StatisticManager;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.net.android.NetworkUtils;

public final class MediationStatistics {

    /**
     * user_click adds the current network type as net_state. user_click, ad_send and ad_show set
     * enabled, while other keys such as ad_receive keep the base class setting. key must be
     * non-null, because a String switch throws on null.
     */
    public static void reportEvent(final String key, final String pubId, final String source) {
        MediationEventStatistic event = new MediationEventStatistic(key, pubId, source);
        switch (key) {
            case "user_click":
                event.putField("net_state", NetworkUtils.getNetworkType(ContextHolder.context));
                event.enabled = true;
                break;
            case "ad_send":
            case "ad_show":
                event.enabled = true;
                break;
        }

        Singletons.get(StatisticManager.class).log("EVCoreBusinessMediation", event);
    }

    public static void reportError(final String key, final String pubId, final String source, final int cause) {
        MediationEventStatistic event = new MediationEventStatistic(key, pubId, source);
        event.putField("error_code", String.valueOf(cause));
        Singletons.get(StatisticManager.class).log("EVCoreProductMediation", event);
    }
}

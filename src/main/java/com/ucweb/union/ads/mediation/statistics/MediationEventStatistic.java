/*
 * A mediation-category event statistic whose constructor fills the pub and src fields from the
 * given pub id and source.
 */
package com.ucweb.union.ads.mediation.statistics;

import com.ucweb.union.ads.common.statistic.impl.EventStatistic;

public final class MediationEventStatistic extends EventStatistic {

    public MediationEventStatistic(final String eventKey, final String pubId, final String src) {
        super("mediation", eventKey, "2.1.4", "122");

        putField("pub", pubId);
        putField("src", src);
    }

}

/*
 * Statistic event in the push category for one resource name, tagged with the publisher id as
 * field pub only when that id is not blank.
 */
package com.ucweb.union.ads.push.statistic;

import com.ucweb.union.ads.common.statistic.impl.EventStatistic;
import com.ucweb.union.base.util.Strings;

public final class PushStatEvent extends EventStatistic {
    public PushStatEvent(String resource, String pubId) {
        super("push", resource, "2.1.4", "122");
        if (!Strings.isBlank(pubId)) {
            putField("pub", pubId);
        }
    }
}

/*
 * A user statistic that carries the device id in user_hash and is built with the same constructor
 * arguments as the mediation event.
 */
package com.ucweb.union.ads.mediation.statistics;

import com.ucweb.union.ads.common.statistic.impl.UserStatistic;
import com.ucweb.union.ads.common.util.DeviceIdentity;

public final class MediationUserStatistic extends UserStatistic {

    public MediationUserStatistic() {
        super("2.1.4", "122");

        putField("user_hash", DeviceIdentity.getDeviceId());
    }
}

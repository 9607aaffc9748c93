package com.ucweb.union.ads.common.statistic.impl;

/**
 * User record (lt=pv); subclasses add the user fields.
 */
public class UserStatistic extends StatRecord {

    public UserStatistic(String sdkVersion, String sdkCode) {
        super("pv", sdkVersion, sdkCode);
    }
}

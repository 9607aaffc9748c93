package com.ucweb.union.ads.common.statistic.impl;

/**
 * Event record (lt=ev): the category and the event key follow the common fields.
 */
public class EventStatistic extends StatRecord {

    public EventStatistic(String category, String key, String sdkVersion, String sdkCode) {
        super("ev", sdkVersion, sdkCode);
        putField("ev_ct", category);
        putField("ev_ac", key);
    }
}

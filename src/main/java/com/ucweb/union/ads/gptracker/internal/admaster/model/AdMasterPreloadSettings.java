/*
 * Preferences store named "AMGPTPD" whose keys are package names mapped to a preload flag.
 */
package com.ucweb.union.ads.gptracker.internal.admaster.model;

import com.ucweb.union.data.PrefsStore;

/**
 * AdMaster GP预加载配置数据模型
 */
public class AdMasterPreloadSettings extends PrefsStore {

    protected AdMasterPreloadSettings() {
        super("AMGPTPD");
    }
}

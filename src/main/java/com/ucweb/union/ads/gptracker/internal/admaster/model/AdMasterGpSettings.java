/*
 * Preferences store named "AMGPTGD" for the AdMaster GP flags; isActive reads the active flag
 * written by AdMasterGpTracker and returns false when it is unset.
 */
package com.ucweb.union.ads.gptracker.internal.admaster.model;

import com.ucweb.union.data.PrefsStore;

/**
 * AdMaster GP配置数据模型
 */
public class AdMasterGpSettings extends PrefsStore {

    protected AdMasterGpSettings() {
        super("AMGPTGD");
    }

    public final boolean isActive() {
        return getPreferences().getBoolean("AMGTGD^active", false);
    }

}

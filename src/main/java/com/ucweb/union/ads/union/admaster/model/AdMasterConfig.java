/*
 * Preference-backed store for the ad network's config, one per process because the process name is
 * part of its store name; callers obtain it through Singletons.
 */
package com.ucweb.union.ads.union.admaster.model;

import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.data.PrefsStore;

/**
 * The own network's config as AdMasterProvider stored it: slot_url, remote_ip and expire_min.
 */
public class AdMasterConfig extends PrefsStore {

    protected AdMasterConfig() {
        super("AMUN" + AppInfo.getProcessName());
    }
}

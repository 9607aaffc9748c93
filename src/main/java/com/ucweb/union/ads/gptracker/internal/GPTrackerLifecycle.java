/*
 * Ties the tracker to the app lifecycle, in the main process only. onInit fetches the manager and
 * onStart starts a campaign fetch, so onInit must run first or onStart meets a null manager.
 */
package com.ucweb.union.ads.gptracker.internal;

import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.app.LifecycleListener;

public final class GPTrackerLifecycle implements LifecycleListener {
    private GPTrackerManager manager;

    @Override
    public final void onInit() {
        if (AppInfo.isMainProcess()) {
            this.manager = GPTrackerManager.getInstance();
        }
    }

    @Override
    public final void onStart() {
        if (AppInfo.isMainProcess()) {
            this.manager.fetchCampaign();
        }
    }
}

/*
 * Preferences store holding AdmasterUploader's tracking times, named per process so each process
 * keeps its own values.
 */
package com.ucweb.union.ads.common.admaster.model;

import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.data.PrefsStore;

/**
 *  The tracking timestamp store.
 */
public class AdmasterTimeStore extends PrefsStore {

    protected AdmasterTimeStore() {
        super("AMED" + AppInfo.getProcessName());
    }
}

package com.ucweb.union.ads.gptracker.internal.model.campaign;

import com.ucweb.union.data.PrefsStore;

/**
 * Times of the campaign tracker, such as its last successful update.
 */
public class PendingCampaignStore extends PrefsStore {

    protected PendingCampaignStore() {
        super("GPTPCS");
    }
}

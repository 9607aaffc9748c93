/*
 * Preference store for the push daemon, obtained through Singletons and named PD.
 */
package com.ucweb.union.ads.push.model;

import com.ucweb.union.data.PrefsStore;

public class PushConfigStore extends PrefsStore {

    protected PushConfigStore() {
        super("PD");
    }

}

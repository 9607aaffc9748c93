package com.ucweb.union.ads.gptracker.internal.model.campaign;

import com.ucweb.union.data.json.JsonWrapper;

import org.json.JSONObject;

/**
 * One campaign of the campaign list: the package it promotes and its tracking link.
 */
public final class Campaign extends JsonWrapper {

    public final String packageName;
    public final String clickUrl;

    public Campaign(final JSONObject json) {
        super(json);
        packageName = getString("package");
        clickUrl = getString("click_url");
    }
}

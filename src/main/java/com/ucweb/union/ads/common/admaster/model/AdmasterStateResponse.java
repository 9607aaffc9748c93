/*
 * Wraps a JSON response; isSucceeded is true only when its integer "state" field equals 1.
 */
package com.ucweb.union.ads.common.admaster.model;

import com.ucweb.union.data.json.JsonWrapper;

import org.json.JSONObject;

/**
 * The admaster state response.
 */
public final class AdmasterStateResponse extends JsonWrapper {

    public AdmasterStateResponse(JSONObject object) {
        super(object);
    }

    public final boolean isSucceeded() {
        return getInt("state") == 1;
    }
}

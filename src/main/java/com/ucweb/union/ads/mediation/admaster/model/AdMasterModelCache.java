/*
 * Reads back the advertiser lists that AdMasterMediation stores as JSON array strings keyed by pub
 * id, and turns each element into an AdmasterStateResponse.
 */
package com.ucweb.union.ads.mediation.admaster.model;

import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.data.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AdMasterModelCache extends PrefsStore {

    protected AdMasterModelCache() {
        // The store name appends the current process name to a fixed prefix, so each process keeps
        // its own copy.
        super(new StringBuilder("AMMD").append(AppInfo.getProcessName()).toString());
    }

    /**
     * Returns null when nothing is stored, the string is blank, it does not parse as a JSON array,
     * or the array is empty; otherwise returns a list in array order.
     */
    public final List<AdmasterStateResponse> getAdvertisers(final String pubId) {
        String string = getString(pubId, null);
        if (Strings.isBlank(string)) {
            return null;
        }
        JSONArray array;
        List<AdmasterStateResponse> list;
        try {
            array = new JSONArray(string);
        } catch (JSONException e) {
            AdMasterModelCache.class.getSimpleName();
            array = null;
        }
        if (array == null || array.length() == 0) {
            list = null;
        } else {
            list = new ArrayList<AdmasterStateResponse>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(new AdmasterStateResponse(array.optJSONObject(i)));
            }
        }
        return list;
    }
}

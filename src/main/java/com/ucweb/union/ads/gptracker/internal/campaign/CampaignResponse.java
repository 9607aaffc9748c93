/*
 * Holds a campaign API reply as parsed JSON and converts its campaign entries one at a time. root
 * is null when the text is blank or is not valid JSON. campaigns and index are filled in by the
 * reader (CampaignTracker) before nextCampaign is called.
 */
package com.ucweb.union.ads.gptracker.internal.campaign;

import com.ucweb.union.ads.gptracker.internal.model.campaign.Campaign;
import com.ucweb.union.base.annotation.TypeMarker;
import com.ucweb.union.base.util.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动响应数据
 */
@TypeMarker
public class CampaignResponse {

    private static final String TAG = CampaignResponse.class.getSimpleName();
    final JSONObject root;
    int index;
    JSONArray campaigns;

    public CampaignResponse(String response) {
        JSONObject json = null;
        try {
            if (!Strings.isBlank(response))
                json = new JSONObject(response);
        } catch (JSONException e) {
            e.getMessage();
        }
        this.root = json;
    }

    // 将下一条Json数据转换为Campaign
    public final Campaign nextCampaign() {
        Campaign campaign = null;
        try {
            // index advances before the element is converted. A JSONException, such as reading
            // past the array end, makes the result null.
            JSONObject json = (JSONObject) campaigns.get(index++);
            if (json != null) {
                campaign = new Campaign(json);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return campaign;
    }

}

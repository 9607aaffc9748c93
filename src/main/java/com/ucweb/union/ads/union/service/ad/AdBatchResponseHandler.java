/*
 * Turns an ad server response parsed as a JSON array into a list of NativeAdData objects and hands
 * it to a ResultListener. The constructor reads an optional width and height from the config (keys
 * 401 and 402) and builds an AdSize only when both are present; otherwise every parse call gets a
 * null size. A network failure, a null body and a JSON error all go to onError instead of
 * onAdsLoaded.
 */
package com.ucweb.union.ads.union.service.ad;

import com.ucweb.union.ads.AdSize;
import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.ads.union.internal.NativeAdData;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.TypedCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdBatchResponseHandler extends TypedCallback {
    private AdSize adSize;
    private ResultListener listener;

    public AdBatchResponseHandler(ObjectSparseArray config, ResultListener resultListener) {
        super(JSONArray.class);
        this.listener = resultListener;
        if (config != null) {
            Integer width = config.get(401, null);
            Integer height = config.get(402, null);
            if (width != null && height != null) {
                this.adSize = new AdSize(width, height);
            }
        }
    }

    @Override
    public final void onFailure(Request request, HttpException e) {
        this.listener.onError(e);
    }

    @Override
    public final void onSuccess(Object obj) {
        JSONArray jsonArray = (JSONArray) obj;
        // AdSlotRequest also passes null here when the device is offline or a query builder
        // rejects the request, so those cases surface as this parse error.
        if (jsonArray == null) {
            this.listener.onError(new Exception("Failed to parse ad response!"));
            return;
        }
        try {
            ArrayList arrayList = new ArrayList();
            // An empty array produces an empty list for onAdsLoaded rather than an error. A
            // JSONException at any index discards the ads already parsed and reports only the
            // error.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                NativeAdData nativeAdData = new NativeAdData();
                nativeAdData.parse(jsonObject, this.adSize);
                arrayList.add(nativeAdData);
            }
            this.listener.onAdsLoaded(arrayList);
        } catch (JSONException e) {
            this.listener.onError(e);
        }
    }

    public interface ResultListener {
        void onAdsLoaded(List<NativeAdData> list);

        void onError(Exception exc);
    }
}

/*
 * Reads the first ad of a JSON array response into an AdData and stamps it with an expiry time. It
 * then downloads the ad image with DrawableLoader and calls Listener.onAdLoaded only after the
 * image arrives. A null body, an empty array, a network failure, a JSON error and a failed image
 * download all go to onError instead. Any further entries in the array are ignored.
 */
package com.ucweb.union.ads.union.service.ad;

import android.graphics.drawable.Drawable;

import com.ucweb.union.ads.union.admaster.model.AdMasterConfig;
import com.ucweb.union.ads.union.internal.AdData;
import com.ucweb.union.ads.union.util.DrawableLoader;
import com.ucweb.union.base.lang.ResultCallback;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.TypedCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SingleAdResponseHandler extends TypedCallback {
    /**
     * Package-private so the anonymous download callback can reach it.
     */
    Listener listener;

    public SingleAdResponseHandler(Listener listener) {
        super(JSONArray.class);
        this.listener = listener;
    }

    @Override
    public final void onFailure(Request request, HttpException e) {
        this.listener.onError(e);
    }

    @Override
    public final void onSuccess(Object obj) {
        final AdData adData;
        JSONArray jsonArray = (JSONArray) obj;
        if (jsonArray == null) {
            this.listener.onError(new Exception("Failed to parse ad response!"));
            return;
        }
        try {
            // expire_min is in minutes. For example, 30 gives 30 × 60000 = 1,800,000 ms. The long
            // literal makes the multiplication run in long arithmetic, so large minute values do
            // not overflow int.
            long expireMillis = Singletons.get(AdMasterConfig.class).getInt("expire_min") * 60000L;
            if (jsonArray.length() > 0) {
                // Only the first element of the array is read.
                JSONObject adJson = jsonArray.optJSONObject(0);
                adData = new AdData();
                adData.campaignId = adJson.optString("campaign_id");
                adData.clickUrl = adJson.optString("click_url");
                // The beacon list is always set: it stays empty when "beacon_urls" is missing, and
                // each entry goes through nullToEmpty.
                ArrayList arrayList = new ArrayList();
                JSONArray beaconArray = adJson.optJSONArray("beacon_urls");
                if (beaconArray != null) {
                    int length = beaconArray.length();
                    for (int i = 0; i < length; i++) {
                        arrayList.add(Strings.nullToEmpty(beaconArray.getString(i)));
                    }
                }
                adData.beaconUrls = arrayList;
                adData.adType = adJson.optString("ad_type");
                adData.text = adJson.optString("text");
                adData.imgUrl = adJson.optString("img_url");
                adData.imprKey = adJson.optString("impr_key");
                adData.matType = adJson.optString("mat_type");
                String packageName = adJson.optString("package");
                String appName = adJson.optString("app_name");
                String description = adJson.optString("desc");
                String icon = adJson.optString("icon");
                String source = adJson.optString("source");
                // These fields pass through nullToEmpty, so they are never null.
                adData.packageName = Strings.nullToEmpty(packageName);
                adData.appName = Strings.nullToEmpty(appName);
                adData.description = Strings.nullToEmpty(description);
                adData.icon = Strings.nullToEmpty(icon);
                adData.source = Strings.nullToEmpty(source);
                // Expiry is counted from the time the response is parsed, not from when the image
                // download finishes.
                adData.expireTime = System.currentTimeMillis() + expireMillis;
                // Completion is asynchronous to onSuccess. A missing image fails the whole ad, so
                // the listener never receives an AdData without an image.
                DrawableLoader.loadDrawable(adData.imgUrl, new ResultCallback<Drawable>() {

                    @Override // com.ucweb.union.base.lang.ResultCallback
                    public final void onResult(Drawable drawable) {
                        if (drawable == null) {
                            SingleAdResponseHandler.this.listener.onError(new Exception("failed to download ad image!"));
                            return;
                        }
                        adData.image = drawable;
                        SingleAdResponseHandler.this.listener.onAdLoaded(adData);
                    }
                });
            } else {
                this.listener.onError(new Exception("No ad in response!"));
            }
        } catch (JSONException e) {
            // Reached when reading a beacon entry with getString fails.
            this.listener.onError(e);
            e.printStackTrace();
        }
    }

    public interface Listener {
        void onAdLoaded(AdData adData);

        void onError(Exception exc);
    }
}

/*
 * Builds the ad slot URL and sends it asynchronously, with a QueryParamsBuilder supplying the
 * parameters and a TypedCallback receiving the result. The base address comes from the
 * AdMasterConfig "slot_url" entry, with "/index.php" appended.
 */
package com.ucweb.union.ads.union.service.ad;

import android.net.Uri;

import com.ucweb.union.ads.union.admaster.model.AdMasterConfig;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.net.Call;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.TypedCallback;
import com.ucweb.union.net.android.NetworkUtils;

public final class AdSlotRequest {
    /**
     * One static client is shared by every request made through this class.
     */
    private static Call httpClient = new Call();

    public interface QueryParamsBuilder {
        /**
         * Returning false cancels the request, and the callback then receives onSuccess(null).
         */
        boolean appendParams(Uri.Builder builder);
    }

    public static void request(QueryParamsBuilder queryParamsBuilder, TypedCallback typedCallback) {
        // The offline case is reported on the caller's thread as onSuccess(null), not onFailure,
        // so handlers must treat a null result as a failure.
        if (!NetworkUtils.isConnected(ContextHolder.context)) {
            typedCallback.onSuccess(null);
            return;
        }
        Uri.Builder builder = Uri.parse(Singletons.get(AdMasterConfig.class).getString("slot_url", "http://adserver.example") + "/index.php").buildUpon();
        if (!queryParamsBuilder.appendParams(builder)) {
            typedCallback.onSuccess(null);
            return;
        }
        Uri uri = builder.build();
        Logger.log("Slot", "Request[%s]", uri.toString());
        httpClient.newCall(Request.builder().url(uri.toString()).build()).enqueue(typedCallback);
    }
}

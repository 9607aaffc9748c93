/*
 * Fetches the ad network's config over HTTP as an AdmasterTask: createRequest builds a GET to a
 * fixed endpoint with the service query parameter, validateResponse parses the JSON answer and
 * writes its sdk_params into the shared AdMasterConfig store, and handleResult only logs failures.
 * The expiry read from the response is kept in expireMillis, so getCacheDuration reflects the last
 * valid response; until validateResponse has succeeded, the one-hour default applies.
 */
package com.ucweb.union.ads.union.admaster;

import android.net.Uri;

import com.ucweb.union.ads.common.admaster.AdmasterTask;
import com.ucweb.union.ads.union.admaster.model.AdMasterConfig;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.Response;

import org.json.JSONObject;

/**
 * Fetches the own network's config (slot server, client ip, ad expiry) into AdMasterConfig.
 */
public class AdMasterProvider implements AdmasterTask {

    /**
     * Set by validateResponse from the response's top-level expire field and read as milliseconds;
     * it is zero until a response has been validated, and a zero or negative value makes
     * getCacheDuration fall back to one hour.
     */
    private long expireMillis;

    @Override
    public final String getAdId() {
        return "union^dummy";
    }

    @Override
    public final Request createRequest() {
        Uri.Builder builder = Uri.parse("https://api.adnetwork.example/index.php").buildUpon();
        builder.appendQueryParameter("service", "UnionService");

        String url = builder.build().toString();
        Logger.log("AdMasterProvider", "Request[%s]", url);

        return Request.builder().url(url).build();
    }

    @Override
    public final String getTrackKey() {
        return "union";
    }

    @Override
    public final long getCacheDuration() {
        // one hour until the server has sent an expiry
        return expireMillis > 0 ? expireMillis : 3600000L;
    }

    /**
     * True only for a successful response with ret_code 1 and sdk_params; a missing slot_url keeps
     * the slot server's default.
     */
    @Override
    public final boolean validateResponse(final Response response) {
        // A null or unsuccessful response is rejected before its body is read.
        if (response == null || !response.isSuccessful()) {
            return false;
        }
        try {
            String body = response.body.string();
            Logger.log("AdMasterProvider", "Response[%s]", body);
            JSONObject json = new JSONObject(body);
            JSONObject params = json.optJSONObject("sdk_params");
            // A missing ret_code reads as -1 and so fails; sdk_params must be a JSON object, not
            // just present.
            if (json.optInt("ret_code", -1) != 1 || params == null) {
                return false;
            }
            AdMasterConfig config = Singletons.get(AdMasterConfig.class);
            String slotUrl = params.optString("slot_url");
            if (!Strings.isBlank(slotUrl)) {
                config.putString("slot_url", slotUrl);
            }
            // Unlike slot_url, remote_ip and expire_min are always overwritten, with an empty
            // string and 20 when the response lacks them.
            config.putString("remote_ip", params.optString("remote_ip"));
            config.putInt("expire_min", params.optInt("expire_min", 20));
            // Read from the top level, not from sdk_params; when absent, 12960000 is stored, and
            // getCacheDuration then returns that instead of the hour.
            expireMillis = json.optLong("expire", 12960000L);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public final void handleResult(final Request request, final HttpException cause) {
        Logger.log("AdMasterProvider", "Error[%s] in[%s]", cause.getMessage(), request.url);
    }
}

/*
 * Fetches the mediation configuration for one pub id and keeps its advertiser list for later
 * loads. createRequest builds a URL carrying a fixed service name and the pub id. validateResponse
 * parses the reply and, when it matches this pub id, writes the advertisers array as a JSON string
 * into the shared AdMasterModelCache under that id and records the server's expiry.
 * getCacheDuration reports that expiry, so a server value only replaces the default after
 * validateResponse succeeds.
 */
package com.ucweb.union.ads.mediation.admaster;

import android.net.Uri;

import com.ucweb.union.ads.common.admaster.AdmasterTask;
import com.ucweb.union.ads.mediation.admaster.model.AdMasterModelCache;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMasterMediation implements AdmasterTask {

    private static final String TAG = AdMasterMediation.class.getSimpleName();

    private final String pubId;
    private final String mediaId;
    private long expireMillis;

    public AdMasterMediation(final String pubId) {
        this.pubId = pubId;
        // The tracking key is the pub id with a fixed prefix, for example pub id "123" gives
        // "med_123".
        this.mediaId = "med_" + pubId;
    }

    @Override
    public final String getAdId() {
        return pubId;
    }

    @Override
    public final Request createRequest() {
        Uri.Builder builder = Uri.parse("https://api.adnetwork.example/index.php").buildUpon();
        builder.appendQueryParameter("service", "MediationService");
        builder.appendQueryParameter("pub", pubId);

        String url = builder.build().toString();
        Logger.log("AdMasterMediation", "Request[%s]", url);

        return Request.builder().url(url).build();
    }

    @Override
    public final String getTrackKey() {
        return mediaId;
    }

    /**
     * expireMillis stays 0 until validateResponse succeeds, and a server expire of 0 or less also
     * takes the 3600000 fallback.
     */
    @Override
    public final long getCacheDuration() {
        // one hour until the server has sent an expiry
        return expireMillis > 0 ? expireMillis : 3600000L;
    }

    /**
     * Returns true only when ret_code is 1, sdk_params.pub is non-blank and equal to this pub id,
     * and an advertisers array is present; any exception, such as an unreadable body, malformed
     * JSON or a missing sdk_params object, leaves done false.
     */
    @Override
    public final boolean validateResponse(final Response response) {
        if (response == null || !response.isSuccessful()) {
            return false;
        }
        boolean done = false;
        try {
            String body = response.body.string();
            Logger.log("AdMasterMediation", "Response[%s]", body);
            JSONObject json = new JSONObject(body);
            int code = json.optInt("ret_code", -1);
            if (code == 1) {
                JSONObject params = json.optJSONObject("sdk_params");
                final String pub_id = params.optString("pub");
                final JSONArray advertisers = params.optJSONArray("advertisers");

                if (!Strings.isBlank(pub_id) && pub_id.equals(pubId) && advertisers != null) {
                    Singletons.get(AdMasterModelCache.class).putString(pub_id, advertisers.toString());
                    // Without an expire field the stored value is 12960000, which getCacheDuration
                    // then returns instead of its fallback.
                    expireMillis = json.optLong("expire", 12960000L);
                    done = true;
                }
            }
        } catch (Exception ignored) {
        }
        return done;
    }

    @Override
    public final void handleResult(final Request request, final HttpException cause) {
        StringBuilder sb = new StringBuilder();
        sb.append("Error[").append(cause.getMessage()).append("] in[");
        sb.append(request.url.toString()).append("]");
    }

}

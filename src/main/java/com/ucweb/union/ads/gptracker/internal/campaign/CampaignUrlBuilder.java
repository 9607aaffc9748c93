/*
 * Builds the campaign list URL from a fixed endpoint and a query of fixed parameters plus pubKey.
 * A blank pubKey throws IllegalArgumentException. The UnsupportedEncodingException catch does not
 * intercept it, so it reaches the caller of buildUrl.
 */
package com.ucweb.union.ads.gptracker.internal.campaign;

import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.util.UrlQuery;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class CampaignUrlBuilder {

    public String pubKey;

    public final String buildUrl() {
        final StringBuilder sb = new StringBuilder();
        sb.append("https://campaign.example/CampaignApiService");
        sb.append("/index.php");
        final String queryString = getQueryString();
        // getQueryString returns null only after an encoding failure, and in that case the URL has
        // no "?" part.
        if (!Strings.isBlank(queryString)) {
            sb.append('?').append(queryString);
        }
        return sb.toString();
    }

    private String getQueryString() {
        String query = null;
        try {
            if (Strings.isBlank(pubKey))
                throw new IllegalArgumentException("pub_key should not be empty");
            final Map<String, String> params = new HashMap<>(5);
            params.put("service", "CampaignApiService");
            params.put("pub_key", pubKey);
            params.put("os", "0");
            params.put("simplemode", "1");
            params.put("campaign_num", "2000");
            params.put("useip", "1");
            params.put("download_type", "gp");
            // Parameters are encoded as UTF-8; an encoding failure leaves query null.
            query = UrlQuery.buildQueryString(params, Strings.UTF8);
        } catch (UnsupportedEncodingException e) {
            // 编码失败时不带查询参数
        }
        return query;
    }
}

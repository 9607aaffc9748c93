/*
 * Supplies the query parameters common to every ad slot request: the client IP from
 * AdMasterConfig, the device user agent, the publisher key, a JSON response format, the app
 * version code and an empty publish channel. Subclasses call this first and then append their own
 * adtype.
 */
package com.ucweb.union.ads.union.service.ad;

import android.net.Uri;

import com.ucweb.union.ads.union.admaster.model.AdMasterConfig;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.net.util.WebUserAgent;

public class BaseQueryBuilder implements AdSlotRequest.QueryParamsBuilder {
    private final ObjectSparseArray config;

    public BaseQueryBuilder(ObjectSparseArray config) {
        this.config = config;
    }

    @Override // com.ucweb.union.ads.union.service.ad.AdSlotRequest.QueryParamsBuilder
    public boolean appendParams(Uri.Builder builder) {
        // The publisher key is stored under key 101. The config must be non-null, or this line
        // throws.
        String publisherKey = this.config.get(101, null);
        String deviceUserAgent = WebUserAgent.getDeviceUserAgent();
        String remoteIp = Singletons.get(AdMasterConfig.class).getString("remote_ip", "");
        String versionCode = String.valueOf(AppInfo.getVersionCode());
        String publishChannel = "";
        builder.appendQueryParameter("ip", remoteIp);
        builder.appendQueryParameter("ua", deviceUserAgent);
        builder.appendQueryParameter("pub", publisherKey);
        // The same key is sent twice, under "pub" and under "pubkey".
        builder.appendQueryParameter("pubkey", publisherKey);
        builder.appendQueryParameter("format_type", "json");
        builder.appendQueryParameter("versioncode", versionCode);
        builder.appendQueryParameter("Publish_Channel", publishChannel);
        // This implementation never rejects a request.
        return true;
    }
}

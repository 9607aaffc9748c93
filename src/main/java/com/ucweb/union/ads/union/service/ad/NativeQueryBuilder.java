/*
 * Extends the shared BaseQueryBuilder parameters for native ads. It adds adtype=native, an empty
 * gpid, the device id from DeviceIdentity, and the requested ad count as req_num.
 */
package com.ucweb.union.ads.union.service.ad;

import android.net.Uri;

import com.ucweb.union.ads.common.util.DeviceIdentity;
import com.ucweb.union.base.collection.ObjectSparseArray;

public final class NativeQueryBuilder extends BaseQueryBuilder {
    private final int requestCount;
    private final String slotId;

    public NativeQueryBuilder(ObjectSparseArray config, int requestCount, String slotId) {
        super(config);
        this.requestCount = requestCount;
        this.slotId = slotId;
    }

    @Override // com.ucweb.union.ads.union.service.ad.BaseQueryBuilder, com.ucweb.union.ads.union.service.ad.AdSlotRequest.QueryParamsBuilder
    public final boolean appendParams(Uri.Builder builder) {
        if (!super.appendParams(builder)) {
            return false;
        }
        builder.appendQueryParameter("adtype", "native");
        builder.appendQueryParameter("gpid", "");
        builder.appendQueryParameter("deviceid", DeviceIdentity.getDeviceId());
        // The count is not checked and is sent as a decimal string; for example, 3 becomes "3",
        // and zero or negative values go out unchanged.
        builder.appendQueryParameter("req_num", this.requestCount + "");
        return true;
    }
}

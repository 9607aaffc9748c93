/*
 * Sends the shared BaseQueryBuilder parameters plus adtype=banner, adding the type only if the
 * base step accepted the request.
 */
package com.ucweb.union.ads.union.service.ad;

import android.net.Uri;

import com.ucweb.union.base.collection.ObjectSparseArray;

public final class BannerQueryBuilder extends BaseQueryBuilder {
    public BannerQueryBuilder(ObjectSparseArray config) {
        super(config);
    }

    @Override // com.ucweb.union.ads.union.service.ad.BaseQueryBuilder, com.ucweb.union.ads.union.service.ad.AdSlotRequest.QueryParamsBuilder
    public final boolean appendParams(Uri.Builder builder) {
        // A false result from the base stops the request before any extra parameter is added.
        if (!super.appendParams(builder)) {
            return false;
        }
        builder.appendQueryParameter("adtype", "banner");
        return true;
    }
}

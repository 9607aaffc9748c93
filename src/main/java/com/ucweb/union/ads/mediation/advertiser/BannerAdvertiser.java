/*
 * A banner source that starts loading from its server model and parameters and reports results,
 * including close, through a BannerListener.
 */
package com.ucweb.union.ads.mediation.advertiser;

import android.content.Context;

import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.base.collection.ObjectSparseArray;

public interface BannerAdvertiser extends Advertiser {
    void load(final BannerListener listener,
                 final Context context,
                 final AdmasterStateResponse adModel,
                 final ObjectSparseArray params);
}

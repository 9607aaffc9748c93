package com.ucweb.union.ads.mediation.advertiser;

import android.content.Context;

import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.base.collection.ObjectSparseArray;

/**
 * Interstitial source. It is loaded through InterstitialLoader and displayed separately through
 * showInterstitial.
 */
public interface InterstitialAdvertiser extends Advertiser {
    void load(final InterstitialListener listener,
              final Context context,
              final AdmasterStateResponse adModel,
              final ObjectSparseArray params);

    void showInterstitial();
}

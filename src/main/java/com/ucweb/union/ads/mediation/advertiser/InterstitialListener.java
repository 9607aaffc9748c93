/*
 * Adds a close callback for interstitials to the shared advertiser callbacks.
 */
package com.ucweb.union.ads.mediation.advertiser;

public interface InterstitialListener extends AdvertiserListener {
    void onAdClosed(final Advertiser advertiser);
}

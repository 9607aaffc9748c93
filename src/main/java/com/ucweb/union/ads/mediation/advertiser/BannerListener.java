/*
 * Adds a close callback for banners to the shared advertiser callbacks.
 */
package com.ucweb.union.ads.mediation.advertiser;

public interface BannerListener extends AdvertiserListener {
    void onAdClosed(final Advertiser advertiser);
}

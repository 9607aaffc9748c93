/*
 * Callbacks an advertiser uses to report load, open, click and failure back to its caller.
 */
package com.ucweb.union.ads.mediation.advertiser;

import com.ucweb.union.ads.AdError;

public interface AdvertiserListener {
    void onAdLoaded(final Advertiser advertiser);
    void onAdOpened(final Advertiser advertiser);
    void onAdClicked(final Advertiser advertiser);
    void onAdFailed(final Advertiser advertiser, final AdError error);
}

package com.ucweb.union.ads.mediation.advertiser;

import android.view.ViewGroup;

/**
 * One ad source. Loaders report getId as the statistics source.
 */
public interface Advertiser {
    String getId();

    /**
     * Return an advertiser container
     */
    ViewGroup getContainer();
}

/*
 * Each callback first reaches the wrapped listener, when there is one, and then emits its
 * statistic: a load as ad_receive, an open as ad_show and a click as user_click. Failures are only
 * forwarded. Loaders subclass this class to add close or native callbacks.
 */
package com.ucweb.union.ads.mediation.statistics;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.mediation.advertiser.Advertiser;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;

/**
 * Forwards callbacks to the wrapped listener and reports mediation statistics.
 */
public class StatisticsListener implements AdvertiserListener {

    private final AdvertiserListener listener;
    /**
     * The loader sets pubId and source after construction, and they are read when each event is
     * reported, so an event sent before they are set carries null.
     */
    public String pubId;
    public String source;

    public StatisticsListener(final AdvertiserListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAdLoaded(final Advertiser advertiser) {
        if (listener != null) {
            listener.onAdLoaded(advertiser);
        }
        new StringBuilder("onAdLoaded[PUB:").append(pubId).append("][src:").append(source).append("]");
        MediationStatistics.reportEvent("ad_receive", pubId, source);
    }

    @Override
    public final void onAdOpened(final Advertiser advertiser) {
        if (listener != null) {
            listener.onAdOpened(advertiser);
        }
        new StringBuilder("onAdOpened[PUB:").append(pubId).append("][src:").append(source).append("]");
        MediationStatistics.reportEvent("ad_show", pubId, source);
    }

    @Override
    public final void onAdClicked(final Advertiser advertiser) {
        if (listener != null) {
            listener.onAdClicked(advertiser);
        }
        new StringBuilder("onAdClicked[pub:").append(pubId).append("][src:").append(source).append("]");
        MediationStatistics.reportEvent("user_click", pubId, source);
    }

    @Override
    public final void onAdFailed(final Advertiser advertiser, final AdError error) {
        if (listener != null) {
            listener.onAdFailed(advertiser, error);
        }
    }
}

/*
 * Starts one banner load for a mediated advertiser and wraps the caller's listener, so load, open
 * and click callbacks are also reported as mediation statistics. The caller sets the public
 * advertiser, listener, adModel and params fields, then calls load or run. load reports an ad_send
 * event before it hands the tracking wrapper to the advertiser.
 */
package com.ucweb.union.ads.mediation.loader;

import android.content.Context;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.ads.mediation.advertiser.Advertiser;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;
import com.ucweb.union.ads.mediation.advertiser.BannerAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.BannerListener;
import com.ucweb.union.ads.mediation.statistics.MediationStatistics;
import com.ucweb.union.ads.mediation.statistics.StatisticsListener;
import com.ucweb.union.base.collection.ObjectSparseArray;

public class BannerLoader implements AdLoadTask {

    private static final String TAG = BannerLoader.class.getSimpleName();

    private final Context context;
    private final UnionAd unionAd;

    private BannerTrackingListener trackingListener;

    public BannerAdvertiser advertiser;
    public BannerListener listener;
    public AdmasterStateResponse adModel;
    public ObjectSparseArray params;

    public BannerLoader(final Context context, final UnionAd unionAd) {
        this.context = context;
        this.unionAd = unionAd;
    }

    /**
     * Without an advertiser or a listener nothing is loaded, and the listener, if it is set, gets
     * an internal error with an advertiser that may be null. params must be set, because the pub
     * id is read from its key 101.
     */
    public final void load() {
        if (advertiser == null || listener == null) {
            if (listener != null) {
                listener.onAdFailed(advertiser, AdError.internalError);
            }
            return;
        }
        String pubId = params.get(101, null);
        trackingListener = new BannerTrackingListener(listener);
        trackingListener.pubId = pubId;
        trackingListener.source = advertiser.getId();
        MediationStatistics.reportEvent("ad_send", pubId, advertiser.getId());
        advertiser.load(trackingListener, context, adModel, params);
    }

    @Override
    public void run() {
        load();
    }

    private final class BannerTrackingListener extends StatisticsListener implements BannerListener {

        public BannerTrackingListener(AdvertiserListener listener) {
            super(listener);
        }

        /**
         * Close is forwarded to the loader's current listener field, and no statistics event is
         * sent for it.
         */
        @Override
        public final void onAdClosed(final Advertiser advertiser) {
            BannerLoader.this.listener.onAdClosed(advertiser);
        }
    }
}

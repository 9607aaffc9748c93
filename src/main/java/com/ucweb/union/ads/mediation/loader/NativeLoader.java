/*
 * Starts one native ad load through a mediated advertiser and wraps the caller's listener so
 * statistics are reported, as the banner and interstitial loaders do. The caller sets advertiser,
 * listener, adModel and params before load or run. Unlike those loaders, a native load can throw
 * AdException, which is caught and turned into an internal-error failure. A native success reaches
 * the caller twice, first as onAdLoaded and then as onAdNativeLoaded.
 */
package com.ucweb.union.ads.mediation.loader;

import android.content.Context;
import android.util.Log;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdException;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.ads.mediation.advertiser.Advertiser;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;
import com.ucweb.union.ads.mediation.advertiser.NativeAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.NativeListener;
import com.ucweb.union.ads.mediation.statistics.MediationStatistics;
import com.ucweb.union.ads.mediation.statistics.StatisticsListener;
import com.ucweb.union.base.collection.ObjectSparseArray;

public class NativeLoader implements AdLoadTask {

    private static final String TAG = NativeLoader.class.getSimpleName();

    private final Context context;
    private final UnionAd unionAd;

    private NativeTrackingListener trackingListener;
    public NativeAdvertiser advertiser;
    public NativeListener listener;
    public AdmasterStateResponse adModel;
    public ObjectSparseArray params;

    public NativeLoader(final Context context, final UnionAd unionAd) {
        this.context = context;
        this.unionAd = unionAd;
    }

    /**
     * With no listener there is no one to notify, so the failure is only logged. params must be
     * non-null, because key 101 supplies the pub id.
     */
    public final void load() {
        if (advertiser == null || listener == null) {
            if (listener != null) {
                listener.onAdFailed(advertiser, AdError.internalError);
            } else {
                Log.i(TAG, "Request native data has occurs an error.");
            }
            return;
        }
        String pubId = params.get(101, null);
        trackingListener = new NativeTrackingListener(listener);
        trackingListener.pubId = pubId;
        trackingListener.source = advertiser.getId();
        MediationStatistics.reportEvent("ad_send", pubId, advertiser.getId());
        // An AdException is logged and reported to listener as an internal error.
        try {
            new StringBuilder()
                    .append(">>>> loading....... ")
                    .append(adModel.getString("advertiser"))
                    .append(" native data from Adapter ...");
            advertiser.load(trackingListener, context, adModel, params);
        } catch (AdException e) {
            Log.i(TAG, e.getMessage());
            listener.onAdFailed(advertiser, AdError.internalError);
        }
    }

    @Override
    public void run() {
        load();
    }

    private final class NativeTrackingListener extends StatisticsListener implements NativeListener {

        public NativeTrackingListener(AdvertiserListener listener) {
            super(listener);
        }

        /**
         * Calls the base onAdLoaded first, which forwards onAdLoaded to the caller and reports
         * ad_receive, then passes the native result to the outer listener field.
         */
        @Override
        public final void onAdNativeLoaded(final Advertiser advertiser, NativeLoader loader,
                                           final ObjectSparseArray params) {
            super.onAdLoaded(advertiser);
            NativeLoader.this.listener.onAdNativeLoaded(advertiser, loader, params);
        }
    }
}

/*
 * Worker-thread job that requests one banner for an AdView, using the query builder from
 * newAdService and the view's stored options, and routes the response through an AdViewCallback.
 */
package com.ucweb.union.ads.union;

import com.ucweb.union.ads.union.service.ad.AdSlotRequest;
import com.ucweb.union.ads.union.service.ad.SingleAdResponseHandler;

final class AdViewTask implements Runnable{
    final AdView adView;

    AdViewTask(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        AdViewCallback callback = new AdViewCallback(this);
        SingleAdResponseHandler responseHandler = new SingleAdResponseHandler(callback);
        AdSlotRequest.request(adView.newAdService(adView.requestOption), responseHandler);
    }
}

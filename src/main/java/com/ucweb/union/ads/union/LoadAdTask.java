/*
 * Worker-thread job that requests a batch of native ads for a NativeAdLoader. It reports the send
 * statistic with the publisher id, then builds a native query for requestCount ads (3 by default)
 * from the loader's stored options. The response goes through an AdBatchResponseHandler to an
 * AdListCallback.
 */
package com.ucweb.union.ads.union;

import com.ucweb.union.ads.union.service.ad.AdBatchResponseHandler;
import com.ucweb.union.ads.union.service.ad.AdSlotRequest;
import com.ucweb.union.ads.union.service.ad.NativeQueryBuilder;

final class LoadAdTask implements Runnable {
    final NativeAdLoader loader;

    LoadAdTask(NativeAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        final AdListCallback callback = new AdListCallback(this);
        AdBatchResponseHandler responseHandler = new AdBatchResponseHandler(loader.requestOption, callback);
        String publisherId = loader.requestOption.get(101, null);
        if (loader.statisticsListener != null) {
            loader.statisticsListener.onSend(publisherId);
        }
        AdSlotRequest.QueryParamsBuilder queryParamsBuilder = new NativeQueryBuilder(loader.requestOption, loader.requestCount, "");
        AdSlotRequest.request(queryParamsBuilder, responseHandler);
    }
}

/*
 * Receives the batch ad response for a LoadAdTask and hands the result to its NativeAdLoader. On
 * success it moves to the UI thread, stores the list, resets the delivery index, sets an expiry
 * from the expire_min config and delivers the first ad; on failure it reports no fill.
 */
package com.ucweb.union.ads.union;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.union.admaster.model.AdMasterConfig;
import com.ucweb.union.ads.union.internal.NativeAdData;
import com.ucweb.union.ads.union.service.ad.AdBatchResponseHandler;
import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.base.pattern.Singletons;

import java.util.List;

final class AdListCallback implements AdBatchResponseHandler.ResultListener {
    final LoadAdTask parentTask;

    AdListCallback(LoadAdTask task) {
        parentTask = task;
    }

    @Override
    public final void onAdsLoaded(final List<NativeAdData> list) {
        UiScheduler.post(new Runnable() {
            @Override
            public void run() {
                AdMasterConfig adMasterApiConfig = Singletons.get(AdMasterConfig.class);
                long expireTime = adMasterApiConfig.getInt("expire_min");
                // Minutes become milliseconds; for example, expire_min 30 gives 1,800,000 ms, and
                // loadAd serves from this batch until that time passes.
                long expireTimems = expireTime * 60000L;
                long currentTime = System.currentTimeMillis();
                // The response list itself becomes the loader's batch, so a later resetIndex
                // clears this list.
                parentTask.loader.adList = list;
                parentTask.loader.loadedIndex = 0;
                parentTask.loader.expireTime = currentTime + expireTimems;

                parentTask.loader.deliverNextAd(list);
            }
        });
    }

    @Override
    public final void onError(Exception error) {
        // Any failure is reported as noFill, whatever its cause.
        parentTask.loader.userListener.onAdError(parentTask.loader, AdError.noFill);
        error.printStackTrace();
    }
}

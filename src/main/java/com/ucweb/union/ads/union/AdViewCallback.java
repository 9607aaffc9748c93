/*
 * Delivers a single-ad response to the AdView of its AdViewTask: it stores the ad data, posts the
 * image update to the UI thread, then reports loaded and opened; errors become noFill.
 */
package com.ucweb.union.ads.union;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.union.internal.AdData;
import com.ucweb.union.ads.union.service.ad.SingleAdResponseHandler;
import com.ucweb.union.base.component.UiScheduler;

final class AdViewCallback implements SingleAdResponseHandler.Listener {
    final AdViewTask adViewTask;

    AdViewCallback(AdViewTask task) {
        adViewTask = task;
    }

    @Override
    public final void onAdLoaded(AdData adData) {
        // Set before the post, so the runnable and the view's click listener both see the new ad.
        adViewTask.adView.adData = adData;

        UiScheduler.post(new Runnable() {
            @Override
            public void run() {
                adViewTask.adView.imageView.setImageDrawable(adViewTask.adView.adData.image);
            }
        });

        // Loaded and opened fire right away on the calling thread, without waiting for the posted
        // image update.
        adViewTask.adView.adListener.onAdLoaded(adViewTask.adView);
        adViewTask.adView.adListener.onAdOpened(adViewTask.adView);
    }

    @Override
    public final void onError(Exception error) {
        adViewTask.adView.adListener.onAdError(adViewTask.adView, AdError.noFill);
        error.printStackTrace();
    }
}

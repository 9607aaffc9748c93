/*
 * Decorator that lets AdListener callbacks arrive from any thread: each event method captures its
 * arguments and posts a Runnable through UiScheduler, which calls the same method on the wrapped
 * listener later.
 */
package com.ucweb.union.ads.union.internal;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.base.component.UiScheduler;

/**
 * Hands every event to the wrapped listener on the main thread, in the order they came.
 */
public final class MainThreadAdListener implements AdListener {
    private final AdListener listener;

    public MainThreadAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdLoaded(final UnionAd ad) {
        // Returns at once; the wrapped listener sees the ad later, so a caller cannot rely on
        // onAdLoaded having run when this call returns.
        UiScheduler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(ad);
            }
        });
    }

    @Override
    public void onAdClosed(final UnionAd ad) {
        UiScheduler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed(ad);
            }
        });
    }

    @Override
    public void onAdOpened(final UnionAd ad) {
        UiScheduler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened(ad);
            }
        });
    }

    @Override
    public void onAdClicked(final UnionAd ad) {
        UiScheduler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClicked(ad);
            }
        });
    }

    @Override
    public void onAdError(final UnionAd ad, final AdError error) {
        // The ad and error objects are handed over as they are and read only when the Runnable
        // runs, so they must stay meaningful until then.
        UiScheduler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdError(ad, error);
            }
        });
    }
}

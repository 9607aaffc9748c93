/*
 * Wraps an AdListener and holds back onAdLoaded until the ad's icon, and its banner when
 * loadSecondary is set, have been fetched with DrawableLoader. pendingCount tracks the fetches
 * still running: each started fetch increments it, and each completion decrements it through
 * onLoadComplete, which forwards onAdLoaded when the count reaches zero. A failed fetch still
 * counts as complete. Open, close, click and error events pass straight through to the wrapped
 * listener, which may be null.
 */
package com.ucweb.union.ads.union.service.ad;

import android.graphics.drawable.Drawable;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.union.NativeAdLoader;
import com.ucweb.union.ads.union.internal.NativeAdData;
import com.ucweb.union.ads.union.util.DrawableLoader;
import com.ucweb.union.base.lang.ResultCallback;

public final class CompositeAdListener implements AdListener {
    private final NativeAdLoader ad;
    private final AdListener listener;
    private final boolean loadSecondary;
    /**
     * Shared by onAdLoaded and the fetch callbacks, so the decrement in onLoadComplete is
     * synchronized.
     */
    private int pendingCount;

    public CompositeAdListener(NativeAdLoader nativeAdLoader, AdListener adListener, boolean loadSecondary) {
        this.ad = nativeAdLoader;
        this.listener = adListener;
        this.loadSecondary = loadSecondary;
    }

    /**
     * Example: with both an icon and a banner, the count starts at 2. The first callback drops it
     * to 1 and does nothing; the second drops it to 0 and notifies the listener.
     */
    final synchronized void onLoadComplete(UnionAd unionAd) {
        this.pendingCount--;
        if (this.pendingCount == 0 && this.listener != null) {
            this.listener.onAdLoaded(unionAd);
        }
    }

    @Override // com.ucweb.union.ads.AdListener
    public final void onAdLoaded(final UnionAd unionAd) {
        // The image URLs come from the loader's adData, not from the unionAd argument, so adData
        // must already be filled in when this runs.
        final NativeAdData adData = this.ad.adData;
        if (adData.getIconUrl() != null) {
            this.pendingCount++;
            DrawableLoader.loadDrawable(adData.getIconUrl(), new ResultCallback<Drawable>() {

                @Override // com.ucweb.union.base.lang.ResultCallback
                public final void onResult(Drawable drawable) {
                    // A null drawable means the fetch failed. The ad is still reported as loaded,
                    // only without this image.
                    if (drawable != null) {
                        adData.icon.setDrawable(drawable);
                    }
                    CompositeAdListener.this.onLoadComplete(unionAd);
                }
            });
        }
        // The banner is fetched only when loadSecondary was requested.
        if (this.loadSecondary && adData.getBannerUrl() != null) {
            this.pendingCount++;
            DrawableLoader.loadDrawable(adData.getBannerUrl(), new ResultCallback<Drawable>() {

                @Override // com.ucweb.union.base.lang.ResultCallback
                public final void onResult(Drawable drawable) {
                    if (drawable != null) {
                        adData.banner.setDrawable(drawable);
                    }
                    CompositeAdListener.this.onLoadComplete(unionAd);
                }
            });
        }
        // When no fetch was started, nothing will call onLoadComplete, so the listener is notified
        // here on the main thread.
        if (this.pendingCount == 0 && this.listener != null) {
            DrawableLoader.runOnMainThread(new Runnable() {

                @Override // java.lang.Runnable
                public final void run() {
                    CompositeAdListener.this.listener.onAdLoaded(unionAd);
                }
            });
        }
    }

    @Override // com.ucweb.union.ads.AdListener
    public final void onAdClosed(UnionAd unionAd) {
        if (this.listener != null) {
            this.listener.onAdClosed(unionAd);
        }
    }

    @Override // com.ucweb.union.ads.AdListener
    public final void onAdOpened(UnionAd unionAd) {
        if (this.listener != null) {
            this.listener.onAdOpened(unionAd);
        }
    }

    @Override // com.ucweb.union.ads.AdListener
    public final void onAdClicked(UnionAd unionAd) {
        if (this.listener != null) {
            this.listener.onAdClicked(unionAd);
        }
    }

    @Override // com.ucweb.union.ads.AdListener
    public final void onAdError(UnionAd unionAd, AdError adError) {
        if (this.listener != null) {
            this.listener.onAdError(unionAd, adError);
        }
    }
}

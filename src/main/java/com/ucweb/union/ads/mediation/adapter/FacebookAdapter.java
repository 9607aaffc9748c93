package com.ucweb.union.ads.mediation.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.NativeAdAssets;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;
import com.ucweb.union.ads.mediation.advertiser.BannerAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.BannerListener;
import com.ucweb.union.ads.mediation.advertiser.InterstitialAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.InterstitialListener;
import com.ucweb.union.ads.mediation.advertiser.NativeAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.NativeListener;
import com.ucweb.union.ads.mediation.loader.NativeLoader;
import com.ucweb.union.base.collection.ObjectSparseArray;

import java.util.Arrays;
import java.util.Collections;

/**
 * The "facebook" advertiser: loads one banner, interstitial or native ad from the Facebook
 * Audience Network SDK for the model's placement_id, and reports to the listener that load got.
 */
public class FacebookAdapter implements BannerAdvertiser, InterstitialAdvertiser, NativeAdvertiser {

    /** Set by NativeAd; handed back with the native assets. */
    public NativeLoader loader;

    private AdView adView;
    private InterstitialAd interstitialAd;
    private NativeAd nativeAd;
    private NativeListener nativeListener;

    @Override
    public String getId() {
        return "facebook";
    }

    @Override
    public ViewGroup getContainer() {
        return adView;
    }

    @Override
    public void load(final BannerListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        adView = new AdView(context, adModel.getString("placement_id"), AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new Forwarder(listener));
        adView.loadAd();
    }

    @Override
    public void load(final InterstitialListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        interstitialAd = new InterstitialAd(context, adModel.getString("placement_id"));
        interstitialAd.setAdListener(new InterstitialForwarder(listener));
        interstitialAd.loadAd();
    }

    @Override
    public void showInterstitial() {
        interstitialAd.show();
    }

    @Override
    public void load(final NativeListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        nativeListener = listener;
        nativeAd = new NativeAd(context, adModel.getString("placement_id"));
        nativeAd.setAdListener(new Forwarder(listener) {
            @Override
            public void onAdLoaded(final Ad ad) {
                final ObjectSparseArray assets = new ObjectSparseArray();
                assets.put(100, nativeAd.getAdTitle());
                assets.put(101, nativeAd.getAdBody());
                assets.put(102, nativeAd.getAdCallToAction());
                if (nativeAd.getAdStarRating() != null) {
                    assets.put(104, nativeAd.getAdStarRating().getValue());
                }
                assets.put(201, image(nativeAd.getAdIcon()));
                assets.put(301, Collections.singletonList(image(nativeAd.getAdCoverImage())));
                listener.onAdNativeLoaded(FacebookAdapter.this, loader, assets);
            }
        });
        nativeAd.loadAd();
    }

    /** Mode 1: clicks on the views go through the SDK. */
    @Override
    public void bindViews(final ViewGroup container, final View... views) {
        nativeAd.registerViewForInteraction(container, Arrays.asList(views));
    }

    /** Mode 2: the host's impression broadcast. */
    @Override
    public void show() {
        nativeListener.onAdOpened(this);
    }

    /** Mode 2: the host's click broadcast (NativeAd's receiver calls this for it). */
    @Override
    public void performClick() {
        nativeListener.onAdClicked(this);
    }

    private static NativeAdAssets.Image image(final NativeAd.Image image) {
        return new NativeAdAssets.Image(image.getUrl(), image.getWidth(), image.getHeight());
    }

    /** Passes the SDK's callbacks on; its error codes are AdError's (1000 network, 1001 no fill). */
    private class Forwarder implements AdListener {
        final AdvertiserListener target;

        Forwarder(final AdvertiserListener target) {
            this.target = target;
        }

        @Override
        public void onError(final Ad ad, final com.facebook.ads.AdError error) {
            target.onAdFailed(FacebookAdapter.this,
                    new AdError(error.getErrorCode(), error.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            target.onAdLoaded(FacebookAdapter.this);
        }

        @Override
        public void onAdClicked(final Ad ad) {
            target.onAdClicked(FacebookAdapter.this);
        }
    }

    private final class InterstitialForwarder extends Forwarder implements InterstitialAdListener {

        InterstitialForwarder(final InterstitialListener target) {
            super(target);
        }

        @Override
        public void onInterstitialDisplayed(final Ad ad) {
            target.onAdOpened(FacebookAdapter.this);
        }

        @Override
        public void onInterstitialDismissed(final Ad ad) {
            ((InterstitialListener) target).onAdClosed(FacebookAdapter.this);
        }
    }
}

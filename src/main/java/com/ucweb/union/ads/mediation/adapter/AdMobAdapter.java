package com.ucweb.union.ads.mediation.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The "admob" advertiser: loads one banner, interstitial or native app install ad from the Google
 * Mobile Ads SDK for the model's placement_id (the ad unit id), and reports to the listener that
 * load got.
 */
public class AdMobAdapter implements BannerAdvertiser, InterstitialAdvertiser, NativeAdvertiser {

    /** Set by NativeAd; handed back with the native assets. */
    public NativeLoader loader;

    private AdView adView;
    private InterstitialAd interstitialAd;
    private NativeAppInstallAd installAd;
    private NativeListener nativeListener;

    @Override
    public String getId() {
        return "admob";
    }

    @Override
    public ViewGroup getContainer() {
        return adView;
    }

    @Override
    public void load(final BannerListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adModel.getString("placement_id"));
        adView.setAdListener(new Forwarder(listener) {
            @Override
            public void onAdClosed() {
                listener.onAdClosed(AdMobAdapter.this);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void load(final InterstitialListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adModel.getString("placement_id"));
        interstitialAd.setAdListener(new Forwarder(listener) {
            @Override
            public void onAdClosed() {
                listener.onAdClosed(AdMobAdapter.this);
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showInterstitial() {
        interstitialAd.show();
    }

    @Override
    public void load(final NativeListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        nativeListener = listener;
        new AdLoader.Builder(context, adModel.getString("placement_id"))
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
                        installAd = ad;
                        final ObjectSparseArray assets = new ObjectSparseArray();
                        assets.put(100, String.valueOf(ad.getHeadline()));
                        assets.put(101, String.valueOf(ad.getBody()));
                        assets.put(102, String.valueOf(ad.getCallToAction()));
                        assets.put(104, ad.getStarRating());
                        assets.put(201, image(ad.getIcon()));
                        final List<NativeAdAssets.Image> covers = new ArrayList<>();
                        for (final NativeAd.Image image : ad.getImages()) {
                            covers.add(image(image));
                        }
                        assets.put(301, covers);
                        listener.onAdNativeLoaded(AdMobAdapter.this, loader, assets);
                    }
                })
                .withAdListener(new Forwarder(listener))
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /** Mode 1: AdMob takes clicks through its own ad view, so the host's container has to be one. */
    @Override
    public void bindViews(final ViewGroup container, final View... views) {
        if (container instanceof NativeAppInstallAdView) {
            ((NativeAppInstallAdView) container).setNativeAd(installAd);
        }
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
        final NativeAdAssets.Image result =
                new NativeAdAssets.Image(String.valueOf(image.getUri()), image.getScale());
        result.setDrawable(image.getDrawable());
        return result;
    }

    /** Passes the SDK's callbacks on; leaving the app is the SDK's sign of a click. */
    private class Forwarder extends AdListener {
        final AdvertiserListener target;

        Forwarder(final AdvertiserListener target) {
            this.target = target;
        }

        @Override
        public void onAdLoaded() {
            target.onAdLoaded(AdMobAdapter.this);
        }

        @Override
        public void onAdFailedToLoad(final int errorCode) {
            target.onAdFailed(AdMobAdapter.this,
                    errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ? AdError.networkError
                    : errorCode == AdRequest.ERROR_CODE_NO_FILL ? AdError.noFill : AdError.internalError);
        }

        @Override
        public void onAdOpened() {
            target.onAdOpened(AdMobAdapter.this);
        }

        @Override
        public void onAdLeftApplication() {
            target.onAdClicked(AdMobAdapter.this);
        }
    }
}

package com.ucweb.union.ads.mediation.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.AdRequest;
import com.ucweb.union.ads.AdSize;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;
import com.ucweb.union.ads.mediation.advertiser.BannerAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.BannerListener;
import com.ucweb.union.ads.mediation.advertiser.InterstitialAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.InterstitialListener;
import com.ucweb.union.ads.mediation.advertiser.NativeAdvertiser;
import com.ucweb.union.ads.mediation.advertiser.NativeListener;
import com.ucweb.union.ads.mediation.loader.NativeLoader;
import com.ucweb.union.ads.union.AdClickListener;
import com.ucweb.union.ads.union.AdView;
import com.ucweb.union.ads.union.NativeAdLoader;
import com.ucweb.union.ads.union.internal.NativeAdData;
import com.ucweb.union.ads.union.service.ad.AdSlotRequest;
import com.ucweb.union.ads.union.service.ad.HalfScreenQueryBuilder;
import com.ucweb.union.base.collection.ObjectSparseArray;

import java.util.Collections;

/**
 * The "union" advertiser: loads one banner, half-screen interstitial or native ad from the own
 * network for the model's placement_id, and reports to the listener that load got.
 */
public class UnionAdapter implements BannerAdvertiser, InterstitialAdvertiser, NativeAdvertiser {

    /** Set by NativeAd; handed back with the native assets. */
    public NativeLoader loader;

    private AdView adView;
    private InterstitialListener interstitialListener;
    private NativeAdLoader nativeAd;

    @Override
    public String getId() {
        return "union";
    }

    @Override
    public ViewGroup getContainer() {
        return adView;
    }

    @Override
    public void load(final BannerListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        adView = new AdView(context, AdSize.BANNER);
        adView.setAdListener(new Forwarder(listener));
        adView.loadAd(request(adModel));
    }

    @Override
    public void load(final InterstitialListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        interstitialListener = listener;
        adView = new AdView(context, AdSize.DEFAULT) {
            @Override
            public AdSlotRequest.QueryParamsBuilder newAdService(final ObjectSparseArray option) {
                return new HalfScreenQueryBuilder(option);
            }
        };
        adView.setAdListener(new Forwarder(listener) {
            @Override
            public void onAdOpened(final UnionAd ad) {
                // The view opens as it loads; the interstitial opens when showInterstitial displays
                // it.
            }
        });
        adView.loadAd(request(adModel));
    }

    /** Shows the loaded view in a full-screen dialog; dismissing it closes the ad. */
    @Override
    public void showInterstitial() {
        final Dialog dialog = new Dialog(adView.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface d) {
                interstitialListener.onAdClosed(UnionAdapter.this);
            }
        });
        dialog.show();
        interstitialListener.onAdOpened(this);
    }

    @Override
    public void load(final NativeListener listener, final Context context,
                     final AdmasterStateResponse adModel, final ObjectSparseArray params) {
        nativeAd = new NativeAdLoader(context);
        nativeAd.setAdListener(new Forwarder(listener) {
            @Override
            public void onAdLoaded(final UnionAd ad) {
                final NativeAdData data = nativeAd.adData;
                final ObjectSparseArray assets = new ObjectSparseArray();
                assets.put(100, data.appName);
                assets.put(101, data.description);
                assets.put(201, data.icon);
                if (data.banner != null) {
                    assets.put(301, Collections.singletonList(data.banner));
                }
                listener.onAdNativeLoaded(UnionAdapter.this, loader, assets);
            }
        });
        nativeAd.loadAd(request(adModel));
    }

    /** Mode 1: a click on any of the views opens the ad. */
    @Override
    public void bindViews(final ViewGroup container, final View... views) {
        for (final View view : views) {
            view.setOnClickListener(new AdClickListener(nativeAd));
        }
    }

    /** Mode 2: the host's impression broadcast. */
    @Override
    public void show() {
        nativeAd.openAd();
    }

    /** Mode 2: the host's click broadcast (NativeAd's receiver calls this for it). */
    @Override
    public void performClick() {
        nativeAd.clickAd();
    }

    private static AdRequest request(final AdmasterStateResponse adModel) {
        return AdRequest.newBuilder().pub(adModel.getString("placement_id")).build();
    }

    /** Passes the own network's callbacks on. */
    private class Forwarder implements AdListener {
        final AdvertiserListener target;

        Forwarder(final AdvertiserListener target) {
            this.target = target;
        }

        @Override
        public void onAdLoaded(final UnionAd ad) {
            target.onAdLoaded(UnionAdapter.this);
        }

        @Override
        public void onAdClosed(final UnionAd ad) {
            // The own network's views send none.
        }

        @Override
        public void onAdOpened(final UnionAd ad) {
            target.onAdOpened(UnionAdapter.this);
        }

        @Override
        public void onAdClicked(final UnionAd ad) {
            target.onAdClicked(UnionAdapter.this);
        }

        @Override
        public void onAdError(final UnionAd ad, final AdError error) {
            target.onAdFailed(UnionAdapter.this, error);
        }
    }
}

package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.ucweb.union.stub.SdkStubs;

/**
 * Stand-in for the Google Mobile Ads (AdMob) SDK's AdLoader of native ads: a load gives a plain
 * app install ad named after the ad unit id (no fill for an id in SdkStubs.failing).
 */
public final class AdLoader {
    private final Builder builder;

    private AdLoader(final Builder builder) {
        this.builder = builder;
    }

    /**
     * The request is ignored and nothing is fetched, so only SdkStubs.failing decides the outcome,
     * while the real loader asks the ad server.
     */
    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (SdkStubs.failing.contains(builder.adUnitId)) {
                builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                builder.installListener.onAppInstallAdLoaded(
                        new NativeAppInstallAd(builder.adUnitId, builder.adListener));
            }
        });
    }

    /** Stand-in for AdLoader.Builder. */
    public static final class Builder {
        final String adUnitId;
        NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        AdListener adListener;

        public Builder(final Context context, final String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(final NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.installListener = listener;
            return this;
        }

        public Builder withAdListener(final AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
